// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier;

/** A message holding a plain string. */
public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
