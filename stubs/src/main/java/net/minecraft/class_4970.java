// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_4970 {
    public class_265 method_9530(class_2680 a0, class_1922 a1, class_2338 a2, class_3726 a3) { return null; }
    public void method_9536(class_2680 a0, class_1937 a1, class_2338 a2, class_2680 a3, boolean a4) { }
    public boolean method_9558(class_2680 a0, class_4538 a1, class_2338 a2) { return false; }
    public class_2680 method_9559(class_2680 a0, class_2350 a1, class_2680 a2, class_1936 a3, class_2338 a4, class_2338 a5) { return null; }
    public class_4970() {}
    public static class class_2251 {
        public class_4970.class_2251 method_9632(float a0) { return this; }
        public class_4970.class_2251 method_9634() { return this; }
        public static class_4970.class_2251 method_9637() { return new class_4970.class_2251(); }
        public class_4970.class_2251 method_22488() { return this; }
        public class_4970.class_2251 method_42327() { return this; }
        public class_2251() {}
    }
    public static class class_4971 extends class_2688<class_2248, class_2680> {
        /** In the tag when its block's registry entry is. */
        public boolean method_26164(class_6862 a0) { return owner != null && class_7923.field_41175.method_47983(owner).method_40220(a0); }
        public class_2248 method_26204() { return owner; }
        public class_3620 method_26205(class_1922 a0, class_2338 a1) { return null; }
        /** A full solid block (not air, not a fluid) is solid on every face. */
        public boolean method_26206(class_1922 a0, class_2338 a1, class_2350 a2) { return method_26212(a0, a1); }
        public boolean method_26212(class_1922 a0, class_2338 a1) { return !method_26215() && method_26227().method_15769(); }
        public int method_26213() { return 0; }
        public boolean method_26215() { return owner == null || owner == class_2246.field_10124; }
        /** Air and fluids have no shape; every other block is a full cube. */
        public class_265 method_26220(class_1922 a0, class_2338 a1) { return method_26215() || !method_26227().method_15769() ? new class_265() : new class_265(new class_238(0, 0, 0, 1, 1, 1)); }
        /** The lava block holds lava, the water block water; every other block holds none. */
        public class_3610 method_26227() {
            return owner == class_2246.field_10164 ? class_3610.of(class_3612.field_15908)
                    : owner == class_2246.field_10382 ? class_3610.of(class_3612.field_15910) : class_3610.EMPTY;
        }
        public class_2498 method_26231() { return null; }
        public boolean method_27852(class_2248 a0) { return owner != null && owner == a0; }
        public boolean method_45474() { return method_26215() || !method_26227().method_15769(); }
        public class_4971() {}
    }
}
