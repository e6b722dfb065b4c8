// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public final class ServerEntityCombatEvents {
    private ServerEntityCombatEvents() {}

    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = EventFactory.createArrayBacked(AfterKilledOtherEntity.class,
        ls -> (world, entity, killedEntity) -> { for (AfterKilledOtherEntity l : ls) l.afterKilledOtherEntity(world, entity, killedEntity); });

    @FunctionalInterface
    public interface AfterKilledOtherEntity { void afterKilledOtherEntity(class_3218 world, class_1297 entity, class_1309 killedEntity); }
}
