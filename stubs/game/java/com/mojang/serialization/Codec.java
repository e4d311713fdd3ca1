// Stand-in for DataFixerUpper's codec, written from this project's calls.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
