// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5602 {
    public static class_5601 field_27577 = new class_5601(new class_2960("minecraft", "field_27577"), "main");
    public static class_5601 field_27581 = new class_5601(new class_2960("minecraft", "field_27581"), "main");
    public static class_5601 field_27599 = new class_5601(new class_2960("minecraft", "field_27599"), "main");
    public static class_5601 field_27608 = new class_5601(new class_2960("minecraft", "field_27608"), "main");
    public static class_5601 field_27631 = new class_5601(new class_2960("minecraft", "field_27631"), "main");
    public static class_5601 field_27638 = new class_5601(new class_2960("minecraft", "field_27638"), "main");
    public class_5602() {}
}
