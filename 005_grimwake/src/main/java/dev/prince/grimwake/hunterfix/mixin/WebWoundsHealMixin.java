/*
 * Applies Webbed Wounds to class_1309 through four hooks. Positive method_6025 heals are cancelled
 * while the entity is blocked, and each value passed to method_6033 goes through
 * HunterWebWounds.clamp. method_5749 is bracketed to capture a health cap, and successful
 * method_5643 calls are reported to onDamaged. The two @Unique fields are per-entity state:
 * ReadStart sets them, clamp receives them, and ReadEnd clears the flag.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.hunterfix.HunterWebWounds;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Webbed Wounds on living entities: cancels heals, clamps health
 * changes (with a cap captured while reading saved data), and reports
 * successful damage to {@link HunterWebWounds}. */
@Mixin(class_1309.class)
public abstract class WebWoundsHealMixin {

    @Inject(method = "method_6025(F)V", at = @At("HEAD"), cancellable = true)
    private void grimwake$woundsNoHeal(float amount, CallbackInfo ci) {
        // Only positive amounts are intercepted, so zero or negative calls run normally; each
        // cancelled heal increments HunterWebWounds.blockedForTests.
        if (amount > 0.0f && HunterWebWounds.blocked((class_1309) (Object) this)) {
            HunterWebWounds.blockedForTests++;
            ci.cancel();
        }
    }

    @ModifyVariable(method = "method_6033(F)V",
            at = @At("HEAD"), argsOnly = true)
    private float grimwake$woundsNoRaise(float health) {
        // The read flag and cap are passed along so clamp can treat a value set while saved data
        // is loading differently from an ordinary health change.
        return HunterWebWounds.clamp((class_1309) (Object) this,
                health, grimwake$woundRead, grimwake$woundCap);
    }

    // Set while saved data is being read; the cap holds the health the
    // entity had before the read if it was webbed, NaN otherwise.
    @Unique
    private boolean grimwake$woundRead;
    @Unique
    private float grimwake$woundCap;

    @Inject(method = "method_5749(Lnet/minecraft/class_2487;)V", at = @At("HEAD"))
    private void grimwake$woundReadStart(class_2487 nbt, CallbackInfo ci) {
        class_1309 e = (class_1309) (Object) this;
        // Both fields are reset at the start of every read, so a cap from an earlier read cannot
        // carry into this one.
        grimwake$woundRead = true;
        grimwake$woundCap = Float.NaN;
        try {
            // A cap is taken only when EFFECT is non-null, field_9236 is false, health is above
            // zero and the effect is present. For example, at 12.0 health with the effect the cap
            // becomes 12.0, while at 0 health it stays NaN.
            if (HunterWebWounds.EFFECT != null && !e.method_37908().field_9236
                    && e.method_6032() > 0f
                    && e.method_6059(HunterWebWounds.EFFECT)) {
                grimwake$woundCap = e.method_6032();
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Inject(method = "method_5749(Lnet/minecraft/class_2487;)V", at = @At("RETURN"))
    private void grimwake$woundReadEnd(class_2487 nbt, CallbackInfo ci) {
        // Clearing the flag closes the read window; the cap is left as is until the next read
        // start resets it.
        grimwake$woundRead = false;
    }

    @Inject(method = "method_5643(Lnet/minecraft/class_1282;F)Z", at = @At("RETURN"))
    private void grimwake$woundsFromWebArrow(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        // Only a TRUE result is reported, so damage that method_5643 rejected never reaches
        // onDamaged; comparing through Boolean.TRUE.equals also covers a null value.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }
        try {
            HunterWebWounds.onDamaged((class_1309) (Object) this, source);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
