// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2991 {
    public int method_12904(class_2158 a0, class_2168 a1) { return 0; }
    public java.util.Optional<class_2158> method_12905(class_2960 a0) { return java.util.Optional.empty(); }
    public class_2991() {}
    public static class class_6346 {
        public class_6346() {}
    }
}
