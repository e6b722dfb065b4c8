// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_5455 {
    /** The stand-in's data-driven registries, made on first use; the damage types hold the game's own, the biomes the plains. */
    class_6890 STAND_IN = new class_6890() {};
    java.util.Map<class_2960, class_2378<?>> REGISTRIES = new java.util.concurrent.ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> a0) {
        return (class_2378<E>) REGISTRIES.computeIfAbsent(a0.method_29177(), id -> {
            MapRegistry<Object> registry = new MapRegistry<>(id.method_12832(), null);
            if (id.method_12832().equals("damage_type")) for (java.lang.reflect.Field f : class_8111.class.getFields()) {
                try { if (f.get(null) instanceof class_5321<?> key) registry.add(key.method_29177(), new class_8110()); }
                catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
            if (id.method_12832().equals("worldgen/biome")) registry.add(class_1959.PLAINS.method_29177(), class_1959.PLAINS_BIOME);
            return registry;
        });
    }
    public interface class_6890 extends class_5455 {
    }
}
