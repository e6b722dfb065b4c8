// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_79 {
    public class_79() {}
    public static class class_80 {
        public class_80() {}
    }
}
