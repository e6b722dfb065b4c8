// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A statistic: a value of a stat type, such as play time of the custom stats. */
public class class_3445<T> {
    final class_3448<T> type;
    final T value;
    public class_3445() { this(null, null); }
    class_3445(class_3448<T> type, T value) { this.type = type; this.value = value; }
}
