// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for one argument. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public static Suggestions empty() {
        return EMPTY;
    }

    public List<Suggestion> getList() {
        return list;
    }
}
