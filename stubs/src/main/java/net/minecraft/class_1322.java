// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1322 {
    public class_1322.class_1323 method_6182() { return null; }
    public String method_6185() { return null; }
    public double method_6186() { return 0.0; }
    public java.util.UUID method_6189() { return null; }
    public class_2487 method_26860() { return null; }
    public class_1322() {}
    public enum class_1323 {
        ;
        public static class_1322.class_1323 field_6328;
        public static class_1322.class_1323 field_6330;
        public static class_1322.class_1323 field_6331;
    }
}
