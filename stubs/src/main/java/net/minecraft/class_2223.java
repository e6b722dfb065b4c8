// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/** Reads a particle by its id; only particles without options (plain particle types) are known. */
public class class_2223 implements com.mojang.brigadier.arguments.ArgumentType<class_2394> {
    private static final DynamicCommandExceptionType UNKNOWN_PARTICLE =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("Unknown particle: " + id));

    public class_2394 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2960 id = class_2232.method_9441().parse(reader);
        if (class_7923.field_41180.method_10223(id) instanceof class_2394 particle) return particle;
        reader.setCursor(start);
        throw UNKNOWN_PARTICLE.createWithContext(reader, id);
    }

    public static class_2223 method_9417(class_7157 a0) { return new class_2223(); }
    public static class_2394 method_9421(com.mojang.brigadier.context.CommandContext a0, String a1) { return (class_2394) a0.getArgument(a1, class_2394.class); }
    public class_2223() {}
}
