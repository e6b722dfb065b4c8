package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.client.GhostLayer;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the render of entities {@link GhostLayer} marks as ghosts: the
 * entity is drawn again through the ghost buffer wrapper (optionally with a
 * spiral transform and an extra neon pass) under {@code GhostLayer.busy}, and
 * the vanilla render is cancelled once that draw succeeded.  All failures are
 * reported to {@link EldritchGuard}, which can switch the hook off.
 */
@Mixin(class_898.class)
public abstract class GhostRenderMixin {
    /** A fresh matrix stack holding a copy of the top entry of {@code from}. */
    @Unique private static class_4587 grimwake$copy(class_4587 from) {
        // Both matrices of the top entry are copied, so each nested draw gets its own stack and
        // cannot pop the caller's entries or the pose pushed below.
        class_4587 m = new class_4587();
        m.method_23760().method_23761().set(from.method_23760().method_23761());
        m.method_23760().method_23762().set(from.method_23760().method_23762());
        return m;
    }

    @Inject(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$ghost(class_1297 entity, double x, double y, double z, float yaw,
                                float tickDelta, class_4587 matrices, class_4597 providers,
                                int light, CallbackInfo ci) {
        // busy keeps the nested method_3954 calls below from re-entering this hook.
        if (GhostLayer.busy || EldritchGuard.off("ghost")) return;
        boolean ghost;
        // If deciding ghost status throws, nothing is pushed and vanilla renders the entity
        // normally.
        try { ghost = GhostLayer.active(entity); } catch (Throwable t) { EldritchGuard.fail("ghost", t, 1); return; }
        if (!ghost) return;

        GhostLayer.busy = true;
        boolean pushed = false;
        boolean done = false;
        try {
            double nx = x, ny = y, nz = z;
            // Optional spiral: shift the position, then roll and scale about the shifted point.
            double[] sp = GhostLayer.spiral(entity, tickDelta);
            // Index 0..2 holds the position offset, 3 the uniform scale and 4 the roll in degrees.
            // A null result draws at the original position with no transform.
            if (sp != null) {
                nx = x + sp[0]; ny = y + sp[1]; nz = z + sp[2];
                matrices.method_22903();
                // Recorded right after the push, so finally pops exactly once even if a later step
                // throws.
                pushed = true;
                matrices.method_22904(nx, ny, nz);
                matrices.method_22907(class_7833.field_40716.rotationDegrees((float) sp[4]));
                float s = (float) sp[3];
                matrices.method_22905(s, s, s);
                matrices.method_22904(-nx, -ny, -nz);
                GhostLayer.spiralDraws++;
            }
            ((class_898) (Object) this).method_3954(entity, nx, ny, nz, yaw, tickDelta, grimwake$copy(matrices), GhostLayer.wrap(providers, entity), light);
            // Set only after the main draw returns. A throw in it leaves done false, so vanilla
            // still draws the entity.
            done = true;
            // neon is a separate draw, guarded on its own so a failure there leaves the ghost pass intact.
            if (GhostLayer.neonOn()) {
                try {
                    ((class_898) (Object) this).method_3954(entity, nx, ny, nz, yaw, tickDelta, grimwake$copy(matrices), GhostLayer.wrapNeon(providers, entity), light);
                } catch (Throwable t) {
                    EldritchGuard.fail("ghost-neon", t, 1);
                }
            }
        } catch (Throwable t) {
            EldritchGuard.fail("ghost", t, 1);
        } finally {
            // The pop has its own guard so a failure there cannot skip clearing busy. A stuck busy
            // flag would turn this hook off for every later entity.
            if (pushed) try { matrices.method_22909(); } catch (Throwable ignored) { }
            GhostLayer.busy = false;
        }
        if (done) ci.cancel(); // vanilla render skipped only once the ghost draw succeeded
    }
}
