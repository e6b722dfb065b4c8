/*
 * Extends HunterWebArrows from outside. After each hit it applies Webbed Wounds through
 * HunterWebWounds.onWebHit, and after the tooltip lines are built it appends a line describing the
 * effect. Both hooks run at RETURN, so the original hit and the original lines complete first. The
 * healing that Webbed Wounds denies is cancelled elsewhere, by mixins that consult
 * HunterWebWounds.blocked.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterArchery;
import dev.prince.grimwake.HunterWebArrows;
import dev.prince.grimwake.hunterfix.HunterWebWounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On-hit and tooltip side of Webbed Wounds. */
@Mixin(value = HunterWebArrows.class, remap = false)
public abstract class WebArrowWoundsMixin {

    /**
     * The wound applies only when the target is a class_1308 and HunterArchery.eligible accepts
     * the hunter; any other target is left as the original hit made it.
     */
    @Inject(method = "hit", at = @At("RETURN"), remap = false)
    private static void grimwake$woundWithWeb(class_1665 arrow,
            class_3222 hunter, class_1309 target,
            CallbackInfo ci) {
        try {
            if (target instanceof class_1308 && HunterArchery.eligible(hunter)) {
                HunterWebWounds.onWebHit(hunter, target);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Appends the Webbed Wounds line to the web arrows' tooltip lines. */
    @Inject(method = "lines", at = @At("RETURN"), cancellable = true,
            remap = false)
    private static void grimwake$woundLine(CallbackInfoReturnable<List<class_2561>> cir) {
        try {
            // Copying into an ArrayList before adding means an unmodifiable list from the original
            // method does not throw, and the list object it returned is not changed.
            List<class_2561> lines = new ArrayList<>(cir.getReturnValue());
            // The appended text is styled with class_124.field_1080 and always lands after every
            // line the original produced.
            lines.add(class_2561.method_43470("Webbed Wounds: no healing of any kind"
                    + " while the web holds")
                    .method_27692(class_124.field_1080));
            // Replacing a result at a RETURN injection requires cancellable = true, which is why
            // the annotation sets it.
            cir.setReturnValue(lines);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
