// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A rotation about one axis, as a quaternion from an angle in radians. */
public interface class_7833 {
    class_7833 field_40714 = a -> new org.joml.Quaternionf().rotationX(a);
    class_7833 field_40716 = a -> new org.joml.Quaternionf().rotationY(a);
    class_7833 field_40718 = a -> new org.joml.Quaternionf().rotationZ(a);
    org.joml.Quaternionf rotation(float a0);
    default org.joml.Quaternionf rotationDegrees(float a0) { return rotation((float) Math.toRadians(a0)); }
}
