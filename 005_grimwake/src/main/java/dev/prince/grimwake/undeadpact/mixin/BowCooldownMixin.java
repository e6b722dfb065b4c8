package dev.prince.grimwake.undeadpact.mixin;

import dev.prince.grimwake.undeadpact.PactBoosts;

import net.minecraft.class_1380;
import net.minecraft.class_1588;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Faster bow pace for pact undead. While the mob has an attack speed boost, the bow goal's cooldown
 * loses one extra tick every four ticks; everything else in the goal runs as before.
 */
@Mixin(class_1380.class)
public abstract class BowCooldownMixin {
    @Shadow
    @Final
    private class_1588 field_6576;

    @Shadow
    private int field_6574;

    @Inject(method = "method_6268()V", at = @At("HEAD"))
    private void grimwake$pactHaste(CallbackInfo ci) {
        // The `> 1` guard stops the extra decrement from taking `field_6574` below 1. `field_6012
        // % 4 == 0` limits it to one tick in four, so the cooldown loses five ticks for every four
        // that pass.
        if (field_6574 > 1 && (field_6576.field_6012 % 4) == 0 && PactBoosts.attackSpeed(field_6576) > 0.0) {
            field_6574--;
        }
    }
}
