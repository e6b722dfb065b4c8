// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3483 {
    public static class_6862<class_1299<?>> field_21508 = class_6862.<class_1299<?>>method_40092(class_5321.<class_1299<?>>ofRegistry(new class_2960("entity_type")), new class_2960("minecraft", "arrows"));
    public class_3483() {}
}
