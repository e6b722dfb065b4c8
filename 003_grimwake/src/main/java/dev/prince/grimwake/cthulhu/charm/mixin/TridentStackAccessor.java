/*
 * Exposes class_1685's field_7650 stack for reading through cth6$stack. Mixin generates the
 * accessor body.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import net.minecraft.class_1685;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1685.class)
public interface TridentStackAccessor {
    @Accessor("field_7650")
    class_1799 cth6$stack();
}
