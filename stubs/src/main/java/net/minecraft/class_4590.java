// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An affine transformation in parts: translation, left rotation, scale and right rotation. */
public class class_4590 {
    private final org.joml.Vector3f translation, scale;
    private final org.joml.Quaternionf leftRotation, rightRotation;
    public org.joml.Matrix4f method_22936() { return null; }
    /** Writes the parts, as NBT (the one format here), as float lists under translation, left_rotation, scale and right_rotation. */
    public static com.mojang.serialization.Codec<class_4590> field_42532 = new com.mojang.serialization.Codec<>() {
        @Override @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_4590 input) {
            if (!(ops instanceof class_2509)) return com.mojang.serialization.DataResult.error(() -> "no encoder");
            class_2487 nbt = new class_2487();
            nbt.method_10566("translation", floats(input.translation.x, input.translation.y, input.translation.z));
            nbt.method_10566("left_rotation", floats(input.leftRotation.x, input.leftRotation.y, input.leftRotation.z, input.leftRotation.w));
            nbt.method_10566("scale", floats(input.scale.x, input.scale.y, input.scale.z));
            nbt.method_10566("right_rotation", floats(input.rightRotation.x, input.rightRotation.y, input.rightRotation.z, input.rightRotation.w));
            return com.mojang.serialization.DataResult.success((T) nbt);
        }
    };
    private static class_2499 floats(float... values) {
        class_2499 list = new class_2499();
        for (float v : values) list.add(class_2494.method_23244(v));
        return list;
    }
    public class_4590() { this(new org.joml.Vector3f(), new org.joml.Quaternionf(), new org.joml.Vector3f(1, 1, 1), new org.joml.Quaternionf()); }
    public class_4590(org.joml.Vector3f a0, org.joml.Quaternionf a1, org.joml.Vector3f a2, org.joml.Quaternionf a3) {
        translation = new org.joml.Vector3f(a0);
        leftRotation = new org.joml.Quaternionf(a1);
        scale = new org.joml.Vector3f(a2);
        rightRotation = new org.joml.Quaternionf(a3);
    }
}
