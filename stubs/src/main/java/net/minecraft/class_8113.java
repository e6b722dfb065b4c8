// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A display entity: it keeps its display data (transformation, billboard, ... and its text, item or block) as read from NBT. */
public class class_8113 extends class_1297 {
    private static final java.util.Set<String> KEYS = java.util.Set.of("transformation", "billboard", "brightness", "view_range",
        "shadow_radius", "shadow_strength", "width", "height", "glow_color_override", "interpolation_duration",
        "start_interpolation", "teleport_duration");
    private final class_2487 display = new class_2487();
    /** The keys this kind of display reads. */
    java.util.Set<String> keys() { return KEYS; }
    @Override public void method_5749(class_2487 a0) {
        // Copies each listed key that the tag holds exactly as given, with no parsing or checks;
        // the game instead decodes these values into the entity's tracked data and drops any that
        // fail to decode.
        for (String key : keys()) if (a0.method_10545(key)) display.method_10566(key, a0.method_10580(key).method_10707());
    }
    @Override public void method_5652(class_2487 a0) {
        for (String key : display.method_10541()) a0.method_10566(key, display.method_10580(key).method_10707());
    }
    public float method_48844(float a0) { return 0f; }
    public org.joml.Quaternionf method_48863() { return null; }
    public class_8113.class_8229 method_49777() { return null; }
    public class_8113() {}
    public class_8113(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    private static java.util.Set<String> union(String... own) {
        java.util.Set<String> all = new java.util.HashSet<>(KEYS);
        all.addAll(java.util.List.of(own));
        return all;
    }
    public enum class_8114 {
        field_42406, field_42407, field_42408, field_42409;
    }
    public static class class_8115 extends class_8113 {
        private static final java.util.Set<String> BLOCK = union("block_state");
        @Override java.util.Set<String> keys() { return BLOCK; }
        public class_8115() {}
        public class_8115(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    }
    public interface class_8118<T> {
        default T method_48888(float a0) { return null; }
    }
    public static class class_8122 extends class_8113 {
        private static final java.util.Set<String> ITEM = union("item", "item_display");
        @Override java.util.Set<String> keys() { return ITEM; }
        public class_8113.class_8122.class_8226 method_49782() { return null; }
        /** The displayed item, as its display data holds it. */
        public class_1799 method_48900() { return class_1799.method_7915(super.display.method_10562("item")); }
        public class_8122() {}
        public class_8122(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
        public static class class_8226 {
            public class_1799 comp_1322() { return null; }
            public class_811 comp_1323() { return null; }
            public class_8226() {}
        }
    }
    public static class class_8123 extends class_8113 {
        private static final java.util.Set<String> TEXT = union("text", "line_width", "background", "text_opacity", "alignment",
            "shadow", "see_through", "default_background");
        @Override java.util.Set<String> keys() { return TEXT; }
        public class_8123() {}
        public class_8123(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    }
    public static class class_8229 {
        public class_8113.class_8118<class_4590> comp_1328() { return null; }
        public class_8113.class_8114 comp_1329() { return null; }
        public class_8229() {}
    }
}
