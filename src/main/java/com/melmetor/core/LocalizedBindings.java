package com.melmetor.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/** Publishes translated text for fixed binding paths once per language or value revision. */
public final class LocalizedBindings implements AutoCloseable {
    /**
     * Captured at construction, so the constructing thread is the host thread and refreshValues
     * throws on any other.
     */
    private final Thread owner = Thread.currentThread();
    private final Map<String, String> keys;
    private Object accepted;
    private boolean closed;

    public LocalizedBindings(Map<String, String> pathToKey) {
        // A copy, so later changes to the caller's map never change the bound paths; Map.copyOf
        // also throws on a null path or key.
        keys = Map.copyOf(pathToKey);
        // A bad path fails here at construction rather than on the first refresh.
        keys.keySet().forEach(BindingPatch::validatePath);
    }

    public boolean refresh(Object language, Function<String, String> translate, Predicate<BindingPatch> publish) {
        Objects.requireNonNull(translate);
        // The language object serves as the revision, so it is also compared by reference; the
        // path is ignored and only the key is translated.
        return refreshValues(language, (path, key) -> translate.apply(key), publish);
    }

    /**
     * The revision is compared by reference: the one last accepted publishes nothing and reports
     * true. Any other builds one patch, remembered only when publish accepts it, so a refused patch
     * is built again on the next call.
     */
    public boolean refreshValues(Object revision, BiFunction<String, String, String> valueForPathAndKey,
                                 Predicate<BindingPatch> publish) {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Localized bindings belong to their host thread");
        // Checked before the null check, so after close even a null revision returns false rather
        // than throwing.
        if (closed) return false;
        Objects.requireNonNull(revision);
        if (revision == accepted) return true;
        HashMap<String, String> values = new HashMap<>();
        keys.forEach((path, key) -> values.put(path, valueForPathAndKey.apply(path, key)));
        if (!publish.test(new BindingPatch(values))) return false;
        accepted = revision;
        return true;
    }

    /**
     * Forgetting the accepted revision means nothing carries over if the same revision is passed
     * again.
     */
    @Override public void close() { closed = true; accepted = null; }
}
