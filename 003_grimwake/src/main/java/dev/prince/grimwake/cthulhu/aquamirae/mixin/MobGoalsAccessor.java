/*
 * Lets other code cast a mob to this Mixin accessor interface and read its private goal and target
 * selectors.
 */
package dev.prince.grimwake.cthulhu.aquamirae.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a mob's goal and target selectors. */
@Mixin(class_1308.class)
public interface MobGoalsAccessor {

    /**
     * Reads the mob's goal selector field, named by its intermediary name.
     */
    @Accessor("field_6201")
    class_1355 cth5$goals();

    /**
     * Reads the target selector, which is a field separate from the goal selector.
     */
    @Accessor("field_6185")
    class_1355 cth5$targets();
}
