// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2338 extends class_2382 {
    public class_2338 method_10062() { return null; }
    public long method_10063() { return 0; }
    public class_2338 method_10084() { return null; }
    public class_2338 method_10086(int a0) { return null; }
    public static class_2338 method_10092(long a0) { return null; }
    public static Iterable<class_2338> method_10097(class_2338 a0, class_2338 a1) { return null; }
    public class_2338.class_2339 method_25503() { return null; }
    public static class_2338 method_49637(double a0, double a1, double a2) { return null; }
    public static class_2338 method_49638(class_2374 a0) { return null; }
    public static class_2338 field_10980;
    public class_2338 method_10074() { return null; }
    public class_2338 method_10069(int a0, int a1, int a2) { return null; }
    public class_2338 method_10093(class_2350 a0) { return null; }
    public class_2338 method_10081(class_2382 a0) { return null; }
    public class_2338 method_10079(class_2350 a0, int a1) { return null; }
    public class_2338 method_10087(int a0) { return null; }
    public class_2338() {}
    public class_2338(int a0, int a1, int a2) {}
    public static class class_2339 extends class_2338 {
        public class_2338.class_2339 method_10100(int a0, int a1, int a2) { return null; }
        public class_2338.class_2339 method_10103(int a0, int a1, int a2) { return null; }
        public class_2339() {}
    }
}
