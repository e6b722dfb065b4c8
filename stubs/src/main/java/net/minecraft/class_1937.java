// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1937 implements class_1936 {
    public void method_8421(class_1297 a0, byte a1) { }
    public class_269 method_8428() { return server == null ? null : server.method_3845(); }
    public class_1863 method_8433() { return server == null ? null : server.method_3772(); }
    public class_1928 method_8450() { return gameRules; }
    public class_1297 method_8469(int a0) { return byId.get(a0); }
    public void method_8486(double a0, double a1, double a2, class_3414 a3, class_3419 a4, float a5, float a6, boolean a7) { }
    public boolean method_8501(class_2338 a0, class_2680 a1) { return method_8652(a0, a1, 3); }
    public boolean method_8505(class_1657 a0, class_2338 a1) { return true; }
    public long method_8510() { return time; }
    public boolean method_8520(class_2338 a0) { return false; }
    public boolean method_8530() { return timeOfDay % 24000 < 12000; }
    public long method_8532() { return timeOfDay; }
    public boolean method_24794(class_2338 a0) { return !method_31606(a0); }
    public class_5321 method_27983() { return key; }
    public class_2338 method_43126() { return new class_2338(0, 64, 0); }
    public void method_43128(class_1657 a0, double a1, double a2, double a3, class_3414 a4, class_3419 a5, float a6, float a7) { }
    public void method_43129(class_1657 a0, class_1297 a1, class_3414 a2, class_3419 a3, float a4, float a5) { }
    public <T extends class_1297> void method_47574(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2, java.util.List<? super T> a3) { method_47575(a0, a1, a2, a3, Integer.MAX_VALUE); }
    /** Adds the entities of the filter inside the box that the predicate accepts, up to the limit. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> void method_47575(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2, java.util.List<? super T> a3, int a4) {
        for (class_1297 e : entities()) {
            if (a3.size() >= a4) return;
            T cast = a0.method_31796(e);
            if (cast != null && a1.method_994(e.method_5829()) && a2.test(cast)) a3.add(cast);
        }
    }
    public class_8109 method_48963() { return damageSources; }
    public class_5819 field_9229 = class_5819.method_43049(java.util.concurrent.ThreadLocalRandom.current().nextLong());
    public boolean field_9236;
    public static class_5321 field_25179 = dimension("overworld");
    public static class_5321 field_25180 = dimension("the_nether");
    public static class_5321 field_25181 = dimension("the_end");
    private final net.minecraft.server.MinecraftServer server;
    private final class_5321 key;
    private final java.util.Map<Integer, class_1297> byId = new java.util.LinkedHashMap<>();
    private final java.util.Map<Long, class_2680> blocks = new java.util.HashMap<>();
    private final java.util.Map<Long, class_2586> blockEntities = new java.util.HashMap<>();
    private final java.util.Map<Long, class_5321<class_1959>> biomes = new java.util.HashMap<>();
    private final class_1928 gameRules = new class_1928();
    private final class_2784 border = new class_2784();
    private final class_8109 damageSources = new class_8109();
    private static final class_2680 AIR = new class_2680();
    private long time, timeOfDay;

    private static class_5321 dimension(String name) { return class_5321.method_29179(class_7924.field_41223, new class_2960(name)); }

    public class_1937(net.minecraft.server.MinecraftServer server, class_5321 key) {
        this.server = server;
        this.key = key;
    }

    /** The biome at the spot: the one set for its 4×4×4 cell (the game's biome grain), else the plains. */
    @Override public class_6880<class_1959> method_23753(class_2338 a0) {
        class_5321<class_1959> key = biomes.get(new class_2338(a0.method_10263() >> 2, a0.method_10264() >> 2, a0.method_10260() >> 2).method_10063());
        return key == null ? class_1959.plains() : class_5455.STAND_IN.<class_1959>method_30530(class_7924.field_41236).method_40290(key);
    }

    /** Sets the biome of the spot's 4×4×4 cell, as the game's /fillbiome does; the key is of a biome the registry holds. */
    public void setBiome(class_2338 pos, class_5321<class_1959> biome) {
        biomes.put(new class_2338(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2).method_10063(), biome);
    }

    /** A copy of the entities in the world, safe to go through while they change. */
    java.util.List<class_1297> entities() { return new java.util.ArrayList<>(byId.values()); }

    /** Adds the entity and makes this its world; false when it is removed or already here. */
    boolean addEntity(class_1297 entity) {
        if (entity.method_31481() || byId.containsKey(entity.method_5628())) return false;
        for (class_1297 e : byId.values()) if (e.method_5667().equals(entity.method_5667())) return false;
        entity.setWorld(this);
        byId.put(entity.method_5628(), entity);
        return true;
    }

    /** Takes the entity out of the world's list; false when it was not there. */
    boolean removeEntity(class_1297 entity) { return byId.remove(entity.method_5628(), entity); }

    /** One game tick: the clock moves on and every entity in the world ticks. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_1297 e : entities()) if (!e.method_31481()) e.method_5773();
    }

    public net.minecraft.server.MinecraftServer method_8503() { return server; }
    public class_5819 method_8409() { return field_9229; }
    public boolean method_8608() { return field_9236; }
    public boolean method_8649(class_1297 a0) { return addEntity(a0); }
    public class_2680 method_8320(class_2338 a0) { return blocks.getOrDefault(a0.method_10063(), AIR); }
    public class_3610 method_8316(class_2338 a0) { return method_8320(a0).method_26227(); }
    /** A block raycast: walks the ray in short steps and stops in the first block whose shape holds the point, at the point and on the face it entered. */
    public class_3965 method_17742(class_3959 a0) {
        class_243 d = a0.end.method_1020(a0.start);
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() / 0.05));
        class_243 last = a0.start;
        for (int i = 0; i <= steps; i++) {
            class_243 at = a0.start.method_1019(d.method_1021((double) i / steps));
            class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351, at.field_1350);
            class_265 shape = method_8320(pos).method_26220(this, pos);
            class_238 box = shape.method_1110() ? null : shape.method_1107().method_989(pos.x, pos.y, pos.z);
            if (box != null && box.method_1006(at)) {
                class_243 hit = box.method_992(a0.start, a0.end).orElse(last);
                double e = 1.0E-6;
                class_2350 side = Math.abs(hit.field_1351 - box.field_1325) < e ? class_2350.field_11036 : Math.abs(hit.field_1351 - box.field_1322) < e ? class_2350.field_11033
                    : Math.abs(hit.field_1352 - box.field_1323) < e ? class_2350.field_11039 : Math.abs(hit.field_1352 - box.field_1320) < e ? class_2350.field_11034
                    : Math.abs(hit.field_1350 - box.field_1321) < e ? class_2350.field_11043 : class_2350.field_11035;
                return new class_3965(hit, side, pos, false);
            }
            last = at;
        }
        return class_3965.method_17778(class_2350.field_11036, a0.end, class_2338.method_49637(a0.end.field_1352, a0.end.field_1351, a0.end.field_1350));
    }

    /** The world's height: from -64 up to 320, as the overworld. */
    public int method_31607() { return -64; }
    public int method_31600() { return 320; }

    /** One above the highest block of the column that is not air; the bottom of the world when the column is empty. */
    public class_2338 method_8598(class_2902.class_2903 a0, class_2338 a1) { return new class_2338(a1.x, method_8624(a0, a1.x, a1.z), a1.z); }
    public int method_8624(class_2902.class_2903 a0, int a1, int a2) {
        for (int y = method_31600() - 1; y >= method_31607(); y--) if (!method_8320(new class_2338(a1, y, a2)).method_26215()) return y + 1;
        return method_31607();
    }
    /** The sky is seen from a position at or above its column's top: it and everything above it are air. */
    @Override public boolean method_8311(class_2338 a0) { return a0.method_10264() >= method_8624(class_2902.class_2903.field_13203, a0.method_10263(), a0.method_10260()); }

    /** Sets the state; a new block drops the old block's entity and makes its own when it keeps one. */
    public boolean method_8652(class_2338 a0, class_2680 a1, int a2) {
        if (!method_24794(a0)) return false;
        class_2680 old = blocks.put(a0.method_10063(), a1);
        if (old == null || old.method_26204() != a1.method_26204()) {
            blockEntities.remove(a0.method_10063());
            class_2586 entity = a1.method_26204() instanceof class_2343 provider ? provider.createBlockEntity() : null;
            if (entity != null) {
                entity.pos = a0.method_10062();
                entity.state = a1;
                blockEntities.put(a0.method_10063(), entity);
            }
        } else if (blockEntities.containsKey(a0.method_10063())) {
            blockEntities.get(a0.method_10063()).state = a1;
        }
        return true;
    }

    public class_2586 method_8321(class_2338 a0) { return blockEntities.get(a0.method_10063()); }

    public boolean method_8393(int a0, int a1) { return true; }
    public boolean method_22340(class_2338 a0) { return true; }
    /** Free of block collisions. */
    public boolean method_8587(class_1297 a0, class_238 a1) { return !method_20812(a0, a1).iterator().hasNext(); }
    public boolean method_17892(class_1297 a0) { return true; }
    public boolean method_18026(class_238 a0) { return true; }
    public class_2784 method_8621() { return border; }
    public java.util.List<class_265> method_20743(class_1297 a0, class_238 a1) { return new java.util.ArrayList<>(); }
    /** The shapes, placed in the world, of the blocks whose shape meets the box. */
    public Iterable<class_265> method_20812(class_1297 a0, class_238 a1) {
        java.util.List<class_265> found = new java.util.ArrayList<>();
        for (class_2338 pos : class_2338.method_10097(class_2338.method_49637(a1.field_1323, a1.field_1322, a1.field_1321), class_2338.method_49637(a1.field_1320, a1.field_1325, a1.field_1324))) {
            class_265 shape = method_8320(pos).method_26220(this, pos);
            if (shape.method_1110()) continue;
            class_238 box = shape.method_1107().method_989(pos.x, pos.y, pos.z);
            if (box.method_994(a1)) found.add(new class_265(box));
        }
        return found;
    }

    public java.util.List<class_1297> method_8333(class_1297 a0, class_238 a1, java.util.function.Predicate<? super class_1297> a2) {
        java.util.List<class_1297> found = new java.util.ArrayList<>();
        for (class_1297 e : entities()) if (e != a0 && a1.method_994(e.method_5829()) && a2.test(e)) found.add(e);
        return found;
    }

    public java.util.List<class_1297> method_8335(class_1297 a0, class_238 a1) { return method_8333(a0, a1, e -> true); }

    public <T extends class_1297> java.util.List<T> method_8390(Class<T> a0, class_238 a1, java.util.function.Predicate<? super T> a2) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (class_1297 e : entities()) {
            if (a0.isInstance(e) && a1.method_994(e.method_5829()) && a2.test(a0.cast(e))) found.add(a0.cast(e));
        }
        return found;
    }

    public <T extends class_1297> java.util.List<T> method_18023(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2) {
        java.util.List<T> found = new java.util.ArrayList<>();
        method_47574(a0, a1, a2, found);
        return found;
    }

    public java.util.List<? extends class_1657> method_18456() {
        java.util.List<class_1657> players = new java.util.ArrayList<>();
        for (class_1297 e : entities()) if (e instanceof class_1657 p) players.add(p);
        return players;
    }

    /** The nearest player who is not a spectator, within the distance (any distance when it is negative). */
    public class_1657 method_18460(class_1297 a0, double a1) {
        class_1657 nearest = null;
        double best = a1 < 0 ? Double.MAX_VALUE : a1 * a1;
        for (class_1657 p : method_18456()) {
            double d = p.method_5858(a0);
            if (!p.method_7325() && d <= best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    public class_1657 method_18470(java.util.UUID a0) {
        for (class_1657 p : method_18456()) if (p.method_5667().equals(a0)) return p;
        return null;
    }

    public class_1937() { this(null, field_25179); }
}
