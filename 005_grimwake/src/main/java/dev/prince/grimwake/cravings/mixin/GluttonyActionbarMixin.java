package dev.prince.grimwake.cravings.mixin;

import dev.prince.grimwake.cravings.client.GluttonyHud;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each action bar message to the Gluttony HUD, which reads its stomach glyph and may hide it. */
@Mixin(class_329.class)
public abstract class GluttonyActionbarMixin {

    @Inject(method = "method_1758(Lnet/minecraft/class_2561;Z)V", at = @At("HEAD"), cancellable = true)
    private void grimwake$gluttonyActionbar(class_2561 message, boolean tinted, CallbackInfo ci) {
        if (GluttonyHud.interceptActionbar(message)) ci.cancel();
    }
}
