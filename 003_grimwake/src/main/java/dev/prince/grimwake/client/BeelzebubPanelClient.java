/*
 * Draws the grimoire panel item from its NBT through a built-in item renderer registered at client
 * init, which also creates the chalk layers and captures two core shaders through registration
 * callbacks. An item with any sigil flag draws one glyph quad, or four ink strokes when the glyph
 * textures are missing. Any other item builds a Key from its size, split and theme tags, then
 * fetches or builds a cached Mesh. That Mesh is split into a bee half and a spider half, and its
 * fills, ink lines, seam and chalk glyphs are emitted. Each drawing step picks between the mod's
 * own shader layers and the PackSafe/PackBake shader-pack path at draw time.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubMenuPanels;
import dev.prince.grimwake.BeelzebubPanelGeometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_811;

/**
 * Subclassing gives the static layer builders below direct access to the inherited state constants
 * field_21370, field_21348, field_21345, field_21349 and field_21350.
 */
public final class BeelzebubPanelClient extends class_1921 implements ClientModInitializer {
	/**
	 * Both shaders are assigned by the callbacks in onInitializeClient and stay null until core
	 * shaders load. While this one is null, render skips hover handling and draw returns unless a
	 * shader pack is active.
	 */
	private static class_5944 shader;
	private static class_5944 chalkShader;
	/**
	 * One layer per bewitchment glyph texture glyph_0 to glyph_4, filled in onInitializeClient.
	 * Glyph.glyph and the sigil glyph choice index into it, so they must stay in 0..4.
	 */
	private static final class_1921[] CHALK = new class_1921[5];
	/**
	 * BEE and SPIDER share one texture and differ only in name. The supplier inside layer reads
	 * shader lazily, so building them before the shader exists is fine.
	 */
	private static final class_1921 BEE = layer("bee", "beel_grimoire");
	private static final class_1921 SPIDER = layer("spider", "beel_grimoire");
	/**
	 * INK has no texture and uses vertex format field_1576 and a built-in shader supplier. It only
	 * ever receives vertices at depths below 0.4997, which vertex writes without UVs.
	 */
	private static final class_1921 INK = class_1921.method_24049("beel_panel_engraving", class_290.field_1576, class_293.class_5596.field_27382, 4096, false, true, class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(class_757::method_34540)).method_23615(field_21370).method_23604(field_21348).method_23603(field_21345).method_23616(field_21349).method_23617(false));

	public BeelzebubPanelClient() {
		// A public no-argument constructor is what Fabric needs to create the ClientModInitializer
		// entrypoint; setup and clear actions are empty.
		super("beel_panel_factory", class_290.field_1575, class_293.class_5596.field_27382, 4096, false, true, () -> {}, () -> {});
	}

	/**
	 * Builds a 4096-sized layer that samples grimwake:textures/gui/<art>.png through the lazily
	 * read panel shader.
	 */
	private static class_1921 layer(String suffix, String art) {
		return class_1921.method_24049("beel_panel_" + suffix, class_290.field_1575, class_293.class_5596.field_27382, 4096, false, true,
			class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> shader))
				.method_34577(new class_4668.class_4683(new class_2960("grimwake", "textures/gui/" + art + ".png"), false, false))
				.method_23615(field_21370).method_23604(field_21348).method_23603(field_21345).method_23616(field_21349).method_23617(false));
	}

	@Override
	public void onInitializeClient() {
		BeelzebubIcons.register();
		BeelzebubHover.init();
		for (int i = 0; i < CHALK.length; i++) {
			final int mark = i;
			// Chalk layers get a 256 buffer and field_21350 in place of the field_21349 used by
			// panel layers. The chalk shader is read lazily, just as shader is read in layer.
			CHALK[i] = class_1921.method_24049("beel_chalk_" + mark, class_290.field_1575, class_293.class_5596.field_27382, 256, false, true,
				class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> chalkShader))
					.method_34577(new class_4668.class_4683(new class_2960("bewitchment", "textures/block/glyph_" + mark + ".png"), false, false))
					.method_23615(field_21370).method_23604(field_21348).method_23603(field_21345).method_23616(field_21350).method_23617(false));
		}
		// Both programs use vertex format field_1575, the same format as the layers that sample
		// them.
		CoreShaderRegistrationCallback.EVENT.register(registry -> registry.register(new class_2960("grimwake_reborn", "beel_chalk"), class_290.field_1575, program -> chalkShader = program));
		CoreShaderRegistrationCallback.EVENT.register(registry -> registry.register(new class_2960("grimwake_reborn", "beel_panel"), class_290.field_1575, program -> shader = program));
		BuiltinItemRendererRegistry.INSTANCE.register(BeelzebubMenuPanels.PANEL, BeelzebubPanelClient::render);
	}

	/**
	 * Cache key for a mesh: split-line parameters, the panel size, two style flags and a theme.
	 * Theme 1 puts everything in the bee half, theme 2 puts everything in the spider half, and
	 * other values split along the line.
	 */
	private record Key(float cx, float cy, float w, float h, boolean bat, boolean backdrop, int theme) {}

	/**
	 * A chalk glyph quad clipped into each half, with glyph already reduced to 0..4.
	 */
	private record Glyph(int glyph, List<BeelzebubPanelGeometry.Point> bee, List<BeelzebubPanelGeometry.Point> spider) {}

	/**
	 * bee and spider are fill triangles, closeGlass is the meniscus triangles, and the *Lines
	 * lists hold wire strips. seam is empty unless mesh found exactly two frame crossings.
	 */
	private record Mesh(List<List<BeelzebubPanelGeometry.Point>> bee, List<List<BeelzebubPanelGeometry.Point>> spider, List<List<BeelzebubPanelGeometry.Point>> closeGlass, List<List<BeelzebubPanelGeometry.Point>> beeLines, List<List<BeelzebubPanelGeometry.Point>> spiderLines, List<Glyph> chalk, List<BeelzebubPanelGeometry.Point> seam) {}

	private static BeelzebubPanelGeometry.Point point(float x, float y) {
		// UVs equal position with v flipped, e.g. (0.2, 0.9) maps to uv (0.2, 0.1).
		return new BeelzebubPanelGeometry.Point(x, y, x, 1 - y);
	}

	/**
	 * Builds a four-corner rectangle of the given width centred on the segment, offset by half the
	 * width along the unit normal. Example: (0,0) to (1,0) at width 0.0025 gives the normal (0,
	 * 0.00125) and corners (0,0.00125), (0,-0.00125), (1,-0.00125), (1,0.00125). A segment shorter
	 * than 1e-4 yields an empty list, which every painter skips because its fan loop needs three
	 * points.
	 */
	private static List<BeelzebubPanelGeometry.Point> strip(float x1, float y1, float x2, float y2, float width) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.hypot(dx, dy);
		if (length < 1.0E-4F) return List.of();
		float normalX = -dy * width / length / 2;
		float normalY = dx * width / length / 2;
		return List.of(point(x1 + normalX, y1 + normalY), point(x1 - normalX, y1 - normalY), point(x2 - normalX, y2 - normalY), point(x2 + normalX, y2 + normalY));
	}

	private static List<BeelzebubPanelGeometry.Point> clip(List<BeelzebubPanelGeometry.Point> polygon, Key key, boolean left) {
		// Themes 1 and 2 bypass geometric clipping and hand the whole polygon to one side.
		if (key.theme == 1) return left ? polygon : List.of();
		if (key.theme == 2) return left ? List.of() : polygon;
		return BeelzebubPanelGeometry.clip(polygon, key.cx, key.cy, key.w, key.h, left);
	}

	// Two corner areas of the panel that stay free of chalk glyphs.
	private static boolean clearChalk(float x, float y) {
		// The test works on flipped v, matching the v in point. Example: (0.8, 0.7) gives v 0.3,
		// which is below 0.370 with x above 0.775, so that spot is cleared.
		float v = 1 - y;
		return x > 0.775F && v < 0.370F || x < 0.304F && v > 0.655F;
	}

	private static void chalk(List<Glyph> out, Key key, float x, float centerY, int index) {
		// Specific slots from the layout in mesh stay empty, matched within 0.001. The side pair
		// at 0.565 is row 3 (0.340 + 3 × 0.075). The other four are top columns 0 and 10 and
		// bottom columns 16 and 4.
		if ((Math.abs(x - 0.925F) < 0.001F || Math.abs(x - 0.075F) < 0.001F) && Math.abs(centerY - 0.565F) < 0.001F) return;
		if (Math.abs(x - 0.100F) < 0.001F && Math.abs(centerY - 0.917F) < 0.001F) return;
		if (Math.abs(x - 0.900F) < 0.001F && Math.abs(centerY - 0.087F) < 0.001F) return;
		if (Math.abs(x - 0.600F) < 0.001F && Math.abs(centerY - 0.917F) < 0.001F) return;
		if (Math.abs(x - 0.300F) < 0.001F && Math.abs(centerY - 0.087F) < 0.001F) return;
		float scale = 0.026F;
		// Glyph height is scaled by w/h so the glyph keeps its shape at the panel's aspect.
		// Example: w 2 and h 1 give h = 0.052.
		float h = scale * key.w / key.h;
		float left = x - scale * 0.75F;
		float right = x + scale * 0.75F;
		float bottom = centerY - h * 0.75F;
		float top = centerY + h * 0.75F;
		if (left < 0.045F || right > 0.955F || bottom < 0.045F || top > 0.955F) return;
		// If any one of the four corners falls in a cleared corner area, the whole glyph is
		// dropped.
		for (float px : new float[] {left, right}) for (float py : new float[] {bottom, top}) {
			if (clearChalk(px, py)) return;
		}
		// UVs run from 1.25 to -0.25 across each axis, reversed against position. The texture's
		// 0..1 span therefore covers only the middle two thirds of the quad.
		List<BeelzebubPanelGeometry.Point> quad = List.of(
			new BeelzebubPanelGeometry.Point(left, bottom, 1.25F, 1.25F),
			new BeelzebubPanelGeometry.Point(right, bottom, -0.25F, 1.25F),
			new BeelzebubPanelGeometry.Point(right, top, -0.25F, -0.25F),
			new BeelzebubPanelGeometry.Point(left, top, 1.25F, -0.25F));
		// floorMod folds any index into 0..4, e.g. bottom column 16 uses index 18, which becomes
		// 3.
		out.add(new Glyph(Math.floorMod(index, CHALK.length), clip(quad, key, true), clip(quad, key, false)));
	}

	// Chalk needs its shader (or the baked pack textures) and every glyph texture.
	private static boolean chalkAvailable(boolean fx) {
		// The resource lookup below runs on every call, so a resource pack that lacks any glyph
		// texture turns chalk off for both paths.
		if (!fx && chalkShader == null) return false;
		class_3300 manager = class_310.method_1551().method_1478();
		for (int i = 0; i < CHALK.length; i++)
			if (manager.method_14486(new class_2960("bewitchment", "textures/block/glyph_" + i + ".png")).isEmpty()) return false;
		// On the pack path, every glyph must also have baked art.
		if (fx) for (int i = 0; i < CHALK.length; i++) if (PackBake.chalk(i) == null) return false;
		return true;
	}

	private static class_1921 fxLayer(boolean backdrop, boolean spider, int alpha) {
		class_2960 art = PackBake.beelPanel(backdrop, spider, alpha);
		// Null when PackBake has no art for these settings; fxFill then skips that half.
		return art == null ? null : PackSafe.opaqueFill(art);
	}

	private static void fxFill(Mesh mesh, class_4597 source, class_4587 pose, boolean backdrop, int alpha) {
		class_1921 bee = fxLayer(backdrop, false, alpha);
		class_1921 spider = fxLayer(backdrop, true, alpha);
		// The meniscus always uses spider art at alpha 235 and is built only when the mesh has
		// close-glass triangles.
		class_1921 meniscus = mesh.closeGlass.isEmpty() ? null : fxLayer(false, true, 235);
		PackSafe.fallback("beel");
		if (bee != null) for (List<BeelzebubPanelGeometry.Point> quad : mesh.bee) paintFx(source.getBuffer(bee), pose, quad, 0.5F, alpha);
		if (spider != null) for (List<BeelzebubPanelGeometry.Point> quad : mesh.spider) paintFx(source.getBuffer(spider), pose, quad, 0.5F, alpha);
		if (meniscus != null) for (List<BeelzebubPanelGeometry.Point> quad : mesh.closeGlass) paintFx(source.getBuffer(meniscus), pose, quad, 0.4997F, 235);
		// Only an immediate source is flushed here, so each layer draws at once; other sources
		// keep their own batching.
		if (source instanceof class_4597.class_4598 immediate) {
			if (bee != null) immediate.method_22994(bee);
			if (spider != null) immediate.method_22994(spider);
			if (meniscus != null) immediate.method_22994(meniscus);
		}
	}

	private static void paintFx(class_4588 builder, class_4587 pose, List<BeelzebubPanelGeometry.Point> polygon, float z, int alpha) {
		// Fans from vertex 0, so a four-point polygon becomes triangles (0,1,2) and (0,2,3), which
		// is eight vertices. Colour is fixed white so the baked art shows as is.
		for (int i = 1; i + 1 < polygon.size(); i++) {
			fxVertex(builder, pose, polygon.get(0), z, alpha);
			fxVertex(builder, pose, polygon.get(i), z, alpha);
			fxVertex(builder, pose, polygon.get(i + 1), z, alpha);
			fxVertex(builder, pose, polygon.get(i + 1), z, alpha);
		}
	}

	private static void fxVertex(class_4588 builder, class_4587 pose, BeelzebubPanelGeometry.Point point, float z, int alpha) {
		PackSafe.vertex(builder, pose.method_23760(), point.x(), point.y(), z, 255, 255, 255, 255, point.u(), point.v());
	}

	// Maps the glyph UV range [-0.25, 1.25] back into [0, 1].
	private static void chalkFxVertex(class_4588 builder, class_4587 pose, BeelzebubPanelGeometry.Point point, float z, int color, int alpha) {
		// Example: u -0.25 maps to 0, u 1.25 maps to 1, and u 0.5 maps to 0.5.
		PackSafe.vertex(builder, pose.method_23760(), point.x(), point.y(), z,
			color, alpha, (point.u() + 0.25F) / 1.5F, (point.v() + 0.25F) / 1.5F);
	}

	private static class_1921 chalkFxLayer(int glyph) {
		class_2960 art = PackBake.chalk(glyph);
		return art == null ? null : PackSafe.glass(art);
	}

	/**
	 * Pack-path counterpart of paintChalk, with the same depth 0.4985 and alpha 143.
	 */
	private static void paintChalkFx(class_4588 builder, class_4587 pose, List<BeelzebubPanelGeometry.Point> polygon, int color) {
		for (int i = 1; i + 1 < polygon.size(); i++) {
			chalkFxVertex(builder, pose, polygon.get(0), 0.4985F, color, 143);
			chalkFxVertex(builder, pose, polygon.get(i), 0.4985F, color, 143);
			chalkFxVertex(builder, pose, polygon.get(i + 1), 0.4985F, color, 143);
			chalkFxVertex(builder, pose, polygon.get(i + 1), 0.4985F, color, 143);
		}
	}

	private static Mesh mesh(Key key) {
		List<BeelzebubPanelGeometry.Point> rectangle = List.of(point(0, 0), point(1, 0), point(1, 1), point(0, 1));
		ArrayList<List<BeelzebubPanelGeometry.Point>> bee = new ArrayList<>();
		ArrayList<List<BeelzebubPanelGeometry.Point>> spider = new ArrayList<>();
		// The bat outline feeds the borders, the fills and the seam frame. Rectangular panels use
		// it only for fills.
		List<BeelzebubPanelGeometry.Point> outline = BeelzebubPanelGeometry.outline(key.bat);
		// Two nested border frames.
		for (float margin : new float[] {0.020F, 0.040F}) {
			// Bat borders shrink the outline toward the centre by 1 - 2·margin. Example: margin
			// 0.02 scales by 0.96, so x = 1 becomes 0.98.
			List<BeelzebubPanelGeometry.Point> border = key.bat ? outline.stream()
				.map(point -> point(0.5F + (point.x() - 0.5F) * (1 - margin * 2), 0.5F + (point.y() - 0.5F) * (1 - margin * 2)))
				.toList() : List.of(point(margin, margin), point(1 - margin, margin), point(1 - margin, 1 - margin), point(margin, 1 - margin));
			// Includes the closing edge from the last point back to the first; each wire is
			// clipped once into each half.
			for (int i = 0; i < border.size(); i++) {
				BeelzebubPanelGeometry.Point a = border.get(i);
				BeelzebubPanelGeometry.Point b = border.get((i + 1) % border.size());
				List<BeelzebubPanelGeometry.Point> wire = strip(a.x(), a.y(), b.x(), b.y(), 0.0025F);
				bee.add(clip(wire, key, true));
				spider.add(clip(wire, key, false));
			}
		}
		float proportion = key.h / key.w;
		// rx is scaled by h/w so the hexagons look regular on screen. Example: w 2 and h 1 give rx
		// 0.026.
		float rx = 0.052F * proportion;
		float ry = 0.052F;
		ArrayList<List<BeelzebubPanelGeometry.Point>> meniscusScraps = new ArrayList<>();
		// Hexagon cluster in the top-right corner.
		for (int column = 0; !key.bat && column < 3; column++)
			for (int row = 0; row < 3 - column; row++) {
				float centerX = 0.948F - rx - column * 1.5F * rx;
				float centerY = 0.948F - ry * 0.866025404F - row * 1.732050808F * ry - column * ry * 0.866025404F;
				// In backdrop mode the second cell of the first column gets a filled interior at
				// 96% size, which becomes the mesh's closeGlass.
				if (key.backdrop && column == 0 && row == 1) {
					ArrayList<BeelzebubPanelGeometry.Point> surface = new ArrayList<>();
					for (int i = 0; i < 6; i++) { double a = Math.PI / 3 * i; surface.add(point(
						centerX + (float) Math.cos(a) * rx * 0.960F,
						centerY + (float) Math.sin(a) * ry * 0.960F)); }
					meniscusScraps.addAll(BeelzebubPanelGeometry.triangles(surface));
				}
				for (int face = 0; face < 6; face++) {
					double angleA = Math.PI / 3 * face;
					double angleB = Math.PI / 3 * (face + 1);
					List<BeelzebubPanelGeometry.Point> seal = strip(
						centerX + (float) Math.cos(angleA) * rx,
						centerY + (float) Math.sin(angleA) * ry,
						centerX + (float) Math.cos(angleB) * rx,
						centerY + (float) Math.sin(angleB) * ry, 0.0025F);
					bee.add(clip(seal, key, true));
					// Under theme 2 the left clip above returns nothing, so this cell's edges are
					// added unclipped to the spider lines to keep its outline visible.
					if (key.backdrop && key.theme == 2 && column == 0 && row == 1) spider.add(seal);
				}
			}
		if (key.backdrop) {
			// Corner spider web: radial rays and curved rings.
			float weaverX = 0.042F;
			float weaverY = 0.042F;
			float webRx = 0.210F;
			float webRy = 0.290F;
			for (int caliper = 0; caliper < 4; caliper++) {
				double angle = Math.PI * 0.5D * caliper / 3;
				spider.add(clip(strip(weaverX, weaverY, weaverX + (float) Math.cos(angle) * webRx, weaverY + (float) Math.sin(angle) * webRy, 0.0022F), key, false));
			}
			// Five rings of three arcs each. Every arc is a 12-step quadratic curve whose control
			// point is 0.35 × (a + b), inside the chord midpoint of 0.5, so rings sag toward the
			// web centre.
			for (int ring = 1; ring <= 5; ring++)
				for (int arc = 0; arc < 3; arc++) {
					double angleA = Math.PI * 0.5D * arc / 3;
					double angleB = Math.PI * 0.5D * (arc + 1) / 3;
					float frac = ring / 5F;
					float ax = (float) Math.cos(angleA) * webRx * frac;
					float ay = (float) Math.sin(angleA) * webRy * frac;
					float bx = (float) Math.cos(angleB) * webRx * frac;
					float by = (float) Math.sin(angleB) * webRy * frac;
					float controlX = (ax + bx) * 0.35F;
					float controlY = (ay + by) * 0.35F;
					float lastX = weaverX + ax;
					float lastY = weaverY + ay;
					for (int step = 1; step <= 12; step++) {
						float t = step / 12F;
						float mt = 1 - t;
						float nextX = weaverX + mt * mt * ax + 2 * mt * t * controlX + t * t * bx;
						float nextY = weaverY + mt * mt * ay + 2 * mt * t * controlY + t * t * by;
						spider.add(clip(strip(lastX, lastY, nextX, nextY, 0.0022F), key, false));
						lastX = nextX;
						lastY = nextY;
					}
				}
		} else {
			// Smaller corner web, skipped for bat panels.
			float spinnerX = 0.055F;
			float spinnerY = 0.055F;
			float spineLength = 0.270F;
			for (int spine = 0; !key.bat && spine < 6; spine++) {
				double angle = Math.PI * 0.5D * spine / 5;
				spider.add(clip(strip(spinnerX, spinnerY, spinnerX + (float) Math.cos(angle) * spineLength * proportion,
					spinnerY + (float) Math.sin(angle) * spineLength, 0.0020F), key, false));
			}
			for (int ring = 1; !key.bat && ring <= 5; ring++)
				for (int spine = 0; spine < 10; spine++) {
					double angleA = Math.PI * 0.5D * spine / 10;
					double angleB = Math.PI * 0.5D * (spine + 1) / 10;
					float spinnerRingRadius = ring * spineLength / 5F;
					spider.add(clip(strip(
						spinnerX + (float) Math.cos(angleA) * spinnerRingRadius * proportion, spinnerY + (float) Math.sin(angleA) * spinnerRingRadius,
						spinnerX + (float) Math.cos(angleB) * spinnerRingRadius * proportion, spinnerY + (float) Math.sin(angleB) * spinnerRingRadius, 0.0017F), key, false));
					}
			}
		// The frame used to locate the split line is the bat outline or a rectangle inset by 0.02.
		List<BeelzebubPanelGeometry.Point> rule = key.bat ? outline
			: List.of(point(0.02F, 0.02F), point(0.98F, 0.02F), point(0.98F, 0.98F), point(0.02F, 0.98F));
		ArrayList<BeelzebubPanelGeometry.Point> ruledCrossings = new ArrayList<>();
		for (int i = 0; i < rule.size(); i++) {
			BeelzebubPanelGeometry.Point a = rule.get(i);
			BeelzebubPanelGeometry.Point b = rule.get((i + 1) % rule.size());
			// An edge crosses when exactly one endpoint is negative, and t interpolates linearly.
			// Example: da 0.2 and db -0.6 give t = 0.25.
			float da = BeelzebubPanelGeometry.side(a, key.cx, key.cy, key.w, key.h);
			float db = BeelzebubPanelGeometry.side(b, key.cx, key.cy, key.w, key.h);
			if (da < 0 ^ db < 0) {
				float t = da / (da - db);
				ruledCrossings.add(point(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t));
			}
		}
		// A seam is drawn only where the split line crosses the frame exactly twice.
		List<BeelzebubPanelGeometry.Point> seam = List.of();
		// Themes 1 and 2 place everything in one half, so they never get a seam.
		if (key.theme == 0 && ruledCrossings.size() == 2) {
			BeelzebubPanelGeometry.Point a = ruledCrossings.get(0);
			BeelzebubPanelGeometry.Point b = ruledCrossings.get(1);
			seam = strip(a.x(), a.y(), b.x(), b.y(), 0.0035F);
		}
		ArrayList<Glyph> chalk = new ArrayList<>();
		// Chalk rows exist only on backdrop panels. Top and bottom have 17 slots at x 0.100 to
		// 0.900, with the bottom indices shifted by 2. The sides have 6 rows at y 0.340 to 0.715,
		// with index row + 2·spine.
		if (key.backdrop) {
			// Glyph rows along the top, bottom and both sides.
			for (int column = 0; column < 17; column++) {
				chalk(chalk, key, 0.100F + column * 0.050F, 0.917F, column);
				chalk(chalk, key, 0.100F + column * 0.050F, 0.087F, column + 2);
			}
			for (int spine = 0; spine < 2; spine++)
				for (int row = 0; row < 6; row++)
					chalk(chalk, key, spine == 0 ? 0.075F : 0.925F, 0.340F + row * 0.075F, row + spine * 2);
		}
		// The outline's fill triangles form the two fill halves. The local bee and spider wire
		// lists become beeLines and spiderLines, in that constructor position.
		return new Mesh(
			BeelzebubPanelGeometry.triangles(clip(outline, key, true)),
			BeelzebubPanelGeometry.triangles(clip(outline, key, false)), meniscusScraps, bee, spider, List.copyOf(chalk), seam);
	}

	/**
	 * Counts finished draws, including sigil draws; read only through drawsForTests.
	 */
	private static long draws;

	private static void render(class_1799 panel, class_811 mode, class_4587 pose, class_4597 source, int light, int overlay) {
		// A hover result means the panel is drawn enlarged inside its own pushed pose, with ink
		// added by gild. The matching pop keeps the transform from reaching later items.
		BeelzebubHover.Hover rise = shader == null ? null : BeelzebubHover.test(panel, mode, pose);
		if (rise == null) {
			draw(panel, mode, pose, source, light, overlay);
			return;
		}
		pose.method_22903();
		BeelzebubHover.grow(rise, pose);
		draw(panel, mode, pose, source, light, overlay);
		BeelzebubHover.gild(rise, pose, source.getBuffer(INK));
		if (source instanceof class_4597.class_4598 immediate) immediate.method_22994(INK);
		pose.method_22909();
	}

	private static void draw(class_1799 panel, class_811 mode, class_4587 pose, class_4597 source, int light, int overlay) {
		boolean fx = PackSafe.shaderPack();
		// With neither the panel shader nor a shader pack there is nothing to draw with.
		if (shader == null && !fx) return;
		class_2487 nbt = panel.method_7969();
		if (nbt == null) return;
		// In a pack shadow pass, pack fills and chalk are skipped, but ink lines and the seam are
		// still drawn.
		boolean shadow = fx && PackSafe.shadowPass();
		if (nbt.method_10577("closeSigil") || nbt.method_10577("stashSigil") || nbt.method_10577("uiSigil")
			|| nbt.method_10577("reliquarySigil") || nbt.method_10577("fontSigil") || nbt.method_10577("silkSigil")) {
			// Flags are checked in a fixed order: silk, stash, ui, reliquary, font, then the close
			// colour. Example: stash and ui both set gives 0xffd379.
			int accent = nbt.method_10577("silkSigil") ? 0xffffff
				: nbt.method_10577("stashSigil") ? 0xffd379 : nbt.method_10577("uiSigil") ? 0x8fd7b2 : nbt.method_10577("reliquarySigil") ? 0xc69cf5 : nbt.method_10577("fontSigil") ? 0xf5a9cd : 0xff4058;
			// Glyph choice is silk 4, ui 0 and font 2; close, stash and reliquary all use 3.
			int glyph = nbt.method_10577("silkSigil") ? 4 : nbt.method_10577("uiSigil") ? 0 : nbt.method_10577("fontSigil") ? 2 : 3;
			if (chalkAvailable(fx)) {
				// The glyph covers the whole unit panel with the reversed -0.25..1.25 UV range.
				List<BeelzebubPanelGeometry.Point> bore = List.of(new BeelzebubPanelGeometry.Point(0, 0, 1.25F, 1.25F),
					new BeelzebubPanelGeometry.Point(1, 0, -0.25F, 1.25F), new BeelzebubPanelGeometry.Point(1, 1, -0.25F, -0.25F),
					new BeelzebubPanelGeometry.Point(0, 1, 1.25F, -0.25F));
				if (fx) {
					// Pack-path failures are handed to PackSafe.fail, so a broken pack does not
					// escape the item renderer.
					if (!shadow) try {
						PackSafe.fallback("beel-chalk");
						class_1921 glyphBore = chalkFxLayer(glyph);
						class_4588 builder = source.getBuffer(glyphBore);
						for (int i = 1; i + 1 < bore.size(); i++) {
							chalkFxVertex(builder, pose, bore.get(0), 0.498F, accent, 230);
							chalkFxVertex(builder, pose, bore.get(i), 0.498F, accent, 230);
							chalkFxVertex(builder, pose, bore.get(i + 1), 0.498F, accent, 230);
							chalkFxVertex(builder, pose, bore.get(i + 1), 0.498F, accent, 230);
						}
						if (source instanceof class_4597.class_4598 immediate) immediate.method_22994(glyphBore);
					} catch (RuntimeException | LinkageError cause) { PackSafe.fail("beel sigil", cause); }
				} else {
					PackSafe.custom("beel-chalk");
					class_4588 builder = source.getBuffer(CHALK[glyph]);
					for (int i = 1; i + 1 < bore.size(); i++) {
						vertex(builder, pose, bore.get(0), 0.498F, accent, 230, true);
						vertex(builder, pose, bore.get(i), 0.498F, accent, 230, true);
						vertex(builder, pose, bore.get(i + 1), 0.498F, accent, 230, true);
						vertex(builder, pose, bore.get(i + 1), 0.498F, accent, 230, true);
					}
					if (source instanceof class_4597.class_4598 immediate) immediate.method_22994(CHALK[glyph]);
				}
			} else {
				// With glyph textures unavailable, four fixed 0.04-wide ink strokes stand in on
				// either path, shadow pass included.
				class_4588 builder = source.getBuffer(INK);
				for (List<BeelzebubPanelGeometry.Point> quad : List.of(
					strip(0.500F, 0.200F, 0.500F, 0.800F, 0.040F), strip(0.500F, 0.650F, 0.280F, 0.470F, 0.040F),
					strip(0.500F, 0.650F, 0.720F, 0.470F, 0.040F), strip(0.340F, 0.240F, 0.680F, 0.340F, 0.040F)))
					paint(builder, pose, quad, 0.498F, accent, 230);
			}
			draws++;
			return;
		}
		// Width and height are clamped to at least 0.01 so the h/w ratio in mesh and the w/h ratio
		// in chalk stay finite.
		Key key = new Key(nbt.method_10583("cx"), nbt.method_10583("cy"), Math.max(0.01F, nbt.method_10583("w")),
			Math.max(0.01F, nbt.method_10583("h")), nbt.method_10577("bat"), nbt.method_10577("backdrop"), nbt.method_10550("theme"));
		Mesh web = CACHE.get(key);
		if (web == null) {
			// Once the cache holds 128 meshes it is emptied entirely before the insert, so it
			// never exceeds 128 entries.
			if (CACHE.size() >= 128) CACHE.clear();
			CACHE.put(key, web = mesh(key));
		}
		boolean backdrop = nbt.method_10577("backdrop");
		boolean textured = backdrop && chalkAvailable(fx);
		// On the pack path this value selects the baked art in PackBake.beelPanel; on the other
		// path it is the vertex alpha.
		int alpha = textured ? 253 : key.bat ? 254 : 255;
		if (fx) {
			if (!shadow) try { fxFill(web, source, pose, backdrop, alpha); }
				catch (RuntimeException | LinkageError cause) { PackSafe.fail("beel fill", cause); }
		} else {
			PackSafe.custom("beel");
			// Backdrop panels use darker tints. The meniscus goes on the SPIDER layer at 0.4997, a
			// depth that still carries UVs.
			for (List<BeelzebubPanelGeometry.Point> quad : web.bee()) paint(source.getBuffer(BEE), pose, quad, 0.500F, backdrop ? 0xa78130 : 0xf4c768, alpha);
			for (List<BeelzebubPanelGeometry.Point> quad : web.spider()) paint(source.getBuffer(SPIDER), pose, quad, 0.500F, backdrop ? 0xb61a2f : 0xfa405b, alpha);
			for (List<BeelzebubPanelGeometry.Point> quad : web.closeGlass()) paint(source.getBuffer(SPIDER), pose, quad, 0.4997F, 0xfa405b, 235);
			if (source instanceof class_4597.class_4598 immediate) {
				immediate.method_22994(BEE);
				immediate.method_22994(SPIDER);
			}
		}
		// Ink lines and the seam are drawn on both paths. An empty seam emits nothing.
		class_4588 ink = source.getBuffer(INK);
		for (List<BeelzebubPanelGeometry.Point> quad : web.beeLines()) paint(ink, pose, quad, 0.499F, 0xffd379, 225);
		for (List<BeelzebubPanelGeometry.Point> quad : web.spiderLines()) paint(ink, pose, quad, 0.499F, 0xffc1ac, 220);
		paint(ink, pose, web.seam(), 0.498F, 0xffe097, 255);
		if (source instanceof class_4597.class_4598 immediate) immediate.method_22994(INK);
		if (textured) {
			if (fx) {
				if (!shadow) try {
					PackSafe.fallback("beel-chalk");
					for (Glyph face : web.chalk()) {
						class_4588 builder = source.getBuffer(chalkFxLayer(face.glyph()));
						paintChalkFx(builder, pose, face.bee(), 0xffd379);
						paintChalkFx(builder, pose, face.spider(), 0xffc1ac);
					}
					// Every chalk layer is looked up again and flushed, including glyphs that
					// emitted no vertices.
					if (source instanceof class_4597.class_4598 immediate) for (int i = 0; i < CHALK.length; i++)
						immediate.method_22994(chalkFxLayer(i));
				} catch (RuntimeException | LinkageError cause) { PackSafe.fail("beel chalk", cause); }
			} else {
				PackSafe.custom("beel-chalk");
				for (Glyph face : web.chalk()) {
					class_4588 builder = source.getBuffer(CHALK[face.glyph()]);
					paintChalk(builder, pose, face.bee(), 0xffd379);
					paintChalk(builder, pose, face.spider(), 0xffc1ac);
				}
				if (source instanceof class_4597.class_4598 immediate) for (class_1921 mat : CHALK) immediate.method_22994(mat);
			}
		}
		draws++;
	}

	/**
	 * Fans from vertex 0 like paint, but always writes UVs, with fixed depth 0.4985 and alpha 143.
	 */
	private static void paintChalk(class_4588 builder, class_4587 pose, List<BeelzebubPanelGeometry.Point> quad, int color) {
		for (int i = 1; i + 1 < quad.size(); i++) {
			vertex(builder, pose, quad.get(0), 0.4985F, color, 143, true);
			vertex(builder, pose, quad.get(i), 0.4985F, color, 143, true);
			vertex(builder, pose, quad.get(i + 1), 0.4985F, color, 143, true);
			vertex(builder, pose, quad.get(i + 1), 0.4985F, color, 143, true);
		}
	}

	private static void paint(class_4588 builder, class_4587 pose, List<BeelzebubPanelGeometry.Point> quad, float z, int color, int alpha) {
		// Each fan triangle is emitted as a quad with its last vertex repeated; only fill depths carry UVs.
		boolean textured = z >= 0.4997F;
		for (int i = 1; i + 1 < quad.size(); i++) {
			vertex(builder, pose, quad.get(0), z, color, alpha, textured);
			vertex(builder, pose, quad.get(i), z, color, alpha, textured);
			vertex(builder, pose, quad.get(i + 1), z, color, alpha, textured);
			vertex(builder, pose, quad.get(i + 1), z, color, alpha, textured);
		}
	}

	private static void vertex(class_4588 builder, class_4587 pose, BeelzebubPanelGeometry.Point point, float z, int color, int alpha, boolean textured) {
		// Position goes through the pose matrix. The colour splits 0xRRGGBB into channels, e.g.
		// 0xffd379 gives 255, 211, 121.
		class_4588 sized = builder.method_22918(pose.method_23760().method_23761(), point.x(), point.y(), z);
		if (textured) sized.method_22913(point.u(), point.v());
		sized.method_1336(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, alpha).method_1344();
	}

	/**
	 * Shared by all panel items and keyed by Key record equality on its float and flag fields.
	 */
	private static final Map<Key, Mesh> CACHE = new LinkedHashMap<>();

	/**
	 * True once the panel core shader has been registered.
	 */
	public static boolean readyForTests() { return shader != null; }
	public static long drawsForTests() { return draws; }
}
