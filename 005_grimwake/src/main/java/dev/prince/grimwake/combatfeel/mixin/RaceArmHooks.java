/*
 * Injects at the entry and at the return points of RaceFirstPerson.arm, so each begin call that
 * reaches a normal return is matched by an end call for the same player and arm.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.client.RaceFirstPerson;
import dev.prince.grimwake.combatfeel.client.FirstPersonFit;

import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets {@link RaceFirstPerson#arm} with {@link FirstPersonFit}'s vanilla-arm begin and
 * end, so the first-person arm drawn there gets the player's fit.
 */
@Mixin(value = RaceFirstPerson.class, remap = false)
public abstract class RaceArmHooks {

    /**
     * begin gets the matrix stack before arm draws anything, so whatever it does to the stack
     * comes before the draw.
     */
    @Inject(method = "arm", at = @At("HEAD"), remap = false, require = 0)
    private static void grimwake$cfArmBegin(class_742 player,
            class_1306 arm, class_4587 matrices,
            class_4597 consumers, int light,
            CallbackInfoReturnable<Boolean> cir) {
        FirstPersonFit.beginVanillaArm(player, arm, matrices);
    }

    /**
     * RETURN fires at each return point of arm but not when arm throws. Unlike begin, end is not
     * given the matrices.
     */
    @Inject(method = "arm", at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$cfArmEnd(class_742 player,
            class_1306 arm, class_4587 matrices,
            class_4597 consumers, int light,
            CallbackInfoReturnable<Boolean> cir) {
        FirstPersonFit.endVanillaArm(player, arm);
    }
}
