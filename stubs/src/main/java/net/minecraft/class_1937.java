// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1937 implements class_1936 {
    public void method_8421(class_1297 a0, byte a1) { }
    public class_269 method_8428() { return null; }
    public class_1863 method_8433() { return null; }
    public class_1928 method_8450() { return null; }
    public class_1297 method_8469(int a0) { return null; }
    public void method_8486(double a0, double a1, double a2, class_3414 a3, class_3419 a4, float a5, float a6, boolean a7) { }
    public boolean method_8501(class_2338 a0, class_2680 a1) { return false; }
    public boolean method_8505(class_1657 a0, class_2338 a1) { return false; }
    public long method_8510() { return 0; }
    public boolean method_8520(class_2338 a0) { return false; }
    public boolean method_8530() { return false; }
    public long method_8532() { return 0; }
    public boolean method_24794(class_2338 a0) { return false; }
    public class_5321 method_27983() { return null; }
    public class_2338 method_43126() { return null; }
    public void method_43128(class_1657 a0, double a1, double a2, double a3, class_3414 a4, class_3419 a5, float a6, float a7) { }
    public void method_43129(class_1657 a0, class_1297 a1, class_3414 a2, class_3419 a3, float a4, float a5) { }
    public <T extends class_1297> void method_47574(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2, java.util.List<? super T> a3) { }
    public <T extends class_1297> void method_47575(class_5575<class_1297, T> a0, class_238 a1, java.util.function.Predicate<? super T> a2, java.util.List<? super T> a3, int a4) { }
    public class_8109 method_48963() { return null; }
    public class_5819 field_9229;
    public boolean field_9236;
    public static class_5321 field_25179;
    public static class_5321 field_25180;
    public static class_5321 field_25181;
    public class_1937() {}
}
