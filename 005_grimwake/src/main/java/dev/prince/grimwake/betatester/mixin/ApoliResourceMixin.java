/*
 * Rewrites the argument of Apoli's VariableIntPower.setValue at its head. BetaTester.apoliResource
 * receives the power, its current value and the requested value, and its result becomes the value
 * that setValue goes on to use.
 */
package dev.prince.grimwake.betatester.mixin;

import dev.prince.grimwake.betatester.BetaTester;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Passes every value written through {@code setValue} to the tester's resource rule. */
@Pseudo
@Mixin(targets = "io/github/apace100/apoli/power/VariableIntPower", remap = false)
public abstract class ApoliResourceMixin {

    /**
     * Shadowed so the hook can read the value that is stored before the write happens.
     */
    @Shadow(remap = false)
    protected int currentValue;

    @ModifyVariable(method = "setValue(I)I", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private int grimwake$betaResource(int value) {
        return BetaTester.apoliResource(this, this.currentValue, value);
    }
}
