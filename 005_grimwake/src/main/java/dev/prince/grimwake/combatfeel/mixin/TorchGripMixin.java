/*
 * Inside class_989.method_4192, TorchHold receives the entity, arm and matrix stack just after
 * method_2803 runs, and armDone is called when the method returns. If armFrame throws, armDone
 * runs at once, so partial state does not wait for the return hook. A throw from method_4192
 * itself skips the return hook.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.combatfeel.client.TorchHold;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the held-item arm frame to {@link TorchHold} right after the arm transform is
 * applied, and clears it when the held item render returns, so latched state always has
 * one place where it is cleared.
 */
@Mixin(class_989.class)
public abstract class TorchGripMixin {

    /**
     * shift = AFTER places the call just after method_2803 returns, so the stack already carries
     * that call's transform when armFrame reads it.
     */
    @Inject(method = "method_4192(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;"
            + "Lnet/minecraft/class_811;Lnet/minecraft/class_1306;"
            + "Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/class_3881;method_2803(Lnet/minecraft/class_1306;"
                    + "Lnet/minecraft/class_4587;)V", shift = At.Shift.AFTER),
            require = 0)
    private void grimwake$cfFistFrame(class_1309 e, class_1799 stack, class_811 mode,
            class_1306 arm, class_4587 matrices, class_4597 consumers, int light,
            CallbackInfo ci) {
        // Failures are not rethrown. Clearing here keeps a half-set frame from reaching the item
        // draw that follows.
        try { TorchHold.armFrame(e, arm, matrices); }
        catch (RuntimeException | LinkageError err) { TorchHold.armDone(); }
    }

    @Inject(method = "method_4192(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;"
            + "Lnet/minecraft/class_811;Lnet/minecraft/class_1306;"
            + "Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN"), require = 0)
    private void grimwake$cfFistDone(class_1309 e, class_1799 stack, class_811 mode,
            class_1306 arm, class_4587 matrices, class_4597 consumers, int light,
            CallbackInfo ci) {
        // Runs at each return point of method_4192, so a frame latched by armFrame is cleared
        // before the next held-item render begins.
        TorchHold.armDone();
    }
}
