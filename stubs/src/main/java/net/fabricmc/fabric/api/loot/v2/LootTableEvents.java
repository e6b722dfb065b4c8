// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.loot.v2;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3300;
import net.minecraft.class_60;
import net.minecraft.class_2960;
import net.minecraft.class_52;

public final class LootTableEvents {
    private LootTableEvents() {}

    public static final Event<Modify> MODIFY = EventFactory.createArrayBacked(Modify.class,
        ls -> (resourceManager, lootManager, id, tableBuilder, source) -> { for (Modify l : ls) l.modifyLootTable(resourceManager, lootManager, id, tableBuilder, source); });

    @FunctionalInterface
    public interface Modify { void modifyLootTable(class_3300 resourceManager, class_60 lootManager, class_2960 id, class_52.class_53 tableBuilder, LootTableSource source); }
}
