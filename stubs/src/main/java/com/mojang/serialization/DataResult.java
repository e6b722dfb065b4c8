// Stand-in for building and running the mod here: a plain replacement of DataFixerUpper, not its code.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** The outcome of an encode: a value, or none with an error. */
public final class DataResult<R> {
    private final Optional<R> result;

    private DataResult(Optional<R> result) {
        this.result = result;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result));
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty());
    }

    public Optional<R> result() {
        return result;
    }
}
