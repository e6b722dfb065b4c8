// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import com.google.common.collect.Multimap;
import net.minecraft.class_1799;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;

@FunctionalInterface
public interface ModifyItemAttributeModifiersCallback {
    Event<ModifyItemAttributeModifiersCallback> EVENT = EventFactory.createArrayBacked(ModifyItemAttributeModifiersCallback.class,
        ls -> (stack, slot, attributeModifiers) -> { for (ModifyItemAttributeModifiersCallback l : ls) l.modifyAttributeModifiers(stack, slot, attributeModifiers); });

    void modifyAttributeModifiers(class_1799 stack, class_1304 slot, Multimap<class_1320, class_1322> attributeModifiers);
}
