/*
 * Draws the Cthulhu HUD from the last state packet: the moon timer, the two ability slots, the
 * Eye's Mercy timer, and the Abyss gauge drawn by pool. set stores the state together with the
 * world time when it arrived. holds and draw treat the state as stale once the world time is more
 * than 200 ticks past that stamp. Timers are shown in whole seconds, rounded up from ticks.
 */
package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.cthulhu.CthulhuNet;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * HUD: moon timer, ability slots A/B with their cooldowns, Eye's Mercy
 * timer and the Abyss gauge. Only drawn while the last state is fresh.
 */
public final class CthulhuHud {
	private CthulhuHud() {}

	/**
	 * state and at are written together by set and read by draw and holds; at is 0 if no world
	 * existed when the state arrived.
	 */
	static volatile CthulhuNet.State state;
	static volatile long at;

	public static void set(class_310 c, CthulhuNet.State s) {
		state = s;
		at = c.field_1687 == null ? 0 : c.field_1687.method_8510();
	}

	/**
	 * Only state is reset; at is left as it was, which is harmless because every reader checks
	 * state for null first.
	 */
	public static void clear() { state = null; }

	/** True while a fresh state reports climbing. */
	public static boolean climbOn() {
		// Reads the volatile field once so the null check and climb() see the same snapshot.
		CthulhuNet.State s = state;
		return s != null && s.climb() && holds();
	}

	/** Whether the last state is at most 200 ticks old. */
	public static boolean holds() {
		class_310 c = class_310.method_1551();
		return state != null && c.field_1687 != null && (c.field_1687.method_8510() - at) <= 200;
	}

	public static CthulhuNet.State stateForTests() { return state; }

	public static void draw(class_332 ctx, float delta) {
		CthulhuNet.State s = state;
		class_310 c = class_310.method_1551();
		if (s == null || c.field_1724 == null || c.field_1687 == null) return;
		if (c.field_1690.field_1842) return;
		if ((c.field_1687.method_8510() - at) > 200) return; // gone quiet
		int x = 8;
		// Anchors 44 px above the bottom; the three text rows sit at y+8, y+18 and y+28.
		int y = ctx.method_51443() - 44;
		int h = 5;
		class_327 font = c.field_1772;
		// (ticks + 19) / 20 rounds up to seconds: 1 tick gives 1s, 20 gives 1s, and 21 gives 2s.
		String moon = s.moonUp() ? "MOON UP " + ((s.moonTicks() + 19) / 20) + "s"
				: s.moonTicks() > 0 ? "MOON " + ((s.moonTicks() + 19) / 20) + "s" : "MOON READY";
		ctx.method_25303(font, moon, x, y + h + 3, s.moonUp() ? 0xFF7FF5E8 : s.moonTicks() > 0 ? 0xFFB0BEC8 : 0xFFD8F4F2);
		ctx.method_25303(font, "A " + art(s.slotA(), s) + "   B " + art(s.slotB(), s), x, y + h + 13, 0xFFC9D6DC);
		ctx.method_25303(font, s.mercyLeft() > 0 ? "EYE'S MERCY " + ((s.mercyLeft() + 19) / 20) + "s" : "EYE'S MERCY READY",
				x, y + h + 23, s.mercyLeft() > 0 ? 0xFF8FA0AA : 0xFFB7E8DF);
		pool(ctx, c, s);
	}

	/** The Abyss gauge in the lower right corner; blinks when parched. */
	static void pool(class_332 ctx, class_310 c, CthulhuNet.State s) {
		int bw = 81;
		int bh = 6;
		int bx = ctx.method_51421() - bw - 10;
		int by = ctx.method_51443() - 20;
		// Clamped to the 0..800 range; at abyss 400, f is 0.5 and fill is Math.round(40.5f) = 41
		// px.
		float f = Math.max(0f, Math.min(1f, s.abyss() / 800f));
		int fill = Math.round(bw * f);
		long t = c.field_1687 == null ? 0 : c.field_1687.method_8510();
		boolean empty = s.brineState() == 2;
		// While brineState is 2, the border alternates between two reds every 6 ticks.
		int edge = empty ? ((t / 6 % 2) == 0 ? 0xFFFF6A5A : 0xFFB8483C) : 0xFFD9B35A;
		ctx.method_25294(bx - 2, by - 2, bx + bw + 2, by + bh + 2, edge);
		ctx.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF04131B);
		if (fill > 0) {
			ctx.method_25296(bx, by, bx + fill, by + bh, 0xFF48DDD0, 0xFF0E6F7B);
			if (s.brineState() == 1 && fill > 6) { // a current crawling the surface
				// sx moves 2 px per tick from bx-6 to bx+fill+5 and then wraps; clamping to x0 and
				// x1 keeps the 5 px stripe inside the filled part.
				int sx = bx + (int) ((t * 2) % (fill + 12)) - 6;
				int x0 = Math.max(bx, sx);
				int x1 = Math.min(bx + fill, sx + 5);
				if (x1 > x0) ctx.method_25294(x0, by, x1, by + bh, 0x55FFFFFF);
			}
		}
		// Nine one-pixel dividers at each tenth of the bar; i = 5 gives bx + 40.
		for (int i = 1; i < 10; i++) ctx.method_25294(bx + bw * i / 10, by, bx + bw * i / 10 + 1, by + bh, 0x66041018);
		class_327 font = c.field_1772;
		String label = "ABYSS " + s.abyss() + " / 800"
				+ (empty ? "  PARCHED" : s.brineState() == 1 ? "  RISING" : "");
		// Right-aligned to the gauge's right edge, 11 px above it.
		ctx.method_25303(font, label, bx + bw - font.method_1727(label), by - 11, empty ? 0xFFFF9A8C : 0xFFE9D9A2);
	}

	private static String art(int id, CthulhuNet.State s) {
		// Ids 1 and 4 share the piranha_frenzy cooldown and label; any unknown id shows "-" with
		// no timer.
		int left = id == 5 ? s.warpLeft()
				: id == 2 ? s.charmLeft()
				: ((id == 4 || id == 1) ? dev.prince.grimwake.cthulhu.abilities.client.CthulhuAbilitiesClient.cooldownLeft("piranha_frenzy")
				: id == 3 ? dev.prince.grimwake.cthulhu.abilities.client.CthulhuAbilitiesClient.cooldownLeft("hadal_roar") : 0);
		String n = switch (id) {
			case 5 -> "GAZE";
			case 2 -> "CHARM";
			case 4, 1 -> "E.PIRANHAS";
			case 3 -> "ROAR";
			default -> "-";
		};
		return left > 0 ? n + " " + ((left + 19) / 20) + "s" : n;
	}
}
