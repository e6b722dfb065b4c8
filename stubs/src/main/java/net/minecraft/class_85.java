// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_85 {
    public class_85() {}
    public static class class_86 extends class_79.class_80 {
        public class_85.class_86 method_437(int a0) { return this; }
        public class_86() {}
    }
}
