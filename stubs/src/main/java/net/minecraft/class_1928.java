// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1928 {
    public boolean method_8355(class_1928.class_4313 a0) { return false; }
    public static class_1928.class_4313 field_19388 = new class_1928.class_4313<>();
    public static class_1928.class_4313 field_19390 = new class_1928.class_4313<>();
    public static class_1928.class_4313<?> field_19407 = new class_1928.class_4313<>();
    public class_1928() {}
    public static class class_4313<T> {
        public class_4313() {}
    }
}
