// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    public String method_5882() { return null; }
    public T method_5883(class_1937 a0) { return null; }
    public T method_5888(class_3218 a0, class_2487 a1, java.util.function.Consumer<T> a2, class_2338 a3, class_3730 a4, boolean a5, boolean a6) { return null; }
    public class_1311 method_5891() { return null; }
    public static java.util.Optional<class_1297> method_5892(class_2487 a0, class_1937 a1) { return null; }
    public boolean method_5896() { return false; }
    public class_2561 method_5897() { return null; }
    public static java.util.Optional<class_1299<?>> method_5898(String a0) { return null; }
    public T method_5899(class_3218 a0, class_2487 a1, java.util.function.Consumer<T> a2, class_2338 a3, class_3730 a4, boolean a5, boolean a6) { return null; }
    public class_238 method_17683(double a0, double a1, double a2) { return null; }
    public float method_17685() { return 0f; }
    public float method_17686() { return 0f; }
    public static class_1297 method_17842(class_2487 a0, class_1937 a1, java.util.function.Function<class_1297, class_1297> a2) { return null; }
    public class_4048 method_18386() { return null; }
    public boolean method_20210(class_6862 a0) { return false; }
    public String method_35050() { return null; }
    public class_6880.class_6883 method_40124() { return null; }
    public static class_1299<?> field_23696;
    public static class_1299<?> field_33456;
    public static class_1299<?> field_38095;
    public static class_1299<?> field_42456;
    public static class_1299<?> field_42457;
    public static class_1299<?> field_42460;
    public static class_1299<?> field_42623;
    public static class_1299<?> field_6046;
    public static class_1299<?> field_6051;
    public static class_1299<?> field_6054;
    public static class_1299<?> field_6055;
    public static class_1299<?> field_6065;
    public static class_1299<?> field_6070;
    public static class_1299<?> field_6071;
    public static class_1299<?> field_6075;
    public static class_1299<?> field_6076;
    public static class_1299<?> field_6078;
    public static class_1299<?> field_6086;
    public static class_1299<?> field_6091;
    public static class_1299<?> field_6095;
    public static class_1299<?> field_6097;
    public static class_1299<?> field_6098;
    public static class_1299<?> field_6112;
    public static class_1299<?> field_6116;
    public static class_1299<?> field_6119;
    public static class_1299<?> field_6123;
    public static class_1299<?> field_6131;
    public static class_1299<?> field_6137;
    public static class_1299<?> field_6147;
    public class_1299() {}
    public class_1299(class_1299.class_4049<T> a0, class_1311 a1, class_4048 a2) {}
    public static class class_1300<T extends class_1297> {
        public static class_1299.class_1300 method_5903(class_1299.class_4049 a0, class_1311 a1) { return null; }
        public class_1299 method_5905(String a0) { return null; }
        public class_1299.class_1300 method_17687(float a0, float a1) { return null; }
        public class_1299.class_1300 method_27299(int a0) { return null; }
        public class_1300() {}
    }
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> a0, class_1937 a1);
    }
}
