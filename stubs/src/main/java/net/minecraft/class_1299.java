// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A kind of entity: makes entities of it through its factory, with its size and spawn group; its id is its registry key. */
public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    @SuppressWarnings("unchecked")
    @Override public T method_31796(class_1297 a0) { return a0 != null && a0.method_5864() == this ? (T) a0 : null; }
    private final class_1299.class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final class_4048 dimensions;

    public class_1299(class_1299.class_4049<T> a0, class_1311 a1, class_4048 a2) {
        this.factory = a0;
        this.spawnGroup = a1;
        this.dimensions = a2;
    }

    public String method_5882() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    /**
     * No feature-flag check here; the game gives null when the type's required features are not
     * enabled in the world.
     */
    public T method_5883(class_1937 a0) { return factory.create(this, a0); }

    /** Makes the entity at the middle of the block, reads the NBT into it and hands it to the consumer. */
    public T method_5888(class_3218 a0, class_2487 a1, java.util.function.Consumer<T> a2, class_2338 a3, class_3730 a4, boolean a5, boolean a6) {
        // Spawn reason and both booleans are ignored, and mobs are not initialized; in the game
        // the booleans shift the height, only the NBT's EntityTag compound is read and mobs are
        // initialized with the spawn reason.
        T entity = method_5883(a0);
        if (entity == null) return null;
        if (a1 != null) entity.method_5651(a1);
        entity.method_5808(a3.method_10263() + 0.5, a3.method_10264(), a3.method_10260() + 0.5, a0.field_9229.method_43057() * 360.0f, 0.0f);
        if (a2 != null) a2.accept(entity);
        return entity;
    }

    public class_1311 method_5891() { return spawnGroup; }

    public static java.util.Optional<class_1297> method_5892(class_2487 a0, class_1937 a1) {
        return method_5898(a0.method_10558("id")).map(type -> {
            class_1297 entity = type.method_5883(a1);
            if (entity != null) entity.method_5651(a0);
            return entity;
        });
    }

    /**
     * Always true here; the game gives false for types built without saving, such as the player.
     */
    public boolean method_5896() { return true; }
    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); }

    public static java.util.Optional<class_1299<?>> method_5898(String a0) {
        class_2960 id = class_2960.method_12829(a0);
        return id == null || !class_7923.field_41177.method_10250(id) ? java.util.Optional.empty() : java.util.Optional.of(class_7923.field_41177.method_10223(id));
    }

    /** method_5888, then the entity is spawned into the world. */
    public T method_5899(class_3218 a0, class_2487 a1, java.util.function.Consumer<T> a2, class_2338 a3, class_3730 a4, boolean a5, boolean a6) {
        T entity = method_5888(a0, a1, a2, a3, a4, a5, a6);
        // Only this entity is spawned; the game spawns its passengers too and has mobs play their
        // ambient sound.
        if (entity != null) a0.method_8649(entity);
        return entity;
    }

    public class_238 method_17683(double a0, double a1, double a2) {
        float w = method_17685() / 2;
        return new class_238(a0 - w, a1, a2 - w, a0 + w, a1 + method_17686(), a2 + w);
    }

    public float method_17685() { return dimensions.field_18067; }
    public float method_17686() { return dimensions.field_18068; }

    public static class_1297 method_17842(class_2487 a0, class_1937 a1, java.util.function.Function<class_1297, class_1297> a2) {
        // Only the one entity is read; the game also loads the Passengers list from the NBT, runs
        // each through the function and mounts it.
        return method_5892(a0, a1).map(a2).orElse(null);
    }

    public class_4048 method_18386() { return dimensions; }
    /** In the tag when its registry entry is. */
    public boolean method_20210(class_6862 a0) { return method_40124().method_40220(a0); }
    public String method_35050() { return class_7923.field_41177.method_10221(this).method_12832(); }
    /** Its registered entry (an unregistered one when it is not registered). */
    public class_6880.class_6883<class_1299<?>> method_40124() {
        class_6880<class_1299<?>> e = class_7923.field_41177.method_47983(this);
        return e instanceof class_6880.class_6883<class_1299<?>> r ? r : new class_6880.class_6883<>();
    }

    /** Players are not made through their type. */
    public static class_1299<class_1657> field_6097 = class_2378.method_10230(class_7923.field_41177, new class_2960("player"),
            new class_1299<>((type, world) -> null, class_1311.field_17715, class_4048.method_18384(0.6f, 1.8f)));
    public static class_1299<?> field_23696 = register("zoglin", class_5136::new, class_1311.field_6302, 1.39648f, 1.4f);
    public static class_1299<class_6335> field_33456 = register("marker", class_6335::new, class_1311.field_17715, 0f, 0f);
    public static class_1299<?> field_38095 = register("warden", class_7260::new, class_1311.field_6302, 0.9f, 2.9f);
    /** The display entities: item, text and block. */
    public static class_1299<class_8113.class_8122> field_42456 = class_2378.method_10230(class_7923.field_41177, new class_2960("item_display"),
            new class_1299<>(class_8113.class_8122::new, class_1311.field_17715, class_4048.method_18384(0f, 0f)));
    public static class_1299<class_8113.class_8123> field_42457 = class_2378.method_10230(class_7923.field_41177, new class_2960("text_display"),
            new class_1299<>(class_8113.class_8123::new, class_1311.field_17715, class_4048.method_18384(0f, 0f)));
    public static class_1299<?> field_42460 = class_2378.method_10230(class_7923.field_41177, new class_2960("block_display"),
            new class_1299<>(class_8113.class_8115::new, class_1311.field_17715, class_4048.method_18384(0f, 0f)));
    public static class_1299<class_8150> field_42623 = class_2378.method_10230(class_7923.field_41177, new class_2960("interaction"),
            new class_1299<>(class_8150::new, class_1311.field_17715, class_4048.method_18384(0f, 0f)));
    public static class_1299<?> field_6046 = register("creeper", class_1548::new, class_1311.field_6302, 0.6f, 1.7f);
    public static class_1299<?> field_6051 = register("zombie", class_1642::new, class_1311.field_6302, 0.6f, 1.95f);
    public static class_1299<?> field_6054 = register("zombie_villager", class_1641::new, class_1311.field_6302, 0.6f, 1.95f);
    public static class_1299<class_1493> field_6055 = register("wolf", class_1493::new, class_1311.field_6294, 0.6f, 0.85f);
    /**
     * Illusioners and giants share one class here, as do wither skeletons and strays; the game
     * gives each of these four types its own class.
     */
    public static class_1299<?> field_6065 = register("illusioner", class_1588::new, class_1311.field_6302, 0.6f, 1.95f);
    public static class_1299<?> field_6070 = register("cod", class_1480::new, class_1311.field_24460, 0.5f, 0.3f);
    public static class_1299<class_1576> field_6071 = register("husk", class_1576::new, class_1311.field_6302, 0.6f, 1.95f);
    public static class_1299<class_1506> field_6075 = register("skeleton_horse", class_1506::new, class_1311.field_6294, 1.39648f, 1.6f);
    public static class_1299<?> field_6076 = register("wither_skeleton", class_1547::new, class_1311.field_6302, 0.7f, 2.4f);
    public static class_1299<?> field_6078 = register("phantom", class_1593::new, class_1311.field_6302, 0.9f, 0.5f);
    public static class_1299<?> field_6086 = register("elder_guardian", class_1550::new, class_1311.field_6302, 1.9975f, 1.9975f);
    public static class_1299<?> field_6091 = register("enderman", class_1560::new, class_1311.field_6302, 0.6f, 2.9f);
    public static class_1299<?> field_6095 = register("giant", class_1588::new, class_1311.field_6302, 3.6f, 12f);
    public static class_1299<?> field_6098 = register("stray", class_1547::new, class_1311.field_6302, 0.6f, 1.99f);
    public static class_1299<class_1538> field_6112 = register("lightning_bolt", class_1538::new, class_1311.field_17715, 0f, 0f);
    public static class_1299<?> field_6116 = register("ender_dragon", class_1510::new, class_1311.field_6302, 16f, 8f);
    public static class_1299<?> field_6119 = register("wither", class_1528::new, class_1311.field_6302, 0.9f, 3.5f);
    public static class_1299<?> field_6123 = register("drowned", class_1551::new, class_1311.field_6302, 0.6f, 1.95f);
    public static class_1299<?> field_6131 = register("armor_stand", class_1531::new, class_1311.field_17715, 0.5f, 1.975f);
    public static class_1299<class_1613> field_6137 = register("skeleton", class_1613::new, class_1311.field_6302, 0.6f, 1.99f);
    public static class_1299<?> field_6147 = register("iron_golem", class_1439::new, class_1311.field_17715, 1.4f, 2.7f);
    /** The defaulted registry's default, and the villager the code finds by its id. */
    static final class_1299<class_1429> PIG = register("pig", class_1429::new, class_1311.field_6294, 0.9f, 0.9f);
    static final class_1299<class_1646> VILLAGER = register("villager", class_1646::new, class_1311.field_17715, 0.6f, 1.95f);
    /** The arrow that arrow items shoot. */
    static final class_1299<class_1667> ARROW = register("arrow", class_1667::new, class_1311.field_17715, 0.5f, 0.5f);

    private static <T extends class_1297> class_1299<T> register(String id, class_1299.class_4049<T> factory, class_1311 group, float width, float height) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960(id), new class_1299<>(factory, group, class_4048.method_18384(width, height)));
    }
    public class_1299() { this(null, null, null); }

    public static class class_1300<T extends class_1297> {
        private final class_1299.class_4049<T> factory;
        private final class_1311 spawnGroup;
        private class_4048 dimensions = class_4048.method_18384(0.6f, 1.8f);

        private class_1300(class_1299.class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1299.class_1300<T> method_5903(class_1299.class_4049<T> a0, class_1311 a1) { return new class_1300<>(a0, a1); }
        public class_1299<T> method_5905(String a0) { return new class_1299<>(factory, spawnGroup, dimensions); }

        public class_1299.class_1300<T> method_17687(float a0, float a1) {
            dimensions = class_4048.method_18384(a0, a1);
            return this;
        }

        public class_1299.class_1300<T> method_27299(int a0) { return this; }
        public class_1300() { this(null, null); }
    }

    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> a0, class_1937 a1);
    }
}
