// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_4185 extends class_4264 {
    public static class_4185.class_7840 method_46430(class_2561 a0, class_4185.class_4241 a1) { return new class_4185.class_7840(a0, a1); }
    public static class_4185.class_7841 field_40754 = text -> text.get();
    private class_4185.class_4241 onPress;
    /** Runs the button's action. */
    public void method_25306() { if (onPress != null) onPress.onPress(this); }
    public class_4185() {}
    /**
     * The narration supplier is ignored in this stub, unlike the game's button, which keeps it to
     * build its narration.
     */
    public class_4185(int a0, int a1, int a2, int a3, class_2561 a4, class_4185.class_4241 a5, class_4185.class_7841 a6) { super(a0, a1, a2, a3, a4); onPress = a5; }
    public interface class_4241 {
        void onPress(class_4185 a0);
    }
    public static class class_7840 {
        private class_2561 message = class_2561.method_43473();
        private class_4185.class_4241 onPress;
        private int x, y, width = 150, height = 20;
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress, field_40754); }
        public class_4185.class_7840 method_46434(int a0, int a1, int a2, int a3) { x = a0; y = a1; width = a2; height = a3; return this; }
        public class_7840() {}
        public class_7840(class_2561 a0, class_4185.class_4241 a1) { message = a0; onPress = a1; }
    }
    public interface class_7841 {
        class_5250 createNarrationMessage(java.util.function.Supplier<class_5250> a0);
    }
}
