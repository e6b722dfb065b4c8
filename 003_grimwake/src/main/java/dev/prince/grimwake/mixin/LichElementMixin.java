/*
 * Gives every class_1309 its own LichAfflictions.State and routes its living hooks into
 * LichAfflictions and LichElements. The state is saved and loaded with the entity's custom NBT.
 * damage carries three hooks: an argument rewrite, a HEAD cancel for rejected cold, and a RETURN
 * call for landed hits.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichAfflictions;
import dev.prince.grimwake.LichElements;
import dev.prince.grimwake.WingDefense;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LichElementMixin implements LichAfflictions.Carrier {
    /**
     * Created with the entity and never replaced; other code reaches it by casting the entity to
     * LichAfflictions.Carrier.
     */
    @Unique private final LichAfflictions.State grimwake$afflictions = new LichAfflictions.State();

    @Override public LichAfflictions.State grimwake$lichAfflictions() { return grimwake$afflictions; }

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void grimwake$antiHeal(float health, CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        // Only raises are blocked: health 10 set to 12 is cancelled, while a drop to 8 still
        // applies.
        if (health > self.method_6032() && LichAfflictions.preventsHealing(self)) ci.cancel();
    }

    /**
     * Rewrites the damage amount argument before the method body reads it; a player's Icarus
     * wings then take their share off.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float grimwake$statusDamage(float amount, class_1282 source, float original) {
        // Afflictions scale first, so the wings act on the already scaled amount.
        float scaled = LichAfflictions.statusDamage((class_1309) (Object) this, source, amount);
        return (Object) this instanceof class_3222 player ? WingDefense.incoming(player, scaled) : scaled;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void grimwake$afflictionsTick(CallbackInfo ci) {
        // Runs at the head of tick, before the vanilla update.
        LichAfflictions.tick((class_1309) (Object) this);
    }

    @Inject(method = "onStatusEffectRemoved", at = @At("HEAD"))
    private void grimwake$effectRemoved(class_1293 effect, CallbackInfo ci) {
        LichAfflictions.removed((class_1309) (Object) this, effect.method_5579());
    }

    /**
     * TAIL runs after vanilla fields are written, adding the state beside them.
     */
    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void grimwake$save(class_2487 nbt, CallbackInfo ci) { grimwake$afflictions.write(nbt); }

    /**
     * TAIL restores the state after vanilla reading has finished.
     */
    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void grimwake$load(class_2487 nbt, CallbackInfo ci) { grimwake$afflictions.read(nbt); }

    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void grimwake$frostDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD skips the damage body, so the RETURN hook below never calls
        // landed.
        if (LichElements.rejectsCold((class_1309) (Object) this, source)) cir.setReturnValue(false);
    }

    @Inject(method = "canHaveStatusEffect", at = @At("HEAD"), cancellable = true)
    private void grimwake$frostEffect(class_1293 effect, CallbackInfoReturnable<Boolean> cir) {
        if (LichElements.rejectsColdEffect((class_1309) (Object) this, effect)) cir.setReturnValue(false);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void grimwake$element(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Only damage that the method reports as applied triggers element effects.
        if (cir.getReturnValueZ()) LichElements.landed((class_1309) (Object) this, source);
    }
}
