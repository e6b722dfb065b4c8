// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_3966;
import net.minecraft.class_1269;

@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = EventFactory.createArrayBacked(UseEntityCallback.class,
        ls -> (player, world, hand, entity, hitResult) -> { for (UseEntityCallback l : ls) { class_1269 r = l.interact(player, world, hand, entity, hitResult); if (r != class_1269.field_5811) return r; } return class_1269.field_5811; });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
