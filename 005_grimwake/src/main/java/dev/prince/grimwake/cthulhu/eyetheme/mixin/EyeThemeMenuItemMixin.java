/*
 * Themes eye models drawn as items: at the head of GeoKitClient.renderItem the stack's tag is
 * checked for the eye model, and if it matches, an eye theme context is opened from the stack's
 * body tint; at return the context is cleared. Unlike the domain and companion hooks, this one
 * never writes EyeThemes.local.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Opens the eye theme context around item renders of the eye model,
 * taking the theme from the stack's body tint.
 */
@Mixin(targets = "dev/prince/grimwake/geo/client/GeoKitClient",
       remap = false)
public abstract class EyeThemeMenuItemMixin {

    // only stacks whose GeoModel tag names the eye model are themed; a
    // missing GeoTint passes -1
    @Inject(method = "renderItem", at = @At("HEAD"), remap = false)
    private static void grimwake$menuEyeTheme(final class_1799 stack,
                                              final class_811 type,
                                              final class_4587 poses,
                                              final class_4597 buffers,
                                              final int light,
                                              final int overlay,
                                              final
                                              org.spongepowered.asm.mixin
                                                      .injection.callback
                                                      .CallbackInfo ci) {
        // A null stack or a stack without a tag yields null here and skips theming.
        final class_2487 nbt = stack == null ? null : stack.method_7969();
        // Type 8 is the string tag type, so a GeoModel stored as any other type does not count;
        // the string must equal the eye model id in full.
        if (nbt == null || !nbt.method_10573("GeoModel", 8)
                || !dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.EYE_MODEL
                .toString().equals(nbt.method_10558("GeoModel"))) {
            // No context is opened on this path, but the RETURN hook still calls clearContext.
            return;
        }
        // 99 asks for any numeric tag type, so an int, byte or other number under GeoTint is
        // accepted and read as an int; fromBodyTint turns it into a theme.
        final int t = nbt.method_10573("GeoTint", 99)
                ? dev.prince.grimwake.cthulhu.eyetheme.EyeThemes
                .fromBodyTint(nbt.method_10550("GeoTint")) : -1;
        // context only; the local theme is left alone
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.context(t, 2);
    }

    @Inject(method = "renderItem", at = @At("RETURN"), remap = false)
    private static void grimwake$menuEyeThemeEnd(final class_1799 stack,
                                                 final class_811 type,
                                                 final class_4587 poses,
                                                 final class_4597 buffers,
                                                 final int light,
                                                 final int overlay,
                                                 final
                                                 org.spongepowered.asm.mixin
                                                         .injection.callback
                                                         .CallbackInfo ci) {
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.clearContext();
    }
}
