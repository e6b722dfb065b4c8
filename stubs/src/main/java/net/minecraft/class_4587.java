// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A stack of pose entries: push copies the top, the transforms change the top, pop drops it. */
public class class_4587 {
    private final java.util.ArrayDeque<class_4665> stack = new java.util.ArrayDeque<>(java.util.List.of(new class_4665()));
    public void method_22903() { class_4665 top = stack.getLast(); stack.addLast(new class_4665(new org.joml.Matrix4f(top.pose), new org.joml.Matrix3f(top.normal))); }
    public void method_22904(double a0, double a1, double a2) { method_46416((float) a0, (float) a1, (float) a2); }
    public void method_22905(float a0, float a1, float a2) { stack.getLast().pose.scale(a0, a1, a2); }
    public void method_22907(org.joml.Quaternionf a0) { stack.getLast().pose.rotate(a0); stack.getLast().normal.rotate(a0); }
    public void method_22909() { stack.removeLast(); }
    public boolean method_22911() { return stack.size() == 1; }
    public class_4587.class_4665 method_23760() { return stack.getLast(); }
    public void method_34425(org.joml.Matrix4f a0) { stack.getLast().pose.mul(a0); }
    public void method_46416(float a0, float a1, float a2) { stack.getLast().pose.translate(a0, a1, a2); }
    public class_4587() {}
    public static class class_4665 {
        final org.joml.Matrix4f pose;
        final org.joml.Matrix3f normal;
        public org.joml.Matrix4f method_23761() { return pose; }
        public org.joml.Matrix3f method_23762() { return normal; }
        public class_4665() { this(new org.joml.Matrix4f(), new org.joml.Matrix3f()); }
        class_4665(org.joml.Matrix4f pose, org.joml.Matrix3f normal) { this.pose = pose; this.normal = normal; }
    }
}
