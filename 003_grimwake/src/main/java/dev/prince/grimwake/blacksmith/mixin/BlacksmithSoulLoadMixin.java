package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulReturns;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A revoked soul item is quarantined: a stack whose {@code GrimwakeSoul} identity has been revoked
 * reports itself as empty, and a saved stack with a revoked payload loads as the empty stack.
 */
@Mixin(class_1799.class)
public abstract class BlacksmithSoulLoadMixin {

    @Shadow private class_2487 field_8040;
    @Shadow @Final private class_1792 field_8038;
    @Shadow private int field_8031;

    /**
     * Runs after the normal check, so it can only turn a non-empty answer into empty, never the
     * reverse.
     */
    @Inject(method = "isEmpty", at = @At("RETURN"), cancellable = true)
    private void grimwake$quarantine(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue() || this.field_8040 == null) return; // empty already, or no tag
        // Only stacks carrying the GrimwakeSoul compound are checked.
        if (!this.field_8040.method_10573("GrimwakeSoul", 10)) return;
        // Revocation is judged from the soul compound, the item's id string and the shadowed int
        // field of the stack.
        if (BlacksmithSoulReturns.revokedIdentity(this.field_8040.method_10562("GrimwakeSoul"),
                class_7923.field_41178.method_10221(this.field_8038).toString(), this.field_8031)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Checked before any parsing; only saved stacks with a compound "tag" are examined, and a
     * revoked one never becomes a real stack.
     */
    @Inject(method = "fromNbt", at = @At("HEAD"), cancellable = true)
    private static void grimwake$returnGeneration(class_2487 nbt, CallbackInfoReturnable<class_1799> cir) {
        if (nbt.method_10573("tag", 10) && BlacksmithSoulReturns.revokedPayload(nbt)) {
            cir.setReturnValue(class_1799.field_8037);
        }
    }
}
