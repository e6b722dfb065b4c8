/*
 * Two head hooks on the entity class report submersion inside the local domain. The submerged
 * check is forced true while DomainView.insideLocal is set and spoofSubmerged accepts the entity.
 * The fluid-tag check is forced true only for the water tag, and only while DomainView.hudBubbles
 * is raised. Other callers of the tag check therefore still see real fluids.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_3486;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports entities inside the local domain as submerged, when
 * {@link DomainView#spoofSubmerged} agrees.
 */
@Mixin(net.minecraft.class_1297.class)
public abstract class DomainSubmergedClientMixin {

    @Inject(method = "method_5869()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$domainSubmerged(CallbackInfoReturnable<Boolean> cir) {
        // insideLocal is tested first, so spoofSubmerged is never called while the player is
        // outside the local domain.
        if (DomainView.insideLocal
                && DomainView.spoofSubmerged((net.minecraft.class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }

    /** The water-tag check, only while {@link DomainAirHudMixin} has the air
     *  gauge drawing. */
    @Inject(method = "method_5777(Lnet/minecraft/class_6862;)Z", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void grimwake$domainBubbles(class_6862<class_3611> tag, CallbackInfoReturnable<Boolean> cir) {
        // The tag is compared by reference with ==, unlike the equals check in
        // DomainWaterFishControlMixin. The cheap hudBubbles flag is tested before either
        // comparison.
        if (DomainView.hudBubbles && tag == class_3486.field_15517
                && DomainView.spoofSubmerged((net.minecraft.class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
