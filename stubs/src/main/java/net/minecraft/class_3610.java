// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3610 extends class_2688<class_3611, class_3610> {
    public boolean method_15767(class_6862 a0) { return false; }
    /** A state of no fluid is empty. */
    public boolean method_15769() { return owner == null; }
    public class_3611 method_15772() { return null; }
    public class_3610() {}
}
