/*
 * Each time class_1297's method_5647 returns its class_2487, CharmTide.writeMarker receives this
 * entity and that returned compound, so it can add to what the original method produced.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmTide;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class CharmFollowerNbtMixin {
    @Inject(method = "method_5647(Lnet/minecraft/class_2487;)Lnet/minecraft/class_2487;", at = @At("RETURN"), require = 0)
    private void cth6$marker(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
        // Injected at RETURN, so this runs after the original has filled the compound. The
        // compound passed in as nbt is ignored and only the returned one is used.
        CharmTide.writeMarker((class_1297) (Object) this, cir.getReturnValue());
    }
}
