// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_55 {
    public static class_55.class_56 method_347() { return new class_55.class_56(); }
    public class_55() {}
    public static class class_56 {
        public class_55.class_56 method_351(class_79.class_80 a0) { return this; }
        public class_55.class_56 method_352(class_5658 a0) { return this; }
        public class_55.class_56 method_356(class_5341.class_210 a0) { return this; }
        public class_56() {}
    }
}
