// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_630 {
    public void method_17138(class_630 a0) { }
    public void method_22698(class_4587 a0, class_4588 a1, int a2, int a3) { }
    public void method_22699(class_4587 a0, class_4588 a1, int a2, int a3, float a4, float a5, float a6, float a7) { }
    public void method_22703(class_4587 a0) { }
    public class_5603 method_32084() { return null; }
    public void method_32085(class_5603 a0) { }
    public class_630 method_32086(String a0) { return this; }
    public java.util.stream.Stream<class_630> method_32088() { return java.util.stream.Stream.empty(); }
    public class_5603 method_41921() { return null; }
    public void method_41923() { }
    public float field_3654;
    public float field_3655;
    public float field_3656;
    public float field_3657;
    public java.util.Map<String, class_630> field_3661;
    public java.util.List<class_630.class_628> field_3663;
    public boolean field_3665;
    public float field_3674;
    public float field_3675;
    public float field_37938;
    public float field_37939;
    public float field_37940;
    public boolean field_38456;
    public class_630() {}
    public static class class_593 {
        /** The face's four corners and its outward direction. */
        public class_630.class_618[] field_3502 = new class_630.class_618[0];
        public org.joml.Vector3f field_3501 = new org.joml.Vector3f();
        public class_593() {}
        public class_593(class_630.class_618[] a0, org.joml.Vector3f a1) { field_3502 = a0; field_3501 = a1; }
    }
    /** A face corner: position in model units and its texture coordinates. */
    public static class class_618 {
        public final org.joml.Vector3f field_3605;
        public final float field_3604;
        public final float field_3603;
        public class_618(org.joml.Vector3f a0, float a1, float a2) { field_3605 = a0; field_3604 = a1; field_3603 = a2; }
    }
    public static class class_628 {
        public void method_32089(class_4587.class_4665 a0, class_4588 a1, int a2, int a3, float a4, float a5, float a6, float a7) { }
        public float field_3643;
        public float field_3644;
        public float field_3645;
        public float field_3646;
        public float field_3647;
        public float field_3648;
        public class_630.class_593[] field_3649;
        public class_628() {}
    }
}
