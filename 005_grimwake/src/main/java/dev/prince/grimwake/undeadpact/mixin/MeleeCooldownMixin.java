package dev.prince.grimwake.undeadpact.mixin;

import dev.prince.grimwake.undeadpact.PactBoosts;

import net.minecraft.class_1314;
import net.minecraft.class_1366;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Faster melee pace for pact undead. Right after the melee goal resets `field_24667`, the cooldown is
 * divided by (1 + attack speed boost), rounded up and kept at least 1.
 */
@Mixin(class_1366.class)
public abstract class MeleeCooldownMixin {
    @Shadow
    @Final
    protected class_1314 field_6503;

    @Shadow
    private int field_24667;

    /**
     * TAIL runs after the goal has reset `field_24667`, so the division always applies to the
     * freshly reset value.
     */
    @Inject(method = "method_28346()V", at = @At("TAIL"))
    private void grimwake$pactHaste(CallbackInfo ci) {
        double b = PactBoosts.attackSpeed(field_6503);
        if (b > 0.0 && field_24667 > 1) {
            // For example, a cooldown of 20 with a boost of 0.5 gives ceil(20 / 1.5) = 14. Values
            // of 0 and 1 are left alone.
            field_24667 = Math.max(1, (int) Math.ceil(field_24667 / (1.0 + b)));
        }
    }
}
