package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** {@link #grimwake$off} zeroes the light level of entities whose owner's light is not on, and
 *  {@link #grimwake$eyeOff} drops the Eye when the nearest shown domain's owner has the light off
 *  or black. */
@SuppressWarnings({"LocalCanBeFinal", "unused"})
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/CthulhuLight", remap = false)
public abstract class LightOffMixin {

  // Read only to decide whether dropEye is called.
  @Shadow(remap = false)
  private static Object behaviour;

  @Shadow(remap = false)
  private static void dropEye() {
    // The mixin replaces this body with the target's dropEye, so it is never run.
    throw new AssertionError();
  }

  // Runs at RETURN; only positive levels are inspected, and zero stays zero.
  @Inject(method = "levelFor(Ljava/lang/Object;)I", at = @At("RETURN"), cancellable = true, remap = false)
  private static void grimwake$off(Object o, CallbackInfoReturnable<Integer> cir) {
    try {
      if (cir.getReturnValueI() > 0 && o instanceof class_1297 e
          && EldritchLightClient.modeOfEntity(e) != 0) {
        cir.setReturnValue(0);
        EldritchLightClient.levelsZeroed++;
      }
    } catch (RuntimeException ignored) {}
  }

  @Inject(method = "eye(Lnet/minecraft/class_310;J)V", at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$eyeOff(class_310 c, long now, CallbackInfo ci) {
    try {
      // No world or no player leaves the original eye logic to run.
      if (EldritchLightClient.quiet() || c.field_1687 == null || c.field_1724 == null) return;
      // Nearest shown, non-ending domain in the player's dimension, within 96 blocks.
      DomainView.D best = null;
      // 96² = 9216, so the comparison below works on squared distances.
      double bd = 96.0 * 96.0;
      class_2960 dim = c.field_1687.method_27983().method_29177();
      for (DomainView.D d : DomainView.LIST) {
        // Domains that are ending, not yet shown to at least 2, or in another dimension are
        // ignored.
        if (d.ending || d.shown < 2f || !d.dim.equals(dim)) continue;
        double q = c.field_1724.method_5649(d.ex, d.ey, d.ez);
        if (q < bd) { bd = q; best = d; }
      }
      if (best != null && EldritchLightClient.modeOf(best.owner) != 0) {
        // dropEye is called only when behaviour is set; the eye is cancelled either way.
        if (behaviour != null) dropEye();
        EldritchLightClient.eyeDropped++;
        ci.cancel();
      }
    } catch (RuntimeException ignored) {}
  }

}
