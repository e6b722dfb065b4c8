// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A kind of attribute: its translation key, default value and the range values are clamped to. */
public class class_1320 {
    private final String translationKey;
    private final double defaultValue, min, max;

    public class_1320(String translationKey, double defaultValue, double min, double max) {
        this.translationKey = translationKey;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double method_6165(double a0) { return Double.isNaN(a0) ? min : Math.max(min, Math.min(max, a0)); }
    public double method_6169() { return defaultValue; }
    public String method_26830() { return translationKey; }
    public class_1320() { this("", 0, -Double.MAX_VALUE, Double.MAX_VALUE); }
}
