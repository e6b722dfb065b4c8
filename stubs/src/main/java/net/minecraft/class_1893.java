// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1893 {
    public static class_1887 field_9103;
    public static class_1887 field_9104;
    public static class_1887 field_9109;
    public static class_1887 field_9113;
    public static class_1887 field_9116;
    public static class_1887 field_9121;
    public static class_1887 field_9122;
    public static class_1887 field_9124;
    public static class_1887 field_9125;
    public static class_1887 field_9126;
    public class_1893() {}
}
