// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3965 extends class_239 {
    private class_2338 blockPos;
    public class_2338 method_17777() { return blockPos; }
    /** A miss: the ray reached its end without meeting a block. */
    public static class_3965 method_17778(class_2350 a0, class_243 a1, class_2338 a2) { class_3965 r = new class_3965(a1, a0, a2, false); r.type = class_239.class_240.field_1333; return r; }
    private class_2350 side;
    public class_2350 method_17780() { return side; }
    public class_3965() {}
    public class_3965(class_243 a0, class_2350 a1, class_2338 a2, boolean a3) { type = class_239.class_240.field_1332; pos = a0; side = a1; blockPos = a2; }
}
