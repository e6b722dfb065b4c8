/*
 * Intercepts the living-entity render at its start and picks one path per entity. The minion
 * renderer may draw it, the stillness client may draw it with only the label placed here, or a
 * near-zero fade may skip it. Otherwise the render method is called again on itself with wrapped
 * consumers, a hover transform, a forced client option or an emptied helmet slot. The static
 * nesting counter marks those re-entrant calls so they fall through to the normal render. Matrix
 * pushes, the option, the armor slot and model part visibility are all restored in finally blocks.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestHover;
import dev.prince.grimwake.client.HollowHarvestKitFx;
import dev.prince.grimwake.client.HollowHarvestMinionRenderer;
import dev.prince.grimwake.client.HollowHarvestNightRenderer;
import dev.prince.grimwake.client.HollowHarvestStillnessClient;

import net.minecraft.class_1007;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces or wraps the living-entity render for minions, stilled players,
 * faded players, hovering players and floating players.
 */
@Mixin(value = class_922.class, priority = 1100)
public abstract class HollowHarvestNightPlayerMixin {

	/**
	 * Depth of our own re-entrant render calls. It is static, so any renderer instance sees it,
	 * and any living render started while it is above zero takes the plain path.
	 */
	@Unique private static int hollowHarvest$nested;

	@Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"), cancellable = true)
	private void hollowHarvest$nightBody(class_1309 entity, float yaw, float delta, class_4587 matrices,
			class_4597 consumers, int light, CallbackInfo ci) {
		// Checked first so a re-entrant call cannot reach the branches below and recurse again.
		if (hollowHarvest$nested > 0) {
			// Inside our own re-entrant pass: hide head and hat of a floating
			// player and let the render continue normally.
			if (entity instanceof class_742 player
					&& (Object) this instanceof class_1007 renderer
					&& HollowHarvestNightRenderer.floating(player)) {
				class_591<class_742> model = (class_591<class_742>) (Object) renderer.method_4038();
				// These flags are put back by the outer call, which saved them before raising the
				// counter.
				model.field_3398.field_3665 = false;
				model.field_3394.field_3665 = false;
			}
			return;
		}
		// A true return means the minion renderer has drawn the entity itself, so the normal
		// render is cancelled.
		if (HollowHarvestMinionRenderer.render(entity, yaw, delta, matrices, consumers, light)) {
			ci.cancel();
			return;
		}
		if (entity instanceof class_742 player) {
			var label = (HollowHarvestNightLabelInvoker) this;

			// Drawn elsewhere; only the label is placed here, at the visual height.
			if (HollowHarvestStillnessClient.renderWorld(player, yaw, delta, matrices, consumers, light)) {
				if (label.hollowHarvest$hasLabel(entity)) {
					matrices.method_22903();
					try {
						// Shifts by visualHeight minus player.method_17682(). For example, 1.2 and
						// 1.8 give -0.6, which moves the label down by that much.
						matrices.method_46416(0.0f,
								HollowHarvestStillnessClient.visualHeight(player)
										- player.method_17682(), 0.0f);
						label.hollowHarvest$label(entity, entity.method_5476(), matrices, consumers, light);
					} finally {
						matrices.method_22909();
					}
				}
				ci.cancel();
				return;
			}

			float fade = HollowHarvestKitFx.bodyAlpha(player, delta);
			// Example: a fade of 0.01 falls under the 0.02 cut, and nothing is drawn, not even the
			// label.
			if (fade <= 0.02f) {
				ci.cancel(); // practically invisible
				return;
			}

			// Null when no hover applies. It is computed before the floating check because both
			// re-render paths use it.
			HollowHarvestHover.State hover = HollowHarvestHover.frame(player, delta);
			if (HollowHarvestNightRenderer.floating(player)) {
				// Re-render with the body option forced on and the helmet slot
				// emptied, restoring both afterwards.
				class_310 client = class_310.method_1551();
				boolean hud = client.field_1690.field_1842;
				class_2371<class_1799> armor = player.method_31548().field_7548;
				// Slot 3 is saved so the real stack can be put back after the helmet-free
				// re-render.
				class_1799 helmet = armor.get(3);
				class_591<class_742> plain = (Object) this instanceof class_1007 renderer
						? (class_591<class_742>) (Object) renderer.method_4038() : null;
				// Visibility is recorded before the nested pass hides head and hat; with no player
				// model both simply default to true and no restore happens.
				boolean headShown = plain == null || plain.field_3398.field_3665;
				boolean hatShown = plain == null || plain.field_3394.field_3665;
				// Raised before the nested call so the HEAD check takes the early branch instead
				// of looping.
				hollowHarvest$nested++;
				client.field_1690.field_1842 = true;
				armor.set(3, class_1799.field_8037);
				// Pushed only when hovering. The finally block pops under the same condition, so
				// the stack stays balanced.
				if (hover != null) {
					matrices.method_22903();
					hover.apply(matrices);
				}
				// Consumers are wrapped twice, first by skinned and then by bodyFaded with the
				// current fade.
				try {
					((class_922) (Object) this).method_4054(entity, yaw, delta, matrices,
							HollowHarvestNightRenderer.bodyFaded(player,
									HollowHarvestNightRenderer.skinned(player, consumers),
									fade),
							light);
				} finally {
					if (hover != null) {
						matrices.method_22909();
					}
					armor.set(3, helmet);
					client.field_1690.field_1842 = hud;
					hollowHarvest$nested--;
					if (plain != null) {
						plain.field_3398.field_3665 = headShown;
						plain.field_3394.field_3665 = hatShown;
					}
				}
				// Drawn after the pop, so the label sits outside the hover transform and is lifted
				// by labelLift plus the hover lift instead.
				if (label.hollowHarvest$hasLabel(entity)) {
					matrices.method_22903();
					try {
						matrices.method_22904(0.0,
								HollowHarvestNightRenderer.labelLift(player, delta)
										+ (hover == null ? 0.0 : hover.lift()),
								0.0);
						label.hollowHarvest$label(entity, entity.method_5476(), matrices, consumers, light);
					} finally {
						matrices.method_22909();
					}
				}
				ci.cancel();
				return;
			}
			if (hover != null) {
				// At a fade of 0.999 or above the consumers are passed as they are; below that
				// they are wrapped by bodyFaded.
				hollowHarvest$hovered(entity, yaw, delta, matrices,
						fade >= 0.999f ? consumers : HollowHarvestNightRenderer.bodyFaded(player, consumers, fade),
						light, hover, label);
				ci.cancel();
				return;
			}
			// Reached only with no hover, not floating, and fade above 0.02. A fade of 0.5 goes on
			// to the faded re-render below.
			if (fade >= 0.999f) {
				return; // fully visible; vanilla render
			}
			hollowHarvest$nested++;
			try {
				((class_922) (Object) this).method_4054(entity, yaw, delta, matrices,
						HollowHarvestNightRenderer.bodyFaded(player, consumers, fade), light);
			} finally {
				hollowHarvest$nested--;
			}
			ci.cancel();
			return;
		}
	}

	/** Renders a hovering player with the hover transform applied, then its label. */
	@Unique
	private void hollowHarvest$hovered(class_1309 entity, float yaw, float delta, class_4587 matrices,
			class_4597 consumers, int light, HollowHarvestHover.State hover,
			HollowHarvestNightLabelInvoker label) {
		class_310 client = class_310.method_1551();
		// Label presence is read before the nested render changes any state.
		boolean tag = label.hollowHarvest$hasLabel(entity);
		boolean hud = client.field_1690.field_1842;
		hollowHarvest$nested++;
		// Forced on for the nested render only and restored in finally.
		client.field_1690.field_1842 = true;
		matrices.method_22903();
		try {
			// Inside try, so the pop in finally always matches the push even if apply throws.
			hover.apply(matrices);
			((class_922) (Object) this).method_4054(entity, yaw, delta, matrices, consumers, light);
		} finally {
			matrices.method_22909();
			client.field_1690.field_1842 = hud;
			hollowHarvest$nested--;
		}
		if (tag) {
			matrices.method_22903();
			try {
				// Only the hover lift is added here, with no labelLift.
				matrices.method_22904(0.0, hover.lift(), 0.0);
				label.hollowHarvest$label(entity, entity.method_5476(), matrices, consumers, light);
			} finally {
				matrices.method_22909();
			}
		}
	}
}
