/*
 * Exposes class_1676's UUID field field_22478 for reading through cth6$owner. Mixin generates the
 * method body.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import java.util.UUID;

import net.minecraft.class_1676;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1676.class)
public interface ProjectileOwnerAccessor {
    @Accessor("field_22478")
    UUID cth6$owner();
}
