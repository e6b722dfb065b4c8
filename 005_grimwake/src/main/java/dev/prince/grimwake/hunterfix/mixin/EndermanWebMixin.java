package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Endermen hit by a web-catching shot take the hit through the parent damage
 * handling, and do not teleport while held.
 */
@Mixin(net.minecraft.class_1560.class)
public abstract class EndermanWebMixin extends net.minecraft.class_1588 {
    /**
     * Exists only to satisfy the class_1588 constructor, so this mixin can extend it and reach its
     * method_5643 through super.
     */
    protected EndermanWebMixin(net.minecraft.class_1299<? extends net.minecraft.class_1588> type,
                                net.minecraft.class_1937 world) {
        super(type, world);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_5643(Lnet/minecraft/class_1282;F)Z",
            at = @At("HEAD"), cancellable = true)
    private void grimwake$webCatches(net.minecraft.class_1282 source, float amount,
                                     org.spongepowered.asm.mixin.injection.callback
                                             .CallbackInfoReturnable<Boolean> cir) {
        // When the world's field_9236 is true, nothing is intercepted and the enderman's own
        // handling runs.
        if (this.method_37908().field_9236) {
            return;
        }
        if (!dev.prince.grimwake.hunterfix.SoulShots.webCatches(source)) {
            return;
        }
        // invulnerable to this source: no damage
        if (this.method_5679(source)) {
            cir.setReturnValue(false);
            return;
        }
        // skip the enderman's own damage handling and take the hit directly
        boolean hit = super.method_5643(source, amount);
        net.minecraft.class_1297 arrow = source.method_5526(); // the direct damager
        // method_31472 is called on the direct source entity only when the parent reported a hit;
        // a shot that did not land is left alone.
        if (hit && arrow != null) {
            arrow.method_31472();
        }
        cir.setReturnValue(hit);
    }

    /** No teleport while held. */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_7024(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void grimwake$webbed(double x, double y, double z,
                                 org.spongepowered.asm.mixin.injection.callback
                                         .CallbackInfoReturnable<Boolean> cir) {
        // While SoulShots.held is true, this returns false without running the original, whatever
        // coordinates were asked for.
        if (dev.prince.grimwake.hunterfix.SoulShots.held(
                (net.minecraft.class_1560) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
