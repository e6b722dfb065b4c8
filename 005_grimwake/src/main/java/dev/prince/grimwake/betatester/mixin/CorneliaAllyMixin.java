/*
 * Two hooks on CorneliaAlly adjust it for testers. In unlocked and in summon, each call to
 * AquamiraeQuest.done reads as true for a player whom BetaTester.on reports. In summon, the long
 * constant 12000 also goes through BetaTester.cd.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/aquamirae/CorneliaAlly", remap = false)
public abstract class CorneliaAllyMixin {

    @ModifyExpressionValue(method = {"unlocked(Lnet/minecraft/class_3222;)Z", "summon(Lnet/minecraft/class_3222;Z)Ljava/lang/String;"}, at = @At(value = "INVOKE", target = "Ldev/prince/grimwake/cthulhu/aquamirae/AquamiraeQuest;done(Lnet/minecraft/class_3222;)Z", remap = false), remap = false, require = 0)
    private static boolean grimwake$betaQuest(boolean original, @Local(argsOnly = true) class_3222 p) {
        // Short-circuits: BetaTester.on is called only when the quest is not done, and a finished
        // quest stays true for every player.
        return original || BetaTester.on(p);
    }

    /**
     * Matches only the literal 12000 in summon. With any other value there, the hook is skipped
     * without error.
     */
    @ModifyExpressionValue(method = "summon(Lnet/minecraft/class_3222;Z)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=12000"), remap = false, require = 0)
    private static long grimwake$betaRest(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
