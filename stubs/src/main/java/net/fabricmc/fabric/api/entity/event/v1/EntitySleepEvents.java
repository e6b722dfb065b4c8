// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;
import net.minecraft.class_2338;

public final class EntitySleepEvents {
    private EntitySleepEvents() {}

    public static final Event<AllowSleeping> ALLOW_SLEEPING = EventFactory.createArrayBacked(AllowSleeping.class,
        ls -> (player, sleepingPos) -> { for (AllowSleeping l : ls) { class_1657.class_1658 r = l.allowSleep(player, sleepingPos); if (r != null) return r; } return null; });

    @FunctionalInterface
    public interface AllowSleeping { class_1657.class_1658 allowSleep(class_1657 player, class_2338 sleepingPos); }
}
