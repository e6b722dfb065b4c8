package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The domain fog, applied after the renderer has set up its own fog.
 *
 * Both hooks are guarded: a failure is reported to {@link EldritchGuard}
 * and vanilla's fog stays as it was.
 */
@Mixin(class_758.class)
public abstract class DomainFogMixin {

    /**
     * At TAIL, after vanilla has applied its fog, so the domain values replace vanilla's instead
     * of being overwritten by them.
     */
    @Inject(method = "method_3211(Lnet/minecraft/class_4184;Lnet/minecraft/class_758$class_4596;FZF)V",
            at = @At("TAIL"), require = 0)
    private static void grimwake$domainFog(class_4184 camera, class_758.class_4596 type, float viewDistance,
                                           boolean thickFog, float tickDelta, CallbackInfo ci) {
        // Once EldritchGuard reports fog off, the domain fog is skipped and vanilla's fog stays.
        if (EldritchGuard.off("fog")) return;
        try {
            DomainVisuals.fog(camera, type, viewDistance);
        } catch (Throwable t) {
            EldritchGuard.fail("fog", t, 1);
        }
    }

    /** Runs after vanilla computes the fog colour, so the domain colour wins. */
    @Inject(method = "method_3210(Lnet/minecraft/class_4184;FLnet/minecraft/class_638;IF)V",
            at = @At("TAIL"), require = 0)
    private static void grimwake$domainFogColor(class_4184 camera, float tickDelta, class_638 world,
                                                int viewDistance, float skyDarkness, CallbackInfo ci) {
        // This key is separate from fog, so a failing colour hook can be switched off while the
        // domain fog distances still apply.
        if (EldritchGuard.off("fog-colour")) return;
        try {
            DomainVisuals.fogColor(camera);
        } catch (Throwable t) {
            EldritchGuard.fail("fog-colour", t, 1);
        }
    }
}
