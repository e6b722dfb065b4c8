/*
 * Replaces the fixed mastery line on the forging card, built in HunterForgeMenu's render lambda,
 * with text from HunterCraftMastery.masteryCard. The constant swap receives only the old string,
 * so the viewing player travels through HunterCraftMastery.VIEWER. The order is: set at the
 * lambda's head, swap the text while it runs, remove at its return.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterForgeMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** The forging card's mastery line comes from HunterCraftMastery for the viewing player. */
@Mixin(value = HunterForgeMenu.class, remap = false)
public abstract class ForgeMasteryTextMixin {

    // These bracket the lambda with its viewer so the card edit below knows
    // whose mastery to read.
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "lambda$render$9(Lnet/minecraft/class_2168;ILnet/minecraft/class_3222;"
                    + "Ldev/prince/grimwake/blacksmith/BlacksmithState$State;)V",
            at = @At("HEAD"), remap = false)
    private static void grimwake$viewer(net.minecraft.class_2168 source, int page,
                                         net.minecraft.class_3222 player,
                                         dev.prince.grimwake.blacksmith.BlacksmithState.State state,
                                         org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Set before any of the lambda's code, so the player is already in place when the constant
        // below is loaded.
        dev.prince.grimwake.hunterfix.HunterCraftMastery.VIEWER.set(player);
    }

    /**
     * Matches the exact two-line string, newline included; if any character differs, nothing is
     * replaced.
     */
    @ModifyConstant(method = "lambda$render$9(Lnet/minecraft/class_2168;ILnet/minecraft/class_3222;"
                    + "Ldev/prince/grimwake/blacksmith/BlacksmithState$State;)V",
            constant = @Constant(stringValue = "+20 mastery per craft\n"
                    + "any item, no daily limit"), remap = false)
    private static String grimwake$forging(String old) {
        // masteryCard receives the original text, and whatever it returns takes that text's place
        // on the card.
        return dev.prince.grimwake.hunterfix.HunterCraftMastery.masteryCard(old);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "lambda$render$9(Lnet/minecraft/class_2168;ILnet/minecraft/class_3222;"
                    + "Ldev/prince/grimwake/blacksmith/BlacksmithState$State;)V",
            at = @At("RETURN"), remap = false)
    private static void grimwake$viewerDone(net.minecraft.class_2168 source, int page,
                                             net.minecraft.class_3222 player,
                                             dev.prince.grimwake.blacksmith.BlacksmithState.State state,
                                             org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Reached only when the lambda returns normally, and it clears the player so VIEWER does
        // not keep it past this card.
        dev.prince.grimwake.hunterfix.HunterCraftMastery.VIEWER.remove();
    }
}
