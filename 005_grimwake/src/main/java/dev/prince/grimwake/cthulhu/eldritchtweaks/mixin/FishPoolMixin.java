package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.eldritchtweaks.client.BlackLight;
import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fish-light offers: when the key's owner has the light off (1) or black (2) the offer is
 *  dropped; in black mode the fish is handed to {@link BlackLight#offerFish} instead. */
@SuppressWarnings("LocalCanBeFinal")
@Mixin(targets = "dev/prince/grimwake/cthulhu/charm/client/FishLight", remap = false)
public abstract class FishPoolMixin {

  /**
   * Runs before the offer, so cancelling keeps the fish out of the normal pool.
   */
  @Inject(method = "offer(JDDD)V", at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$fishPool(long key, double x, double y, double z, CallbackInfo ci) {
    try {
      // While quiet, every offer goes through unchanged.
      if (EldritchLightClient.quiet()) return;
      int mode = EldritchLightClient.modeOfFishKey(key);
      if (mode == 0) return;
      // Black light hands the fish on before the cancel below; mode 1 only drops it.
      if (mode == 2) BlackLight.offerFish(key, x, y, z);
      // Both modes 1 and 2 count as skipped.
      EldritchLightClient.fishSkipped++;
      ci.cancel();
    } catch (RuntimeException ignored) {}
  }
}
