/*
 * Sets DomainSwimLook.rendering around each call of this renderer's method. At the start it holds
 * the entity when that entity is a player DomainView.swims accepts, and null otherwise. On return
 * it goes back to null, so the field names an entity only while that entity is being drawn.
 */
package dev.prince.grimwake.cthulhu.swimlook.mixin;

import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.client.DomainSwimLook;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a player held in a domain's swim pose ({@link DomainView#swims}) as the entity
 * {@link DomainSwimLook} is drawing, for the length of its render.
 */
@Mixin(class_922.class)
public abstract class SwimLookRenderMixin {

    /**
     * With require = 0, Mixin does not fail when this target is absent; the field is then never
     * set by this class.
     */
    @Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), require = 0)
    private void grimwake$swimLookBegin(class_1309 entity, float yaw, float tickDelta, class_4587 m, class_4597 buffers,
            int light, CallbackInfo ci) {
        // Any other entity, or a player out of the pose, writes null here, so nothing from an
        // earlier render carries over.
        DomainSwimLook.rendering = entity instanceof class_1657 p && DomainView.swims(p) ? entity : null;
    }

    @Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN"), require = 0)
    private void grimwake$swimLookEnd(class_1309 entity, float yaw, float tickDelta, class_4587 m, class_4597 buffers,
            int light, CallbackInfo ci) {
        DomainSwimLook.rendering = null;
    }
}
