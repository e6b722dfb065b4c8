/*
 * A menu button that redraws itself each frame with an eased hover value. method_48579 measures
 * the time since its previous draw and moves hover toward 1 or 0. It then uses hover to brighten
 * the glass panel drawn by MenuDraw.panel, show a slanted accent stripe and blend the label colour
 * toward the accent. The accent and fade suppliers are read on every draw, so changes to them show
 * on the next frame without rebuilding the button.
 */
package dev.prince.grimwake.client;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** One menu action with hover motion. */
class MenuButton extends class_4185 {

	private final IntSupplier accent;
	private final Supplier<Float> fade;
	final String description;
	private float hover;
	private long last;

	MenuButton(
			int x,
			int y,
			int width,
			int height,
			String text,
			Runnable action,
			IntSupplier accent,
			Supplier<Float> fade,
			String description
	) {
		super(x, y, width, height, class_2561.method_43470(text), button -> action.run(), field_40754);
		this.accent = accent;
		this.fade = fade;
		// A null description becomes an empty string, so readers of this field need no null check.
		this.description = description == null ? "" : description;
	}

	@Override
	public void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
		long now = class_156.method_658();
		// The first draw (last still 0) assumes 16 ms. Later gaps are capped at 100 ms so a stall
		// does not snap the ease; a 250 ms pause counts as 100.
		float dt = last == 0 ? 16 : Math.min(100, now - last);
		last = now;
		boolean hot = this.field_22763 && (this.method_49606() || this.method_25370());
		// With menu motion off, hover jumps straight to 0 or 1 with no easing.
		hover = Performance.menuMotion() ? MenuDraw.approach(
				hover,
				hot ? 1 : 0,
				dt,
				60
		) : hot ? 1 : 0;
		float alpha = fade.get();
		int accent = this.accent.getAsInt() & 0xFFFFFF;
		class_327 tr = class_310.method_1551().field_1772;
		// Panel alpha runs from 0xB4 at rest to 0xEE at full hover (0xB4 + 0x3A), or is a fixed
		// 0x50 when field_22763 is false.
		MenuDraw.panel(g, tr, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), MenuTheme.glass(field_22763 ? (int) (0xB4 + 0x3A * hover) : 0x50), false, alpha);
		// Skips the stripe while hover is nearly zero; its alpha is 0xE0 scaled by hover.
		if (hover > 0.02f) {
			int band = (int) (0xE0 * hover);
			MenuDraw.polygon(
					g,
					new double[][]{
							{this.method_46426() + 5, this.method_46427() + 1},
							{this.method_46426() + 7, this.method_46427() + 1},
							{this.method_46426() + 2, this.method_46427() + this.method_25364() - 1},
							{this.method_46426(), this.method_46427() + this.method_25364() - 1}
					},
					MenuDraw.fade(band << 24 | accent, alpha)
			);
		}
		int color = field_22763 ? MenuDraw.mix(0xFFDDD8D0, 0xFF000000 | accent, hover) : 0xFF6F6A66;
		g.method_27534(tr, MenuText.apply(method_25369()), this.method_46426() + this.method_25368() / 2, this.method_46427() + (this.method_25364() - 8) / 2, MenuDraw.text(color, alpha));
	}
}
