/*
 * Post-processes the int that tear gets from LichArts.score, letting BetaTester.realScore choose
 * the wins count that tear goes on to use.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// tear() reads the player's "li.wins" score; this swaps in the real score for beta testers.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/LichWeaponJealousy", remap = false)
public abstract class LichWeaponJealousyMixin {

    /**
     * The INVOKE target matches each call to LichArts.score inside tear, whatever objective name
     * it is passed, so every such result flows through here.
     */
    @ModifyExpressionValue(method = "tear(Lnet/minecraft/class_3222;F)Z",
        at = @At(value = "INVOKE",
            target = "Ldev/prince/grimwake/LichArts;score(Lnet/minecraft/class_269;Lnet/minecraft/class_3222;Ljava/lang/String;)I"),
        remap = false, require = 0)
    private static int grimwake$betaRealWins(int wins, @Local(argsOnly = true) class_3222 p) {
        // The objective key and the value score returned are both handed over, and the int
        // realScore returns becomes the value of that call in tear.
        return BetaTester.realScore(p, "li.wins", wins);
    }
}
