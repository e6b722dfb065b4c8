/*
 * After HunterMenuGeometry.pick returns, hands the same command source first to
 * HunterMidair.picked and then to HunterBountyBoard.picked. The pick's return value is neither
 * read nor changed.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterMenuGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** After a menu pick, HunterMidair and HunterBountyBoard each get their turn. */
@Mixin(value = HunterMenuGeometry.class, remap = false)
public abstract class MidairPickMixin {

    /**
     * Injected at RETURN rather than HEAD, so both handlers run after pick's own work.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "pick(Lnet/minecraft/class_2168;)I",
            at = @At("RETURN"), remap = false)
    private static void grimwake$midairSwitch(net.minecraft.class_2168 source,
                                               org.spongepowered.asm.mixin.injection.callback
                                                       .CallbackInfoReturnable<Integer> cir) {
        try {
            dev.prince.grimwake.hunterfix.HunterMidair.picked(source);
        } catch (RuntimeException | LinkageError ignored) {
            // conveniences never break a pick
        }
        // A separate try block means a failure in HunterMidair still lets HunterBountyBoard run.
        try {
            dev.prince.grimwake.hunterfix.HunterBountyBoard.picked(source);
        } catch (RuntimeException | LinkageError ignored) {
            // boards never break a pick
        }
    }
}
