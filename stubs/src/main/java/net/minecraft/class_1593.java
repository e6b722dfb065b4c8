// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1593 extends class_1307 implements class_1569 {
    /** An undead mob. */
    @Override public class_1310 method_6046() { return class_1310.field_6289; }
    public class_243 field_7314 = class_243.field_1353;
    public class_2338 field_7312 = class_2338.field_10980;
    public class_1593() {}
    public class_1593(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
