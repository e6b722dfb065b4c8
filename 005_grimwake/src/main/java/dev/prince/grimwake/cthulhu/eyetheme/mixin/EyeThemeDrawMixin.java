/*
 * Hooks the geo draw core so eye models pick up the active eye theme. Both draw entry points, the
 * frame-time draw and the seconds-keyed drawAt, call EyeThemes.begin with the model id and tint at
 * HEAD and EyeThemes.end at RETURN. Between those, render's tint and glow arguments and the glow
 * texture lookup are rewritten whenever EyeThemes.active() reports a theme, and
 * EyeThemeTextureMixin does the same for the model texture. Begin and end come in pairs per entry,
 * and a RETURN hook fires on each return path of its entry.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The shared geo draw core. HEAD of each draw entry begins the eye
 * theme for the drawn model and tint, RETURN ends it. While a theme is
 * active, render's tint is forced to white, its glow is scaled by the
 * theme's gain, and the eye glow and texture are swapped for the
 * themed ones.
 */
@Mixin(targets = "dev/prince/grimwake/geo/client/GeoDraw",
       remap = false)
public abstract class EyeThemeDrawMixin {

    /**
     * Descriptor for the draw taking id, hash, poses, buffers, light, bone, animation, time, swing
     * and tint; the handler's parameter list mirrors it one for one, ending with the callback for
     * its boolean result.
     */
    @Inject(method = "draw(Lnet/minecraft/class_2960;JLnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;ILjava/lang/String;"
                   + "Ljava/lang/String;FFI)Z",
            at = @At("HEAD"), remap = false)
    private static void grimwake$eyeBegin(final net.minecraft.class_2960 base,
                                          final long hash,
                                          final net.minecraft.class_4587 poses,
                                          final net.minecraft.class_4597 buffers,
                                          final int light,
                                          final String bone,
                                          final String anim,
                                          final float time,
                                          final float swing,
                                          final int color,
                                          final org.spongepowered.asm.mixin
                                                  .injection.callback
                                                  .CallbackInfoReturnable
                                                  <Boolean> cir) {
        // begin receives the model id and the caller's tint, so whether a theme becomes active,
        // and which one, is decided from those two values inside EyeThemes.
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.begin(base, color);
    }

    /**
     * The RETURN hook fires before each return instruction of draw, so end runs whichever branch
     * produced the result.
     */
    @Inject(method = "draw(Lnet/minecraft/class_2960;JLnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;ILjava/lang/String;"
                   + "Ljava/lang/String;FFI)Z",
            at = @At("RETURN"), remap = false)
    private static void grimwake$eyeEnd(final net.minecraft.class_2960 base,
                                        final long hash,
                                        final net.minecraft.class_4587 poses,
                                        final net.minecraft.class_4597 buffers,
                                        final int light,
                                        final String bone,
                                        final String anim,
                                        final float time,
                                        final float swing,
                                        final int color,
                                        final org.spongepowered.asm.mixin
                                                .injection.callback
                                                .CallbackInfoReturnable
                                                <Boolean> cir) {
        // Closes what begin opened for this draw call.
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.end();
    }

    // the seconds-keyed draw
    @Inject(method = "drawAt(Lnet/minecraft/class_2960;JLjava/lang/String;DLnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;ILnet/minecraft/class_1799;IFZ)Z",
            at = @At("HEAD"), remap = false)
    private static void grimwake$eyeBeginAt(final net.minecraft.class_2960 base,
                                            final long hash,
                                            final String anim,
                                            final double seconds,
                                            final net.minecraft.class_4587 poses,
                                            final net.minecraft.class_4597 buffers,
                                            final int light,
                                            final net.minecraft.class_1799 item,
                                            final int color,
                                            final float alpha,
                                            final boolean continuous,
                                            final org.spongepowered.asm.mixin
                                                    .injection.callback
                                                    .CallbackInfoReturnable
                                                    <Boolean> cir) {
        // Same begin as the frame-time draw, fed the drawAt model id and tint, so both entry
        // points theme alike.
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.begin(base, color);
    }

    @Inject(method = "drawAt(Lnet/minecraft/class_2960;JLjava/lang/String;DLnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;ILnet/minecraft/class_1799;IFZ)Z",
            at = @At("RETURN"), remap = false)
    private static void grimwake$eyeEndAt(final net.minecraft.class_2960 base,
                                          final long hash,
                                          final String anim,
                                          final double seconds,
                                          final net.minecraft.class_4587 poses,
                                          final net.minecraft.class_4597 buffers,
                                          final int light,
                                          final net.minecraft.class_1799 item,
                                          final int color,
                                          final float alpha,
                                          final boolean continuous,
                                          final org.spongepowered.asm.mixin
                                                  .injection.callback
                                                  .CallbackInfoReturnable
                                                  <Boolean> cir) {
        // Paired end for drawAt, mirroring the draw hooks.
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.end();
    }

    // render's second int argument is the tint, its second float the glow
    @ModifyVariable(method = "render", remap = false, ordinal = 1,
                    at = @At("HEAD"), argsOnly = true)
    private static int grimwake$eyeTint(final int color) {
        // ordinal counts only parameters of the hooked type, so ordinal 1 here picks render's
        // second int. The low three bytes become white while the top byte is kept, so a tint of
        // 0x80336699 becomes 0x80FFFFFF.
        return dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.active()
                ? (color & 0xFF000000) | 0xFFFFFF : color;
    }

    /**
     * Same ordinal 1 as the tint hook, but counted among float parameters, so it selects render's
     * second float rather than an int.
     */
    @ModifyVariable(method = "render", remap = false, ordinal = 1,
                    at = @At("HEAD"), argsOnly = true)
    private static float grimwake$eyeGlow(final float glow) {
        // The glow is scaled by the current gain, for example a glow of 0.5 with a gain of 2 gives
        // 1.0; with no active theme it passes through unchanged.
        return dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.active()
                ? glow * dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.gainForDraw() : glow;
    }

    /**
     * Swaps the resolved eye glow texture for the themed one while a
     * theme is active.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "glowTexture", at = @At("RETURN"), cancellable = true,
            remap = false)
    private static void grimwake$eyeGlowMap(final org.spongepowered.asm.mixin
                                                    .injection.callback
                                                    .CallbackInfoReturnable
                                                    <net.minecraft.class_2960> cir) {
        // Only the default eye glow texture is replaced; any other resolved glow texture, and
        // every result while no theme is active, is returned as resolved.
        if (dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.active()
                && dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.EYE_GLOW.equals(cir.getReturnValue())) {
            // cancellable = true is what lets setReturnValue replace the value glowTexture already
            // computed.
            cir.setReturnValue(
                    dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.glowForDraw());
        }
    }
}
