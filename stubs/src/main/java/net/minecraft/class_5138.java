// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5138 {
    public class_3449 method_26975(class_4076 a0, class_3195 a1, class_2810 a2) { return null; }
    public class_3449 method_28388(class_2338 a0, class_3195 a1) { return null; }
    public class_3449 method_38854(class_2338 a0, class_3195 a1) { return null; }
    public class_6833 method_39783(class_1923 a0, class_3195 a1, boolean a2) { return null; }
    public class_5138() {}
}
