/*
 * Renders the ability book item as an open two-page spread built from hard-coded quads instead of
 * a model. Each page is a four-corner outline with x, y, z, u, v per corner, and its ink margins
 * and rule line are cut out of that outline by bilinear interpolation when the class loads. render
 * uses the shader-backed ink layer from HollowHarvestAbilityInsetRenderLayer when one exists, or
 * else a plain layer on the shared panel texture. face then emits every quad once per side, with
 * back faces reversed and nudged in depth. initialize throws unless the frame item is already
 * registered.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestAbilityBookFrame;
import dev.prince.grimwake.HollowHarvestTarotLayout;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/** Draws the ability book's pages directly as geometry. */
public final class HollowHarvestAbilityBookFrameClient {
	private static boolean initialized;
	private static volatile long drawCount;
	private static volatile long pageDrawCount;
	private static volatile int lastPages;
	private static volatile int lastFaces;
	private static volatile int lastVertices;

	/**
	 * Corners run top-left, top-right, bottom-right, bottom-left, with columns x, y, z, u, v; the
	 * spine edge at x = .5 sits at z .555 against .5 on the outer edge, and point() relies on this
	 * corner order.
	 */
	private static final float[][] LEFT = {
		{0F, 1F, .5F, 0F, 0F},
		{.5F, .955F, .555F, 1F, 0F},
		{.5F, 0F, .555F, 1F, 1F},
		{0F, .02F, .5F, 0F, 1F}
	};
	private static final float[][] RIGHT = {
		{.5F, .955F, .555F, 0F, 0F},
		{1F, 1F, .5F, 1F, 0F},
		{1F, .02F, .5F, 1F, 1F},
		{.5F, 0F, .555F, 0F, 1F}
	};
	/**
	 * Each page gets five ink patches: two side margins, a top band, a bottom band and the rule
	 * line.
	 */
	private static final float[][][] LEFT_INK = ink(LEFT);
	private static final float[][][] RIGHT_INK = ink(RIGHT);

	private HollowHarvestAbilityBookFrameClient() {
	}

	public static void initialize() {
		if (initialized) return;
		var item = HollowHarvestAbilityBookFrame.frameItem();
		if (item == null) throw new IllegalStateException("Register Hollow ability book before its client renderer");
		BuiltinItemRendererRegistry.INSTANCE.register(item, HollowHarvestAbilityBookFrameClient::render);
		HollowHarvestAbilityInsetRenderLayer.initialize();
		initialized = true;
	}

	public static long drawCountForTests() {
		return drawCount;
	}

	public static long pageDrawCountForTests() {
		return pageDrawCount;
	}

	public static int lastPageCountForTests() {
		return lastPages;
	}

	public static int lastFaceCountForTests() {
		return lastFaces;
	}

	public static int lastVertexCountForTests() {
		return lastVertices;
	}

	private static void render(class_1799 stack, class_811 mode,
			class_4587 matrices, class_4597 providers, int light, int overlay) {
		if (!stack.method_31574(HollowHarvestAbilityBookFrame.frameItem())) return;
		var theme = HollowHarvestTarotLayout.theme(stack);
		var inkBundles = HollowHarvestAbilityInsetRenderLayer.layer();
		boolean instancedInk = inkBundles != null;
		// Without the shader layer, page and ink quads share the plain texture layer and are told
		// apart by colour and texture coordinates.
		var vertices = providers.getBuffer(instancedInk
			? inkBundles
			: class_1921.method_23578(HollowHarvestAbilityPanelsClient.TEXTURE));
		for (int side = 0; side < 2; side++) {
			boolean backSide = side != 0;
			face(vertices, matrices, light, overlay, LEFT, backSide, false, instancedInk, theme.front, theme.accent);
			face(vertices, matrices, light, overlay, RIGHT, backSide, false, instancedInk, theme.front, theme.accent);
			for (float[][] patch : LEFT_INK) face(vertices, matrices, light, overlay, patch, backSide, true, instancedInk, theme.front, theme.accent);
			for (float[][] patch : RIGHT_INK) face(vertices, matrices, light, overlay, patch, backSide, true, instancedInk, theme.front, theme.accent);
		}
		lastPages = 2;
		// 24 = 2 sides × 2 pages × (1 page quad + 5 ink patches), which at four vertices each
		// gives 96.
		lastFaces = 24;
		lastVertices = lastFaces * 4;
		pageDrawCount += 2L;
		++drawCount;
	}

	private static void face(class_4588 consumer, class_4587 matrices, int light, int overlay,
			float[][] points, boolean back, boolean ink, boolean instancedInk, int paper, int accent) {
		class_4587.class_4665 entry = matrices.method_23760();
		int color = ink ? accent : paper;
		for (int i = 0; i < 4; ++i) {
			// Back faces take their corners in reverse order, so their winding flips with their
			// facing.
			float[] point = points[back ? 3 - i : i];
			// Back faces move by +.0003125 in z, and ink moves by -.0007 on the front and +.0007
			// on the back, so ink stays .0007 apart from the paper quad on each side.
			float z = point[2] + (back ? .00125F / 4F : 0F) + (ink ? (back ? .0028F / 4F : -.0028F / 4F) : 0F);
			// Page faces in the fallback layer all sample the texture at (0.5, 0.5); every other
			// quad uses its own u and v, with u mirrored on the back.
			float u = instancedInk || ink ? (back ? 1F - point[3] : point[3]) : 0.5F;
			float v = instancedInk || ink ? point[4] : 0.5F;
			if (instancedInk) {
				consumer.method_22918(entry.method_23761(), point[0], point[1], z)
					.method_22913(u, v)
					.method_1336((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, ink ? 0xFF : 0)
					.method_1344();
			} else {
				consumer.method_22918(entry.method_23761(), point[0], point[1], z)
					.method_1336((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 0xFF)
					.method_22913(u, v)
					.method_22922(overlay)
					.method_22916(light)
					.method_23763(entry.method_23762(), 0F, 0F, back ? 1F : -1F)
					.method_1344();
			}
		}
	}

	private static float[][][] ink(float[][] page) {
		// The rule line sits at a fixed height below the page's top edge.
		float target = 0.07312926F;
		float top = (page[0][1] + page[1][1]) * 0.5F;
		float bottom = (page[3][1] + page[2][1]) * 0.5F;
		// Example for LEFT: top = (1 + .955)/2 = .9775 and bottom = (.02 + 0)/2 = .01, so v =
		// (.9775 - .07312926)/.9675 ≈ .9348; RIGHT has the same edge heights, so it gets the same
		// rule.
		float v = (top - target) / (top - bottom);
		// The rule is .003 tall in v and spans the width between the side margins.
		float[][] rule = patch(page, 0.06F, v - .0015F, 0.94F, v + .0015F);
		return new float[][][]{
			patch(page, 0F, 0F, 0.055F, 1F),
			patch(page, 0.94F, 0F, 1F, 1F),
			patch(page, 0.055F, 0F, 0.94F, 0.11F),
			patch(page, 0.055F, 0.935F, 0.94F, 1F),
			rule
		};
	}

	/**
	 * Patch corners follow the page's own corner order, so face gives patches the same winding as
	 * pages.
	 */
	private static float[][] patch(float[][] page, float u0, float v0, float u1, float v1) {
		return new float[][]{
			point(page, u0, v0), point(page, u1, v0), point(page, u1, v1), point(page, u0, v1)
		};
	}

	/**
	 * Blends the four page corners bilinearly for x, y and z, and stores u and v unchanged, so a
	 * patch's texture coordinates are its position within the page; for example, LEFT at (u, v) =
	 * (1, 0) yields corner 1, (.5, .955, .555).
	 */
	private static float[] point(float[][] page, float u, float v) {
		float[] out = new float[5];
		for (int i = 0; i < 3; ++i) {
			out[i] = (1F - v) * ((1F - u) * page[0][i] + u * page[1][i])
				+ v * ((1F - u) * page[3][i] + u * page[2][i]);
		}
		out[3] = u;
		out[4] = v;
		return out;
	}
}
