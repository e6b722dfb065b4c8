// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single word, a word or quoted phrase, or the rest of the input. */
public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, PHRASE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (kind) {
            case WORD:
                return reader.readUnquotedString();
            case PHRASE:
                return reader.readString();
            default:
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return rest;
        }
    }
}
