// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1055 {
    public class_1055() {}
    public interface class_7769 {
        default int method_45807() { return 0; }
        default int method_45815() { return 0; }
        default class_2960 method_45816() { return null; }
    }
}
