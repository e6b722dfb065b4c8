// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.loot.v2;

public enum LootTableSource {
    VANILLA, MOD, DATA_PACK, REPLACED;

    public boolean isBuiltin() { return this != DATA_PACK; }
}
