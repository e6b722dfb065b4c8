package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Mirrors the ghost layer's marks and followers into {@link EldritchLightClient}, and turns the
 *  tint and neon colours of black-light (mode 2) entities to their UV variants. */
@SuppressWarnings("LocalCanBeFinal")
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/GhostLayer", remap = false)
public abstract class GhostMarksMixin {

  /**
   * Runs at HEAD, so the mirror receives the marks before the layer's own set runs.
   */
  @Inject(method = "set(Ljava/util/UUID;Lnet/minecraft/class_2960;[I[I[I[I)V",
      at = @At("HEAD"), remap = false)
  private static void grimwake$marks(UUID owner, class_2960 dim,
      int[] spirits, int[] called, int[] entranced, int[] fauna, CallbackInfo ci) {
    // A failed mirror is ignored, and the layer's own set still runs.
    try { EldritchLightClient.marks(owner, spirits, called, entranced, fauna); }
    catch (RuntimeException ignored) {}
  }

  // Without a dimension the follower ids are passed on as null.
  @Inject(method = "setFollowers(I[I[IJLnet/minecraft/class_2960;)V",
      at = @At("HEAD"), remap = false)
  private static void grimwake$follows(int owner, int[] ids, int[] left, long now,
      class_2960 dim, CallbackInfo ci) {
    try { EldritchLightClient.follows(owner, dim == null ? null : ids); }
    catch (RuntimeException ignored) {}
  }

  @Inject(method = "clear()V", at = @At("HEAD"), remap = false)
  private static void grimwake$clear(CallbackInfo ci) {
    // Keeps the mirrored marks emptied whenever the layer itself is cleared.
    EldritchLightClient.clearMarks();
  }

  /**
   * Runs at RETURN, so the remap starts from the tint the original computed.
   */
  @Inject(method = "tint(Lnet/minecraft/class_1297;)I", at = @At("RETURN"), cancellable = true, remap = false)
  private static void grimwake$uvTint(class_1297 e, CallbackInfoReturnable<Integer> cir) {
    try {
      // anyBlack is checked first, so the per-entity lookup is skipped while no one uses black
      // light.
      if (EldritchLightClient.anyBlack && EldritchLightClient.modeOfEntity(e) == 2) {
        cir.setReturnValue(EldritchLightClient.uvTint(cir.getReturnValueI()));
        EldritchLightClient.tintsTurned++;
      }
    } catch (RuntimeException ignored) {}
  }

  /**
   * Same rule as the tint: only mode 2 is remapped, starting from the original colour.
   */
  @Inject(method = "neonRgb(Lnet/minecraft/class_1297;)I", at = @At("RETURN"), cancellable = true, remap = false)
  private static void grimwake$uvNeon(class_1297 e, CallbackInfoReturnable<Integer> cir) {
    try {
      if (EldritchLightClient.anyBlack && EldritchLightClient.modeOfEntity(e) == 2) {
        cir.setReturnValue(EldritchLightClient.uvNeon(cir.getReturnValueI()));
        EldritchLightClient.neonTurned++;
      }
    } catch (RuntimeException ignored) {}
  }
}
