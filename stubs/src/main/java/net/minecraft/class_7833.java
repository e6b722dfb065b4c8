// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_7833 {
    class_7833 field_40714 = null;
    class_7833 field_40716 = null;
    class_7833 field_40718 = null;
    org.joml.Quaternionf rotation(float a0);
    default org.joml.Quaternionf rotationDegrees(float a0) { return rotation((float) Math.toRadians(a0)); }
}
