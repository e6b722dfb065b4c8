// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A container block entity with a custom name; no container here carries a lock, so every player may open it. */
public class class_2624 extends class_2586 implements class_1263, class_3908, class_1275 {
    private class_2561 customName;
    public void method_17488(class_2561 a0) { customName = a0; }
    public class_2561 method_5797() { return customName; }
    public boolean method_16914() { return customName != null; }
    public boolean method_17489(class_1657 a0) { return true; }
    public class_2561 method_5476() { return customName != null ? customName : class_2561.method_43473(); }
    public class_1703 createMenu(int a0, class_1661 a1, class_1657 a2) { return null; }
    @Override void writeData(class_2487 nbt) { if (customName != null) nbt.method_10582("CustomName", class_2561.class_2562.method_10867(customName)); }
    public class_2624() {}
}
