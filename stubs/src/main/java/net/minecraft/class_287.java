// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_287 implements class_4588 {
    public class_287.class_7433 method_1326() { return null; }
    public void method_1328(class_293.class_5596 a0, class_293 a1) { }
    public class_287() {}
    public class_287(int a0) {}
    public static class class_7433 {
        public class_7433() {}
    }
}
