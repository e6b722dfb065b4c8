/*
 * Hooks the head of the static BlacksmithCrafting.craft(player, grid), so
 * HunterCraftMastery.gridAttempt sees each grid craft attempt before the craft logic runs. The
 * hook neither cancels the craft nor alters the boolean it returns.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCrafting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Grid craft attempts are reported to HunterCraftMastery first. */
@Mixin(value = BlacksmithCrafting.class, remap = false)
public abstract class CraftGridNoticeMixin {

    /**
     * With remap = false, Mixin matches the method name and descriptor exactly as written instead
     * of through mappings.
     */
    @Inject(method = "craft(Lnet/minecraft/class_3222;Lnet/minecraft/class_8566;)Z",
            at = @At("HEAD"), remap = false)
    private static void grimwake$gridNotice(net.minecraft.class_3222 player,
                                             net.minecraft.class_8566 grid,
                                             org.spongepowered.asm.mixin.injection.callback
                                                     .CallbackInfoReturnable<Boolean> cir) {
        try {
            dev.prince.grimwake.hunterfix.HunterCraftMastery.gridAttempt(player, grid);
        } catch (RuntimeException | LinkageError ignored) {
            // a notice never breaks a craft
        }
    }
}
