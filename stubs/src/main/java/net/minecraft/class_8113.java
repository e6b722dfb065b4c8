// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8113 extends class_1297 {
    public float method_48844(float a0) { return 0f; }
    public org.joml.Quaternionf method_48863() { return null; }
    public class_8113.class_8229 method_49777() { return null; }
    public class_8113() {}
    public class_8113(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    public enum class_8114 {
        field_42406, field_42407, field_42408, field_42409;
    }
    public static class class_8115 extends class_8113 {
        public class_8115() {}
        public class_8115(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    }
    public interface class_8118<T> {
        default T method_48888(float a0) { return null; }
    }
    public static class class_8122 extends class_8113 {
        public class_8113.class_8122.class_8226 method_49782() { return null; }
        public class_8122() {}
        public class_8122(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
        public static class class_8226 {
            public class_1799 comp_1322() { return null; }
            public class_811 comp_1323() { return null; }
            public class_8226() {}
        }
    }
    public static class class_8123 extends class_8113 {
        public class_8123() {}
        public class_8123(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    }
    public static class class_8229 {
        public class_8113.class_8118<class_4590> comp_1328() { return null; }
        public class_8113.class_8114 comp_1329() { return null; }
        public class_8229() {}
    }
}
