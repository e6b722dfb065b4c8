package dev.prince.grimwake.goblin.sidebarmixin;

import dev.prince.grimwake.goblin.client.GoblinHud;
import dev.prince.grimwake.goblin.client.GoblinSidebar;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes {@link GoblinHud}'s drawing and fit calculation through {@link GoblinSidebar}.
 * When the sidebar is broken or fails, the original {@code GoblinHud} code runs.
 */
@Mixin(value = GoblinHud.class, remap = false)
public abstract class GoblinSidebarMixin {

	/** Draws the sidebar instead of the default hud; a failure is recorded and the default draw runs. */
	@Inject(method = "draw", at = @At("HEAD"), cancellable = true, remap = false)
	private static void grimwake$sidebarDraw(class_332 context, float tickDelta, CallbackInfo ci) {
		// When broken, the handler returns without cancelling and the default draw runs.
		if (GoblinSidebar.brokenForTests()) return;
		try {
			GoblinSidebar.draw(context, tickDelta);
			// Cancelled only after draw returns, so a throw partway through leaves the default
			// draw to run too.
			ci.cancel(); // the sidebar has drawn, skip the default draw
		} catch (RuntimeException | LinkageError e) {
			// The failure goes to GoblinSidebar.fail and is not rethrown.
			GoblinSidebar.fail(e);
		}
	}

	/** Returns {@code GoblinSidebar.fitForTests} in place of the default fit. */
	@Inject(method = "fitForTests", at = @At("HEAD"), cancellable = true, remap = false)
	private static void grimwake$sidebarFit(int reports, boolean exact, CallbackInfoReturnable<double[]> cir) {
		// When broken, the default fit runs.
		if (GoblinSidebar.brokenForTests()) return;
		try {
			// If fitForTests throws, no return value is set and the original method continues.
			cir.setReturnValue(GoblinSidebar.fitForTests(reports, exact));
		} catch (RuntimeException | LinkageError ignored) {
			// on failure the default fit is returned
		}
	}
}
