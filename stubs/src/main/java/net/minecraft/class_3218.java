// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;

/** A world of the server: its entities, its saved states and its forced chunks. */
public class class_3218 extends class_1937 implements class_5425 {
    private final class_26 persistentStateManager;
    private final class_3215 chunkManager = new class_3215();
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** The world of the server under the key; its saved states live in the directory (none when it is null). */
    public class_3218(net.minecraft.server.MinecraftServer server, class_5321 key, java.io.File dataDirectory) {
        super(server, key);
        this.persistentStateManager = new class_26(dataDirectory);
    }

    public boolean method_14166(class_3222 a0, class_2394 a1, boolean a2, double a3, double a4, double a5, int a6, double a7, double a8, double a9, double a10) { return false; }

    public class_1297 method_14190(java.util.UUID a0) {
        for (class_1297 e : entities()) if (e.method_5667().equals(a0)) return e;
        return null;
    }

    public int method_14199(class_2394 a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) { return 0; }
    public class_26 method_17983() { return persistentStateManager; }
    public it.unimi.dsi.fastutil.longs.LongSet method_17984() { return forcedChunks; }

    public boolean method_17988(int a0, int a1, boolean a2) {
        long chunk = (long) a0 & 0xFFFFFFFFL | ((long) a1 & 0xFFFFFFFFL) << 32;
        return a2 ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    public java.util.List<class_3222> method_18766(java.util.function.Predicate<? super class_3222> a0) {
        java.util.List<class_3222> found = new java.util.ArrayList<>();
        for (class_1297 e : entities()) if (e instanceof class_3222 p && a0.test(p)) found.add(p);
        return found;
    }

    public class_5138 method_27056() { return null; }
    public Iterable<class_1297> method_27909() { return entities(); }
    public class_3215 method_14178() { return chunkManager; }
    public class_2791 method_8497(int a0, int a1) { return null; }
    public java.util.List<class_3222> method_18456() { return method_18766(p -> true); }
    public class_2995 method_14170() { return method_8503().method_3845(); }

    /** Adds the entity as method_8649 does, and tells the loader API's listeners. */
    @Override
    boolean addEntity(class_1297 entity) {
        if (!super.addEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    @Override
    boolean removeEntity(class_1297 entity) {
        if (!super.removeEntity(entity)) return false;
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        return true;
    }

    public class_3218() { this(null, class_1937.field_25179, null); }
}
