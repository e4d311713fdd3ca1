package com.melmetor.core;

/** Script text for page events: strings travel as complete, escaped JavaScript literals. */
public final class JavaScriptEvent {
    private JavaScriptEvent() { }

    /** A double-quoted literal; line separators and surrogates are escaped so no page engine misreads them. */
    public static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029' || Character.isSurrogate(c)) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** The detail is parsed as JSON in the page, so it never runs as script. */
    public static String dispatch(String type, String detailJson) {
        return "window.dispatchEvent(new CustomEvent(" + quote(type) + ",{detail:JSON.parse(" + quote(detailJson) + ")}))";
    }
}
