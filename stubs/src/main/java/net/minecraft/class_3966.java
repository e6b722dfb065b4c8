// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3966 extends class_239 {
    private class_1297 entity;
    public class_1297 method_17782() { return entity; }
    public class_3966() {}
    /** A hit on the entity at the point. */
    public class_3966(class_1297 a0, class_243 a1) { type = class_239.class_240.field_1331; entity = a0; pos = a1; }
}
