// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5617.class_5618 a0);
    public static class class_5618 {
        public class_630 method_32167(class_5601 a0) { return null; }
        public class_759 method_43338() { return null; }
        public class_5618() {}
    }
}
