// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1087 {
    default java.util.List<class_777> method_4707(class_2680 a0, class_2350 a1, class_5819 a2) { return new java.util.ArrayList<>(); }
    default class_809 method_4709() { return null; }
    default class_806 method_4710() { return null; }
    default class_1058 method_4711() { return null; }
}
