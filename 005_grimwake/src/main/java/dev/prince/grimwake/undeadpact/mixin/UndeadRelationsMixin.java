package dev.prince.grimwake.undeadpact.mixin;

import dev.prince.grimwake.undeadpact.Betrayal;
import dev.prince.grimwake.undeadpact.Horde;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks into UndeadRelations for pact betrayal and horde recruitment.
 */
@Mixin(targets = "dev/prince/grimwake/undead/UndeadRelations", remap = false)
public abstract class UndeadRelationsMixin {

    /** Lets Betrayal and Horde react to a hurt event before UndeadRelations handles it. */
    @Inject(method = "hurt(Lnet/minecraft/class_1309;Lnet/minecraft/class_1282;FZ)V",
            at = @At("HEAD"), remap = false)
    private static void grimwake$pactHurt(class_1309 victim, class_1282 source, float oldHealth,
                                   boolean accepted, CallbackInfo ci) {
        // Each runs on its own so a failure in one does not skip the other.
        try { Betrayal.hurt(victim, source, oldHealth, accepted); } catch (RuntimeException ignored) { }
        try { Horde.hurt(victim, source, oldHealth, accepted); } catch (RuntimeException ignored) { }
    }

    /** A betrayed target is never neutral to the observer. */
    @Inject(method = "neutral(Lnet/minecraft/class_1309;Lnet/minecraft/class_1309;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$betrayer(class_1309 observer, class_1309 target,
                                   CallbackInfoReturnable<Boolean> cir) {
        // Answering false at HEAD skips the original neutrality check. When the target is not
        // betrayed, the original logic runs unchanged.
        if (Betrayal.betrayed(observer, target)) cir.setReturnValue(false);
    }

    /** Widens the recruit scan box from 16 to 45. */
    @ModifyConstant(method = "recruit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
                    constant = @Constant(doubleValue = 16.0), remap = false)
    private static double grimwake$hordeBox(double v) { return 45.0; }

    /** Widens the squared recruit distance check to match the scan box. */
    @ModifyConstant(method = "lambda$recruit$1(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;Lnet/minecraft/class_1308;)Z",
                    constant = @Constant(doubleValue = 256.0), remap = false)
    private static double grimwake$hordeRange(double v) { return 2025.0; }     // 45 squared

    /** Raises the recruit lease from 200 to 600. */
    @ModifyConstant(method = "recruit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
                    constant = @Constant(longValue = 200L), remap = false)
    private static long grimwake$hordeLease(long v) { return 600L; }

    /** Replaces the recruit line-of-sight check with Horde.farSight. */
    @Redirect(method = "lambda$recruit$1(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;Lnet/minecraft/class_1308;)Z",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/class_1308;method_6057(Lnet/minecraft/class_1297;)Z",
                       remap = false),
              remap = false)
    private static boolean grimwake$hordeSight(class_1308 m, class_1297 enemy) {
        // Horde.farSight alone decides visibility for recruits, and the original `method_6057`
        // call is not made. The 45 box and the 2025 squared range must change together; 2025 = 45
        // * 45.
        return Horde.farSight(m, enemy);
    }

    /** Opens a horde pass for the player before recruiting. */
    @Inject(method = "recruit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
            at = @At("HEAD"), remap = false)
    private static void grimwake$hordeBegin(class_3222 p, class_1309 enemy, CallbackInfo ci) {
        // Unlike the join and end hooks, this call is not wrapped in a try. A RuntimeException
        // from Horde.begin propagates out of recruit before any mob is handled.
        Horde.begin(p);
    }

    /** Sets the target as before, then tells Horde about the join. */
    @Redirect(method = "recruit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/class_1308;method_5980(Lnet/minecraft/class_1309;)V",
                       remap = false),
              remap = false)
    private static void grimwake$hordeJoin(class_1308 m, class_1309 enemy) {
        // The original target call runs first, so Horde.joined sees the mob already targeting the
        // enemy. A failure in joined does not undo the target.
        m.method_5980(enemy);
        try { Horde.joined(m, enemy); } catch (RuntimeException ignored) { }
    }

    /** Closes the player's horde pass after recruiting. */
    @Inject(method = "recruit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
            at = @At("RETURN"), remap = false)
    private static void grimwake$hordeEnd(class_3222 p, class_1309 enemy, CallbackInfo ci) {
        // RETURN covers each normal exit of recruit, so the pass opened at HEAD is closed here. An
        // exception thrown out of recruit skips this call.
        try { Horde.end(p); } catch (RuntimeException ignored) { }
    }
}
