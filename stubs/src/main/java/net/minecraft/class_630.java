// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A model part: its cuboids, named children, pivot, rotation and scale. Drawing is not modelled. */
public class class_630 {
    /** Takes the other part's pivot, rotation and scale. */
    public void method_17138(class_630 a0) {
        method_32085(a0.method_32084());
        field_37938 = a0.field_37938; field_37939 = a0.field_37939; field_37940 = a0.field_37940;
    }
    public void method_22698(class_4587 a0, class_4588 a1, int a2, int a3) { }
    public void method_22699(class_4587 a0, class_4588 a1, int a2, int a3, float a4, float a5, float a6, float a7) { }
    public void method_22703(class_4587 a0) { }
    public class_5603 method_32084() { return class_5603.method_32091(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674); }
    public void method_32085(class_5603 a0) {
        field_3657 = a0.field_27702; field_3656 = a0.field_27703; field_3655 = a0.field_27704;
        field_3654 = a0.field_27705; field_3675 = a0.field_27706; field_3674 = a0.field_27707;
    }
    /** The named child; a missing one is an error, as in the game. */
    public class_630 method_32086(String a0) {
        class_630 child = field_3661.get(a0);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + a0);
        return child;
    }
    /** This part and every part below it. */
    public java.util.stream.Stream<class_630> method_32088() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), field_3661.values().stream().flatMap(class_630::method_32088));
    }
    public class_5603 method_41921() { return defaultTransform; }
    public void method_41923() { method_32085(defaultTransform); }
    public float field_3654;
    public float field_3655;
    public float field_3656;
    public float field_3657;
    public java.util.Map<String, class_630> field_3661;
    public java.util.List<class_630.class_628> field_3663;
    public boolean field_3665 = true;
    public float field_3674;
    public float field_3675;
    public float field_37938 = 1f;
    public float field_37939 = 1f;
    public float field_37940 = 1f;
    public boolean field_38456;
    private class_5603 defaultTransform = class_5603.field_27701;
    public class_630() { this(java.util.List.of(), java.util.Map.of()); }
    public class_630(java.util.List<class_630.class_628> a0, java.util.Map<String, class_630> a1) { field_3663 = a0; field_3661 = a1; }
    /** The transform the part is made with, which it takes at once. */
    void setDefault(class_5603 transform) { defaultTransform = transform; method_32085(transform); }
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
        public class_630.class_593[] field_3649 = new class_630.class_593[0];
        public class_628() {}
        /** The cuboid's bounds, grown by its dilation. */
        class_628(class_5606.Cuboid c) {
            field_3645 = c.x() - c.dilation().x; field_3644 = c.y() - c.dilation().y; field_3643 = c.z() - c.dilation().z;
            field_3648 = c.x() + c.w() + c.dilation().x; field_3647 = c.y() + c.h() + c.dilation().y; field_3646 = c.z() + c.d() + c.dilation().z;
        }
    }
}
