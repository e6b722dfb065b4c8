// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_303 {
    public class_303() {}
    public static class class_7590 {
        public int comp_895() { return 0; }
        public class_7590() {}
    }
}
