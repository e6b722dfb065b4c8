/*
 * Cancels setTarget on a class_1308 when the new target is neutral to the mob, or when the mob is
 * converted and the target isn't its assigned one.
 */
package dev.prince.grimwake.undead.mixin;

import dev.prince.grimwake.undead.UndeadRelations;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Funnels every targeting path through the same gates: neutral targets and
 *  converted mobs' unassigned targets are refused. */
@Mixin(class_1308.class)
public abstract class UndeadTargetMixin {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void grimwake$neutral(class_1309 target, CallbackInfo ci) {
        // A null target skips both checks, so clearing a mob's target is always allowed, whether
        // or not the mob is converted.
        if (target != null && (UndeadRelations.neutral((class_1308) (Object) this, target)
                || UndeadRelations.converted((class_1308) (Object) this)
                        && !UndeadRelations.assigned((class_1308) (Object) this, target))) {
            ci.cancel();
        }
    }
}
