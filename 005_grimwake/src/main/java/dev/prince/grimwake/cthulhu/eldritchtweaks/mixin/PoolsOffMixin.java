package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips the light-spill scan (returning 0) when the light of the domain's owner, or of the source
 *  id without a domain, is not on. */
@SuppressWarnings("LocalCanBeFinal")
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/LightSpill", remap = false)
public abstract class PoolsOffMixin {

  /**
   * Runs at HEAD, so a cancelled scan does none of its work and reports 0.
   */
  @Inject(method = "scan(Lnet/minecraft/class_310;Ljava/util/List;ILdev/prince/grimwake/cthulhu/DomainView$D;Lnet/minecraft/class_243;DIZ)I",
      at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$noPool(class_310 c, List<?> out, int src, DomainView.D dome, class_243 at, double range, int budget, boolean wall, CallbackInfoReturnable<Integer> cir) {
    try {
      if (EldritchLightClient.quiet()) return;
      // Prefers the domain owner's mode and falls back to the source id only when there is no
      // domain.
      int mode = dome != null ? EldritchLightClient.modeOf(dome.owner) : EldritchLightClient.modeOfId(src);
      // Any mode other than on (1 or 2) skips the scan.
      if (mode != 0) { cir.setReturnValue(0); EldritchLightClient.poolsSkipped++; }
    } catch (RuntimeException ignored) {}
  }

}
