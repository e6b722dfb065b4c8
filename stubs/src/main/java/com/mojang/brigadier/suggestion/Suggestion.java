// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from the builder's start. */
public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
