// Stand-in for building and running the mod here: a plain replacement of DataFixerUpper, not its code.
package com.mojang.datafixers.util;

/** Two values. */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }
}
