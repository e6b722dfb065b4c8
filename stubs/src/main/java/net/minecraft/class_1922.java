// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1922 extends class_5539 {
    default class_3610 method_8316(class_2338 a0) { return null; }
    default class_2680 method_8320(class_2338 a0) { return null; }
    default class_2586 method_8321(class_2338 a0) { return null; }
    default class_3965 method_17742(class_3959 a0) { return null; }
}
