/*
 * Brackets each MoonModel domain draw with an eye theme context: the HEAD hook opens it with the
 * domain's theme and the RETURN hook clears it, so anything drawn in between sees that theme. When
 * the domain belongs to the local player, its clamped theme also becomes EyeThemes.local, the
 * value the companion hook falls back to when it cannot read a pet's theme.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Wraps MoonModel.draw: HEAD opens the eye theme context with the
 * domain's theme, RETURN closes it.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/MoonModel", remap = false)
public abstract class EyeThemeContextMixin {

    /**
     * The descriptor pins the one draw overload taking a domain, pose stack, buffers, camera, a
     * float, a long and two booleans; the handler's parameters must match it in order for the
     * injection to apply.
     */
    @Inject(method = "draw(Ldev/prince/grimwake/cthulhu/DomainView$D;"
                   + "Lnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;"
                   + "Lnet/minecraft/class_243;"
                   + "FJZZ)Z",
            at = @At("HEAD"), remap = false)
    private static void grimwake$domainTheme(final DomainView.D d,
                                             final class_4587 poses,
                                             final class_4597 buffers,
                                             final class_243 camera,
                                             final float alpha,
                                             final long time,
                                             final boolean local,
                                             final boolean open,
                                             final
                                             org.spongepowered.asm.mixin
                                                     .injection.callback
                                                     .CallbackInfoReturnable
                                                     <Boolean> cir) {
        // With no domain nothing is opened, yet the RETURN hook below still calls clearContext for
        // this draw.
        if (d == null) return;
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.context(d.theme, 0);
        // the local player's own domain sets the local theme
        final class_310 mc = class_310.method_1551();
        // method_1551 yields the client instance and field_1724 its player, which is null when no
        // world is joined; the domain owner is compared against that player's UUID from
        // method_5667.
        if (mc.field_1724 != null
                && mc.field_1724.method_5667().equals(d.owner)) {
            dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.local =
                    dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.clamp(
                            d.theme);
        }
    }

    @Inject(method = "draw(Ldev/prince/grimwake/cthulhu/DomainView$D;"
                   + "Lnet/minecraft/class_4587;"
                   + "Lnet/minecraft/class_4597;"
                   + "Lnet/minecraft/class_243;"
                   + "FJZZ)Z",
            at = @At("RETURN"), remap = false)
    private static void grimwake$domainThemeEnd(final DomainView.D d,
                                                final class_4587 poses,
                                                final class_4597 buffers,
                                                final class_243 camera,
                                                final float alpha,
                                                final long time,
                                                final boolean local,
                                                final boolean open,
                                                final
                                                org.spongepowered.asm.mixin
                                                        .injection.callback
                                                        .CallbackInfoReturnable
                                                        <Boolean> cir) {
        // Runs before every return of draw, whichever value it returns, undoing the context opened
        // at HEAD.
        dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.clearContext();
    }
}
