/*
 * Replaces HunterStartingCompanion's choices with a single wolf id and substitutes a wolf when
 * that id is prepared. candidateIds is answered entirely at HEAD, so the original list is never
 * built. prepare is cancelled only for the wolf id and runs its original code for any other id.
 * remap = false is required because the target is a mod class whose names are not remapped.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterStartingCompanion;
import dev.prince.grimwake.hunterfix.HunterFixHelpers;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Limits the starting companion choices to a wolf and builds that wolf
 * through {@link HunterFixHelpers#starterWolf}. */
@Mixin(value = HunterStartingCompanion.class, remap = false)
public abstract class StarterWolfMixin {

    @Inject(method = "candidateIds()Ljava/util/List;", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void grimwake$wolf(CallbackInfoReturnable<List<class_2960>> cir) {
        // List.of yields an immutable one-element list, so callers of candidateIds cannot add
        // further choices to it.
        cir.setReturnValue(List.of(HunterFixHelpers.WOLF));
    }

    @Inject(method = "prepare(Lnet/minecraft/class_3222;Lnet/minecraft/class_2960;)Lnet/minecraft/class_1308;", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void grimwake$wolfPup(class_3222 player,
            class_2960 id, CallbackInfoReturnable<class_1308> cir) {
        // Calling equals on the constant rather than on id means a null id does not throw; it
        // simply runs the original prepare.
        if (HunterFixHelpers.WOLF.equals(id)) {
            cir.setReturnValue(HunterFixHelpers.starterWolf(player));
        }
    }
}
