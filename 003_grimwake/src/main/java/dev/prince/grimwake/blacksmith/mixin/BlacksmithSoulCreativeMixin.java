package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import net.minecraft.class_2873;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Creative inventory actions cannot place a locked soul item or overwrite a slot that holds one.
 */
@Mixin(class_3244.class)
public abstract class BlacksmithSoulCreativeMixin {

    @Shadow public class_3222 field_14140;

    /**
     * Runs before the handler applies anything, so a cancel leaves both the packet's stack and the
     * slot's current stack unchanged.
     */
    @Inject(method = "onCreativeInventoryAction", at = @At("HEAD"), cancellable = true)
    private void grimwake$creative(class_2873 p, CallbackInfo ci) {
        // Only act once the packet is handled on the server thread.
        if (!field_14140.method_5682().method_18854()) return;
        // A slot index outside the player's slot list skips the slot check; the packet's stack is
        // still tested.
        int slot = p.method_12481();
        if (BlacksmithSoulSummons.locked(field_14140, p.method_12479())
                || (slot >= 0 && slot < field_14140.field_7498.field_7761.size()
                    && BlacksmithSoulSummons.locked(field_14140, field_14140.field_7498.method_7611(slot).method_7677()))) {
            // Cancelling alone would leave the client showing its own edit, hence the resync
            // below.
            ci.cancel();
            field_14140.field_7512.method_7623(); // resync the client's view of the inventory
        }
    }
}
