// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7923 {
    public static class_2378<class_3414> field_41172;
    public static class_2378<class_1291> field_41174;
    public static class_7922<class_2248> field_41175;
    public static class_2378<class_1887> field_41176;
    public static class_7922<class_1299<?>> field_41177;
    public static class_7922<class_1792> field_41178;
    public static class_2378<class_2396<?>> field_41180;
    public static class_2378<class_3917<?>> field_41187;
    public static class_2378<class_1320> field_41190;
    public class_7923() {}
}
