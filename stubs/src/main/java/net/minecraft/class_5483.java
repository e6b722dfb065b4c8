// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_5483 {
    /** No natural spawn entries are modelled: every group is empty. */
    public class_6012<class_5483.class_1964> method_31004(class_1311 a0) { return new class_6012<>(); }
    public class_5483() {}
    public static class class_1964 implements class_6008 {
        public int field_9387;
        public int field_9388;
        public class_1299 field_9389;
        public class_1964() {}
    }
}
