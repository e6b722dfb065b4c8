/*
 * Overrides the theme key that a tooltip library resolves for an item stack. When
 * BlacksmithTooltipClient.themeKey yields a key, it replaces the returned value; when it yields
 * null, the library's own choice stands.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.client.BlacksmithTooltipClient;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
		targets = "net.sweenus.simplytooltips.client.render.ItemThemeRegistry",
		remap = false
)
public abstract class BlacksmithSimplyTooltipThemeMixin {
	@Inject(
			method = "resolveComponentThemeForStack",
			at = @At("RETURN"),
			cancellable = true,
			require = 0,
			remap = false
	)
	private static void grimwake$portableWeaponTheme(
			class_1799 stack,
			CallbackInfoReturnable<String> info
	) {
		String smithTheme = BlacksmithTooltipClient.themeKey(stack);
		if (smithTheme != null) {
			info.setReturnValue(smithTheme);
		}
	}
}
