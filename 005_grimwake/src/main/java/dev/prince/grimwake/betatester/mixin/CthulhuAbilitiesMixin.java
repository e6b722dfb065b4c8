package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the cooldown argument of {@code pay} for testers, so the charge and everything that
 * reads it afterwards see the same value.
 */
@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/abilities/CthulhuAbilities", remap = false)
public abstract class CthulhuAbilitiesMixin {

    /**
     * Rewriting the long argument at HEAD means every use of cooldown inside pay sees the new
     * value, so callers of pay need no hooks of their own.
     */
    @ModifyVariable(method = "pay(Lnet/minecraft/class_3222;Ldev/prince/grimwake/cthulhu/abilities/CthulhuAbilities$Def;J)Z", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private static long grimwake$betaPay(long cooldown, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, cooldown);
    }
}
