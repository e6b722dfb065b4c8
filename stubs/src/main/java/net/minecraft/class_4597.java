// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_4597 {
    static class_4597.class_4598 method_22991(class_287 a0) { return null; }
    class_4588 getBuffer(class_1921 a0);
    public static class class_4598 implements class_4597 {
        public void method_22993() { }
        public void method_22994(class_1921 a0) { }
        public class_4588 getBuffer(class_1921 a0) { return null; }
        public class_4598() {}
    }
}
