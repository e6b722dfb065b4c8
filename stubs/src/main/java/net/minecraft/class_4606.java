// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4606<T extends class_1297, M extends class_583<T>> extends class_3887<T, M> {
    public class_1921 method_23193() { return null; }
    public class_4606() {}
    public class_4606(class_3883<T, M> a0) {}
}
