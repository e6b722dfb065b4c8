/*
 * Gives each projectile of the hooked class a one-time oil capture, reached through the
 * HunterOilProjectile interface: a kind, an owner UUID and a capped set of victim UUIDs. Capture
 * happens once and later calls are ignored, so the first caller fixes kind and owner for the
 * projectile's life. The state is saved under one compound key and rebuilt on load by the same
 * capture rule, which re-validates the kind. A restored projectile also receives a command tag.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterOilProjectile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1665;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1665.class)
public abstract class HunterOilArrowMixin implements HunterOilProjectile {
    @Unique private boolean grimwake$oilCaptured;
    @Unique private int grimwake$oilKind;
    @Unique private UUID grimwake$oilOwner;
    @Unique private final Set<UUID> grimwake$oilVictims = new HashSet<>();

    @Override
    public boolean grimwake$oilCaptured() {
        return grimwake$oilCaptured;
    }

    @Override
    public int grimwake$oilKind() {
        return grimwake$oilKind;
    }

    @Override
    public UUID grimwake$oilOwner() {
        return grimwake$oilOwner;
    }

    @Override
    public void grimwake$oilCapture(int kind, UUID owner) {
        if (grimwake$oilCaptured) return;
        grimwake$oilCaptured = true;
        // The kind is kept only with an owner and in the range 1 to 3; otherwise it becomes 0. For
        // example, kind 2 with a null owner stores 0, and the null owner is still kept.
        grimwake$oilKind = owner != null && kind >= 1 && kind <= 3 ? kind : 0;
        grimwake$oilOwner = owner;
    }

    @Override
    public boolean grimwake$oilVictim(UUID id) {
        // At 256 entries any new UUID is refused without being added; below that, add returns
        // false for a repeat, so each victim counts once.
        return grimwake$oilVictims.size() < 256 && grimwake$oilVictims.add(id);
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void grimwake$save(class_2487 nbt, CallbackInfo callback) {
        // Uncaptured projectiles write nothing.
        if (!grimwake$oilCaptured) return;
        class_2487 oil = new class_2487();
        oil.method_10569("kind", grimwake$oilKind);
        if (grimwake$oilOwner != null) oil.method_25927("owner", grimwake$oilOwner);
        class_2499 victims = new class_2499();
        for (UUID id : grimwake$oilVictims) victims.add(class_2519.method_23256(id.toString()));
        oil.method_10566("victims", victims);
        nbt.method_10566("GrimwakeShotOil", oil);
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void grimwake$load(class_2487 nbt, CallbackInfo callback) {
        // Resets to the uncaptured state first, because grimwake$oilCapture returns early once
        // captured, and a missing key must leave the projectile with no capture.
        grimwake$oilCaptured = false;
        grimwake$oilKind = 0;
        grimwake$oilOwner = null;
        grimwake$oilVictims.clear();
        // 10 is the NBT compound tag type
        if (!nbt.method_10573("GrimwakeShotOil", 10)) return;

        class_2487 oil = nbt.method_10562("GrimwakeShotOil");
        grimwake$oilCapture(oil.method_10550("kind"), oil.method_25928("owner") ? oil.method_25926("owner") : null);
        // 8 is the NBT string tag type
        var savedVictims = oil.method_10554("victims", 8);
        // A list over the 256 cap keeps the capture but drops the kind to 0, and returns before
        // loading victims or adding the command tag.
        if (savedVictims.size() > 256) {
            grimwake$oilKind = 0;
            return;
        }
        // Malformed UUID strings are skipped. After the loop, the projectile gets the
        // grimwake_hunter_oil_arrow command tag.
        for (class_2520 value : savedVictims) {
            try { grimwake$oilVictims.add(UUID.fromString(value.method_10714())); }
            catch (IllegalArgumentException ignored) {}
        }
        ((class_1665) (Object) this).method_5780("grimwake_hunter_oil_arrow");
    }
}
