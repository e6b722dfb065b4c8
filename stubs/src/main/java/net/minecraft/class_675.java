// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_675 extends class_4003 {
    public class_675() {}
    public static class class_676 implements class_707<class_2400> {
        private class_4002 sprites;
        public class_676() {}
        public class_676(class_4002 a0) { sprites = a0; }
        /** A new particle at the given place with its sprites (the stand-in draws none). */
        public class_703 method_3024(class_2400 a0, class_638 a1, double a2, double a3, double a4, double a5, double a6, double a7) {
            class_675 particle = new class_675();
            particle.method_18140(sprites);
            return particle;
        }
        public class_703 method_3090(class_2400 a0, class_638 a1, double a2, double a3, double a4, double a5, double a6, double a7) { return method_3024(a0, a1, a2, a3, a4, a5, a6, a7); }
    }
}
