// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8490<T> {
    public static class_8490<class_5341> field_44496 = new class_8490<>();
    public static class_8490<?> field_44498 = new class_8490<>();
    public class_8490() {}
}
