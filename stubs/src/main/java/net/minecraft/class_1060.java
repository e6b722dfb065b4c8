// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1060 {
    private final java.util.Map<class_2960, class_1044> textures = new java.util.HashMap<>();
    public void method_4615(class_2960 a0) { textures.remove(a0); }
    public void method_4616(class_2960 a0, class_1044 a1) { textures.put(a0, a1); }
    public class_1044 method_4619(class_2960 a0) { return textures.get(a0); }
    public class_1044 method_34590(class_2960 a0, class_1044 a1) { return textures.getOrDefault(a0, a1); }
    public class_1060() {}
}
