package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;

import net.minecraft.class_1011;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dark under the dome: the lightmap image is shaded after vanilla fills it and
 * just before the texture upload. Guarded: on failure vanilla's lightmap stays
 * and the error goes to {@link EldritchGuard}; the per-cell arithmetic lives in
 * {@link DomainVisuals}.
 */
@Mixin(class_765.class)
public abstract class DomainLightmapMixin {

    /**
     * The lightmap image vanilla fills each update. It is shaded in place here.
     */
    @Shadow @Final private class_1011 field_4133;

    /**
     * Injected just before the upload call, so the shading reaches the texture in this same
     * update. After the upload, it would show one update late.
     */
    @Inject(method = "method_3313(F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1043;method_4524()V"),
            require = 0)
    private void grimwake$domainDark(float delta, CallbackInfo ci) {
        if (EldritchGuard.off("lightmap")) return;
        try {
            DomainVisuals.shade(field_4133);
        } catch (Throwable t) {
            EldritchGuard.fail("lightmap", t, 1);
        }
    }
}
