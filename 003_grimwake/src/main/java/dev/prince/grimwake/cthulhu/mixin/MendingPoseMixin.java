/*
 * Hooks the player's pose update so that, after vanilla has chosen the pose, a player held by a
 * mending cast has it overwritten on every update. The world's client flag decides which side's
 * state is asked. The "mending-pose" guard is checked first so a switched-off hook does no work,
 * and any throw is reported under the same key.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuEye;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.EldritchGuard;

import net.minecraft.class_1657;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class MendingPoseMixin {
    /** After the pose update, a mended player is forced into
     * {@link class_4050#field_18078}.  The client asks {@link DomainView},
     * the server asks {@link CthulhuEye}. */
    @Inject(method = "method_7318()V", at = @At("TAIL"), require = 0)
    private void grimwake$mendingPose(CallbackInfo ci) {
        if (EldritchGuard.off("mending-pose")) return;
        try {
            class_1657 p = (class_1657) (Object) this;
            boolean mended = p.method_37908().field_9236 ? DomainView.mending(p)
                    : CthulhuEye.mending(p.method_5667());
            if (mended) p.method_18380(class_4050.field_18078);
        } catch (Throwable t) {
            // Reports with 3 as the last argument, where the other guarded hooks in these mixins
            // pass 1.
            EldritchGuard.fail("mending-pose", t, 3);
        }
    }
}
