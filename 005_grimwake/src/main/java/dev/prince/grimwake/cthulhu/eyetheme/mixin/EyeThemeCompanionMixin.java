package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import java.lang.reflect.Field;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opens the eye theme context for the companion's draw, using the theme
 * the pet carries. The pet's "theme" field is read reflectively and the
 * field is looked up once; when it cannot be read, the local theme is
 * used. A theme read from the local player's own pet updates the local
 * theme.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/companion/EyeCompanionClient",
       remap = false)
public abstract class EyeThemeCompanionMixin {

    /**
     * Looked up on the class of the first pet drawn, then reused for every later pet.
     */
    private static Field grimwake$theme;
    private static boolean grimwake$tried;

    @Inject(method = "draw", at = @At("HEAD"), remap = false)
    private static void grimwake$petTheme(final class_310 mc,
            final class_4587 p,
            final class_4597 buffers, final class_243 camera,
            @org.spongepowered.asm.mixin.injection.Coerce final Object pet,
            final class_1657 player,
            final boolean guided, final float dt, final long ms,
            final double until,
            final CallbackInfoReturnable<Boolean> cir) {
        // a missing field or any failure falls back to the local theme
        int thm = -1;
        try {
            // Set before the lookup, so a failure is never retried and every later draw uses the
            // local theme.
            if (!grimwake$tried) {
                grimwake$tried = true;
                final Field f = pet.getClass().getDeclaredField("theme");
                f.setAccessible(true);
                grimwake$theme = f;
            }
            if (grimwake$theme != null) {
                // A pet of another class, or a field that is not an int, makes getInt throw, which
                // clears the cached field for good.
                thm = grimwake$theme.getInt(pet);
            }
        } catch (final ReflectiveOperationException | RuntimeException e) {
            grimwake$theme = null;
        }
        // Negative values also fall back, so only a pet theme of zero or more is used.
        if (thm < 0) {
            thm = dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.local;
        } else if (guided) {
            dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.local = dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.clamp(thm);
        }
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.context(thm, 1);
    }

    /**
     * Runs only on a normal return; if draw throws, the context stays open.
     */
    @Inject(method = "draw", at = @At("RETURN"), remap = false)
    private static void grimwake$petThemeEnd(final class_310 mc,
            final class_4587 p,
            final class_4597 buffers, final class_243 camera,
            @org.spongepowered.asm.mixin.injection.Coerce final Object pet,
            final class_1657 player,
            final boolean guided, final float dt, final long ms,
            final double until,
            final CallbackInfoReturnable<Boolean> cir) {
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.clearContext();
    }
}
