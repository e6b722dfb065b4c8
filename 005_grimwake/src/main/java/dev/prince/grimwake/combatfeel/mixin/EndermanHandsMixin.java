/*
 * Appends a RaceHandItems feature to the targeted renderer when its constructor ends. It reaches
 * the private feature list through LivingRendererFeaturesAccessor and passes the renderer and a
 * value taken from the construction context.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.RaceHandItems;

import java.util.List;

import net.minecraft.class_3883;
import net.minecraft.class_5617;
import net.minecraft.class_894;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a {@link RaceHandItems} feature to the renderer's feature list once construction
 * has finished.
 */
@Mixin(class_894.class)
public abstract class EndermanHandsMixin {

    /**
     * require = 0 lets loading continue if this constructor is not found.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_5617$class_5618;)V", at = @At("TAIL"), require = 0)
    private void grimwake$cfHands(class_5617.class_5618 ctx, CallbackInfo ci) {
        // The cast through Object lets the mixin hand itself over as the target renderer type.
        try {
            ((List) ((LivingRendererFeaturesAccessor) this).getCfFeatures())
                .add(new RaceHandItems(
                    (class_3883) (class_894) (Object) this,
                    ctx.method_43338()));
        } catch (RuntimeException | LinkageError e) {
            // must never block the renderer's construction
        }
    }
}
