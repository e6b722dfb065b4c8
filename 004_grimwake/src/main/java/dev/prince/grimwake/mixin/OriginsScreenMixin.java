package dev.prince.grimwake.mixin;

import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.client.ChooserFallback;
import dev.prince.grimwake.client.GrimwakeClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every screen opens through setScreen, so this is where the Origins choose and
 * view screens are replaced. When Origins compat is on and the server accepts
 * Grimwake requests, an "open" request is sent instead of showing the screen.
 */
@Mixin(class_310.class)
public abstract class OriginsScreenMixin {

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void grimwake$replaceChooser(class_437 screen, CallbackInfo ci) {
        // A null screen, an active bypass, disabled compat, or a server that can't take REQUEST
        // all leave setScreen untouched; while bypass is set, nothing is intercepted.
        if (screen == null || ChooserFallback.bypass || !OriginsCompat.enabled()
                || !ClientPlayNetworking.canSend(Grimwake.REQUEST)) return;
        // Classes are matched by name, so neither Origins nor the alt GUI has to be loaded for
        // this to run.
        String name = screen.getClass().getName();
        boolean picker = name.equals("io.github.apace100.origins.screen.ChooseOriginScreen")
                || name.equals("me.ultrusmods.altorigingui.client.AltOriginScreen");
        if (picker || name.equals("io.github.apace100.origins.screen.ViewOriginScreen")) {
            // A view screen is only suppressed; it isn't kept as a fallback.
            GrimwakeClient.request("open", "", "", false);
            // a suppressed choose screen is kept as a fallback
            if (picker) ChooserFallback.arm(screen);
            ci.cancel();
        }
    }
}
