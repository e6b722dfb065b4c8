/*
 * Edits one boolean argument of the OriginsCompat.Context constructor call made while view builds
 * its result, so beta testers get the flag set.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// Forces the editable flag (argument index 4 of the Context constructor) on for beta testers.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/OriginsCompat", remap = false)
public abstract class OriginsCompatMixin {

    /**
     * index counts from zero over the constructor's parameters (String, String, String, boolean,
     * boolean, boolean), so 4 is the second of the three booleans.
     */
    @ModifyArg(method = "view(Lnet/minecraft/class_3222;)Ldev/prince/grimwake/OriginsCompat$View;",
        at = @At(value = "INVOKE",
            target = "Ldev/prince/grimwake/OriginsCompat$Context;<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZZ)V",
            remap = false),
        index = 4, remap = false, require = 0)
    private static boolean grimwake$betaEditable(boolean editable, @Local(argsOnly = true) class_3222 p) {
        // An editable value that is already true is never turned off, and false becomes
        // BetaTester.on(p).
        return editable || BetaTester.on(p);
    }
}
