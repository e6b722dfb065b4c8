// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_757 {
    public class_279 method_3183() { return null; }
    public void method_3188(float a0, long a1, class_4587 a2) { }
    public void method_3192(float a0, long a1, boolean a2) { }
    public double method_3196(class_4184 a0, float a1, boolean a2) { return 0.0; }
    public void method_3198(class_4587 a0, float a1) { }
    public class_4184 method_19418() { return field_18765; }
    public static class_5944 method_34540() { return null; }
    public static class_5944 method_34543() { return null; }
    public boolean field_4013;
    public class_4184 field_18765 = new class_4184();
    public class_757() {}
}
