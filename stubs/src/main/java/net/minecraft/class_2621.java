// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A container that may still wait for its loot table; the chest, the barrel and the shulker box here, each with 27 slots. */
public class class_2621 extends class_2624 {
    private class_2960 lootTable;
    private final class_2371<class_1799> stacks = class_2371.method_10213(27, class_1799.field_8037);
    public void method_11285(class_2960 a0, long a1) { lootTable = a0; }
    public int method_5439() { return stacks.size(); }
    public class_1799 method_5438(int a0) { return stacks.get(a0); }
    public void method_5447(int a0, class_1799 a1) { stacks.set(a0, a1); }
    @Override void writeData(class_2487 nbt) {
        super.writeData(nbt);
        if (lootTable != null) nbt.method_10582("LootTable", lootTable.toString());
    }
    public class_2621() {}
}
