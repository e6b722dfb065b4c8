/*
 * Wraps BlacksmithSoulSummons.recall with SoulBrood calls. beforeRecall gets the server, soul and
 * mob at the head, and afterRecall gets nothing at the return. Neither hook cancels the recall or
 * changes its arguments. Unlike the notice hooks in this package, exceptions from either call are
 * not caught, so they propagate out of recall.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Soul recalls are bracketed so SoulBrood can track them. */
@Mixin(value = BlacksmithSoulSummons.class, remap = false)
public abstract class SoulRecallBroodMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "recall(Lnet/minecraft/server/MinecraftServer;Ldev/prince/grimwake/"
                    + "blacksmith/BlacksmithSoulLedger$Soul;ZLnet/minecraft/class_1308;)V",
            at = @At("HEAD"), remap = false)
    private static void grimwake$broodStart(net.minecraft.server.MinecraftServer server,
            dev.prince.grimwake.blacksmith.BlacksmithSoulLedger.Soul soul, boolean dead,
            net.minecraft.class_1308 mob,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The dead flag is not forwarded, so SoulBrood sees only the server, the soul and the mob.
        dev.prince.grimwake.hunterfix.SoulBrood.beforeRecall(server, soul, mob);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "recall(Lnet/minecraft/server/MinecraftServer;Ldev/prince/grimwake/"
                    + "blacksmith/BlacksmithSoulLedger$Soul;ZLnet/minecraft/class_1308;)V",
            at = @At("RETURN"), remap = false)
    private static void grimwake$broodEnd(net.minecraft.server.MinecraftServer server,
            dev.prince.grimwake.blacksmith.BlacksmithSoulLedger.Soul soul, boolean dead,
            net.minecraft.class_1308 mob,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Called with no arguments, so it can identify the finished recall only by its order after
        // beforeRecall.
        dev.prince.grimwake.hunterfix.SoulBrood.afterRecall();
    }
}
