// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A container that may still wait for its loot table. */
public class class_2621 extends class_2624 {
    private class_2960 lootTable;
    public void method_11285(class_2960 a0, long a1) { lootTable = a0; }
    @Override void writeData(class_2487 nbt) {
        super.writeData(nbt);
        if (lootTable != null) nbt.method_10582("LootTable", lootTable.toString());
    }
    public class_2621() {}
}
