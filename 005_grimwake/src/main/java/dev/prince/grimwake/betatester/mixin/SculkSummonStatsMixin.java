/*
 * Brackets the bodies of SculkSummonStats.buy and rank with paired calls to BetaTester:
 * sculkFreeBegin with the player and kind before the body, and sculkFreeEnd with the player after
 * it. Each method therefore has two handlers, one at HEAD and one at RETURN. The pairs must stay
 * in that order so that whatever BetaTester sets up at the start is closed at the end.
 */
package dev.prince.grimwake.betatester.mixin;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Wraps buy() and rank(): the free-purchase state is begun at HEAD and ended at RETURN.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/SculkSummonStats", remap = false)
public abstract class SculkSummonStatsMixin {

    /**
     * Runs before buy's first instruction; stat is received only to match buy's signature and is
     * not passed on.
     */
    @Inject(method = "buy(Lnet/minecraft/class_3222;II)Ljava/lang/String;",
        at = @At("HEAD"), remap = false, require = 0)
    private static void grimwake$betaBuyFree(class_3222 p, int kind, int stat,
                                             CallbackInfoReturnable<String> cir) {
        BetaTester.sculkFreeBegin(p, kind);
    }

    /**
     * A RETURN injection runs just before each return instruction in buy, so every normal exit
     * calls sculkFreeEnd, while an exception thrown from buy skips it.
     */
    @Inject(method = "buy(Lnet/minecraft/class_3222;II)Ljava/lang/String;",
        at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$betaBuyBack(class_3222 p, int kind, int stat,
                                             CallbackInfoReturnable<String> cir) {
        BetaTester.sculkFreeEnd(p);
    }

    /**
     * Makes the same opening call as for buy, keyed by rank's kind argument.
     */
    @Inject(method = "rank(Lnet/minecraft/class_3222;I)Ljava/lang/String;",
        at = @At("HEAD"), remap = false, require = 0)
    private static void grimwake$betaRankFree(class_3222 p, int kind,
                                              CallbackInfoReturnable<String> cir) {
        BetaTester.sculkFreeBegin(p, kind);
    }

    /**
     * Closes what the rank HEAD handler opened, at each of rank's return instructions.
     */
    @Inject(method = "rank(Lnet/minecraft/class_3222;I)Ljava/lang/String;",
        at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$betaRankBack(class_3222 p, int kind,
                                              CallbackInfoReturnable<String> cir) {
        BetaTester.sculkFreeEnd(p);
    }
}
