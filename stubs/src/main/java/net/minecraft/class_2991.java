// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2991 {
    /** Runs the function's lines, in order, as the source; gives the count of lines run. */
    public int method_12904(class_2158 a0, class_2168 a1) {
        for (String line : a0.lines) a1.method_9211().method_3734().method_44252(a1, line);
        return a0.lines.size();
    }
    public java.util.Optional<class_2158> method_12905(class_2960 a0) { return java.util.Optional.empty(); }
    public class_2991() {}
    public static class class_6346 {
        public class_6346() {}
    }
}
