/*
 * Blocks two class_1641 paths for mobs that UndeadRelations reports as converted: player
 * interaction, and finishing a conversion.
 */
package dev.prince.grimwake.undead.mixin;

import dev.prince.grimwake.undead.UndeadRelations;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1641;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Converted zombie villagers can't be interacted with or cured. */
@Mixin(class_1641.class)
public abstract class UndeadCureMixin {

    /**
     * Runs before the vanilla method body, and setting a return value ends the call there.
     */
    @Inject(method = "interactMob", at = @At("HEAD"), cancellable = true)
    private void grimwake$temporary(class_1657 p, class_1268 hand,
            CallbackInfoReturnable<class_1269> cir) {
        if (UndeadRelations.converted((class_1641) (Object) this)) {
            // For converted mobs the call ends with field_5814, so the vanilla interaction code
            // never runs for them.
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    @Inject(method = "finishConversion", at = @At("HEAD"), cancellable = true)
    private void grimwake$noCure(class_3218 w, CallbackInfo ci) {
        // Cancelling at the head skips all of finishConversion, so this method never turns a
        // converted mob back.
        if (UndeadRelations.converted((class_1641) (Object) this)) ci.cancel();
    }
}
