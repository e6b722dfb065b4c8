/*
 * Runs after the living entity's climbing check has returned, and can only turn a false answer
 * into true, never the reverse. It passes through guards on player type, wall contact, spectator
 * mode and an EldritchGuard switch before it asks CthulhuClimb.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuClimb;
import dev.prince.grimwake.cthulhu.EldritchGuard;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a non-spectator player pressed against a wall climb when
 * {@link CthulhuClimb} allows it, through {@code isClimbing()}.
 */
@Mixin(net.minecraft.class_1309.class)
public abstract class ClimbMixin {

    @Inject(method = "method_6101()Z", at = @At("RETURN"), cancellable = true, require = 0)
    private void grimwake$climb(CallbackInfoReturnable<Boolean> cir) {
        // A true answer from vanilla is kept as it is, and CthulhuClimb is not asked.
        if (cir.getReturnValueZ()) return;
        if (!((Object) this instanceof class_1657 p)) return;
        // Only a player touching a wall, as the class comment describes, who is not a spectator
        // goes on.
        if (!p.field_5976 || p.method_7325()) return;
        if (EldritchGuard.off("climb")) return;
        try {
            if (CthulhuClimb.on(p)) cir.setReturnValue(true);
        } catch (Throwable t) {
            // A failure in CthulhuClimb is reported under the climb key with the argument 3, and
            // vanilla's false answer stays.
            EldritchGuard.fail("climb", t, 3);
        }
    }
}
