package dev.prince.grimwake.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the living entity renderer's protected scale step from outside. */
@Mixin(class_922.class)
public interface LivingRendererScaleInvoker {
    /**
     * This runs the renderer's own scale step on the given matrices; the name must match the
     * target method.
     */
    @Invoker("scale")
    void grimwake$scale(class_1309 entity, class_4587 matrices, float tickDelta);
}
