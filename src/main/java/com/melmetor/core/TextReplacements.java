/*
 * Applies literal text replacements to styled text, one run at a time, keeping each run's style.
 * Keys are grouped by their first code point, and each group is sorted longest first. apply scans
 * left to right and takes the first matching key in that order. Replaced text is not scanned
 * again, and a key never matches across runs.
 */
package com.melmetor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Literal text replacements applied to styled Minecraft text, longest key first. */
public final class TextReplacements {
  /**
   * Lists are immutable and ordered by descending key length, then alphabetically.
   */
  private final Map<Integer, List<Entry>> byFirst;

  private record Entry(String key, String value) {}

  public TextReplacements(Map<String, String> replacements) {
    Objects.requireNonNull(replacements);
    if (replacements.size() > 64) throw new IllegalArgumentException("Too many text replacements");
    HashMap<Integer, List<Entry>> groups = new HashMap<>();
    int chars = 0;
    for (var entry : replacements.entrySet()) {
      String key = Objects.requireNonNull(entry.getKey());
      String value = Objects.requireNonNull(entry.getValue());
      // The chars total of all key and value lengths is capped at 4096; any failing check rejects
      // the whole map.
      if (key.isEmpty() || key.length() > 32 || value.length() > 256 || (chars += key.length() + value.length()) > 4096) throw new IllegalArgumentException("Replacement size budget exceeded");
      validUnicode(key, false);
      validUnicode(value, true);
      groups.computeIfAbsent(key.codePointAt(0), ignored -> new ArrayList<>()).add(new Entry(key, value));
    }
    HashMap<Integer, List<Entry>> frozen = new HashMap<>();
    groups.forEach((first, entries) -> {
      entries.sort(Comparator.comparingInt((Entry e) -> e.key.length()).reversed()
          .thenComparing(Entry::key));
      frozen.put(first, List.copyOf(entries));
    });
    this.byFirst = Map.copyOf(frozen);
  }

  public MinecraftText.Document apply(MinecraftText.Document original) {
    Objects.requireNonNull(original);
    // With no keys, the original document is returned unchanged.
    if (byFirst.isEmpty()) return original;
    MinecraftText.Builder builder = new MinecraftText.Builder();
    int chars = 0;
    boolean changed = false;
    for (var run : original.runs()) {
      String text = run.text();
      StringBuilder out = new StringBuilder(text.length());
      int i = 0;
      while (i < text.length()) {
        int cp = text.codePointAt(i);
        Entry match = null;
        // With keys "ab" and "abc", the text "abcd" matches "abc" because longer keys are checked
        // first.
        for (Entry candidate : byFirst.getOrDefault(cp, List.of())) if (text.startsWith(candidate.key, i)) { match = candidate; break; }
        if (match != null) {
          // The 8192-char output budget is shared by all runs, so a long document fails even when
          // nothing in it matches.
          if (match.value.length() > 8192 - chars) throw new IllegalArgumentException("Replacement expansion exceeds text budget");
          // A key that maps to itself does not count as a change.
          out.append(match.value); chars += match.value.length(); i += match.key.length(); changed |= !match.key.equals(match.value);
        } else {
          int width = Character.charCount(cp);
          if (width > 8192 - chars) throw new IllegalArgumentException("Replacement output exceeds text budget");
          out.appendCodePoint(cp); chars += width; i += width;
        }
      }
      builder.append(out.toString(), run.style());
    }
    // Returning the original object when nothing changed lets callers compare by identity.
    return changed ? builder.build() : original;
  }

  private static void validUnicode(String text, boolean multiline) {
    for (int i = 0; i < text.length();) {
      int cp = text.codePointAt(i); i += Character.charCount(cp);
      // Unpaired surrogates and control characters are rejected; only values may contain newline,
      // carriage return or tab.
      if ((cp >= 0xD800 && cp <= 0xDFFF) || (Character.isISOControl(cp) && (!multiline || (cp != '\n' && cp != '\r' && cp != '\t')))) throw new IllegalArgumentException("Invalid replacement Unicode/control character");
    }
  }
}
