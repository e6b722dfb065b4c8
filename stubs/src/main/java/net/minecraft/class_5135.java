// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The default attributes of living entity types: the game's own (the mob attributes with each type's maximum health), and those registered through the loader API. */
public class class_5135 {
    private static final java.util.Map<class_1299<?>, Double> GAME_MAX_HEALTH = java.util.Map.ofEntries(
        java.util.Map.entry(class_1299.field_23696, 40.0), java.util.Map.entry(class_1299.field_38095, 500.0),
        java.util.Map.entry(class_1299.field_6046, 20.0), java.util.Map.entry(class_1299.field_6051, 20.0),
        java.util.Map.entry(class_1299.field_6054, 20.0), java.util.Map.entry(class_1299.field_6055, 8.0),
        java.util.Map.entry(class_1299.field_6065, 32.0), java.util.Map.entry(class_1299.field_6070, 3.0),
        java.util.Map.entry(class_1299.field_6071, 20.0), java.util.Map.entry(class_1299.field_6075, 15.0),
        java.util.Map.entry(class_1299.field_6076, 20.0), java.util.Map.entry(class_1299.field_6078, 20.0),
        java.util.Map.entry(class_1299.field_6086, 80.0), java.util.Map.entry(class_1299.field_6091, 40.0),
        java.util.Map.entry(class_1299.field_6095, 100.0), java.util.Map.entry(class_1299.field_6098, 20.0),
        java.util.Map.entry(class_1299.field_6116, 200.0), java.util.Map.entry(class_1299.field_6119, 300.0),
        java.util.Map.entry(class_1299.field_6123, 20.0), java.util.Map.entry(class_1299.field_6131, 20.0),
        java.util.Map.entry(class_1299.field_6137, 20.0), java.util.Map.entry(class_1299.field_6147, 100.0),
        java.util.Map.entry(class_1299.PIG, 10.0), java.util.Map.entry(class_1299.VILLAGER, 20.0));
    public static class_5132 method_26873(class_1299 a0) {
        class_5132.class_5133 builder = net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.ATTRIBUTES.get(a0);
        if (builder == null && GAME_MAX_HEALTH.containsKey(a0)) builder = class_1308.method_26828().method_26868(class_5134.field_23716, GAME_MAX_HEALTH.get(a0));
        return builder == null ? null : builder.method_26866();
    }
    public static boolean method_26875(class_1299 a0) {
        return GAME_MAX_HEALTH.containsKey(a0) || net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.ATTRIBUTES.containsKey(a0);
    }
    public class_5135() {}
}
