// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** What a food gives: hunger points and a saturation modifier, and whether it is meat. */
public class class_4174 {
    private final int hunger;
    private final float saturationModifier;
    private final boolean meat;

    public int method_19230() { return hunger; }
    public float method_19231() { return saturationModifier; }
    public boolean method_19232() { return meat; }
    public class_4174() { this(0, 0f, false); }
    class_4174(int hunger, float saturationModifier, boolean meat) { this.hunger = hunger; this.saturationModifier = saturationModifier; this.meat = meat; }

    /** Builds a food from its hunger, saturation modifier and meat. */
    public static class class_4175 {
        private int hunger;
        private float saturationModifier;
        private boolean meat;

        public class_4174.class_4175 method_19238(int a0) { hunger = a0; return this; }
        public class_4174.class_4175 method_19237(float a0) { saturationModifier = a0; return this; }
        public class_4174.class_4175 method_19236() { meat = true; return this; }
        public class_4174 method_19242() { return new class_4174(hunger, saturationModifier, meat); }
        public class_4175() {}
    }
}
