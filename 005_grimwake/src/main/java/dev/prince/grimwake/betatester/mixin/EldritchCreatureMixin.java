/*
 * Redirects each element read from the COOLDOWN int array inside EldritchCreature.action,
 * returning BetaTester.cd applied to that element for the acting player.
 */
package dev.prince.grimwake.betatester.mixin;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/EldritchCreature", remap = false)
public abstract class EldritchCreatureMixin {

    /** Scales each cooldown table lookup per player, at the moment it is read. */
    @Redirect(method = "action(Lnet/minecraft/class_3222;I)Ljava/lang/String;", at = @At(value = "FIELD", target = "Ldev/prince/grimwake/EldritchCreature;COOLDOWN:[I", args = "array=get", remap = false), remap = false, require = 0)
    private static int grimwake$betaAction(int[] table, int slot, class_3222 p, int action) {
        // The handler receives the array and index first, then action's own arguments. Because the
        // element is still read here, an index that is out of range throws as the plain array read
        // would.
        return BetaTester.cd(p, table[slot]);
    }
}
