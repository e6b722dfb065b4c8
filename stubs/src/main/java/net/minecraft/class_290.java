// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_290 {
    public static class_293 field_1575;
    public static class_293 field_1576;
    public static class_293 field_1580;
    public static class_293 field_1585;
    public static class_293 field_1592;
    public static class_293 field_20887;
    public static class_293 field_20888;
    public class_290() {}
}
