/*
 * Attaches dragon-ammo state to each projectile of the hooked class: a single-item copy of the
 * ammo stack it was fired with, and the set of entity UUIDs that have already had the bonus.
 * HunterDragonArrows reads and writes this state through the HunterDragonProjectile interface. An
 * empty ammo stack means the projectile is unmarked, and the hit and pickup hooks then leave
 * vanilla behaviour alone. Both pieces of state are saved with the entity and restored on load,
 * and on pickup the stored ammo copy is given in place of vanilla's pickup.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;
import dev.prince.grimwake.HunterDragonProjectile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1665.class)
public abstract class HunterDragonArrowMixin implements HunterDragonProjectile {
    /**
     * Starts empty; the empty stack is the unmarked sentinel checked by the save, hit and pickup
     * hooks.
     */
    @Unique private class_1799 grimwake$dragonAmmo = class_1799.field_8037;
    @Unique private final Set<UUID> grimwake$dragonVictims = new HashSet<>();

    @Shadow protected boolean field_7588;

    @Override
    public class_1799 grimwake$dragonAmmo() {
        return grimwake$dragonAmmo;
    }

    @Override
    public void grimwake$dragonAmmo(class_1799 ammo) {
        // Copies before setting the count so the caller's stack is not shrunk, and forces a count
        // of one so a pickup returns exactly one item, e.g. a stack of 16 is stored as 1.
        grimwake$dragonAmmo = ammo.method_7972();
        grimwake$dragonAmmo.method_7939(1);
    }

    @Override
    public boolean grimwake$dragonBonus(UUID target) {
        // Set.add returns true only for a UUID not already present, so each target passes once per
        // projectile and a second hit on the same entity returns false.
        return grimwake$dragonVictims.add(target);
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void grimwake$save(class_2487 nbt, CallbackInfo callback) {
        // Unmarked projectiles write neither key, so plain arrows' saved data stays unchanged.
        if (grimwake$dragonAmmo.method_7960()) return;
        nbt.method_10566("GrimwakeDragonAmmo", grimwake$dragonAmmo.method_7953(new class_2487()));
        class_2499 victims = new class_2499();
        for (UUID id : grimwake$dragonVictims) victims.add(class_2519.method_23256(id.toString()));
        nbt.method_10566("GrimwakeDragonVictims", victims);
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void grimwake$read(class_2487 nbt, CallbackInfo callback) {
        grimwake$dragonAmmo = class_1799.method_7915(nbt.method_10562("GrimwakeDragonAmmo"));
        // Cleared before refilling so a reload never merges with victims already held in memory;
        // entries that are not valid UUID strings are skipped rather than aborting the load.
        grimwake$dragonVictims.clear();
        // 8 is the NBT string tag type
        for (class_2520 value : nbt.method_10554("GrimwakeDragonVictims", 8)) {
            try { grimwake$dragonVictims.add(UUID.fromString(value.method_10714())); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    @Inject(method = "onEntityHit", at = @At("HEAD"), cancellable = true)
    private void grimwake$protected(class_3966 hit, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole vanilla hit handling for a marked projectile whose
        // living target validTarget rejects; non-living hits and unmarked projectiles are
        // untouched.
        if (!grimwake$dragonAmmo.method_7960() && hit.method_17782() instanceof class_1309 target
            && !HunterDragonArrows.validTarget((class_1665) (Object) this, target)) callback.cancel();
    }

    @Inject(method = "onPlayerCollision", at = @At("HEAD"), cancellable = true)
    private void grimwake$pickup(class_1657 player, CallbackInfo callback) {
        if (grimwake$dragonAmmo.method_7960()) return;
        // Cancelled before any check, so vanilla pickup never runs for a marked projectile, even
        // when the checks below decline the pickup.
        callback.cancel();
        var arrow = (class_1665) (Object) this;
        // No pickup on the client side, while the projectile is not in the ground, while its shake
        // counter is positive, when it carries the free-shot command tag, or when pickup is
        // disallowed.
        if (arrow.method_37908().field_9236 || !field_7588 || arrow.field_7574 > 0
            || arrow.method_5752().contains("grimwake.hunter_free_shot")
            || arrow.field_7572 == class_1665.class_1666.field_7592) return;
        // With creative-only pickup, only a creative player collects the projectile, and it is
        // removed without any item being inserted.
        if (arrow.field_7572 == class_1665.class_1666.field_7594) {
            if (player.method_7337()) {
                player.method_6103(arrow, 1);
                arrow.method_31472();
            }
            return;
        }
        // Inserts a fresh copy so the stored stack stays intact; if the inventory cannot take it,
        // the projectile stays in the world.
        if (player.method_31548().method_7394(grimwake$dragonAmmo.method_7972())) {
            player.method_6103(arrow, 1);
            arrow.method_31472();
        }
    }
}
