/*
 * Makes getTeamColorValue of every class_1297 that HunterJournalRadarClient.outlined accepts
 * return the fixed value 0x00DBBA40 in place of what the method would compute.
 */
package dev.prince.grimwake.mixin.client;

import dev.prince.grimwake.client.HunterJournalRadarClient;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class HunterJournalColorMixin {

    @Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
    private void grimwake$privateQuarryColor(CallbackInfoReturnable<Integer> ci) {
        // Setting a return value at HEAD skips the whole original body. Entities that are not
        // outlined fall through and keep their normal value.
        if (HunterJournalRadarClient.outlined((class_1297) (Object) this)) ci.setReturnValue(0x00DBBA40);
    }
}
