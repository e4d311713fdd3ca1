package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import org.htmlunit.corejs.javascript.Context;
import org.junit.jupiter.api.Test;

class BindingPatchTest {
    /** Runs a script against a page with a recording CBNHost and dispatchEvent; gives back what reached the page. */
    static JsonElement page(String script, String expectedResult) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            var scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var got, window = {CBNHost: {_patch: function (e) { got = e; }},"
                    + " dispatchEvent: function (e) { got = e; return true; }};"
                    + "function CustomEvent(type, init) { this.type = type; this.detail = init.detail; }", "page", 1, null);
            assertEquals(expectedResult, Context.toString(cx.evaluateString(scope, script, "script", 1, null)));
            return JsonParser.parseString(Context.toString(cx.evaluateString(scope, "JSON.stringify(got)", "read", 1, null)));
        } finally {
            Context.exit();
        }
    }

    /** Each path with the value the page received. */
    static Map<String, JsonElement> values(BindingPatch patch) {
        var values = new TreeMap<String, JsonElement>();
        page(patch.script(), "applied").getAsJsonArray().forEach(e -> values.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1)));
        return values;
    }

    static void ownerOnly(Runnable call) {
        var failure = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(call).get());
        assertInstanceOf(IllegalStateException.class, failure.getCause());
    }

    static final String TRICKY = "q\"b\\s\n\u2028\u2029</script>'\u0001\uD83D\uDE00";

    @Test
    void scriptDeliversEveryValueToThePageAsData() {
        var values = new LinkedHashMap<String, Object>();
        values.put("hud.title", TRICKY);
        values.put("hud.stats", Map.of("list", Arrays.asList(1, 2.5, true, null)));
        var older = new BindingPatch(Map.of("hud.count", 1, "hud.title", "old"));
        var got = values(older.merge(new BindingPatch(values)));
        assertEquals(List.of("hud.count", "hud.stats", "hud.title"), List.copyOf(got.keySet()));
        assertEquals(TRICKY, got.get("hud.title").getAsString());
        assertEquals("{\"list\":[1,2.5,true,null]}", got.get("hud.stats").toString());
    }

    @Test
    void dispatchedEventCarriesParsedDetail() {
        var event = page(JavaScriptEvent.dispatch("cbn.media'),x=(1", "{\"slot\":" + new com.google.gson.Gson().toJson(TRICKY) + "}"), "true")
                .getAsJsonObject();
        assertEquals("cbn.media'),x=(1", event.get("type").getAsString());
        assertEquals(TRICKY, event.getAsJsonObject("detail").get("slot").getAsString());
    }

    @Test
    void refusesUnsafePathsAndOversizedValues() {
        for (String path : Arrays.asList(null, "", "a..b", "1a", "a-b", "hud.__proto__", "constructor.x", "a".repeat(129)))
            assertThrows(IllegalArgumentException.class, () -> BindingPatch.validatePath(path), path);
        BindingPatch.validatePath("a".repeat(128));
        Object deep = "leaf";
        for (int i = 0; i < 18; i++) deep = List.of(deep);
        for (Object value : List.of(Double.NaN, deep, Map.of(1, "x"), new Object(), "x".repeat(16_384)))
            assertThrows(IllegalArgumentException.class, () -> new BindingPatch(Map.of("a", value)));
        var many = new HashMap<String, Object>();
        for (int i = 0; i < 257; i++) many.put("p" + i, i);
        assertThrows(IllegalArgumentException.class, () -> new BindingPatch(many));
        // Each patch fits alone; together they pass the 64K mailbox budget.
        var first = new BindingPatch(Map.of("a", "x".repeat(16_000), "b", "x".repeat(16_000), "c", "x".repeat(16_000)));
        var second = new BindingPatch(Map.of("d", "x".repeat(16_000), "e", "x".repeat(16_000)));
        assertThrows(IllegalArgumentException.class, () -> first.merge(second));
    }
}
