// Stand-in for building and running the mod here: a plain replacement of Lootr, not its code.
package net.zestyblaze.lootr.api.blockentity;

import net.minecraft.class_2960;

/** A Lootr container block entity. */
public interface ILootBlockEntity {
    /** Its loot table. */
    class_2960 getTable();
}
