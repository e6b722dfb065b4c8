// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_761 {
    public String method_3272() { return ""; }
    public void method_3279() { }
    public static void method_22982(class_4587 a0, class_4588 a1, class_238 a2, float a3, float a4, float a5, float a6) { }
    public static int method_23794(class_1920 a0, class_2338 a1) { return 0; }
    public class_761() {}
}
