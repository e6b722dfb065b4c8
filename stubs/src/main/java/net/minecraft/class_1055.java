// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1055 {
    public class_1055() {}
    public static class class_7769 {
        public int method_45807() { return 0; }
        public int method_45815() { return 0; }
        public class_2960 method_45816() { return null; }
        public class_7769() {}
    }
}
