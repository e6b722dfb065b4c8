package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Turns the owner-glow outline colour of black-light (mode 2) entities through
 *  {@link EldritchLightClient#uvNeon}. */
@SuppressWarnings("LocalCanBeFinal")
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/OwnerGlow", remap = false)
public abstract class OutlineUvMixin {

  /**
   * Runs at RETURN, so the original outline colour is what uvNeon remaps.
   */
  @Inject(method = "colour(Lnet/minecraft/class_1297;)I", at = @At("RETURN"), cancellable = true, remap = false)
  private static void grimwake$uvOutline(class_1297 e, CallbackInfoReturnable<Integer> cir) {
    try {
      // anyBlack short-circuits the per-entity lookup when no owner uses black light.
      if (EldritchLightClient.anyBlack && EldritchLightClient.modeOfEntity(e) == 2) {
        cir.setReturnValue(EldritchLightClient.uvNeon(cir.getReturnValueI()));
        EldritchLightClient.outlinesTurned++;
      }
    } catch (RuntimeException ignored) {}
  }

}
