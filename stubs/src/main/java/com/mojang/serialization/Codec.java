// Stand-in for building and running the mod here: a plain replacement of DataFixerUpper, not its code.
package com.mojang.serialization;

/** Turns values of A into a data format. */
public interface Codec<A> {
    /** Encodes the input; with no format rules here, nothing is produced. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.error(() -> "no encoder");
    }
}
