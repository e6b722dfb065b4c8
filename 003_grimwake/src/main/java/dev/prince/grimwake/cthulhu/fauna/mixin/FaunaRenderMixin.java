package dev.prince.grimwake.cthulhu.fauna.mixin;

import dev.prince.grimwake.cthulhu.client.GhostLayer;
import dev.prince.grimwake.cthulhu.fauna.FaunaView;
import dev.prince.grimwake.cthulhu.fauna.client.FaunaLook;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws fauna in their disguised look (see {@link FaunaLook}) at the entity
 * render dispatcher, the point every entity render passes through. While
 * {@link FaunaLook} or {@link GhostLayer} are already drawing, their nested
 * passes come back through here and are left to vanilla.
 */
@Mixin(value = class_898.class, priority = 500)
public abstract class FaunaRenderMixin {

    /**
     * require = 0 makes Mixin skip this hook when the method is not found, instead of failing the
     * load.
     */
    @Inject(
            method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void cth3$look(class_1297 entity, double x, double y, double z, float yaw, float tickDelta,
                           class_4587 matrices, class_4597 providers, int light, CallbackInfo ci) {
        // Checked before the fauna lookup because FaunaLook and GhostLayer render through this
        // same dispatcher. Without this return, their inner draw would be disguised again.
        if (FaunaLook.busy || GhostLayer.busy) return; // nested passes draw the real entity
        FaunaView.Info info = FaunaView.info(entity);
        if (info == null) return; // not fauna: leave the render alone
        // Cancel only when FaunaLook reports it drew. A false return falls through to the vanilla
        // render, so the entity is still shown.
        if (FaunaLook.draw((class_898) (Object) this, entity, info,
                x, y, z, yaw, tickDelta, matrices, providers, light)) {
            ci.cancel();
        }
    }
}
