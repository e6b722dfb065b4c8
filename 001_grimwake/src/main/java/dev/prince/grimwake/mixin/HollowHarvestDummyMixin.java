/*
 * Overrides a third-party dummy entity while HollowHarvestRitualScarecrows or HollowHarvestOrigin
 * owns it. @Pseudo lets the mixin apply only when the class named in @Mixin is present, and remap
 * = false makes the injected method names match exactly as written. Each hook checks ownership
 * afresh on every call, so an entity that loses its owner falls back to the target's own
 * behaviour. For owned entities, the hooks route damage and health to the owning system, keep
 * health finite, and skip the target's own tick logic. They also skip its interaction, dismantling
 * and equipment drops.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestEffigyAccess;
import dev.prince.grimwake.HollowHarvestOrigin;
import dev.prince.grimwake.HollowHarvestRitualScarecrows;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.mehvahdjukaar.dummmmmmy.common.TargetDummyEntity", remap = false)
public abstract class HollowHarvestDummyMixin extends class_1308 implements HollowHarvestEffigyAccess {
    /**
     * The constructor exists only so this class compiles against class_1308's constructor.
     */
    protected HollowHarvestDummyMixin(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Ritual status needs both the hollow_harvest.ritual_scarecrow entry in method_5752 and a
     * non-null scarecrow owner. It takes precedence over the effigy path wherever both could
     * apply.
     */
    private boolean hollowHarvest$ritual() {
        return method_5752().contains("hollow_harvest.ritual_scarecrow")
                && HollowHarvestRitualScarecrows.owner(this) != null;
    }

    private boolean hollowHarvest$owned() {
        return hollowHarvest$ritual()
                || HollowHarvestOrigin.effigyOwner(this) != null;
    }

    @Inject(method = "method_5643", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$damage(class_1282 source, float amount,
                                      CallbackInfoReturnable<Boolean> cir) {
        if (hollowHarvest$owned()) {
            // The owning system's result replaces the target method's return entirely.
            cir.setReturnValue(hollowHarvest$ritual()
                    ? HollowHarvestRitualScarecrows.damage(this, source, amount)
                    : HollowHarvestOrigin.damageEffigy(this, source, amount));
        }
    }

    @Inject(method = "method_6033", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$health(float health, CallbackInfo ci) {
        if (hollowHarvest$owned()) {
            // Clamps to the owner's limit and writes through the inherited method, bypassing the
            // target's override; for example, 30 against a limit of 20 stores 20, while NaN or
            // infinity stores 0.
            super.method_6033(Float.isFinite(health)
                    ? Math.min(health, hollowHarvest$ritual()
                    ? HollowHarvestRitualScarecrows.healthLimit(this)
                    : HollowHarvestOrigin.effigyHealthLimit(this))
                    : 0.0F);
            ci.cancel();
        }
    }

    @Inject(method = "hasInfiniteHealth", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$finite(CallbackInfoReturnable<Boolean> cir) {
        if (hollowHarvest$owned()) cir.setReturnValue(false);
    }

    @Inject(method = "method_5773", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$tick(CallbackInfo ci) {
        if (hollowHarvest$owned()) {
            // Runs the inherited tick, then cancels, so only the target's own additions are
            // skipped.
            super.method_5773();
            ci.cancel();
        }
    }

    @Inject(method = "method_5664", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$equipment(class_1657 player, class_243 hit, class_1268 hand,
                                         CallbackInfoReturnable<class_1269> cir) {
        // Owned dummies answer any player interaction with class_1269.field_5812 before the
        // target's handler can act.
        if (hollowHarvest$owned()) cir.setReturnValue(class_1269.field_5812);
    }

    @Inject(method = "method_5679", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$vulnerable(class_1282 source,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (hollowHarvest$owned()) cir.setReturnValue(false);
    }

    @Inject(method = "dismantle", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$noDismantleDrops(boolean drop, CallbackInfo ci) {
        if (hollowHarvest$owned()) {
            // Dismantling is turned into a ritual kill or an effigy retirement, and the target's
            // own dismantle, along with any drops it would make, is cancelled.
            if (hollowHarvest$ritual()) {
                HollowHarvestRitualScarecrows.killed(this);
            } else {
                HollowHarvestOrigin.retireEffigy(this);
            }
            ci.cancel();
        }
    }

    @Inject(method = "method_16078", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$noEquipmentDrops(CallbackInfo ci) {
        if (hollowHarvest$owned()) ci.cancel();
    }

    @Inject(method = "dropPreservedEquipment", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void hollowHarvest$noPreservedDrops(
            Predicate<class_1799> filter,
            CallbackInfoReturnable<Set<class_1304>> cir) {
        // Reports that nothing was dropped, since the target's method never runs.
        if (hollowHarvest$owned()) cir.setReturnValue(Set.of());
    }
}
