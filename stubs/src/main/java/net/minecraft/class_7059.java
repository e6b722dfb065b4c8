// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7059 {
    public java.util.List<class_7059.class_7060> comp_510() { return java.util.List.of(); }
    public class_7059() {}
    public static class class_7060 {
        public class_6880<class_3195> comp_512() { return null; }
        public class_7060() {}
    }
}
