// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1921 extends class_4668 {
    /**
     * 0 here, unlike the game, which gives the layer's buffer size.
     */
    public int method_22722() { return 0; }
    public static class_1921 method_23026(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23028(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23287(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23572(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23576(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23578(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23580(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_23593() { return new class_1921(); }
    public static class_1921 method_23594() { return new class_1921(); }
    public static class_1921 method_23689(class_2960 a0) { return new class_1921(); }
    /**
     * Gives null in this stub, unlike the game, which builds a layer from these arguments.
     */
    public static class_1921.class_4687 method_24049(String a0, class_293 a1, class_293.class_5596 a2, int a3, boolean a4, boolean a5, class_1921.class_4688 a6) { return null; }
    public static class_1921 method_29379(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_42600(class_2960 a0) { return new class_1921(); }
    public static class_1921 method_49042() { return new class_1921(); }
    public class_1921() {}
    public class_1921(String a0, class_293 a1, class_293.class_5596 a2, int a3, boolean a4, boolean a5, Runnable a6, Runnable a7) {}
    public static class class_4687 extends class_1921 {
        public class_4687() {}
    }
    public static class class_4688 {
        public static class_1921.class_4688.class_4689 method_23598() { return new class_1921.class_4688.class_4689(); }
        public class_4688() {}
        public static class class_4689 {
            public class_1921.class_4688.class_4689 method_23603(class_4668.class_4671 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23604(class_4668.class_4672 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23607(class_4668.class_4675 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23608(class_4668.class_4676 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23611(class_4668.class_4679 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23614(class_4668.class_4684 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23615(class_4668.class_4685 a0) { return this; }
            public class_1921.class_4688.class_4689 method_23616(class_4668.class_4686 a0) { return this; }
            /**
             * The phases set on this builder are lost here; the game's build keeps them in the
             * parameters it returns.
             */
            public class_1921.class_4688 method_23617(boolean a0) { return new class_1921.class_4688(); }
            public class_1921.class_4688.class_4689 method_34577(class_4668.class_5939 a0) { return this; }
            public class_1921.class_4688.class_4689 method_34578(class_4668.class_5942 a0) { return this; }
            public class_4689() {}
        }
    }
}
