// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

/** Reads players' profiles: a selector as class_2186 reads it, or the name of an online player. */
public class class_2191 implements com.mojang.brigadier.arguments.ArgumentType<class_2186.Selector> {
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER = class_2186.error("Unknown player");

    public class_2186.Selector parse(StringReader reader) throws CommandSyntaxException { return class_2186.method_9308().parse(reader); }

    public static class_2191 method_9329() { return new class_2191(); }

    public static java.util.Collection<com.mojang.authlib.GameProfile> method_9330(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) throws CommandSyntaxException {
        List<com.mojang.authlib.GameProfile> profiles = new ArrayList<>();
        for (class_1297 e : a0.getArgument(a1, class_2186.Selector.class).resolve(a0.getSource())) {
            if (e instanceof class_3222 p) profiles.add(p.method_7334());
        }
        if (profiles.isEmpty()) throw UNKNOWN_PLAYER.createWithContext(new StringReader(""));
        return profiles;
    }

    public class_2191() {}
}
