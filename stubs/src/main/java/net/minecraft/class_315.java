// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * Unlike the game's options, these start at fixed values and are never loaded from or saved to an
 * options file.
 */
public class class_315 {
    public class_5498 method_31044() { return class_5498.values().length > 0 ? class_5498.values()[0] : null; }
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Double> distortion = new class_7172<>(1.0);
    private final class_7172<Double> fovEffect = new class_7172<>(1.0);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18197);
    private final class_7172<class_1659> chatVisibility = new class_7172<>(class_1659.field_7536);
    private final class_7172<Double> chatLineSpacing = new class_7172<>(0.0);
    private final class_7172<class_1306> mainArm = new class_7172<>(class_1306.field_6183);
    private final class_7172<Double> glintSpeed = new class_7172<>(0.5);
    private final class_7172<Double> glintStrength = new class_7172<>(0.75);
    public class_7172<Integer> method_41808() { return fov; }
    public class_7172<Double> method_42453() { return distortion; }
    public class_7172<Double> method_42454() { return fovEffect; }
    public class_7172<class_4066> method_42475() { return particles; }
    public class_7172<class_1659> method_42539() { return chatVisibility; }
    public class_7172<Double> method_42546() { return chatLineSpacing; }
    public class_7172<class_1306> method_42552() { return mainArm; }
    public class_7172<Double> method_48580() { return glintSpeed; }
    public class_7172<Double> method_48581() { return glintStrength; }
    public class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public boolean field_1842;
    public class_304 field_1849 = new class_304("key.right", 'D', "key.categories.movement");
    public boolean field_1866;
    public class_304 field_1881 = new class_304("key.back", 'S', "key.categories.movement");
    public class_304 field_1886 = new class_304("key.attack", 0, "key.categories.gameplay");
    public class_304 field_1894 = new class_304("key.forward", 'W', "key.categories.movement");
    public class_304 field_1903 = new class_304("key.jump", ' ', "key.categories.movement");
    public class_304 field_1904 = new class_304("key.use", 1, "key.categories.gameplay");
    public class_304 field_1913 = new class_304("key.left", 'A', "key.categories.movement");
    /** Every key: the game's and, as the loader API adds them, the mods' registered ones. */
    public class_304[] field_1839 = java.util.stream.Stream.concat(
        java.util.stream.Stream.of(field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1886, field_1904),
        net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.KEYS.stream()).toArray(class_304[]::new);
    public class_315() {}
}
