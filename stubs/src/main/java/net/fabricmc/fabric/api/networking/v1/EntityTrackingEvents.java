// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

public final class EntityTrackingEvents {
    private EntityTrackingEvents() {}

    public static final Event<StartTracking> START_TRACKING = EventFactory.createArrayBacked(StartTracking.class,
        ls -> (trackedEntity, player) -> { for (StartTracking l : ls) l.onStartTracking(trackedEntity, player); });

    @FunctionalInterface
    public interface StartTracking { void onStartTracking(class_1297 trackedEntity, class_3222 player); }
}
