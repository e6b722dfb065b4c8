package dev.prince.grimwake.cravings.gorgemixin;

import dev.prince.grimwake.cravings.GluttonyGorge;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gluttony's Gorge. Hooks the return of the living-entity damage calculation
 * so Gorge can react to hits dealt and taken.
 */
@Mixin(class_1309.class)
public abstract class GorgeDamageMixin {
    /**
     * Injects at every return so the final computed value can be replaced; cancellable is required
     * for setReturnValue.
     */
    @Inject(method = "method_6036(Lnet/minecraft/class_1282;F)F", at = @At("RETURN"), cancellable = true)
    private void grimwake$gorge(class_1282 source, float amount, CallbackInfoReturnable<Float> cir) {
        // Compute on the original return value and only write it back when
        // Gorge actually changed it, so any other result (including 0) is left as is.
        float original = cir.getReturnValueF();
        float out = original;
        try {
            // A player victim is checked first, so in player-on-player damage only absorb runs;
            // hit never does.
            if ((Object) this instanceof class_3222 player) {
                out = GluttonyGorge.absorb(player, source, out);
            } else if (source != null && source.method_5529() instanceof class_3222 attacker) {
                out = dev.prince.grimwake.cravings.GluttonyGorge.hit(attacker,
                        (class_1309) (Object) this, source, out);
            }
        } catch (RuntimeException swallowed) {
            // Never let a power take down the damage path.
            out = original;
        }
        // Exact float comparison: an untouched result is never rewritten.
        if (out != original) cir.setReturnValue(out);
    }
}
