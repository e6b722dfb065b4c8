/*
 * Scales ingredient counts inside BlacksmithForgeCrafting's plan and allocate, and reports each
 * forge call to HunterCraftMastery. In both methods, every store to the local n is intercepted and
 * multiplied by HunterCraftMastery.ingredientCount. That count is computed from the local level
 * and the boolean from the current stack's method_7946. A null or empty stack leaves n untouched.
 * The forge notice runs at forge's head, and its failures are swallowed.
 */
package dev.prince.grimwake.hunterfix.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Forge ingredient counts are scaled by HunterCraftMastery. */
@Mixin(value = BlacksmithForgeCrafting.class, remap = false)
public abstract class ForgeDoubleCostMixin {

    @ModifyVariable(method = "plan(Lnet/minecraft/class_3222;Lnet/minecraft/class_3955;"
                    + "Ldev/prince/grimwake/blacksmith/BlacksmithForgeCrafting$Stock;"
                    + ")Ldev/prince/grimwake/blacksmith/BlacksmithForgeCrafting$Plan;",
            at = @At("STORE"), name = "n", remap = false)
    private static int grimwake$shownDouble(int n,
                                            @Local(name = "shown") net.minecraft.class_1799 shown,
                                            @Local(name = "level") int level) {
        // For example, if n is stored as 2 and ingredientCount returns 2, the local becomes 4; a
        // null or empty shown stack keeps 2.
        return shown != null && !shown.method_7960()
                ? n * dev.prince.grimwake.hunterfix.HunterCraftMastery.ingredientCount(
                level, shown.method_7946())
                : n;
    }

    /**
     * Applies the same scaling as in plan, keyed on the local in instead of shown.
     */
    @ModifyVariable(method = "allocate(Ljava/util/List;Ljava/util/List;"
                    + "Ljava/util/Map;Ljava/util/List;IZI[I)Z",
            at = @At("STORE"), name = "n", remap = false)
    private static int grimwake$allocateDouble(int n,
                                               @Local(name = "in") net.minecraft.class_1799 in,
                                               @Local(name = "level") int level) {
        return in != null && !in.method_7960()
                ? n * dev.prince.grimwake.hunterfix.HunterCraftMastery.ingredientCount(
                level, in.method_7946())
                : n;
    }

    /** Forge attempts are reported to HunterCraftMastery first. */
    @Inject(method = "forge(Lnet/minecraft/class_3222;Lnet/minecraft/class_3955;)Ljava/lang/String;",
            at = @At("HEAD"), remap = false)
    private static void grimwake$forgeNotice(net.minecraft.class_3222 player,
                                              net.minecraft.class_3955 recipe,
                                              org.spongepowered.asm.mixin.injection.callback
                                                      .CallbackInfoReturnable<String> cir) {
        // Runs at forge's head, so the notice comes before any of forge's own code.
        try {
            // The class_3955 recipe is passed on as class_1860, the type forgeAttempt takes.
            dev.prince.grimwake.hunterfix.HunterCraftMastery.forgeAttempt(
                    player, (net.minecraft.class_1860) recipe);
        } catch (RuntimeException | LinkageError ignored) {
            // a notice never breaks a forging
        }
    }
}
