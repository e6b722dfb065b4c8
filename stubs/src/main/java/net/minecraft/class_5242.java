// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads a UUID in its dashed hex form. */
public class class_5242 implements com.mojang.brigadier.arguments.ArgumentType<java.util.UUID> {
    private static final SimpleCommandExceptionType INVALID = class_2186.error("Invalid UUID");

    public java.util.UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "0123456789abcdefABCDEF-".indexOf(reader.peek()) >= 0) reader.skip();
        try {
            return java.util.UUID.fromString(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }

    public static class_5242 method_27643() { return new class_5242(); }
    public static java.util.UUID method_27645(com.mojang.brigadier.context.CommandContext a0, String a1) { return (java.util.UUID) a0.getArgument(a1, java.util.UUID.class); }
    public class_5242() {}
}
