// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads an identifier such as grimwake:thing (the namespace defaults to minecraft). */
public class class_2232 implements com.mojang.brigadier.arguments.ArgumentType<class_2960> {
    private static final SimpleCommandExceptionType INVALID = class_2186.error("Invalid ID");

    public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        class_2960 id = class_2960.method_12829(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        return id;
    }

    public static class_2232 method_9441() { return new class_2232(); }
    public static class_2960 method_9443(com.mojang.brigadier.context.CommandContext a0, String a1) { return (class_2960) a0.getArgument(a1, class_2960.class); }
    public class_2232() {}
}
