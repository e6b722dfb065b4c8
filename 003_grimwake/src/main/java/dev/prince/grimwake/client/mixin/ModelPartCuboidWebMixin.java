package dev.prince.grimwake.client.mixin;

import dev.prince.grimwake.client.WebOverlayConsumer;

import java.util.Set;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets a model cuboid be drawn by a {@link WebOverlayConsumer} instead of the normal vertex output. */
@Mixin(class_630.class_628.class)
public abstract class ModelPartCuboidWebMixin {

    /**
     * The array handed as is to the overlay consumer in place of the normal vertex output.
     */
    @Shadow @Final
    private class_630.class_593[] field_3649;

    @Unique private boolean gw$plane;
    @Unique private boolean gw$mirror;
    /**
     * If the constructor injection does not apply (require = 0), these defaults stand: not flat,
     * not mirrored, texture size 1 by 1.
     */
    @Unique private float gw$tw = 1F;
    @Unique private float gw$th = 1F;

    /** Remembers whether the cuboid is flat, its mirroring and its texture size. */
    @Inject(method = "<init>(IIFFFFFFFFFZFFLjava/util/Set;)V", at = @At("TAIL"), require = 0)
    private void gw$init(int u, int v, float x, float y, float z, float sx, float sy, float sz,
                         float ex, float ey, float ez, boolean mirror, float tw, float th, Set<?> dirs,
                         CallbackInfo ci) {
        // a cuboid with no thickness on some axis, or with no faces, counts as a flat plane
        gw$plane = sx <= 0.00001F || sy <= 0.00001F || sz <= 0.00001F || dirs.isEmpty();
        gw$tw = tw;
        gw$th = th;
        gw$mirror = mirror;
    }

    /** Hands the cuboid to the web overlay consumer and skips the normal rendering. */
    @Inject(method = "method_32089(Lnet/minecraft/class_4587$class_4665;Lnet/minecraft/class_4588;IIFFFF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void gw$web(class_4587.class_4665 entry, class_4588 out, int light,
                        int overlay, float r, float g, float b, float a, CallbackInfo ci) {
        // Any other consumer falls through to the normal rendering, because the callback is not
        // cancelled.
        if (out instanceof WebOverlayConsumer web) {
            web.renderCuboid(field_3649, gw$plane, gw$tw, gw$th, gw$mirror, entry, light, overlay, r, g, b, a);
            // Cancelling after renderCuboid keeps the normal vertex output from also running,
            // which would draw the cuboid a second time.
            ci.cancel();
        }
    }
}
