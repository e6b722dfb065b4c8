// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_238 {
    public class_238 method_989(double a0, double a1, double a2) { return null; }
    public class_238 method_991(class_238 a0) { return null; }
    public java.util.Optional<class_243> method_992(class_243 a0, class_243 a1) { return null; }
    public boolean method_994(class_238 a0) { return false; }
    public double method_995() { return 0.0; }
    public class_238 method_997(class_243 a0) { return null; }
    public class_243 method_1005() { return null; }
    public boolean method_1006(class_243 a0) { return false; }
    public class_238 method_1009(double a0, double a1, double a2) { return null; }
    public class_238 method_1011(double a0) { return null; }
    public class_238 method_1012(double a0, double a1, double a2) { return null; }
    public class_238 method_1014(double a0) { return null; }
    public double method_17939() { return 0.0; }
    public double method_17940() { return 0.0; }
    public double method_17941() { return 0.0; }
    public class_238 method_18804(class_243 a0) { return null; }
    public static class_238 method_30048(class_243 a0, double a1, double a2, double a3) { return null; }
    public double field_1320;
    public double field_1321;
    public double field_1322;
    public double field_1323;
    public double field_1324;
    public double field_1325;
    public class_238() {}
    public class_238(double a0, double a1, double a2, double a3, double a4, double a5) {}
    public class_238(class_243 a0, class_243 a1) {}
    public class_238(class_2338 a0) {}
}
