// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5602 {
    public static class_5601 field_27577;
    public static class_5601 field_27581;
    public static class_5601 field_27599;
    public static class_5601 field_27608;
    public static class_5601 field_27631;
    public static class_5601 field_27638;
    public class_5602() {}
}
