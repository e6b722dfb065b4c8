package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import dev.prince.grimwake.cthulhu.eyetheme.DomainTheme;

import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Recolours the dome's fog, sphere and light texture onto the active theme. Unthemed domes are left
 * as drawn.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/DomainVisuals", remap = false)
public abstract class DomainColourMixin {

  // the sphere's colour, recoloured before the buffer is fetched
  @Shadow(remap = false) @Final private static float[] COLOR;
  // how strongly the dome darkens the view
  @Shadow(remap = false) public static float dark;
  /**
   * Mixin binds this to the target's method, so the body never runs.
   */
  @Shadow(remap = false) static boolean shaderPack() { throw new AssertionError(); }

  /** Hold the soul colour while {@code fogColor} runs. */
  @Inject(method = "fogColor", at = @At("HEAD"), remap = false)
  private static void fogBegin(class_4184 camera, CallbackInfo ci) { DomainTheme.holdSoul(true); }

  @Inject(method = "fogColor", at = @At("RETURN"), remap = false)
  private static void fogEnd(class_4184 camera, CallbackInfo ci) { DomainTheme.holdSoul(false); }

  /** The clear colour and the fog colour {@code fogColor} sets, remapped onto the theme. */
  @ModifyArgs(method = "fogColor", at = @At(value = "INVOKE",
      target = "Lcom/mojang/blaze3d/systems/RenderSystem;clearColor(FFFF)V", remap = false), remap = false)
  private static void clearColour(Args args) {
    // When the camera is not inside a themed dome, the original colour passes through unchanged.
    int t = DomainTheme.atCamera();
    if (!DomainTheme.themed(t)) return;
    float[] c = DomainTheme.fog(t, args.<Float>get(0), args.<Float>get(1), args.<Float>get(2), dark);
    args.set(0, c[0]); args.set(1, c[1]); args.set(2, c[2]);
  }

  @ModifyArgs(method = "fogColor", at = @At(value = "INVOKE",
      target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderFogColor(FFF)V", remap = false), remap = false)
  private static void fogColour(Args args) {
    int t = DomainTheme.atCamera();
    if (!DomainTheme.themed(t)) return;
    float[] c = DomainTheme.fog(t, args.<Float>get(0), args.<Float>get(1), args.<Float>get(2), dark);
    args.set(0, c[0]); args.set(1, c[1]); args.set(2, c[2]);
  }

  /**
   * Hold the soul colour from the start of {@code sphere} until the buffer is fetched, then recolour
   * {@link #COLOR} for the theme.
   */
  @Inject(method = "sphere", at = @At("HEAD"), remap = false)
  private static void domeBegin(class_4587 m, class_4597 consumers,
      class_243 rel, double radius, boolean inside, double boundary, int lbs, CallbackInfo ci) {
    // The hold lasts only until the buffer is fetched. domeColours releases it there, and domeEnd
    // releases it again on return.
    DomainTheme.holdSoul(true);
  }

  @Inject(method = "sphere", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/class_4597;getBuffer(Lnet/minecraft/class_1921;)Lnet/minecraft/class_4588;", remap = false), remap = false)
  private static void domeColours(class_4587 m, class_4597 consumers,
      class_243 rel, double radius, boolean inside, double boundary, int lbs, CallbackInfo ci) {
    DomainTheme.holdSoul(false);
    // Here lbs is the theme passed to the sphere. COLOR is recoloured in place before the buffer
    // is fetched.
    if (!DomainTheme.themed(lbs)) return;
    DomainTheme.dome(lbs, COLOR, inside, boundary);
  }

  @Inject(method = "sphere", at = @At("RETURN"), remap = false)
  private static void domeEnd(class_4587 m, class_4597 consumers,
      class_243 rel, double radius, boolean inside, double boundary, int lbs, CallbackInfo ci) {
    DomainTheme.holdSoul(false);
  }

  /**
   * Recolour the light texture onto the theme, weighted by {@code dark}; the corner texel (15, 15)
   * is left alone. Skipped under a shader pack.
   */
  @Inject(method = "shade", at = @At("RETURN"), remap = false)
  private static void light(class_1011 image, CallbackInfo ci) {
    // The recolour is skipped when the dome barely darkens, when there is no image, or under a
    // shader pack.
    if (dark <= 0.001f || image == null || shaderPack()) return;
    int t = DomainTheme.atCamera();
    if (!DomainTheme.themed(t)) return;
    float[] rgb = new float[3];
    for (int u = 0; u < 16; u++) for (int v = 0; v < 16; v++) {
      // The (15, 15) texel is kept as drawn.
      if (u == 15 && v == 15) continue;
      int abgr = image.method_4315(u, v);
      // Pixels are ABGR, so red sits in the low byte.
      float r = (abgr & 0xFF) / 255f, g = ((abgr >> 8) & 0xFF) / 255f, b = ((abgr >> 16) & 0xFF) / 255f;
      rgb[0] = r; rgb[1] = g; rgb[2] = b;
      DomainTheme.map(t, rgb, true);
      // The mapped colour is blended in by dark. For example, r 0.2 mapped to 0.6 with dark 0.5
      // gives 0.4.
      r += (rgb[0] - r) * dark;
      g += (rgb[1] - g) * dark;
      b += (rgb[2] - b) * dark;
      // Alpha is kept, and the channels are written back in the same ABGR order.
      image.method_4305(u, v, (abgr & 0xFF000000) | (Math.round(b * 255f) << 16) | (Math.round(g * 255f) << 8) | Math.round(r * 255f));
    }
    DomainTheme.hits[2]++;
    DomainTheme.lastTheme = t;
  }
}
