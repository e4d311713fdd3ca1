/*
 * Turns a map of dotted binding paths and plain Java values into JSON text per path, and renders
 * the result as one JavaScript call to window.CBNHost._patch. The public constructor validates
 * each path and encodes each value with json and quote. It enforces a per-value limit of
 * MAX_CHARS/4 and a total budget over path and JSON lengths; merge combines two patches and
 * re-checks that budget. The stored map is unmodifiable and keeps insertion order, which script
 * follows.
 */
package com.melmetor.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class BindingPatch {
  public static final int MAX_PATHS = 256, MAX_CHARS = 64 * 1024;
  private static final Pattern PATH = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");
  private final Map<String, String> values;

  public BindingPatch(Map<String, ?> values) {
    Objects.requireNonNull(values);
    // Checked before encoding, so an oversized map is rejected without serializing any value.
    if (values.size() > MAX_PATHS) throw new IllegalArgumentException("Too many binding paths");
    var encoded = new LinkedHashMap<String, String>();
    values.forEach((path, value) -> {
      validatePath(path);
      var json = new StringBuilder(); json(value, json, 0);
      if (json.length() > MAX_CHARS / 4) throw new IllegalArgumentException("Binding value too large");
      encoded.put(path, json.toString());
    });
    this.values = Collections.unmodifiableMap(encoded);
    checkBudget(encoded);
  }
  /**
   * The boolean only separates this signature from the public constructor; the values passed here
   * are already encoded JSON text.
   */
  private BindingPatch(Map<String, String> values, boolean internal) {
    checkBudget(values);
    this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }
  /** Later same-path updates replace earlier ones. */
  public BindingPatch merge(BindingPatch newer) {
    // putAll keeps a replaced path at its original position in the order, and the private
    // constructor throws if the combined patch exceeds the budget.
    var merged = new LinkedHashMap<String, String>(values);
    merged.putAll(newer.values);
    return new BindingPatch(merged, true);
  }
  public boolean isEmpty() { return values.isEmpty(); }
  public String script() {
    var script = new StringBuilder("window.CBNHost._patch([");
    values.forEach((path, json) -> {
      // Only the first entry directly follows the opening bracket, so every later entry gets a
      // leading comma.
      if (script.charAt(script.length() - 1) != '[') script.append(',');
      script.append('[').append(JavaScriptEvent.quote(path)).append(",JSON.parse(")
          .append(JavaScriptEvent.quote(json)).append(")]");
    });
    // The trailing string literal is the script's final expression, so evaluating the script
    // yields applied.
    return script.append("]);'applied'").toString();
  }
  public static void validatePath(String path) {
    if (path == null || path.length() > 128 || !PATH.matcher(path).matches()) {
      throw new IllegalArgumentException("Invalid binding path");
    }
    for (var segment : path.split("\\.")) {
      // Rejects segments that name JavaScript's prototype machinery.
      if (segment.equals("constructor") || segment.equals("prototype") || segment.equals("__proto__")) {
        throw new IllegalArgumentException("Reserved binding path");
      }
    }
  }

  private static void checkBudget(Map<String, String> values) {
    // Counts the characters of each path plus its JSON text against MAX_CHARS, which is 65,536.
    long chars = 0; for (var e : values.entrySet()) chars += e.getKey().length() + e.getValue().length();
    if (values.size() > MAX_PATHS || chars > MAX_CHARS) {
      throw new IllegalArgumentException("Binding mailbox budget exceeded");
    }
  }

  private static void json(Object value, StringBuilder out, int depth) {
    // Depth counts nesting of lists and maps. The length check runs on every nested call, so a
    // large value fails part way through instead of after it has been fully built.
    if (depth > 16 || out.length() > MAX_CHARS / 4)
      throw new IllegalArgumentException("Binding value too deep/large");
    if (value == null) out.append("null");
    else if (value instanceof String s) quote(s, out);
    else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
        || value instanceof Integer || value instanceof Long) out.append(value);
    else if (value instanceof Double || value instanceof Float) {
      // NaN and the infinities have no JSON form, so they are rejected.
      if (!Double.isFinite(((Number) value).doubleValue()))
        throw new IllegalArgumentException("Non-finite binding number");
      out.append(value);
    } else if (value instanceof List<?> list) {
      out.append('['); boolean first = true;
      for (var item : list) { if (!first) out.append(','); first = false; json(item, out, depth + 1); }
      out.append(']');
    } else if (value instanceof Map<?, ?> map) {
      out.append('{'); boolean first = true;
      for (var e : map.entrySet()) {
        // Keys that are not strings throw instead of being converted.
        if (!(e.getKey() instanceof String key)) throw new IllegalArgumentException("JSON object keys must be strings");
        if (!first) out.append(','); first = false; quote(key, out);
        out.append(':'); json(e.getValue(), out, depth + 1);
      }
      out.append('}');
    } else throw new IllegalArgumentException("Unsupported binding value type");
  }

  private static void quote(String value, StringBuilder out) {
    if (value.length() > MAX_CHARS / 4) throw new IllegalArgumentException("Binding string too large");
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || Character.isSurrogate(c)) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    out.append('"');
  }
}
