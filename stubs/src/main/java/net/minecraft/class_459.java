// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_459 extends class_4265<class_459.class_461> {
    public class_459() {}
    public static class class_461 extends class_4265.class_4266<class_459.class_461> {
        public class_461() {}
    }
    public static class class_462 extends class_459.class_461 {
        public class_304 field_2740;
        public class_462() {}
    }
}
