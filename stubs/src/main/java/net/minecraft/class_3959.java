// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3959 {
    public class_3959() {}
    class_243 start, end;
    public class_3959(class_243 a0, class_243 a1, class_3959.class_3960 a2, class_3959.class_242 a3, class_1297 a4) { start = a0; end = a1; }
    public enum class_242 {
        field_1347, field_1348;
    }
    public enum class_3960 {
        field_17558, field_17559;
    }
}
