/*
 * Steers projectiles shot by an eligible class_3222 owner toward that owner's marked target, and
 * stops their hits on living entities that HunterArchery.target rejects. On the first tracked
 * tick, the method_5773 hook saves the gravity flag and a fixed flight speed. Each later tick it
 * turns the velocity toward the target and rescales it to that speed. When any tracking condition
 * fails, it restores the saved flag once. The method_7488 hook ends rejected hits before vanilla
 * handling runs, and passes accepted web-arrow hits to HunterWebArrows.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.HunterArchery;
import dev.prince.grimwake.HunterWeaponAmmo;
import dev.prince.grimwake.HunterWeaponProjectile;
import dev.prince.grimwake.HunterWebArrows;

import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1676.class)
public abstract class HunterTrackingMixin {
    /**
     * Speed fixed on the first tracked tick; every later tick rescales the velocity to it.
     */
    @Unique private double grimwake$flightSpeed;
    @Unique private boolean grimwake$flight;
    /**
     * Holds the flag seen before tracking began; it is valid only while grimwake$flight is true.
     */
    @Unique private boolean grimwake$oldGravity;

    @Unique private class_1676 grimwake$self() { return (class_1676) (Object) this; }

    @Inject(method = "method_5773()V", at = @At("HEAD"))
    private void grimwake$track(CallbackInfo ci) {
        class_1676 self = grimwake$self();
        if (self.method_37908().field_9236) return;
        // Distance is compared squared: 128 * 128 = 16384 means 128 blocks.
        if (self.field_5960 || !(self.method_24921() instanceof class_3222 owner) || !HunterArchery.eligible(owner)
                || owner.method_37908() != self.method_37908() || self.field_6012 > 1_200
                || owner.method_5858(self) > 128 * 128) {
            // Restores only what this hook changed, so projectiles that were never tracked keep
            // their own gravity flag.
            if (grimwake$flight) {
                self.method_5875(grimwake$oldGravity);
                grimwake$flight = false;
            }
            return;
        }
        class_243 velocity = self.method_18798(); double speed = velocity.method_1033();
        // A near-still projectile is neither started nor steered, since normalizing its velocity
        // would be unstable.
        if (speed < 0.01) return;
        if (!grimwake$flight) {
            grimwake$oldGravity = self.method_5740();
            // Example: a launch speed of 2.0 gives 2.7, while 7.0 gives 9.45, which is capped to
            // 8.0.
            grimwake$flightSpeed = Math.min(8.0, speed * 1.35);
            grimwake$flight = true;
        }
        self.method_5875(true);
        class_1309 target = HunterArchery.marked(owner);
        if (target != null && self.method_5858(target) <= 64.0 * 64.0
                && CombatArts.clearPath(owner.method_51469(), self, self.method_19538(), target.method_5829().method_1005())) {
            class_243 wanted = target.method_5829().method_1005().method_1020(self.method_19538());
            class_243 heading = wanted.method_1029(), current = velocity.method_1029();
            // Rounding can push the dot product just past ±1, where acos returns NaN, so it is
            // clamped first.
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, current.method_1026(heading))));
            double range = Math.max(0.0, Math.min(1.0, 1.0 - wanted.method_1033() / 24.0));
            // range is 0 at 24 or more blocks and 1 at contact, so the limit runs from 8 to 24
            // degrees; at 12 blocks range is 0.5 and the limit is 16 degrees.
            double turn = Math.toRadians(8.0 + 16.0 * range);
            // Turn toward the target by at most the turn limit, interpolating on the unit sphere.
            if (angle <= turn || angle < 0.0001) velocity = heading;
            else if (angle > Math.PI - 0.001) velocity = current.method_1021(0.75).method_1019(heading.method_1021(0.25));
            else {
                // Slerp weights: with a 40 degree gap and a 16 degree limit, blend is 0.4 and the
                // result lies 16 degrees from current.
                double blend = turn / angle;
                velocity = current.method_1021(Math.sin((1.0 - blend) * angle) / Math.sin(angle))
                        .method_1019(heading.method_1021(Math.sin(blend * angle) / Math.sin(angle)));
            }
        }
        if (velocity.method_1027() > 0.0001) {
            self.method_18799(velocity.method_1029().method_1021(grimwake$flightSpeed));
            self.field_6037 = true;
        }
    }

    @Inject(method = "method_7488(Lnet/minecraft/class_239;)V", at = @At("HEAD"), cancellable = true)
    private void grimwake$protected(class_239 hit, CallbackInfo ci) {
        class_1676 self = grimwake$self();
        if (self.method_37908().field_9236 || !(self.method_24921() instanceof class_3222 shooter)
                || !HunterArchery.eligible(shooter) || !(hit instanceof class_3966 entityHit)
                || !(entityHit.method_17782() instanceof class_1309 target)) return;
        // A rejected target takes no hit; ci.cancel skips the whole vanilla collision for it.
        if (!HunterArchery.target(shooter, target)) {
            if (self instanceof class_1665 projectileArrow) {
                if (!((HunterWeaponProjectile) projectileArrow).grimwake$weapon().method_7960()) HunterWeaponAmmo.finish(projectileArrow);
                else self.method_31472();
            } else self.method_31472();
            ci.cancel();
            return;
        }
        if ((Object) self instanceof class_1665 arrow && HunterWebArrows.isWeb(arrow)) HunterWebArrows.hit(arrow, shooter, target);
    }
}
