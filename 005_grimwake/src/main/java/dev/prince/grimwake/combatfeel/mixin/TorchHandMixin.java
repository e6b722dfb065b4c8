/*
 * Just before the first matrix push in class_759.method_3228, TorchHand is offered the whole hand
 * render. If it reports drawing, the rest of the method is cancelled; otherwise vanilla continues
 * unchanged. Exceptions go to FormFollow.fail and count as not drawn.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.FormFollow;
import dev.prince.grimwake.combatfeel.client.TorchHand;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link TorchHand} draw the first-person hand itself; when it does, the vanilla
 * hand render is cancelled at its first matrix push.
 */
@Mixin(class_759.class)
public abstract class TorchHandMixin {

    /**
     * ordinal = 0 picks the first method_22903 call. Cancelling there returns before that push, so
     * no pushed matrix is left without its pop.
     */
    @Inject(method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/"
            + "class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;"
            + "Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/class_4587;method_22903()V", ordinal = 0),
            cancellable = true, require = 0)
    private void grimwake$cfTorchHand(class_742 player, float tickDelta, float pitch,
            class_1268 hand, float swingProgress, class_1799 item, float equipProgress,
            class_4587 matrices, class_4597 consumers, int light, CallbackInfo ci) {
        // Starts false so that a thrown exception leaves the vanilla hand to draw.
        boolean drawn = false;
        try {
            // Passes the targeted renderer itself, cast through Object because the mixin class is
            // not statically that type.
            drawn = TorchHand.draw((class_759) (Object) this, player, hand, swingProgress,
                item, equipProgress, matrices, consumers, light);
        } catch (RuntimeException | LinkageError e) {
            // a failure falls back to the vanilla hand
            FormFollow.fail(e);
        }
        if (drawn) ci.cancel();
    }
}
