/*
 * For beta testers, raises the count that PatronProgress.have returns up to the requirement listed
 * for that art in the shadowed NEED map.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import java.util.LinkedHashMap;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// For beta testers, have() reports at least the NEED value of the given art,
// leaving arts without a NEED entry unchanged.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/companion/PatronProgress", remap = false)
public abstract class PatronProgressMixin {

    /**
     * Shadow of the target's own static NEED map, read by key; nothing here writes to it.
     */
    @Shadow(remap = false) @Final static LinkedHashMap<String, Integer> NEED;

    @ModifyReturnValue(method = "have(Lnet/minecraft/class_3222;Ljava/lang/String;)I",
        at = @At("RETURN"), remap = false, require = 0)
    private static int grimwake$betaOfferings(int original,
                                              @Local(argsOnly = true) class_3222 p,
                                              @Local(argsOnly = true) String art) {
        if (!BetaTester.on(p)) return original;
        // A null map and a missing key both yield null, which keeps the original count.
        Integer need = (NEED == null) ? null : NEED.get(art);
        // Math.max only raises: with need 10, a count of 3 becomes 10 and a count of 12 stays 12.
        return need == null ? original : Math.max(original, need);
    }
}
