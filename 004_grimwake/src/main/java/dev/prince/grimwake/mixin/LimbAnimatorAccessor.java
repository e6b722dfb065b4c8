/*
 * Gets and sets a limb animator's previous speed, current speed and position fields, so callers
 * can read or overwrite the walk cycle directly.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_8080;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and write access to the limb animator's walk fields. */
@Mixin(class_8080.class)
public interface LimbAnimatorAccessor {
    @Accessor("prevSpeed") float grimwake$getPrevSpeed();
    @Accessor("prevSpeed") void grimwake$setPrevSpeed(float v);
    @Accessor("speed") float grimwake$getSpeed();
    @Accessor("speed") void grimwake$setSpeed(float v);
    @Accessor("pos") float grimwake$getPos();
    @Accessor("pos") void grimwake$setPos(float v);
}
