package dev.prince.grimwake.client;

import dev.prince.grimwake.SculkRitualMenus;
import dev.prince.grimwake.mixin.SculkPortalDisplayAccessor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_8113;

/**
 * Darkens textures while a sculk portal gate (an item display showing the
 * ritual art item tagged as the gate part) is near the camera, fading in and
 * out rather than switching.
 */
public final class SculkPortalAtmosphere {
	/** 0 → 1 as a portal gate comes and goes (fade, never a switch). */
	private static float strength;
	/** Last scan result and a coarse tick phase: the scan runs every 5 ticks over
	 *  the client's entities. */
	private static boolean nearby;
	private static int ticks;

	// Test seam: how many times the darkening has been applied.
	private static long applications;

	public static void initialize() {
		ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
			// Without a world or camera entity the effect stops at once instead of fading.
			if (client.field_1687 == null || client.method_1560() == null) {
				strength = 0F;
				nearby = false;
				return;
			}
			if (++ticks % 5 == 0) {
				nearby = false;
				for (class_1297 entity : client.field_1687.method_18112()) {
					if (entity instanceof class_8113.class_8122 display
							&& !entity.method_31481()
							// Within 30 blocks of the camera entity.
							&& entity.method_5858(client.method_1560()) <= 30 * 30) {
						class_1799 stack = ((SculkPortalDisplayAccessor) display)
							.grimwake$portalItem();
						class_2487 nbt = stack.method_7969();
						if (stack.method_31574(SculkRitualMenus.ART)
								&& nbt != null && nbt.method_10558("part").equals("gate")) {
							nearby = true;
							break;
						}
					}
				}
			}
			// Fade in and out a little each tick.
			strength = Math.max(0F, Math.min(1F, strength + (nearby ? 0.08F : -0.10F)));
		});
	}

	public static boolean active() {
		return strength > 0.001F;
	}

	/** Test seam: the current blend strength. */
	public static float strengthForTests() {
		return strength;
	}

	/** Test seam: how many times the darkening has been applied. */
	public static long applicationsForTests() {
		return applications;
	}

	/**
	 * Darken the 16×16 area of the image in place by the current strength,
	 * keeping alpha and leaving the bottom-right pixel untouched.
	 */
	public static void shade(class_1011 image) {
		if (!active()) {
			return;
		}
		// Down to 8% brightness at full strength.
		float dim = 1F - 0.92F * strength;
		// Only the top-left 16×16 is touched, whatever the image size, so the image must be at
		// least that large.
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				// The bottom-right pixel is left as it is.
				if (x == 15 && y == 15) {
					continue;
				}
				int argb = image.method_4315(x, y);
				// Each channel goes back into the same bit position it came from, so byte order is
				// kept and alpha is untouched.
				int r = (int) ((argb & 0xFF) * dim);
				int g = (int) (((argb >> 8) & 0xFF) * dim);
				int b = (int) (((argb >> 16) & 0xFF) * dim);
				image.method_4305(x, y, (argb & 0xFF000000) | (b << 16) | (g << 8) | r);
			}
		}
		applications++;
	}

	private SculkPortalAtmosphere() {
	}
}
