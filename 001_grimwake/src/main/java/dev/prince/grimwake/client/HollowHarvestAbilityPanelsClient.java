/*
 * Draws the ability panel item and tints it. When the stack has no page side, the panel is a pair
 * of WARM_GOLD parchment quads on the plain texture layer. With a page side, it becomes an inset
 * on the ink shader layer: it is placed from the stack's page position and size tags, bent through
 * the book frame's alignedY, and given two rune strips when tall enough. Tint index 0 takes the
 * theme accent of the stack. The volatile counters and last values let tests observe draws, and
 * initialize must run after the panel item is registered.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestAbilityBookFrame;
import dev.prince.grimwake.HollowHarvestAbilityPanels;
import dev.prince.grimwake.HollowHarvestTarotLayout;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/**
 * Client rendering and item tinting for the Hollow Harvest ability panels: a
 * parchment backing, or a tinted inset with rune strips when placed on a book page.
 */
public final class HollowHarvestAbilityPanelsClient {
	public static final int WARM_GOLD = 0xFFD26F;
	public static final class_2960 TEXTURE = new class_2960("grimwake_reborn",
			"textures/item/hollow_harvest_hex_grimoire.png");
	public static final float NORTH_Z = 0.5F;
	/**
	 * SOUTH_Z sits .0003125 behind NORTH_Z, the same offset the book frame gives its back faces.
	 */
	public static final float SOUTH_Z = 0.5003125F;
	public static final int RUNE_STRIPS = 2;
	/**
	 * 24 = 8 inset vertices (two faces of four) plus 8 per rune strip; an inset whose height is at
	 * most .35 gets no strips, which leaves 8.
	 */
	public static final int STANDARD_INSET_VERTICES = 24;
	public static final int COMPACT_INSET_VERTICES = 8;
	public static final float RUNE_HEIGHT = 0.036F;
	/**
	 * These bounds mark the rune region of the texture; renderInset writes the same bounds inline
	 * as .3125 + .375 and .15972222 + .06944445.
	 */
	public static final float RUNE_U0 = 0.3125F;
	public static final float RUNE_U1 = 0.6875F;
	public static final float RUNE_V0 = 0.15972222F;
	public static final float RUNE_V1 = 0.22916667F;
	public static final float RUNE_ASPECT = 7.2F;

	private static boolean initialized;
	private static volatile long drawCount;
	private static volatile long insetDrawCount;
	private static volatile long insetUnavailableCount;
	private static volatile long runeStripDrawCount;
	private static volatile float lastRuneHeight;
	private static volatile float lastRuneAspect;
	private static volatile int lastColor;

	// North/front inset is the same full texture as the parchment. South is mirrored.
	private static final float[][] INSET_NORTH = {
			{0, 1, 0, 0}, {1, 1, 1, 0}, {1, 0, 1, 1}, {0, 0, 0, 1}
	};
	/**
	 * Columns are x, y, u, v; swapping x in the south rows also reverses their winding.
	 */
	private static final float[][] INSET_SOUTH = {
			{1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 1}, {1, 0, 0, 1}
	};

	private HollowHarvestAbilityPanelsClient() {
	}

	public static void initialize() {
		if (initialized) return;
		class_1792 item = HollowHarvestAbilityPanels.panelItem();
		if (item == null) throw new IllegalStateException("Register Hollow Harvest ability panels before binding client item colors");
		ColorProviderRegistry.ITEM.register((stack, tintIndex) ->
			tintIndex == 0 ? HollowHarvestTarotLayout.theme(stack).accent : 0xFFFFFF, item);
		BuiltinItemRendererRegistry.INSTANCE.register(item, HollowHarvestAbilityPanelsClient::render);
		HollowHarvestAbilityInsetRenderLayer.initialize();
		initialized = true;
	}

	public static int colorForTests(int tintIndex) {
		return tintIndex == 0 ? WARM_GOLD : 0xFFFFFF;
	}

	public static long drawCountForTests() {
		return drawCount;
	}

	public static int lastColorForTests() {
		return lastColor;
	}

	public static long insetDrawCountForTests() {
		return insetDrawCount;
	}

	public static long insetUnavailableCountForTests() {
		return insetUnavailableCount;
	}

	public static long runeStripDrawCountForTests() {
		return runeStripDrawCount;
	}

	public static float lastRuneHeightForTests() {
		return lastRuneHeight;
	}

	public static float lastRuneAspectForTests() {
		return lastRuneAspect;
	}

	private static void render(class_1799 stack, class_811 mode,
			class_4587 matrices, class_4597 providers, int light, int overlay) {
		if (!stack.method_31574(HollowHarvestAbilityPanels.panelItem())) return;
		// A nonzero page side sends the stack down the inset path, which does not use light or
		// overlay.
		int side = HollowHarvestAbilityBookFrame.pageSide(stack);
		if (side != 0) {
			renderInset(stack, side, matrices, providers);
			return;
		}

		class_4588 consumer = providers.getBuffer(
				class_1921.method_23578(HollowHarvestAbilityPanelsClient.TEXTURE));
		face(consumer, matrices, light, overlay, NORTH_Z, -1, INSET_NORTH);
		face(consumer, matrices, light, overlay, SOUTH_Z, 1, INSET_SOUTH);
		lastColor = WARM_GOLD;
		++drawCount;
	}

	private static void renderInset(class_1799 stack, int side, class_4587 matrices,
			class_4597 providers) {
		class_1921 inkBundles = HollowHarvestAbilityInsetRenderLayer.layer();
		if (inkBundles == null) {
			// Counts the miss and draws nothing; insets have no parchment fallback.
			++insetUnavailableCount;
			return;
		}
		class_4588 consumer = providers.getBuffer(inkBundles);
		class_4587.class_4665 entry = matrices.method_23760();
		class_2487 nbt = stack.method_7969();
		// A degenerate sample must never enter vertex emission as a NaN.
		double cx = nbt.method_10583("HollowHarvestPageX");
		double cy = nbt.method_10583("HollowHarvestPageY");
		float w = nbt.method_10583("HollowHarvestPageWidth");
		float h = nbt.method_10583("HollowHarvestPageHeight");
		// Accepted ranges are width .3 to 2, height above 0 up to 1, |cx| ≤ 2.18 and |cy| ≤ 1.47,
		// and cx must have the same sign as side, so cx = 0 is rejected; for example, side 1 with
		// cx -0.4 draws nothing.
		if (!Float.isFinite(w) || !Float.isFinite(h) || w < .3F || w > 2F || h <= 0 || h > 1
				|| !Double.isFinite(cx) || !Double.isFinite(cy)
				|| Math.abs(cx) > 2.18F
				|| Math.abs(cy) > 1.47F
				|| Integer.signum(side) != (int) Math.signum(cx)) return;
		int color = HollowHarvestTarotLayout.theme(stack).accent;
		// Insets with h ≤ .35 are drawn at half alpha and also skip the rune strips below.
		int ink = h <= .35F ? 128 : 255;
		for (int face = 0; face < 2; ++face) {
			for (float[] point : face == 0 ? INSET_NORTH : INSET_SOUTH) {
				// Local x runs against world X, so x = 1 maps to cx - w/2.
				double worldX = cx - w * (point[0] - .5F);
				double worldY = cy + h * (point[1] - .5F);
				// Maps the aligned corner height back into page-local Y.
				float y = .5F + (float) (HollowHarvestAbilityBookFrame.alignedY(cx, worldX, worldY) - cy) / h;
				float depth = (face == 0 ? NORTH_Z : SOUTH_Z)
					+ side * (point[0] - .5F) * w * .025229357F;
				consumer.method_22918(entry.method_23761(), point[0], y, depth)
					.method_22913(point[2], point[3])
					.method_1336((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, ink)
					.method_1344();
			}
		}
		if (h > .35F) {
			// Rune glyph height is capped by the inset's height and width.
			float rune = Math.min(RUNE_HEIGHT,
				Math.min(h * .09F, w * .55F / RUNE_ASPECT));
			// Example with w 1 and h .8: the caps .072 and .0764 leave rune = .036, so runeU =
			// .2592 and runeV = .045, a strip .2592 wide centred at u .5.
			float runeU = rune * RUNE_ASPECT / w;
			float runeV = rune / h;
			for (int strip = 0; strip < RUNE_STRIPS; ++strip) {
				// Strip 0 is centred at local y .865 and strip 1 at .105.
				float center = strip == 0 ? .865F : .105F;
				for (int face = 0; face < 2; ++face) {
					for (float[] point : face == 0 ? INSET_NORTH : INSET_SOUTH) {
						float u = .5F + runeU * (point[0] - .5F);
						float v = center + runeV * (point[1] - .5F);
						double worldX = cx - w * (u - .5F);
						double worldY = cy + h * (v - .5F);
						float y = .5F + (float) (HollowHarvestAbilityBookFrame.alignedY(cx, worldX, worldY) - cy) / h;
						// Rune strips sit just outside both inset faces.
						float depth = (face == 0 ? .4995F : .50081253F)
							+ side * (u - .5F) * w * .025229357F;
						consumer.method_22918(entry.method_23761(), u, y, depth)
							.method_22913(.3125F + .375F * point[2], .15972222F + .06944445F * point[3])
							.method_1336((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 192)
							.method_1344();
					}
				}
				++runeStripDrawCount;
			}
			lastRuneHeight = rune;
			lastRuneAspect = RUNE_ASPECT;
		}
		lastColor = color;
		++drawCount;
		++insetDrawCount;
	}

	/**
	 * Parchment faces use WARM_GOLD at full alpha whatever the theme, with normal z -1 for north
	 * and +1 for south.
	 */
	private static void face(class_4588 consumer, class_4587 matrices, int light, int overlay,
			float depth, int normalZ, float[][] inset) {
		class_4587.class_4665 entry = matrices.method_23760();
		int red = (WARM_GOLD >> 16) & 0xFF;
		int green = (WARM_GOLD >> 8) & 0xFF;
		int blue = WARM_GOLD & 0xFF;
		for (float[] point : inset) {
			consumer.method_22918(entry.method_23761(), point[0], point[1], depth)
				.method_1336(red, green, blue, 0xFF)
				.method_22913(point[2], point[3])
				.method_22922(overlay)
				.method_22916(light)
				.method_23763(entry.method_23762(), 0, 0, normalZ)
				.method_1344();
		}
	}
}
