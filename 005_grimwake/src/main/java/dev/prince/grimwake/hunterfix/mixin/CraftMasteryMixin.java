/*
 * Lets HunterCraftMastery shape every BlacksmithCraftProgress.award call in three steps. At the
 * head, the int points argument is replaced by HunterCraftMastery.points. Each literal 10 inside
 * award is swapped for HunterCraftMastery.floor. HunterCraftMastery.done is called at the return
 * points, which a thrown exception bypasses.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCraftProgress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Craft mastery awards are decided by HunterCraftMastery. */
@Mixin(value = BlacksmithCraftProgress.class, remap = false)
public abstract class CraftMasteryMixin {

    /** The awarded points come from HunterCraftMastery. */
    @ModifyVariable(method =
            "award(Lnet/minecraft/class_3222;Lnet/minecraft/class_1799;Ljava/lang/String;I)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static int grimwake$craftWorth(int points, net.minecraft.class_3222 player,
                                            net.minecraft.class_1799 gear, String work, int original) {
        // Whatever points returns is what award then works with; for example, a return of 40 for
        // an incoming 20 makes award proceed as though called with 40.
        return dev.prince.grimwake.hunterfix.HunterCraftMastery.points(player, gear, work, points);
    }

    /** The floor of 10 is replaced by HunterCraftMastery's. */
    @ModifyConstant(method =
            "award(Lnet/minecraft/class_3222;Lnet/minecraft/class_1799;Ljava/lang/String;I)V",
            constant = @Constant(intValue = 10), remap = false)
    private static int grimwake$craftFloor(int floor) {
        // The @Constant names no ordinal, so each literal 10 in award's body becomes floor(10).
        return dev.prince.grimwake.hunterfix.HunterCraftMastery.floor(floor);
    }

    /** Tells HunterCraftMastery the award has finished. */
    @Inject(method =
            "award(Lnet/minecraft/class_3222;Lnet/minecraft/class_1799;Ljava/lang/String;I)V",
            at = @At("RETURN"), remap = false)
    private static void grimwake$craftDone(net.minecraft.class_3222 player,
                                            net.minecraft.class_1799 gear, String work, int points,
                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs when award completes normally, pairing with the head-time points call above.
        dev.prince.grimwake.hunterfix.HunterCraftMastery.done();
    }
}
