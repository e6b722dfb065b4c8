/*
 * Makes every target-predicate test fail when UndeadRelations calls the pair neutral, or when the
 * observer is a converted class_1308 and the target isn't its assigned one; in all other cases the
 * vanilla test runs.
 */
package dev.prince.grimwake.undead.mixin;

import dev.prince.grimwake.undead.UndeadRelations;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_4051;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Target predicates reject neutral targets, and converted mobs only accept
 *  their assigned target. */
@Mixin(class_4051.class)
public abstract class UndeadPredicateMixin {

    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void grimwake$neutral(class_1309 observer, class_1309 target,
            CallbackInfoReturnable<Boolean> cir) {
        // Observers that aren't class_1308 get only the neutral check. && binds tighter than ||,
        // so the converted-and-unassigned test forms one whole alternative.
        if (UndeadRelations.neutral(observer, target)
                || observer instanceof class_1308 m && UndeadRelations.converted(m)
                        && !UndeadRelations.assigned(m, target)) {
            cir.setReturnValue(false);
        }
    }
}
