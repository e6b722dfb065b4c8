// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Who runs a command, where and with which operator level; feedback and errors go to its output. */
public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));
    private static final SimpleCommandExceptionType REQUIRES_ENTITY =
            new SimpleCommandExceptionType(class_2561.method_43470("An entity is required to run this command here"));

    private final class_2165 output;
    private final class_243 position;
    private final class_241 rotation;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final net.minecraft.server.MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;

    public class_2168(class_2165 output, class_243 position, class_241 rotation, class_3218 world, int level, String name,
                      class_2561 displayName, net.minecraft.server.MinecraftServer server, class_1297 entity) {
        this(output, position, rotation, world, level, name, displayName, server, entity, false);
    }

    private class_2168(class_2165 output, class_243 position, class_241 rotation, class_3218 world, int level, String name,
                       class_2561 displayName, net.minecraft.server.MinecraftServer server, class_1297 entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.rotation = rotation;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public class_2168 method_9206(int a0) { return new class_2168(output, position, rotation, world, a0, name, displayName, server, entity, silent); }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw REQUIRES_PLAYER.createWithContext(new com.mojang.brigadier.StringReader(""));
    }

    public class_2168 method_9208(class_243 a0) { return new class_2168(output, a0, rotation, world, level, name, displayName, server, entity, silent); }
    public class_241 method_9210() { return rotation; }
    public net.minecraft.server.MinecraftServer method_9211() { return server; }

    /**
     * Only the silent flag is checked here. In the game the error is also dropped when the output
     * does not track command output.
     */
    public void method_9213(class_2561 a0) {
        if (!silent) output.method_43496(class_2561.method_43473().method_10852(a0).method_27692(class_124.field_1061));
    }

    public String method_9214() { return name; }
    public class_2561 method_9223() { return displayName; }
    public class_2168 method_9216(class_241 a0) { return new class_2168(output, position, a0, world, level, name, displayName, server, entity, silent); }
    public class_2168 method_9217() { return new class_2168(output, position, rotation, world, level, name, displayName, server, entity, true); }
    public class_243 method_9222() { return position; }
    public class_3218 method_9225() { return world; }

    /**
     * Here the boolean is ignored, and only the silent flag is checked. In the game the message
     * also needs an output that takes feedback, and true passes it on to operators as well.
     */
    public void method_9226(java.util.function.Supplier<class_2561> a0, boolean a1) {
        if (!silent) output.method_43496(a0.get());
    }

    public class_1297 method_9228() { return entity; }

    public class_1297 method_9229() throws CommandSyntaxException {
        if (entity == null) throw REQUIRES_ENTITY.createWithContext(new com.mojang.brigadier.StringReader(""));
        return entity;
    }

    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }
    public boolean method_9259(int a0) { return level >= a0; }

    public java.util.Collection<String> method_9262() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (class_3222 p : server.method_3760().method_14571()) names.add(p.method_5820());
        return names;
    }

    public class_2168() { this(null, null, null, null, 0, "", null, null, null); }
}
