package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.eldritchtweaks.CrownRule;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps entities that {@link CrownRule#skip} rejects out of the crown candidates by returning
 *  the count unchanged. */
@Mixin(targets = "dev/prince/grimwake/cthulhu/charm/client/CharmCrown", remap = false)
public abstract class NoDomainCrownMixin {

  /**
   * Runs at HEAD and returns n unchanged, so a skipped entity is never added and the original body
   * does not run.
   */
  @Inject(method = "candidate(ILnet/minecraft/class_1297;IDIFI)I", at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$noDomainCrown(int n, class_1297 e, int id, double d2, int kind, float fade, int variant, CallbackInfoReturnable<Integer> cir) {
    try {
      // Counted only when the skip applies.
      if (CrownRule.skip(e, kind)) { CrownRule.skipped++; cir.setReturnValue(n); }
    } catch (RuntimeException ignored) {} // on failure the crown shows
  }

}
