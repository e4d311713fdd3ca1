/*
 * Formats a fixed, approved set of localized bindings through a restricted placeholder syntax and
 * hands them to LocalizedBindings for publication. refresh validates and copies the per-path
 * arguments and issues a new revision token when the language snapshot or the arguments change. It
 * then lets the wrapped bindings format each path by translating its key and applying format.
 * Access is confined to the thread that built the object.
 */
package com.melmetor.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Refreshes a fixed set of safe localized placeholders as one binding patch. */
public final class FormattedLocalizedBindings implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private final Set<String> paths;
    private final LocalizedBindings bindings;
    private Map<String, List<String>> previous = Map.of();
    private Object language;
    private Object revision;
    private boolean closed;

    public FormattedLocalizedBindings(Map<String, String> keys) {
        bindings = new LocalizedBindings(keys);
        // The approved paths are the keys of the constructor map; refresh rejects arguments for
        // any other path.
        paths = Set.copyOf(keys.keySet());
    }

    public boolean refresh(Object languageSnapshot, Map<String, List<String>> arguments,
                           Function<String, String> translate, Predicate<BindingPatch> publish) {
        check();
        if (closed) return false;
        Objects.requireNonNull(languageSnapshot);
        Objects.requireNonNull(arguments);
        // At most 32 paths with at most eight arguments each, every argument at most 256
        // characters.
        if (arguments.size() > 32) throw new IllegalArgumentException("Too many formatted labels");
        HashMap<String, List<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : arguments.entrySet()) {
            if (!paths.contains(entry.getKey())) throw new IllegalArgumentException("Unapproved formatted binding");
            List<String> values = entry.getValue();
            validateArguments(values);
            copy.put(entry.getKey(), List.copyOf(values));
        }
        // The language snapshot is compared by reference, so a new snapshot object triggers a new
        // revision even when it equals the old one. An unchanged state keeps the same revision
        // object.
        if (language != languageSnapshot || !previous.equals(copy)) {
            language = languageSnapshot;
            previous = Map.copyOf(copy);
            revision = new Object();
        }
        return bindings.refreshValues(revision, (path, key) -> {
            String pattern = translate.apply(key);
            // A template that is missing, too large, uses an unsupported placeholder or asks for a
            // missing argument makes format throw; the raw key is shown instead.
            try { return format(pattern, previous.getOrDefault(path, List.of())); }
            catch (IllegalArgumentException malformed) { return key; }
        }, publish);
    }

    /** Safe subset: %s and positional %1$s through %8$s. Escaped percent is allowed. */
    public static String format(String pattern, List<String> arguments) {
        // Walks the pattern once and copies plain characters. %% gives a literal percent, %s takes
        // the next implicit argument, and %N$s with N in 1..8 takes argument N-1 without moving
        // the implicit counter. Example: "%2$s of %s (100%%)" with ["a","b"] gives "b of a
        // (100%)".
        validateArguments(arguments);
        if (pattern == null || pattern.length() > 2_048) throw new IllegalArgumentException("Translation template too large or missing");
        StringBuilder result = new StringBuilder();
        int implicit = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') result.append(c);
            else {
                // A trailing lone percent sign has nothing after it to read.
                if (++i >= pattern.length()) throw new IllegalArgumentException("Incomplete placeholder");
                c = pattern.charAt(i);
                if (c == '%') result.append('%');
                else {
                    int index;
                    if (c == 's') index = implicit++;
                    else if (c >= '1' && c <= '8' && i + 2 < pattern.length() && pattern.charAt(i + 1) == '$' && pattern.charAt(i + 2) == 's') {
                        index = c - '1';
                        i += 2;
                    } else throw new IllegalArgumentException("Unsupported placeholder");
                    if (index >= arguments.size()) throw new IllegalArgumentException("Missing translation argument");
                    result.append(arguments.get(index));
                }
            }
            // Checked after every step, so the output can pass 2,048 characters by at most one
            // argument before the call fails.
            if (result.length() > 2_048) throw new IllegalArgumentException("Formatted translation exceeds limit");
        }
        return result.toString();
    }

    private static void validateArguments(List<String> values) {
        if (values == null || values.size() > 8) throw new IllegalArgumentException("Use at most eight string arguments");
        for (String value : values) if (value == null || value.length() > 256) throw new IllegalArgumentException("Translation argument exceeds limit");
    }

    private void check() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Formatted localization belongs to its host thread");
    }
    @Override public void close() { check(); if (closed) return; closed = true; bindings.close(); previous = Map.of(); revision = null; language = null; }
}
