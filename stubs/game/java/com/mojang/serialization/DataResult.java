// Stand-in for DataFixerUpper's data result, written from this project's calls.
package com.mojang.serialization;

import java.util.function.Function;

public sealed interface DataResult<R> {
    <E extends Throwable> R getOrThrow(Function<String, E> onError) throws E;

    static <R> DataResult<R> success(R value) { return new Success<>(value); }

    /**
     * Takes the message string itself in this stub, where DataFixerUpper's error takes a Supplier
     * of the message.
     */
    static <R> DataResult<R> error(String message) { return new Error<>(message); }

    record Success<R>(R value) implements DataResult<R> {
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> onError) { return value; }
    }

    record Error<R>(String message) implements DataResult<R> {
        @Override public <E extends Throwable> R getOrThrow(Function<String, E> onError) throws E {
            throw onError.apply(message);
        }
    }
}
