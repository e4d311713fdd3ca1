// Stand-in for DataFixerUpper's dynamic operations, written from this project's calls.
package com.mojang.serialization;

/** Names the format (NBT here) a codec reads; the stand-in's codecs read their format directly. */
public interface DynamicOps<T> {
}
