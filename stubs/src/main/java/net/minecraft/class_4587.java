// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A stack of poses: each entry a position matrix and its normal matrix; push copies the top, pop drops it. */
public class class_4587 {
    private final java.util.ArrayDeque<class_4665> stack = new java.util.ArrayDeque<>(java.util.List.of(new class_4665()));
    public void method_22903() { class_4665 top = stack.getLast(), copy = new class_4665(); copy.position.set(top.position); copy.normal.set(top.normal); stack.addLast(copy); }
    public void method_22904(double a0, double a1, double a2) { method_46416((float) a0, (float) a1, (float) a2); }
    /** The normals take the inverse scale, or only its sign when it is the same on every axis. */
    public void method_22905(float a0, float a1, float a2) {
        stack.getLast().position.scale(a0, a1, a2);
        if (a0 != a1 || a1 != a2) stack.getLast().normal.scale(1 / a0, 1 / a1, 1 / a2);
        else if (a0 < 0) stack.getLast().normal.scale(-1);
    }
    public void method_22907(org.joml.Quaternionf a0) { stack.getLast().position.rotate(a0); stack.getLast().normal.rotate(a0); }
    public void method_22909() { stack.removeLast(); }
    public boolean method_22911() { return stack.size() == 1; }
    public class_4587.class_4665 method_23760() { return stack.getLast(); }
    public void method_34425(org.joml.Matrix4f a0) { stack.getLast().position.mul(a0); }
    public void method_46416(float a0, float a1, float a2) { stack.getLast().position.translate(a0, a1, a2); }
    public class_4587() {}
    public static class class_4665 {
        final org.joml.Matrix4f position = new org.joml.Matrix4f();
        final org.joml.Matrix3f normal = new org.joml.Matrix3f();
        public org.joml.Matrix4f method_23761() { return position; }
        public org.joml.Matrix3f method_23762() { return normal; }
        public class_4665() {}
    }
}
