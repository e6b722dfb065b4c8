package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_2371;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inventory lock: a slot click is refused when the cursor stack, the clicked slot's stack or, for a
 * hotbar swap, the swapped inventory stack is locked for the player.
 */
@Mixin(class_1703.class)
public abstract class BlacksmithSoulInventoryMixin {

    @Shadow @Final public class_2371<class_1735> field_7761;

    /**
     * Checks run before any part of the click is applied, so a refusal moves nothing.
     */
    @Inject(method = "internalOnSlotClick", at = @At("HEAD"), cancellable = true)
    private void grimwake$lock(int slot, int button, class_1713 type, class_1657 player, CallbackInfo ci) {
        // The lock is enforced server-side only.
        if (!(player instanceof class_3222 sp)) return;
        class_1703 handler = (class_1703) (Object) this;
        // Negative or out-of-range slot numbers skip the slot check; the cursor stack is still
        // tested.
        boolean bad = BlacksmithSoulSummons.locked(sp, handler.method_34255())
                || (slot >= 0 && slot < this.field_7761.size()
                    && BlacksmithSoulSummons.locked(sp, ((class_1735) this.field_7761.get(slot)).method_7677()));
        // A hotbar swap also moves the stack in the inventory slot named by the button.
        if (type == class_1713.field_7791 && button >= 0 && button < sp.method_31548().method_5439()) {
            // The |= keeps a lock already found by the earlier checks.
            bad |= BlacksmithSoulSummons.locked(sp, sp.method_31548().method_5438(button));
        }
        // Cancelling leaves the handler untouched; the resync then corrects the client's own
        // prediction of the move.
        if (bad) {
            ci.cancel();
            sp.field_7512.method_7623(); // resync the client's view of the inventory
        }
    }
}
