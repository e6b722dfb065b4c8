// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_675 extends class_4003 {
    public class_675() {}
    public static class class_676 implements class_707<class_2400> {
        public class_676() {}
        public class_676(class_4002 a0) {}
    }
}
