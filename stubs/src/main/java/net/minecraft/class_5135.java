// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The default attributes of living entity types, as registered through the loader API. */
public class class_5135 {
    public static class_5132 method_26873(class_1299 a0) {
        class_5132.class_5133 builder = net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.ATTRIBUTES.get(a0);
        return builder == null ? null : builder.method_26866();
    }
    public static boolean method_26875(class_1299 a0) { return net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.ATTRIBUTES.containsKey(a0); }
    public class_5135() {}
}
