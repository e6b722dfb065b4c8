package dev.prince.grimwake.worldmenu;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;

/**
 * Client half of the glass pieces' look: a colour provider tints their layers from the item stack.
 */
public final class WorldMenuClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		install();
	}

	/** Registers the colour provider; skipped when the glass item is absent. */
	public static void install() {
		if (WorldMenus.GLASS_PIECE == null)
			return;
		ColorProviderRegistry.ITEM.register((stack, tint) -> {
			if (tint == 1) // layer 1: the glass colour
				return 0xFF000000 | WorldMenus.glassTint(stack);
			int model = WorldMenus.glassModel(stack);
			// layer 2 of models 200-205 gets a fixed grey
			if (tint == 2 && model >= 200 && model <= 205)
				return 0xFF60616C;
			return 0xFFFFFFFF;
		}, WorldMenus.GLASS_PIECE);
	}
}
