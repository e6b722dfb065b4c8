// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = EventFactory.createArrayBacked(ItemTooltipCallback.class,
        ls -> (stack, context, lines) -> { for (ItemTooltipCallback l : ls) l.getTooltip(stack, context, lines); });

    void getTooltip(class_1799 stack, class_1836 context, List<class_2561> lines);
}
