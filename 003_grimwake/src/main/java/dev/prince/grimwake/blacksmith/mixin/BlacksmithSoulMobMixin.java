/*
 * Stores a summoned soul's id, owner and epoch on each mob through the Carrier interface, so
 * BlacksmithSoulSummons can read and set them. Saving writes them into a GrimwakeSoulEntity
 * compound, and loading passes them back through the same three-argument setter, which also adds
 * the Drive goal the first time a soul is set. setTarget is cut short whenever
 * BlacksmithSoulSummons.targetAllowed rejects the new target.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1355;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carrier state for summoned souls on mobs (saved with the mob), plus the Drive goal and the
 * target gate (see BlacksmithSoulSummons).
 */
@Mixin(class_1308.class)
public abstract class BlacksmithSoulMobMixin implements BlacksmithSoulSummons.Carrier {

    @Shadow @Final protected class_1355 field_6201;
    @Shadow private boolean field_6200;

    @Unique private UUID grimwake$soul, grimwake$soulOwner;
    @Unique private int grimwake$soulEpoch;
    /**
     * Stops a second Drive goal from being added. It stays true when the soul is later set to
     * null, so a mob that is summoned again keeps its single goal.
     */
    @Unique private boolean grimwake$soulGoals;

    @Override public UUID grimwake$soul() { return this.grimwake$soul; }
    @Override public UUID grimwake$soulOwner() { return this.grimwake$soulOwner; }
    @Override public int grimwake$soulEpoch() { return this.grimwake$soulEpoch; }
    /**
     * The persistence flag is written straight into the shadowed field_6200.
     */
    @Override public void grimwake$soulPersistence(boolean value) { this.field_6200 = value; }

    @Override
    public void grimwake$soul(UUID soul, UUID owner, int epoch) {
        this.grimwake$soul = soul;
        this.grimwake$soulOwner = owner;
        this.grimwake$soulEpoch = epoch;
        // The Drive goal is added once per mob, at priority 0 ahead of its other goals.
        if (soul != null && !this.grimwake$soulGoals) {
            this.grimwake$soulGoals = true;
            this.field_6201.method_6277(0,
                    new BlacksmithSoulSummons.Drive((class_1308) (Object) this));
        }
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void grimwake$save(class_2487 nbt, CallbackInfo ci) {
        // Only mobs with a soul get the compound. The owner key is left out when the owner is
        // null, and the epoch is always written beside the id.
        if (this.grimwake$soul != null) {
            class_2487 tag = new class_2487();
            tag.method_25927("id", this.grimwake$soul);
            if (this.grimwake$soulOwner != null) tag.method_25927("owner", this.grimwake$soulOwner);
            tag.method_10569("epoch", this.grimwake$soulEpoch);
            nbt.method_10566("GrimwakeSoulEntity", tag);
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void grimwake$read(class_2487 nbt, CallbackInfo ci) {
        // The setter runs on every load, even when the compound is absent. Then id and owner come
        // back null because their keys are missing, and no Drive goal is added.
        class_2487 tag = nbt.method_10562("GrimwakeSoulEntity");
        grimwake$soul(
                tag.method_25928("id") ? tag.method_25926("id") : null,
                tag.method_25928("owner") ? tag.method_25926("owner") : null,
                tag.method_10550("epoch"));
    }

    /** Refuses targets that BlacksmithSoulSummons does not allow for this mob. */
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void grimwake$friendly(class_1309 target, CallbackInfo ci) {
        // A null target, which clears the current target, is never checked and always goes
        // through.
        if (target != null && !BlacksmithSoulSummons.targetAllowed((class_1308) (Object) this, target)) {
            ci.cancel();
        }
    }
}
