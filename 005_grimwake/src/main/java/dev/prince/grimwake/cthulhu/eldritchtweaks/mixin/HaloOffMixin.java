package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainFx;
import dev.prince.grimwake.cthulhu.eldritchtweaks.client.EldritchLightClient;

import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Skips the ghost halos and the Eye's discs of owners whose light is not on (mode 0). */
@SuppressWarnings("LocalCanBeFinal")
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/DomainFx", remap = false)
public abstract class HaloOffMixin {

  /**
   * require = 0: if either target call is missing, the mixin still applies without this redirect.
   */
  @Redirect(method = {"ghosts(Lnet/minecraft/class_310;Ljava/lang/Iterable;Lnet/minecraft/class_4588;"
      + "Lorg/joml/Matrix4f;Lnet/minecraft/class_243;Lorg/joml/Vector3f;Lorg/joml/Vector3f;"
      + "FFDI[IDZZ)V",
      "render(Lnet/fabricmc/fabric/api/client/rendering/v1/WorldRenderContext;)V"},
      at = @At(value = "INVOKE",
      target = "Ldev/prince/grimwake/cthulhu/client/DomainFx;ghostHalo"
          + "(Lnet/minecraft/class_4588;Lorg/joml/Matrix4f;DDDLorg/joml/Vector3f;Lorg/joml/Vector3f;"
          + "F[FFDJI)V", remap = false), remap = false, require = 0)
  private static void grimwake$formHalo(class_4588 vc, Matrix4f mat, double rx, double ry, double rz,
      Vector3f left, Vector3f up, float radius, float[] col, float a, double t, long seed, int q) {
    try {
      // Only seeds in the int range are looked up as ids; anything else draws as usual.
      if (!EldritchLightClient.quiet() && seed >= 0 && seed <= Integer.MAX_VALUE
          && EldritchLightClient.modeOfId((int) seed) != 0) {
        EldritchLightClient.halosSkipped++;
        return;
      }
    } catch (RuntimeException ignored) {}
    // Every path that does not return early draws the halo, including after an exception.
    DomainFx.ghostHalo(vc, mat, rx, ry, rz, left, up, radius, col, a, t, seed, q);
  }

  @Redirect(method = "render(Lnet/fabricmc/fabric/api/client/rendering/v1/WorldRenderContext;)V",
      at = @At(value = "INVOKE",
      target = "Ldev/prince/grimwake/cthulhu/client/CthGlow;disc"
          + "(Lnet/minecraft/class_4588;Lorg/joml/Matrix4f;DDDLorg/joml/Vector3f;Lorg/joml/Vector3f;"
          + "FFFFFDJI)V", remap = false), remap = false, require = 0)
  private static void grimwake$eyeDisc(class_4588 vc, Matrix4f mat, double x, double y, double z,
      Vector3f left, Vector3f up, float radius, float r, float g, float b, float a, double t, long seed, int q) {
    try {
      // k is seed minus the owner's hash; for hash 100, seeds 101, 107 and 108 match, 102 does
      // not.
      if (!EldritchLightClient.quiet()) {
        // The Eye's discs are seeded with the owner's hash plus 1, 7 or 8.
        for (DomainView.D d : DomainView.LIST) {
          long k = seed - d.owner.hashCode();
          // The first owner that matches with its light not on skips the disc; later domains are
          // not checked.
          if ((k == 1L || k == 7L || k == 8L) && EldritchLightClient.modeOf(d.owner) != 0) {
            EldritchLightClient.eyeDiscsSkipped++;
            return;
          }
        }
      }
    } catch (RuntimeException ignored) {}
    // Reached whenever nothing matched, so the disc draws as usual.
    CthGlow.disc(vc, mat, x, y, z, left, up, radius, r, g, b, a, t, seed, q);
  }
}
