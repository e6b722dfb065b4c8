package dev.prince.grimwake.client;

import net.minecraft.class_310;
import net.minecraft.class_315;

/** Hides the in-game HUD while the menu is open. */
final class MenuHud {

	private boolean hidden;
	private boolean previous;

	/** Hides the HUD once. */
	void hide() {
		class_315 options = class_310.method_1551().field_1690;
		// A second hide must not overwrite previous with the already forced true, or restore would
		// leave the HUD hidden.
		if (hidden) {
			return;
		}
		previous = options.field_1842;
		options.field_1842 = true;
		hidden = true;
	}

	/** Restores the HUD only if the menu hid it. */
	void restore() {
		if (!hidden) {
			return;
		}
		class_310.method_1551().field_1690.field_1842 = previous;
		hidden = false;
	}
}
