// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7058 {
    public static class_5321<class_3195> field_38428 = class_5321.<class_3195>method_29179(class_5321.<class_3195>ofRegistry(new class_2960("worldgen/structure")), new class_2960("minecraft", "field_38428"));
    public class_7058() {}
}
