/*
 * Draws two items' glass by hand from each item's model JSON, reading only the north and south
 * faces of each element as flat quads and caching them per item until a reload or a new resource
 * manager clears the cache. Non-ink faces go into one buffer with a white tint and full alpha. Ink
 * faces follow in a second buffer, tinted INK_COLOR at INK_ALPHA, each followed by a faint sheen
 * clipped to a diagonal band. When loading fails, the last good parse for that item is reused,
 * then a copy on the classpath, then a generated gold-and-red error frame. initialize must run
 * after both items are registered.
 */
package dev.prince.grimwake.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.slf4j.LoggerFactory;

public final class HollowHarvestSurveillanceGlassClient {
	/**
	 * Alphas are 0–255 channel values passed straight to each vertex: 166 makes ink faces about
	 * 65% opaque, and 18 makes the sheen barely visible; INK_COLOR is 0xRRGGBB and is split into
	 * channels in vertex.
	 */
	public static final int INK_ALPHA = 166;
	public static final int INK_COLOR = 0xA87946;
	public static final int SHEEN_ALPHA = 18;
	/**
	 * Both limits are enforced in parse, and breaking either throws, which read handles like any
	 * other load failure.
	 */
	private static final int MAX_ELEMENTS = 512;
	private static final int MAX_JSON_BYTES = 512 * 1024;
	private static final List<class_2960> ITEMS = List.of(
		id("hollow_harvest_control_plate"), id("hollow_harvest_control_node"));
	private static final class_2960 WHITE = new class_2960("minecraft", "block/white_concrete");
	/**
	 * CACHE and SPRITES are cleared together on reload or on a manager change, while LAST_GOOD
	 * survives those clears so a later failed load can still show the previous geometry; WARNED
	 * keeps warnings to one per item per cache generation.
	 */
	private static final Map<class_2960, List<Face>> CACHE = new HashMap<>();
	private static final Map<class_2960, List<Face>> LAST_GOOD = new HashMap<>();
	private static final Set<class_2960> WARNED = new HashSet<>();
	private static final Map<class_2960, class_1058> SPRITES = new HashMap<>();
	private static boolean initialized;
	private static volatile long draws;
	private static volatile long inkFaces;
	private static volatile long edgeFaces;
	private static volatile long sheenFaces;
	private static class_3300 resourceManager;

	private HollowHarvestSurveillanceGlassClient() {}

	private static class_2960 id(String path) { return new class_2960("grimwake_reborn", path); }

	/**
	 * Running this twice does nothing. It throws if either id is missing from the registry, so the
	 * items must be registered first, and after a throw the flag stays false.
	 */
	public static void initialize() {
		if (initialized) return;
		for (class_2960 item : ITEMS) {
			if (!class_7923.field_41178.method_10250(item)) throw new IllegalStateException(
				"Register Hollow surveillance items before client glass: " + item);
			BuiltinItemRendererRegistry.INSTANCE.register(class_7923.field_41178.method_10223(item),
				HollowHarvestSurveillanceGlassClient::render);
		}
		ResourceManagerHelper.get(class_3264.field_14188)
			.registerReloadListener(new SimpleSynchronousResourceReloadListener() {
				@Override public class_2960 getFabricId() { return id("surveillance_glass_geometry"); }
				// Besides clearing the caches, the new manager is stored so that render's
				// reference check does not clear them a second time.
				@Override public void method_14491(class_3300 manager) {
					CACHE.clear(); SPRITES.clear(); WARNED.clear(); resourceManager = manager;
				}
			});
		initialized = true;
	}

	public static boolean initializedForTests() { return initialized; }
	public static long drawCountForTests() { return draws; }
	public static long inkFaceCountForTests() { return inkFaces; }
	public static long edgeFaceCountForTests() { return edgeFaces; }
	public static long sheenFaceCountForTests() { return sheenFaces; }

	private static void render(class_1799 stack, class_811 mode, class_4587 matrices,
		class_4597 providers, int light, int overlay) {
		class_2960 item = class_7923.field_41178.method_10221(stack.method_7909());
		// Items outside ITEMS draw nothing and are not counted in draws.
		if (!ITEMS.contains(item)) return;
		class_3300 current = class_310.method_1551().method_1478();
		// The manager is compared by reference, so caches are also dropped when the manager was
		// replaced without this class's listener having run.
		if (current != resourceManager) { CACHE.clear(); SPRITES.clear(); WARNED.clear(); resourceManager = current; }
		// read never throws because it always returns some list, so an error frame is cached too
		// and stays until the next clear.
		List<Face> faces = CACHE.computeIfAbsent(item, key -> read(current, key));
		// Solid faces go first and keep their texture colors unchanged, using a white tint and
		// alpha 255.
		class_4588 solid = providers.getBuffer(class_1921.method_23578(class_1059.field_5275));
		for (Face face : faces) if (!face.ink) {
			emit(solid, matrices, face, sprite(face.texture), 0xFFFFFF, 255, light, overlay); edgeFaces++;
		}
		class_4588 glass = providers.getBuffer(class_1921.method_23689(class_1059.field_5275));
		class_1058 white = sprite(WHITE);
		// Every sheen vertex samples the same spot of the white sprite, converted with the same
		// 0–16 mapping emit uses, so the sheen's color comes entirely from its tint.
		float whiteU = white.method_4580(6), whiteV = white.method_4570(6);
		for (Face face : faces) if (face.ink) {
			emit(glass, matrices, face, sprite(face.texture), INK_COLOR, INK_ALPHA, light, overlay); inkFaces++;
			if (face.sheen.length > 0) {
				// Sheen sits just in front of the ink face, along its normal
				float z = face.z + face.normal * 0.0008f;
				// Sheen points come in groups of four, one per quad, as built by reflection.
				for (float[] point : face.sheen) vertex(glass, matrices, point[0], point[1], z,
					whiteU, whiteV, 0xE8B56F, SHEEN_ALPHA, light, overlay, face.normal);
				sheenFaces++;
			}
		}
		draws++;
	}

	/**
	 * Each vertex entry is {x, y, u, v}, with u and v in 0–16 model units mapped into the sprite's
	 * own region.
	 */
	private static void emit(class_4588 buffer, class_4587 matrices, Face face, class_1058 sprite, int color,
		int alpha, int light, int overlay) {
		for (float[] point : face.vertices) vertex(buffer, matrices, point[0], point[1], face.z,
			sprite.method_4580(point[2]), sprite.method_4570(point[3]), color, alpha, light, overlay, face.normal);
	}

	/**
	 * The lookup is cached per texture id and cleared along with CACHE.
	 */
	private static class_1058 sprite(class_2960 texture) {
		return SPRITES.computeIfAbsent(texture, key -> class_310.method_1551()
			.method_1549(class_1059.field_5275).apply(key));
	}

	private static void vertex(class_4588 v, class_4587 matrices, float x, float y, float z,
		float u, float t, int color, int alpha, int light, int overlay, int normal) {
		// The position is transformed by the current matrix entry. The normal is only (0, 0, ±1),
		// because every face lies in a z plane.
		class_4587.class_4665 entry = matrices.method_23760();
		v.method_22918(entry.method_23761(), x, y, z).method_1336((color >> 16) & 255, (color >> 8) & 255,
			color & 255, alpha).method_22913(u, t).method_22922(overlay).method_22916(light)
			.method_23763(entry.method_23762(), 0, 0, normal).method_1344();
	}

	private static List<Face> read(class_3300 manager, class_2960 item) {
		// For example, namespace "grimwake_reborn" with path "x" is read from models/item/x.json
		// in that namespace.
		class_2960 model = new class_2960(item.method_12836(), "models/item/" + item.method_12832() + ".json");
		// A missing resource throws here and takes the same fallback path as bad JSON.
		try (InputStream stream = manager.method_14486(model).orElseThrow().method_14482()) {
			List<Face> result = parse(stream); LAST_GOOD.put(item, result); return result;
		} catch (Exception error) {
			if (WARNED.add(item)) LoggerFactory.getLogger("HollowHarvestSurveillanceGlass")
				.warn("Unable to load selected glass geometry {}; using last-good/bundled visible fallback", model, error);
			// A last-good list takes priority, so the classpath copy is only tried for items that
			// have never parsed.
			if (LAST_GOOD.containsKey(item)) return LAST_GOOD.get(item);
			try (InputStream stream = HollowHarvestSurveillanceGlassClient.class.getClassLoader()
				.getResourceAsStream("assets/" + item.method_12836() + "/models/item/" + item.method_12832() + ".json")) {
				if (stream != null) { List<Face> result = parse(stream); LAST_GOOD.put(item, result); return result; }
			} catch (Exception ignored) {}
			// Visible error frame: gold border with a red X on both sides
			List<Face> errorFrame = new ArrayList<>(); float[] uv = { 6, 6, 6.5f, 6.5f };
			for (int normal : new int[] { -1, 1 }) {
				// The two planes, 7.95/16 and 8.03/16, sit just either side of the block's centre
				// plane.
				float z = normal < 0 ? .496875f : .501875f;
				for (float[] rectangle : new float[][] { { 0, 0, 1, .04f }, { 0, .96f, 1, 1 }, { 0, .04f, .04f, .96f }, { .96f, .04f, 1, .96f } })
					errorFrame.add(face(rectangle[0], rectangle[1], rectangle[2], rectangle[3], z, normal, uv,
						new class_2960("minecraft", "block/gold_block"), false));
				for (int i = 1; i < 15; i++) {
					float x = i / 16f, y = i / 16f;
					errorFrame.add(face(x - .025f, y - .025f, x + .025f, y + .025f, z, normal, uv,
						new class_2960("minecraft", "block/red_concrete"), false));
					errorFrame.add(face(x - .025f, 1 - y - .025f, x + .025f, 1 - y + .025f, z, normal,
						uv, new class_2960("minecraft", "block/red_concrete"), false));
				}
			}
			return List.copyOf(errorFrame);
		}
	}

	private static List<Face> parse(InputStream stream) throws Exception {
		// Reading one byte past the limit detects an oversize file without reading it all, so
		// exactly 524288 bytes is still accepted.
		byte[] bytes = stream.readNBytes(MAX_JSON_BYTES + 1);
		if (bytes.length > MAX_JSON_BYTES) throw new IllegalArgumentException("Oversized Hollow glass model");
		JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
		// Gson returns null for an absent key, so a missing elements or textures object causes a
		// later exception, which read treats as a failure.
		JsonArray elements = json.getAsJsonArray("elements");
		if (elements.size() > MAX_ELEMENTS) throw new IllegalArgumentException("Too many Hollow glass elements");
		JsonObject textures = json.getAsJsonObject("textures"); List<Face> result = new ArrayList<>();
		for (JsonElement value : elements) {
			JsonObject element = value.getAsJsonObject(); JsonArray from = element.getAsJsonArray("from"), to = element.getAsJsonArray("to");
			float x0 = number(from, 0), y0 = number(from, 1), x1 = number(to, 0), y1 = number(to, 1);
			// Zero-width or zero-height rectangles are rejected along with inverted ones.
			if (x1 <= x0 || y1 <= y0) throw new IllegalArgumentException("Invalid Hollow glass rectangle");
			JsonObject faces = element.getAsJsonObject("faces");
			// East, west, up and down faces are ignored, so an element with neither north nor
			// south adds nothing.
			for (String direction : List.of("north", "south")) {
				if (!faces.has(direction)) continue; JsonObject face = faces.getAsJsonObject(direction);
				// The ink flag is tested on the raw reference, so only faces that name "#ink"
				// directly are ink, even if another variable resolves to the same texture.
				String reference = face.get("texture").getAsString(); boolean ink = reference.equals("#ink"); String texture = reference;
				// Follow texture variable references, at most 8 levels deep
				for (int depth = 0; texture.startsWith("#") && depth < 8; depth++) texture = textures.get(texture.substring(1)).getAsString();
				if (texture.startsWith("#")) throw new IllegalArgumentException("Unresolved Hollow glass texture");
				if (face.has("rotation") && face.get("rotation").getAsInt() != 0) throw new IllegalArgumentException("Unexpected Hollow glass UV rotation");
				JsonArray source = face.getAsJsonArray("uv"); float[] uv = new float[4];
				for (int i = 0; i < 4; i++) { uv[i] = source.get(i).getAsFloat();
					if (!Float.isFinite(uv[i]) || uv[i] < 0 || uv[i] > 16) throw new IllegalArgumentException("Invalid Hollow glass UV"); }
				// A north face lies on the element's from z and faces -1, while a south face lies
				// on its to z and faces +1.
				int normal = direction.equals("north") ? -1 : 1;
				result.add(face(x0, y0, x1, y1, normal < 0 ? number(from, 2) : number(to, 2), normal, uv,
					new class_2960(texture), ink));
			}
		}
		if (result.isEmpty()) throw new IllegalArgumentException("Empty Hollow surveillance model");
		return List.copyOf(result);
	}

	private static float number(JsonArray values, int index) {
		float value = values.get(index).getAsFloat();
		// Coordinates must lie in -16..32 model units and are returned as block fractions, so 8
		// becomes 0.5 and 32 becomes 2.
		if (!Float.isFinite(value) || value < -16 || value > 32) throw new IllegalArgumentException("Invalid Hollow model coordinate");
		return value / 16f;
	}

	private static Face face(float x0, float y0, float x1, float y1, float z, int normal,
		float[] uv, class_2960 texture, boolean ink) {
		// The two sides list x in opposite order while keeping the UV corners in the same order,
		// so the quads wind in opposite directions. Only ink faces get a sheen.
		float[][] vertices = normal < 0 ? new float[][] {
			{x0,y1,uv[0],uv[1]},{x1,y1,uv[2],uv[1]},{x1,y0,uv[2],uv[3]},{x0,y0,uv[0],uv[3]}
		} : new float[][] {
			{x1,y1,uv[0],uv[1]},{x0,y1,uv[2],uv[1]},{x0,y0,uv[2],uv[3]},{x1,y0,uv[0],uv[3]}
		};
		return new Face(z, normal, texture, ink, vertices, ink ? reflection(x0, y0, x1, y1, normal) : new float[0][]);
	}

	// Clips the rectangle to a thin diagonal band and emits it as quads (triangle fan, last point repeated)
	private static float[][] reflection(float x0, float y0, float x1, float y1, int normal) {
		List<float[]> polygon = new ArrayList<>(List.of(
			new float[] {x0,y1}, new float[] {x1,y1}, new float[] {x1,y0}, new float[] {x0,y0}));
		polygon = clip(polygon, .965f, true); polygon = clip(polygon, 1.015f, false);
		if (polygon.size() < 3) return new float[0][];
		// South faces reverse the polygon so the sheen winds the same way as that side's face.
		if (normal > 0) Collections.reverse(polygon); List<float[]> points = new ArrayList<>();
		for (int i = 1; i < polygon.size() - 1; i++) for (float[] point :
			List.of(polygon.get(0), polygon.get(i), polygon.get(i + 1), polygon.get(i + 1))) points.add(point);
		return points.toArray(float[][]::new);
	}

	// Clips a polygon against the half-plane x + y >= line (above) or x + y <= line
	private static List<float[]> clip(List<float[]> input, float line, boolean above) {
		List<float[]> result = new ArrayList<>(); if (input.isEmpty()) return result;
		float[] previous = input.get(input.size() - 1); float p = previous[0] + previous[1] - line;
		boolean inside = above ? p >= 0 : p <= 0;
		for (float[] next : input) {
			float n = next[0] + next[1] - line; boolean nextInside = above ? n >= 0 : n <= 0;
			if (inside != nextInside) { float t = p / (p - n); result.add(new float[] {
				previous[0] + t * (next[0] - previous[0]), previous[1] + t * (next[1] - previous[1]) }); }
			if (nextInside) result.add(next);
			previous = next; p = n; inside = nextInside;
		}
		return result;
	}

	/**
	 * z is the face's plane in block units, normal is ±1, vertices holds four {x, y, u, v}
	 * entries, and sheen holds {x, y} points in multiples of four or is empty.
	 */
	private record Face(float z, int normal, class_2960 texture, boolean ink, float[][] vertices, float[][] sheen) {}
}
