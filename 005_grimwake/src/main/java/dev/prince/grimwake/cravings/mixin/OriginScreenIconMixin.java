/*
 * Replaces the porkchop icon on the origin screen with the Zoglin icon by stepping in before the
 * screen's icon drawing and skipping it once GluttonyHud has drawn the substitute.
 */
package dev.prince.grimwake.cravings.mixin;

import dev.prince.grimwake.client.OriginScreen;
import dev.prince.grimwake.cravings.client.GluttonyHud;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the Zoglin icon in place of the porkchop icon on the origin screen. */
@Mixin(value = OriginScreen.class, remap = false)
public abstract class OriginScreenIconMixin {

    /**
     * remap = false makes Mixin use the name drawIcon exactly as written.
     */
    @Inject(method = "drawIcon(Lnet/minecraft/class_332;Ljava/lang/String;DDDZ)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$zoglinIcon(class_332 ctx, String icon, double x, double y, double size, boolean dim, CallbackInfo ci) {
        // If zoglinIcon returns false, nothing is cancelled and the porkchop is drawn as usual.
        if ("minecraft:porkchop".equals(icon) && GluttonyHud.zoglinIcon(ctx, x, y, size)) ci.cancel();
    }
}
