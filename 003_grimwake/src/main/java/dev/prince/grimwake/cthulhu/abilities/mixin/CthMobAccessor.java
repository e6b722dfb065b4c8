/*
 * Gives mixin code access to the class_1308 field field_6185 through cth2$targets.
 */
package dev.prince.grimwake.cthulhu.abilities.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a mob's target selector.
 */
@Mixin(class_1308.class)
public interface CthMobAccessor {
    /**
     * Mixin generates the body; callers cast a class_1308 to this interface.
     */
    @Accessor("field_6185")
    class_1355 cth2$targets();
}
