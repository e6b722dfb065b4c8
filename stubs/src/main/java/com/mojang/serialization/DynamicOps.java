// Stand-in for building and running the mod here: a plain replacement of DataFixerUpper, not its code.
package com.mojang.serialization;

/** A data format values are encoded to, with T its value type. */
public interface DynamicOps<T> {
}
