// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7059 {
    public class_7059() {}
    public static class class_7060 {
        public class_7060() {}
    }
}
