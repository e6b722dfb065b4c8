// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that could not be parsed or run; the message shows where in the input it failed. */
public class CommandSyntaxException extends Exception {
    /** How many characters before the cursor the message quotes. */
    private static final int CONTEXT = 10;

    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then the position and the input up to it, as "... at position 9: grimwake <--[HERE]". */
    @Override
    public String getMessage() {
        String text = message.getString();
        int from = Math.max(0, cursor - CONTEXT);
        return text + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    /** Where in the input the error is. */
    public int getCursor() {
        return cursor;
    }
}
