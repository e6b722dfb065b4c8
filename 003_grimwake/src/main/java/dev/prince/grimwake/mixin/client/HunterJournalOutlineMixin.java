/*
 * Forces class_310.hasOutline to answer true for any class_1297 that
 * HunterJournalRadarClient.outlined accepts. The colour mixin uses the same predicate, so one
 * check decides both whether an outline is drawn and its value.
 */
package dev.prince.grimwake.mixin.client;

import dev.prince.grimwake.client.HunterJournalRadarClient;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class HunterJournalOutlineMixin {

    @Inject(method = "hasOutline", at = @At("HEAD"), cancellable = true)
    private void grimwake$privateQuarryOutline(class_1297 entity, CallbackInfoReturnable<Boolean> ci) {
        // This only ever forces true. When outlined is false the original check still runs, so
        // outlines from other sources are kept.
        if (HunterJournalRadarClient.outlined(entity)) ci.setReturnValue(true);
    }
}
