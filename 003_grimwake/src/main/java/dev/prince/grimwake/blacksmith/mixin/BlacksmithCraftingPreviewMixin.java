/*
 * Cancels the crafting-grid result update at its head for level-1 blacksmith players when any
 * stackable ingredient stack holds a single item. In that case it clears the result inventory and
 * the handler's slot 0, and sends the client an empty slot 0. Players without an active
 * blacksmith, players above level 1, and players whose method_31549 field_7477 flag is set fall
 * through to normal result computation.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCrafting;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1714;
import net.minecraft.class_1731;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2653;
import net.minecraft.class_3222;
import net.minecraft.class_8566;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Novice smiths see no result while a stackable ingredient has fewer than two items. */
@Mixin(class_1714.class)
public abstract class BlacksmithCraftingPreviewMixin {
	@Inject(method = "updateResult", at = @At("HEAD"), cancellable = true)
	private static void grimwake$noviceQuote(
			class_1703 handler,
			class_1937 world,
			class_1657 rawPlayer,
			class_8566 input,
			class_1731 result,
			CallbackInfo info
	) {
		if (!(rawPlayer instanceof class_3222 player)) return;
		if (!VillageBlacksmith.active(player)
				|| BlacksmithCrafting.level(player) > 1
				|| player.method_31549().field_7477) {
			return;
		}

		boolean scarce = false;
		// Stops at the first non-empty stackable stack with a count below 2. One such slot is
		// enough to hide the result, even if every other slot is full.
		for (int i = 0; i < input.method_5439(); i++) {
			class_1799 ingredient = input.method_5438(i);
			if (!ingredient.method_7960() && ingredient.method_7946()
					&& ingredient.method_7947() < 2) {
				scarce = true;
				break;
			}
		}
		if (!scarce) return;

		// Because the update is cancelled, these three writes are all that set slot 0. The packet
		// carries the handler's sync id and revision, so the client accepts it as current.
		result.method_5447(0, class_1799.field_8037);
		handler.method_34245(0, class_1799.field_8037);
		player.field_13987.method_14364(new class_2653(
				handler.field_7763,
				handler.method_37422(),
				0,
				class_1799.field_8037
		));
		info.cancel();
	}
}
