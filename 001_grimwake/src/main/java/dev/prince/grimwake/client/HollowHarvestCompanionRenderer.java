/*
 * Draws a small companion that floats beside the local player in the world, and builds a book mesh
 * that a screen can draw through renderReadingBook. The tick listener added in init decides
 * visibility and keeps the last two tick positions and yaws of the follower. The world render
 * listener interpolates between those ticks and draws either a floating head or a skin item stack,
 * fading the size in over the first ticks. The resource reload listener rebuilds the book from
 * three sources: bone-based geometry JSON, block-model JSON and hand-placed coloured boxes. It
 * groups the vertices by texture, and loads a second bone rig with "open" and "page1_idle"
 * animations. All state is static and shared by the tick, render and reload callbacks, and nothing
 * is registered until init has run.
 */
package dev.prince.grimwake.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.prince.grimwake.HollowHarvestPumpkinSkins;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class HollowHarvestCompanionRenderer {
	/**
	 * Every resource this class reads or registers lives under the "grimwake_reborn" namespace.
	 */
	private static class_2960 id(String path) {
		return new class_2960("grimwake_reborn", path);
	}

	/**
	 * No file backs this texture: ensureLoaded registers a 1x1 texture under this id, and box
	 * tints it through per-vertex colour.
	 */
	private static final class_2960 WHITE = id("textures/hollow_harvest/companion_white.png");
	/**
	 * Texture for every cube read from the two geometry JSON files.
	 */
	private static final class_2960 AZ = id("textures/hollow_harvest/azazel_guide_book.png");
	private static final class_2960 HEX = id("textures/hollow_harvest/hexerei_book.png");
	/**
	 * cube switches a face to this texture when the texture that face names contains "dyed".
	 */
	private static final class_2960 DYED = id("textures/hollow_harvest/hexerei_book_dyed.png");

	/**
	 * Positions and normals are stored already transformed into book space. emit always appends
	 * four vertices per face, so each list size is a multiple of 4, and drawBatches relies on that
	 * when it reverses quads.
	 */
	private record Vertex(float x, float y, float z, float nx, float ny, float nz, float r, float g, float b, float u, float v) {}
	private record Batch(class_2960 texture, List<Vertex> vertices) {}
	private record Key(float time, Vector3f vector, String easing) {}
	private record Curve(List<Key> keys) {
		/**
		 * Keys must be sorted by time, which curve guarantees. Before the first key the result is
		 * clamped to that key, and past the last key it holds the last one; the easing of the
		 * later key shapes each segment. Example: keys (0 s, (0,0,0)) and (1 s, (10,0,0)), linear,
		 * sampled at 0.25 s, give t = 0.25 and (2.5,0,0). Two keys sharing a time never reach the
		 * division, because the earlier key already matched.
		 */
		Vector3f sample(float seconds) {
			if (keys.isEmpty()) return new Vector3f();
			Key before = keys.get(0);
			if (seconds <= before.time) return new Vector3f(before.vector);
			for (int i = 1; i < keys.size(); i++) {
				Key after = keys.get(i);
				if (seconds <= after.time) {
					float t = (seconds - before.time) / (after.time - before.time);
					return new Vector3f(before.vector).lerp(after.vector, HollowHarvestCompanionRenderer.ease(t, after.easing));
				}
				before = after;
			}
			return new Vector3f(before.vector);
		}
	}
	private record AnimatedBone(Curve rotation, Curve position) {}
	/**
	 * Geometry is kept in bone-local model units, with only each cube's own rotation applied.
	 * drawSource composes the bone poses at draw time and needs parents to appear before children
	 * in the list.
	 */
	private record SourceBone(String name, String parent, Vector3f pivot, Vector3f rotation, List<Batch> geometry) {}

	/**
	 * Empty until a load succeeds, and empty again after a failed one; renderReadingBook draws
	 * nothing while it is empty.
	 */
	private static List<Batch> mesh = List.of();
	private static List<SourceBone> sourceBones = List.of();
	private static Map<String, AnimatedBone> sourceOpen = Map.of();
	private static Map<String, AnimatedBone> sourceIdle = Map.of();
	/**
	 * Defaults to 0.75 s until the animation file supplies "animation_length". drawSource switches
	 * from the open animation to the idle one at this time.
	 */
	private static float sourceOpenLength = 0.75f;
	/**
	 * Counts visible ticks since the last reset, capped at 100. It drives the appear scale and the
	 * opening time.
	 */
	private static int openingTicks;
	/**
	 * These three hold the previous tick's visibility, world and owner, so the tick handler can
	 * tell when the follower must snap instead of chase.
	 */
	private static boolean bookWasVisible;
	private static class_638 animationWorld;
	private static UUID animationOwner;
	private static int partCount;
	private static int azazelParts;
	private static int hexereiParts;
	private static long successfulDraws;
	private static long readingDraws;
	public static final float FOLLOWER_SCALE = 0.46f;
	public static final float BOB_AMPLITUDE = 0.075f;
	/**
	 * Null while the follower is hidden; position then computes the anchor straight from the
	 * player.
	 */
	private static class_243 followerPrevious, followerCurrent, lastOwnerPosition;
	private static float followerYawPrevious, followerYawCurrent;
	/**
	 * After this many ticks the appear factor reaches 1 and the follower is drawn at full
	 * FOLLOWER_SCALE.
	 */
	public static final int APPEAR_TICKS = 8;
	/**
	 * Cache indexed by skin number and filled lazily by followerStack. Its length of 33 is also
	 * the skin count that followerReadyForTests expects.
	 */
	private static final class_1799[] FOLLOWER_STACKS = new class_1799[33];
	/**
	 * Stays -1 until the first successful follower draw.
	 */
	private static int lastFollowerSkin = -1;
	private static float lastFollowerScale;

	private HollowHarvestCompanionRenderer() {}

	public static int partCount() { return partCount; }
	public static int azazelParts() { return azazelParts; }
	public static int hexereiParts() { return hexereiParts; }
	public static long drawCountForTests() { return successfulDraws; }
	public static long readingDrawCountForTests() { return readingDraws; }
	/**
	 * Reads the same counter as drawCountForTests; the world-book counter below is a constant 0.
	 */
	public static long followerDrawCountForTests() { return successfulDraws; }
	public static long worldBookDrawCountForTests() { return 0; }
	public static int followerSkinForTests() { return lastFollowerSkin; }
	public static float followerScaleForTests() { return lastFollowerScale; }

	public static boolean followerReadyForTests() {
		return HollowHarvestPumpkinSkins.skinCount() == FOLLOWER_STACKS.length
				&& !HollowHarvestPumpkinSkins.item(3).method_7960()
				&& HollowHarvestHeadsmanModel.readyForTests();
	}

	public static boolean readyForTests() {
		return !mesh.isEmpty() && azazelParts > 0 && hexereiParts > 0;
	}
	/**
	 * Converts ticks to seconds at 20 per second and clamps the result to the open length; for
	 * example, 10 ticks give 0.5 s.
	 */
	public static float openingSecondsForTests() {
		return Math.min(sourceOpenLength, openingTicks / 20f);
	}
	public static int sourceBoneCountForTests() { return sourceBones.size(); }
	public static void restartOpeningForTests() { openingTicks = 0; }

	/**
	 * Makes init idempotent, so listeners are never registered twice.
	 */
	private static boolean initialized;
	/**
	 * Set at the start of every load, even one that fails, so ensureLoaded does not retry on each
	 * frame; the next resource reload tries again.
	 */
	private static boolean attempted;
	private static boolean textureReady;
	private static boolean enabled = true;
	/**
	 * The use-key state from the previous tick, so the book opens once per press and not on every
	 * held tick.
	 */
	private static boolean useDown;
	/**
	 * A no-op until setBookOpener supplies a callback.
	 */
	private static Runnable openBook = () -> {};

	public static void setEnabled(boolean value) {
		enabled = value;
	}
	public static boolean enabled() { return enabled; }

	/**
	 * Rejects null, so the tick handler can call run without checking.
	 */
	public static void setBookOpener(Runnable opener) {
		openBook = Objects.requireNonNull(opener);
	}

	/**
	 * Every listed condition must pass. The owner also needs a selected, awakened state, and the
	 * player must belong to the client's current world.
	 */
	private static boolean eligibleOwner() {
		class_310 client = class_310.method_1551();
		var state = HollowHarvestClient.state();
		if (!enabled || state == null || !state.selected() || !state.awakened()
				|| client.field_1687 == null || client.field_1724 == null
				|| client.field_1724.method_37908() != client.field_1687
				|| !client.field_1724.method_5805()
				|| client.field_1724.method_7325()
				|| client.field_1724.method_5767()
				|| HollowHarvestClient.borrowing()) return false;
		// A missing snapshot counts as eligible. Otherwise the character must have the exact
		// origin "hollow_harvest:hollow_harvest" and must not be paused.
		var snapshot = GrimwakeClient.snapshot;
		return snapshot == null || ("hollow_harvest:hollow_harvest".equals(snapshot.character().origin) && !snapshot.character().paused);
	}

	/**
	 * Adds the transformed and stillness-hidden checks on top of eligibleOwner. The use key's
	 * sneak path only checks eligibleOwner, so it still works while the follower is hidden.
	 */
	public static boolean visible() {
		var player = class_310.method_1551().field_1724;
		return eligibleOwner() && !HollowHarvestNightRenderer.transformed(player)
				&& !HollowHarvestStillnessClient.hidden(player);
	}

	/**
	 * Must run once before anything else in this class acts. It wires reloads to load, world
	 * rendering to render, and a client tick handler that moves the follower and watches the use
	 * key.
	 */
	public static void init() {
		if (initialized) return;
		initialized = true;
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override public class_2960 getFabricId() { return id("hollow_harvest_companion"); }
			@Override public void method_14491(class_3300 manager) { load(manager); }
		});
		WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestCompanionRenderer::render);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			boolean showing = visible();
			var owner = client.field_1724 == null ? null : client.field_1724.method_5667();
			if (showing) {
				// Snap conditions: the first visible tick, a world or owner change, missing
				// follower state, or an owner who moved more than 6 blocks since the last tick
				// (squared distance 36). A 10-block teleport gives 100 > 36, so the follower jumps
				// instead of gliding.
				boolean reset = !bookWasVisible || animationWorld != client.field_1687
						|| !Objects.equals(owner, animationOwner)
						|| followerCurrent == null || lastOwnerPosition == null
						|| lastOwnerPosition.method_1025(client.field_1724.method_19538()) > 36;
				var target = HollowHarvestFollowerMotion.anchor(client.field_1724.method_19538(),
						client.field_1724.method_36454(), client.field_1724.method_17682(), client.field_1724.field_6012);
				if (reset) {
					openingTicks = 0;
					followerCurrent = target;
					followerPrevious = target;
					followerYawPrevious = followerYawCurrent = client.field_1724.method_36454();
				} else {
					// Only non-reset ticks advance the counter, so a reset tick leaves it at 0 and
					// the appear animation restarts from zero size.
					if (openingTicks < 100) openingTicks++;
					// The current value moves to previous before the chase, so render can
					// interpolate from previous to current with the partial tick.
					followerPrevious = followerCurrent;
					followerCurrent = HollowHarvestFollowerMotion.chase(followerCurrent, target);
					followerYawPrevious = followerYawCurrent;
					followerYawCurrent = HollowHarvestFollowerMotion.chaseYaw(followerYawCurrent, client.field_1724.method_36454());
				}
				lastOwnerPosition = client.field_1724.method_19538();
			} else {
				// Clearing this state makes the next visible tick take the reset branch.
				lastOwnerPosition = null;
				followerCurrent = followerPrevious = null;
			}
			bookWasVisible = showing;
			animationWorld = client.field_1687;
			animationOwner = owner;

			// Fires on the rising edge of the use key, and only while client.field_1755 is null.
			// The follower must be targeted, or the alternative player-and-hand-stack condition
			// must hold.
			boolean pressed = client.field_1690.field_1904.method_1434();
			if (pressed && !useDown && client.field_1755 == null && eligibleOwner()
					&& (isTargeted() || client.field_1724.method_5715() && client.field_1724.method_6047().method_7960() && client.field_1724.method_6079().method_7960())) {
				openBook.run();
			}
			// Updated on every tick, including ticks where the conditions failed, so a press held
			// from before does not fire later.
			useDown = pressed;
		});
	}

	/**
	 * A missing file raises IOException. Malformed JSON raises a runtime exception, and load
	 * catches both.
	 */
	private static JsonObject json(class_3300 manager, String name) throws IOException {
		try (var stream = manager.method_14486(id("models/hollow_harvest/" + name + ".json")).orElseThrow(() -> new IOException("Missing book component " + name)).method_14482();
				var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/**
	 * Reads the first three elements as floats; any extra elements are ignored.
	 */
	private static Vector3f vec(JsonArray array) {
		return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
	}

	/**
	 * Rotates about the pivot: Z, then Y, then X, in degrees. A point p maps to pivot +
	 * Rz·Ry·Rx·(p − pivot). Example: pivot (1,0,0) with z = 90 sends (2,0,0) to (1,1,0).
	 */
	private static Matrix4f rotate(Vector3f pivot, Vector3f degrees) {
		return new Matrix4f().translation(pivot)
			.rotateZ((float) Math.toRadians(degrees.z))
			.rotateY((float) Math.toRadians(degrees.y))
			.rotateX((float) Math.toRadians(degrees.x))
			.translate(-pivot.x, -pivot.y, -pivot.z);
	}

	/**
	 * A rotation without a pivot turns about the origin; with no "rotation" the result is
	 * identity.
	 */
	private static Matrix4f rotation(JsonObject object) {
		return object.has("rotation")
			? rotate(object.has("pivot") ? vec(object.getAsJsonArray("pivot")) : new Vector3f(), vec(object.getAsJsonArray("rotation")))
			: new Matrix4f();
	}

	/**
	 * Unknown names, "linear" included, return t unchanged. easeOutSine at 0.5 gives sin(π/4) ≈
	 * 0.707. easeInElastic returns the endpoints 0 and 1 exactly and oscillates in between.
	 */
	private static float ease(float t, String name) {
		if (name.equals("easeOutSine")) return (float) Math.sin(t * Math.PI / 2);
		if (name.equals("easeInElastic")) {
			if (t == 0 || t == 1) return t;
			return (float) (-Math.pow(2, 10 * t - 10) * Math.sin((10 * t - 10.75) * 2 * Math.PI / 3));
		}
		return t;
	}

	/**
	 * Accepts four forms. Null gives an empty curve, a bare array or an object with "vector" gives
	 * a single constant key at time 0, and any other object is a map from time strings to keys. A
	 * non-numeric time key throws NumberFormatException.
	 */
	private static Curve curve(JsonElement value) {
		if (value == null) return new Curve(List.of());
		if (value.isJsonArray()) return new Curve(List.of(new Key(0, vec(value.getAsJsonArray()), "linear")));
		JsonObject object = value.getAsJsonObject();
		if (object.has("vector")) return new Curve(List.of(new Key(0, vec(object.getAsJsonArray("vector")), "linear")));
		List<Key> keys = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonObject key = entry.getValue().getAsJsonObject();
			keys.add(new Key(Float.parseFloat(entry.getKey()), vec(key.getAsJsonArray("vector")), key.has("easing") ? key.get("easing").getAsString() : "linear"));
		}
		// Sorted because sample walks the keys in order and stops at the first key time that is
		// not below the sample time.
		keys.sort(Comparator.comparingDouble(Key::time));
		return new Curve(List.copyOf(keys));
	}

	/**
	 * Requires a "bones" object. Each bone gets a rotation curve and a position curve, both empty
	 * when the member is absent.
	 */
	private static Map<String, AnimatedBone> animation(JsonObject animation) {
		Map<String, AnimatedBone> result = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : animation.getAsJsonObject("bones").entrySet()) {
			JsonObject bone = entry.getValue().getAsJsonObject();
			result.put(entry.getKey(), new AnimatedBone(curve(bone.get("rotation")), curve(bone.get("position"))));
		}
		return Map.copyOf(result);
	}

	/**
	 * Reads the first geometry, using its texture size to turn pixel UVs into 0..1. Cubes of zero
	 * size, or with "uv" given as something other than an object, are skipped. A cube with no "uv"
	 * at all throws, and load catches that. The animation file must contain both "open" and
	 * "page1_idle".
	 */
	private static void loadSource(class_3300 manager) throws IOException {
		JsonObject geo = json(manager, "azazel_source_book.geo").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		JsonObject description = geo.getAsJsonObject("description");
		float tw = description.get("texture_width").getAsFloat();
		float th = description.get("texture_height").getAsFloat();
		List<SourceBone> bones = new ArrayList<>();
		for (JsonElement entry : geo.getAsJsonArray("bones")) {
			JsonObject bone = entry.getAsJsonObject();
			// Insertion order is kept so batches are drawn in a stable texture order.
			Map<class_2960, List<Vertex>> batches = new LinkedHashMap<>();
			if (bone.has("cubes")) {
				for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
					JsonObject cubeJson = cubeElement.getAsJsonObject();
					Vector3f size = vec(cubeJson.getAsJsonArray("size"));
					if (size.lengthSquared() == 0 || !cubeJson.get("uv").isJsonObject()) continue;
					Vector3f from = vec(cubeJson.getAsJsonArray("origin"));
					cube(batches, AZ, rotation(cubeJson), from, new Vector3f(from).add(size), cubeJson.getAsJsonObject("uv"), tw, th, true, null);
				}
			}
			List<Batch> geometry = new ArrayList<>();
			batches.forEach((texture, vertices) -> geometry.add(new Batch(texture, List.copyOf(vertices))));
			bones.add(new SourceBone(bone.get("name").getAsString(),
					bone.has("parent") ? bone.get("parent").getAsString() : null,
					vec(bone.getAsJsonArray("pivot")),
					bone.has("rotation") ? vec(bone.getAsJsonArray("rotation")) : new Vector3f(),
					List.copyOf(geometry)));
		}
		JsonObject animations;
		try (var stream = manager.method_14486(id("animations/hollow_harvest/azazel_source_book.animation.json")).orElseThrow(() -> new IOException("Missing original Azazel animation")).method_14482();
				var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			animations = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
		}
		JsonObject open = animations.getAsJsonObject("open");
		sourceOpenLength = open.get("animation_length").getAsFloat();
		sourceOpen = animation(open);
		sourceIdle = animation(animations.getAsJsonObject("page1_idle"));
		sourceBones = List.copyOf(bones);
		// A fresh rig restarts the opening animation.
		openingTicks = 0;
	}

	/**
	 * Clears the mesh, bones and counters first, so a load that fails part way leaves everything
	 * empty and readyForTests false. The guide-book mesh is built in a single batches map, and the
	 * mesh field is only assigned at the very end.
	 */
	private static void load(class_3300 manager) {
		attempted = true;
		mesh = List.of();
		sourceBones = List.of();
		azazelParts = hexereiParts = partCount = 0;
		try {
			loadSource(manager);
			azazelParts = hexereiParts = partCount = 0;
			Map<class_2960, List<Vertex>> batches = new LinkedHashMap<>();
			// Shared by every part: turns the model 90° about X and scales model units by 0.0225.
			Matrix4f root = new Matrix4f().rotateX((float) Math.PI / 2).scale(0.0225f);
			JsonObject geo = json(manager, "azazel_guide_book.geo").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
			JsonObject desc = geo.getAsJsonObject("description");
			float tw = desc.get("texture_width").getAsFloat();
			float th = desc.get("texture_height").getAsFloat();
			// Poses are looked up by parent name, so parents must come first in the file. An
			// unknown parent falls back to identity.
			Map<String, Matrix4f> bones = new HashMap<>();
			// The "rp" bone is opened by +15° about its pivot's Z axis and "lp" by −15°; the
			// hexerei leaves and the overlays use the same angle, so all the parts agree.
			float fold = 15f;
			for (JsonElement element : geo.getAsJsonArray("bones")) {
				JsonObject bone = element.getAsJsonObject();
				String name = bone.get("name").getAsString();
				Matrix4f parent = bone.has("parent") ? bones.get(bone.get("parent").getAsString()) : new Matrix4f();
				Matrix4f pose = new Matrix4f(parent == null ? new Matrix4f() : parent).mul(rotation(bone));
				if (name.equals("rp") || name.equals("lp")) pose.mul(rotate(vec(bone.getAsJsonArray("pivot")), new Vector3f(0, 0, name.equals("rp") ? fold : -fold)));
				bones.put(name, pose);
				if (!bone.has("cubes")) continue;
				for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
					JsonObject cubeJson = cubeElement.getAsJsonObject();
					Vector3f size = vec(cubeJson.getAsJsonArray("size"));
					if (size.lengthSquared() == 0 || !cubeJson.get("uv").isJsonObject()) continue;
					Vector3f from = vec(cubeJson.getAsJsonArray("origin"));
					Vector3f to = new Vector3f(from).add(size);
					// Cube transform order: root, then the (-1, -11.8, 0) shift, then the bone
					// pose, then the cube rotation. drawSource applies the same scale and shift.
					Matrix4f actual = new Matrix4f(root).translate(-1, -11.8f, 0);
					cube(batches, AZ, actual.mul(pose).mul(rotation(cubeJson)), from, to, cubeJson.getAsJsonObject("uv"), tw, th, true, null);
					partCount++;
					azazelParts++;
				}
			}

			// Side −1 takes the back corners and side +1 the cover corners. Each side gets five
			// sheets 0.14 apart starting at 0.3, so layer 4 sits at 0.86, then a wider top page at
			// 1.85. The scale and the −5 Z shift are applied to each model's own coordinates.
			for (int side : new int[] {-1, 1}) {
				Matrix4f leaf = new Matrix4f(root).rotateZ((float) Math.toRadians(side * fold));
				hex(manager, batches, side > 0 ? "cover_corners" : "back_corners",
					new Matrix4f(leaf).translate(0, -0.8f, 0).scale(2.142857f, 1f, 1.6f).translate(0, 0, -5));
				for (int layer = 0; layer < 5; layer++) {
					Matrix4f sheet = new Matrix4f(leaf).translate(0, 0.3f + layer * 0.14f, 0);
					// Turns the back side's sheets 180° so they face the same way as the front.
					if (side < 0) sheet.rotateZ((float) Math.PI);
					hex(manager, batches, "page_blank", sheet.scale(2.142857f, 1f, 1.6f).translate(0, 0, -5));
				}
				Matrix4f top = new Matrix4f(leaf).translate(0, 1.85f, 0);
				if (side < 0) top.rotateZ((float) Math.PI);
				hex(manager, batches, "page_blank", top.scale(2.3615384f, 1f, 1.6f).translate(0, 0, -5));
			}
			hex(manager, batches, "binding", new Matrix4f(root).translate(0, -0.65f, 0).scale(0.9f, 1f, 1.6f).translate(0, 0, -5));
			// Added last, so the coloured boxes end up in the WHITE batch after every textured
			// part.
			overlays(batches, root, fold);
			List<Batch> complete = new ArrayList<>();
			batches.forEach((texture, vertices) -> complete.add(new Batch(texture, List.copyOf(vertices))));
			mesh = List.copyOf(complete);
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger("HollowHarvestCompanion").warn("Could not load supplied book mesh port", e);
			mesh = List.of();
			sourceBones = List.of();
			azazelParts = hexereiParts = partCount = 0;
		}
	}

	private static void hex(class_3300 manager, Map<class_2960, List<Vertex>> batches, String name, Matrix4f transform) throws IOException {
		hex(manager, batches, name, transform, 0);
	}

	/**
	 * Reads models/hollow_harvest/hexerei_<name>.json, with each element rotated about one axis.
	 * An axis other than x, y or z leaves the rotation at zero. Each element counts as one hexerei
	 * part.
	 */
	private static void hex(class_3300 manager, Map<class_2960, List<Vertex>> batches, String name, Matrix4f transform, float thickness) throws IOException {
		JsonObject model = json(manager, "hexerei_" + name);
		JsonObject textures = model.getAsJsonObject("textures");
		for (JsonElement element : model.getAsJsonArray("elements")) {
			JsonObject part = element.getAsJsonObject();
			Matrix4f local = new Matrix4f(transform);
			if (part.has("rotation")) {
				JsonObject spin = part.getAsJsonObject("rotation");
				Vector3f degrees = new Vector3f();
				float angle = spin.get("angle").getAsFloat();
				switch (spin.get("axis").getAsString()) {
					case "x" -> degrees.x = angle;
					case "y" -> degrees.y = angle;
					case "z" -> degrees.z = angle;
				}
				local.mul(rotate(vec(spin.getAsJsonArray("origin")), degrees));
			}
			// Records the DYED batch size before this element, so the recolour below touches only
			// this element's vertices.
			int dyedStart = batches.containsKey(DYED) ? batches.get(DYED).size() : 0;
			Vector3f from = vec(part.getAsJsonArray("from"));
			Vector3f to = vec(part.getAsJsonArray("to"));
			// Stretches a flat element by the thickness; the shorter overload passes 0, which
			// leaves flat elements flat.
			if (thickness > 0 && from.y == to.y) to.y += thickness;
			cube(batches, HEX, local, from, to, part.getAsJsonObject("faces"), 16, 16, false, textures);
			partCount++;
			hexereiParts++;
			// Corner models recolour their dyed faces to the same gold that gold() uses (0.84,
			// 0.65, 0.27).
			if (name.endsWith("corners") && batches.containsKey(DYED)) {
				List<Vertex> vertices = batches.get(DYED);
				for (int i = dyedStart; i < vertices.size(); i++) {
					Vertex v = vertices.get(i);
					vertices.set(i, new Vertex(v.x, v.y, v.z, v.nx, v.ny, v.nz, 0.84f, 0.65f, 0.27f, v.u, v.v));
				}
			}
		}
	}

	/**
	 * Walks the six faces in a fixed order with matching normals and corner lists, skipping any
	 * face that is not listed or has no "uv". Example for geometry UVs with tw = 64: uv [16,0] and
	 * uv_size [8,8] give u from 0.25 to 0.375 and v from 0 to 0.125. Block-model UVs are
	 * [u0,v0,u1,v1] divided by 16.
	 */
	private static void cube(Map<class_2960, List<Vertex>> batches, class_2960 texture, Matrix4f transform, Vector3f from, Vector3f to, JsonObject faces, float tw, float th, boolean isGeometry, JsonObject textures) {
		float x = from.x, y = from.y, z = from.z;
		float X = to.x, Y = to.y, Z = to.z;
		String[] names = {"north", "east", "south", "west", "up", "down"};
		float[][] normals = {{0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
		float[][][] corners = {
			{{X, Y, z}, {x, Y, z}, {x, y, z}, {X, y, z}}, {{X, Y, Z}, {X, Y, z}, {X, y, z}, {X, y, Z}},
			{{x, Y, Z}, {X, Y, Z}, {X, y, Z}, {x, y, Z}}, {{x, Y, z}, {x, Y, Z}, {x, y, Z}, {x, y, z}},
			{{x, Y, z}, {X, Y, z}, {X, Y, Z}, {x, Y, Z}}, {{x, y, Z}, {X, y, Z}, {X, y, z}, {x, y, z}}
		};
		for (int i = 0; i < 6; i++) {
			if (!faces.has(names[i])) continue;
			JsonObject face = faces.getAsJsonObject(names[i]);
			JsonArray uv = face.getAsJsonArray("uv");
			if (uv == null) continue;
			float u0 = uv.get(0).getAsFloat() / tw, v0 = uv.get(1).getAsFloat() / th, u1, v1;
			if (isGeometry) {
				JsonArray size = face.getAsJsonArray("uv_size");
				u1 = u0 + size.get(0).getAsFloat() / tw; v1 = v0 + size.get(1).getAsFloat() / th;
			} else {
				u1 = uv.get(2).getAsFloat() / tw; v1 = uv.get(3).getAsFloat() / th;
			}
			class_2960 atlas = texture;
			// The face's "texture" value has its first character dropped, and the result is looked
			// up in the model's textures. Any target whose path contains "dyed" routes the face to
			// DYED.
			if (!isGeometry && textures != null && textures.get(face.get("texture").getAsString().substring(1)).getAsString().contains("dyed")) atlas = DYED;
			// A face rotation in degrees becomes quarter turns; 180 gives 2. Vertices start white,
			// and hex and box recolour them afterwards.
			emit(batches.computeIfAbsent(atlas, key -> new ArrayList<>()), transform, corners[i], normals[i], new float[][] {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}}, face.has("rotation") ? face.get("rotation").getAsInt() / 90 : 0, 1, 1, 1);
		}
	}

	private static void emit(List<Vertex> out, Matrix4f transform, float[][] corners, float[] faceNormal, float[][] uv, int turn, float r, float g, float b) {
		// Faces whose two corner edges have a cross product below 1e-10 in squared length have
		// zero area and are dropped. One example is a face of a box with a zero-size dimension.
		if (new Vector3f(corners[1]).sub(new Vector3f(corners[0])).cross(new Vector3f(corners[2]).sub(new Vector3f(corners[0]))).lengthSquared() < 1e-10) return;
		Vector3f normal = new Matrix3f(transform).transform(new Vector3f(faceNormal)).normalize();
		// Corners are written from 3 down to 0. The UV index is shifted by the turn count: with
		// turn 1, corner 0 takes uv[3] and corner 1 takes uv[0].
		for (int j = 3; j >= 0; j--) {
			Vector3f v = transform.transformPosition(new Vector3f(corners[j]));
			float[] u = uv[Math.floorMod(j - turn, 4)];
			out.add(new Vertex(v.x, v.y, v.z, normal.x, normal.y, normal.z, r, g, b, u[0], u[1]));
		}
	}

	/**
	 * Builds a unit-UV face set for a w×h×d box centred on (x,y,z). The vertices go through a
	 * scratch map, then are copied into the WHITE batch with the given colour replacing white.
	 */
	private static void box(Map<class_2960, List<Vertex>> batches, Matrix4f transform, float x, float y, float z, float w, float h, float d, float r, float g, float b) {
		Map<class_2960, List<Vertex>> one = new LinkedHashMap<>();
		JsonObject faces = new JsonObject();
		for (String face : List.of("north", "east", "south", "west", "up", "down")) {
			JsonObject data = new JsonObject(); JsonArray uv = new JsonArray();
			for (int value : new int[] {0, 0, 1, 1}) uv.add(value); data.add("uv", uv); faces.add(face, data);
		}
		cube(one, WHITE, transform, new Vector3f(x - w / 2, y - h / 2, z - d / 2), new Vector3f(x + w / 2, y + h / 2, z + d / 2), faces, 1, 1, false, null);
		List<Vertex> out = batches.computeIfAbsent(WHITE, key -> new ArrayList<>());
		for (Vertex v : one.get(WHITE)) out.add(new Vertex(v.x, v.y, v.z, v.nx, v.ny, v.nz, r, g, b, v.u, v.v));
	}
	private static void gold(Map<class_2960, List<Vertex>> batches, Matrix4f transform, float x, float y, float z, float w, float h, float d) { box(batches, transform, x, y, z, w, h, d, 0.84f, 0.65f, 0.27f); }
	private static void dark(Map<class_2960, List<Vertex>> batches, Matrix4f transform, float x, float y, float z, float w, float h, float d) { box(batches, transform, x, y, z, w, h, d, 0.21f, 0.07f, 0.14f); }

	/**
	 * Hand-placed boxes on the two folded leaves, using the same root and fold as the mesh. On the
	 * right leaf, row widths grow by 0.65 per row, from 0.65 for row 0 to 4.55 for row 6.
	 */
	private static void overlays(Map<class_2960, List<Vertex>> batches, Matrix4f root, float fold) {
		Matrix4f left = new Matrix4f(root).rotateZ((float) Math.toRadians(-fold));
		Matrix4f right = new Matrix4f(root).rotateZ((float) Math.toRadians(fold));
		gold(batches, left, -7.5f, -1, 1, 4, 0.11f, 3.7f);
		for (int finger = 0; finger < 4; finger++) gold(batches, left, -9.05f + finger * 1.02f, -1, -2.05f, 0.7f, 0.11f, 2.4f + (finger == 1 ? 0.7f : 0));
		gold(batches, left, -10.05f, -1, 1.1f, 1, 0.11f, 2.2f);
		for (float[] spec : new float[][] {{-7.5f, 0.35f, 1.5f, 0.25f}, {-7.5f, 1.6f, 1.5f, 0.25f}, {-8.15f, 0.98f, 0.25f, 1.3f}, {-6.85f, 0.98f, 0.25f, 1.3f}})
			dark(batches, left, spec[0], -1.07f, spec[1], spec[2], 0.035f, spec[3]);
		for (int row = 0; row < 7; row++) gold(batches, right, 7.5f, -1, -3 + row * 0.72f, 0.65f + row * 0.65f, 0.11f, 0.69f);
		dark(batches, right, 7.5f, -1.07f, -0.05f, 1.8f, 0.035f, 0.55f); gold(batches, right, 7.5f, -1.1f, -0.05f, 0.28f, 0.045f, 0.6f);
		gold(batches, right, 7.5f, -1, -4.5f, 2, 0.11f, 0.42f); gold(batches, right, 7.5f, -1, -5.12f, 1.1f, 0.11f, 1.1f);
		for (int side : new int[] {-1, 1}) {
			gold(batches, right, 7.5f + side * 2.6f, -1, -0.1f, 1.3f, 0.11f, 0.22f); gold(batches, right, 7.5f + side * 0.8f, -1, 2.15f, 0.22f, 0.11f, 1.5f); gold(batches, right, 7.5f + side * 1f, -1, 2.83f, 0.7f, 0.11f, 0.22f);
		}
		for (int link = 0; link < 8; link++) {
			// Links step 0.66 along Z, so link 7 sits at 6.92, and odd links are shifted 0.22
			// along X.
			float z = 2.3f + link * 0.66f, x = 15.7f + link % 2 * 0.22f;
			box(batches, right, x, -1.02f, z, 0.7f, 0.17f, 0.22f, 0.58f, 0.34f, 0.9f);
			box(batches, right, x - 0.24f, -1.02f, z + 0.22f, 0.18f, 0.17f, 0.48f, 0.58f, 0.34f, 0.9f);
			box(batches, right, x + 0.24f, -1.02f, z + 0.22f, 0.18f, 0.17f, 0.48f, 0.58f, 0.34f, 0.9f);
		}
		box(batches, right, 15.8f, -1.03f, 8, 1.5f, 0.5f, 1.9f, 0.62f, 0.61f, 0.7f);
		for (int side : new int[] {-1, 1}) box(batches, right, 15.8f + side * 0.35f, -1.31f, 7.9f, 0.33f, 0.07f, 0.38f, 0.12f, 0.08f, 0.17f);
		for (int tooth = -1; tooth <= 1; tooth++) box(batches, right, 15.8f + tooth * 0.29f, -1.31f, 8.72f, 0.12f, 0.07f, 0.35f, 0.12f, 0.08f, 0.17f);
	}

	/**
	 * Interpolates one of two pairs of player angles depending on the camera option. It is used
	 * only before any tick state exists.
	 */
	private static float yaw(float delta) {
		class_310 client = class_310.method_1551();
		var player = client.field_1724;
		return client.field_1690.method_31044().method_31034() ? class_3532.method_17821(delta, player.field_5982, player.method_36454()) : class_3532.method_17821(delta, player.field_6220, player.field_6283);
	}

	/**
	 * Before the first tick of tracking, the anchor is computed from the interpolated player
	 * position. After that it lerps previous to current, with delta clamped to 0..1.
	 */
	private static class_243 position(float delta) {
		var player = class_310.method_1551().field_1724;
		return followerCurrent == null ? HollowHarvestFollowerMotion.anchor(player.method_30950(delta), player.method_36454(), player.method_17682(), player.field_6012 + delta)
				: followerPrevious.method_35590(followerCurrent, class_3532.method_15363(delta, 0.0f, 1.0f));
	}

	public static class_243 followerPositionForTests(float delta) {
		return visible() ? position(delta) : null;
	}

	/**
	 * Casts a 3-block ray from the eye along the look vector. The target box is 0.5 wide, reaching
	 * 0.23 below and 0.34 above the follower anchor.
	 */
	public static boolean isTargeted() {
		if (!visible()) return false;
		class_310 client = class_310.method_1551();
		var eye = client.field_1724.method_5836(1.0f);
		var end = eye.method_1019(client.field_1724.method_5828(1.0f).method_1021(3.0));
		var anchor = position(1.0f);
		return new class_238(anchor.field_1352 - 0.25, anchor.field_1351 - 0.23, anchor.field_1350 - 0.25,
				anchor.field_1352 + 0.25, anchor.field_1351 + 0.34, anchor.field_1350 + 0.25).method_992(eye, end).isPresent();
	}

	/**
	 * Out-of-range skins give the shared empty stack. Whatever HollowHarvestPumpkinSkins.item
	 * returns is cached and reused on every later call.
	 */
	private static class_1799 followerStack(int skin) {
		if (skin < 0 || skin >= FOLLOWER_STACKS.length) return class_1799.field_8037;
		var cached = FOLLOWER_STACKS[skin];
		if (cached == null) FOLLOWER_STACKS[skin] = cached = HollowHarvestPumpkinSkins.item(skin);
		return cached;
	}

	private static void ensureLoaded() {
		if (!textureReady) {
			// The pixel value -1 sets every bit, so the texture is fully opaque white and vertex
			// colours pass through unchanged.
			class_1011 white = new class_1011(1, 1, true); white.method_4305(0, 0, -1);
			class_310.method_1551().method_1531().method_4616(WHITE, new class_1043(white));
			textureReady = true;
		}
		if (!attempted) load(class_310.method_1551().method_1478());
	}

	private static void drawMesh(class_4587 matrices, class_4597 consumers, int light, boolean reflected) {
		drawBatches(matrices, consumers, light, mesh, reflected);
	}

	/**
	 * Opens one buffer per batch texture. In reflected mode each quad is read as i = 0→3, 1→2,
	 * 2→1, 3→0, 4→7, and so on.
	 */
	private static void drawBatches(class_4587 matrices, class_4597 consumers, int light, List<Batch> batches, boolean reflected) {
		class_4587.class_4665 entry = matrices.method_23760();
		for (Batch batch : batches) {
			class_4588 out = consumers.getBuffer(class_1921.method_23576(batch.texture));
			for (int i = 0; i < batch.vertices.size(); i++) {
				// Reflected drawing reverses each quad's winding so it stays front-facing.
				int index = reflected ? (i / 4) * 4 + 3 - (i % 4) : i;
				Vertex v = batch.vertices.get(index);
				out.method_22918(entry.method_23761(), v.x, v.y, v.z).method_22915(v.r, v.g, v.b, 1)
					.method_22913(v.u, v.v).method_22922(class_4608.field_21444).method_22916(light);
				// Reflected drawing sends a fixed (0,1,0) normal instead of transforming the
				// stored one.
				if (reflected) out.method_22914(0, 1, 0); else out.method_23763(entry.method_23762(), v.nx, v.ny, v.nz);
				out.method_1344();
			}
		}
	}

	/**
	 * Selects the animation by time: open until sourceOpenLength, then idle, sampled at the same
	 * seconds value. Poses build up down the bone list, and each pose is multiplied into both the
	 * position and the normal matrix before drawing.
	 */
	private static void drawSource(class_4587 matrices, class_4597 consumers, int light, float seconds) {
		Map<String, AnimatedBone> animation = seconds < sourceOpenLength ? sourceOpen : sourceIdle;
		Map<String, Matrix4f> poses = new HashMap<>();
		matrices.method_22903();
		try {
			matrices.method_22905(0.0225f, 0.0225f, 0.0225f);
			matrices.method_22904(-1.0, -11.8, 0.0);
			for (SourceBone bone : sourceBones) {
				Matrix4f parent = bone.parent == null ? null : poses.get(bone.parent);
				Matrix4f pose = new Matrix4f(parent == null ? new Matrix4f() : parent);
				var animated = animation.get(bone.name);
				Vector3f rotation = new Vector3f(bone.rotation);
				if (animated != null) {
					// The animated position is applied before the pivot rotation, so it moves the
					// bone and, through its pose, every child.
					pose.translate(animated.position.sample(seconds));
					rotation.add(animated.rotation.sample(seconds));
				}
				pose.mul(rotate(bone.pivot, rotation));
				poses.put(bone.name, pose);
				// Bones without geometry still store a pose, so their children can build on it.
				if (bone.geometry.isEmpty()) continue;
				matrices.method_22903();
				try {
					matrices.method_23760().method_23761().mul(pose);
					matrices.method_23760().method_23762().mul(new Matrix3f(pose));
					drawBatches(matrices, consumers, light, bone.geometry, false);
				} finally {
					matrices.method_22909();
				}
			}
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Draws the follower after entities, at the interpolated anchor relative to the camera.
	 */
	private static void render(WorldRenderContext ctx) {
		if (!visible() || ctx.matrixStack() == null || ctx.consumers() == null) {
			// Zeroed whenever drawing is skipped here, so followerScaleForTests reads 0 while
			// hidden.
			lastFollowerScale = 0;
			return;
		}
		class_310 client = class_310.method_1551();
		float delta = ctx.tickDelta();
		var anchor = position(delta);
		var camera = ctx.camera().method_19326();
		var matrices = ctx.matrixStack();
		double age = client.field_1724.field_6012 + delta;
		int light = class_761.method_23794(client.field_1687, class_2338.method_49638(anchor));
		int skin = HollowHarvestPumpkinSkinsClient.selected(client.field_1724.method_5628());
		// Example: 4 ticks in with delta 0 gives appear 0.5, smoothstep 0.5, and a scale of 0.23.
		float appear = class_3532.method_15363((openingTicks + delta) / APPEAR_TICKS, 0.0f, 1.0f);
		// Smoothstep growth while the follower appears.
		float scale = FOLLOWER_SCALE * appear * appear * (3 - 2 * appear);
		// On a reset tick with delta 0 the scale is 0, so the draw is skipped and not counted.
		if (scale <= 0.001f) return;
		boolean firstPerson = client.field_1690.method_31044().method_31034();
		// The follower yaw is taken as 180 minus the yaw in degrees, then converted to radians.
		float viewYaw = (float) Math.toRadians(180 - (followerCurrent == null ? yaw(delta) : class_3532.method_17821(delta, followerYawPrevious, followerYawCurrent)));
		float viewPitch = 0;
		// In the first-person case the follower turns to face the camera. Yaw comes from the
		// horizontal offset, and pitch from the vertical offset over a divisor floored at 0.1.
		if (firstPerson) {
			var facing = camera.method_1020(anchor);
			viewYaw = (float) Math.atan2(-facing.field_1352, -facing.field_1350);
			viewPitch = (float) Math.atan2(facing.field_1351, Math.max(0.1, facing.method_37267()));
		}
		matrices.method_22903();
		try {
			matrices.method_22904(anchor.field_1352 - camera.field_1352, anchor.field_1351 - camera.field_1351, anchor.field_1350 - camera.field_1350);
			matrices.method_22907(class_7833.field_40716.rotation(viewYaw));
			// Adds a slow sway of up to 2 degrees on two axes, using different rates so the two
			// motions do not line up.
			matrices.method_22907(class_7833.field_40714.rotation(viewPitch + (float) Math.toRadians(Math.sin(age * 0.037) * 2)));
			matrices.method_22907(class_7833.field_40718.rotationDegrees((float) Math.sin(age * 0.045) * 2));
			matrices.method_22905(scale, scale, scale);
			// Skins below 3 use the headsman model. If that model does not draw, the menu head is
			// shifted by half a unit to centre it.
			if (skin < 3) {
				if (!HollowHarvestHeadsmanModel.renderFloatingHead(matrices, ctx.consumers(), light)) {
					matrices.method_22904(-0.5, -0.5, -0.5);
					HollowHarvestNightRenderer.renderMenuHead(skin, matrices, ctx.consumers(), light);
				}
			} else {
				var stack = followerStack(skin);
				if (stack.method_7960()) {
					// Leaves without updating the draw counters; the finally block still pops the
					// matrix.
					return;
				}
				// Skins 15 to 26 and 31 use the same packed light constant as renderReadingBook
				// instead of the world light.
				int headLight = skin >= 15 && skin <= 26 || skin == 31 ? 15728880 : light;
				client.method_1480().method_23178(stack, class_811.field_4315, headLight, class_4608.field_21444, matrices, ctx.consumers(), client.field_1687, client.field_1724.method_5628());
			}
			lastFollowerSkin = skin;
			lastFollowerScale = scale;
			successfulDraws++;
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Pass the screen centre and the space available. It loads on first use, and draws nothing
	 * when the mesh is empty.
	 */
	public static void renderReadingBook(class_332 draw, int cx, int cy, int width, int height, float delta) {
		ensureLoaded();
		if (mesh.isEmpty()) return;
		draw.method_51452();
		// Fits a 0.72 by 0.40 model area into the given space. For example, width 360 and height
		// 160 give min(500, 400) = 400.
		float scale = Math.min(width / 0.72f, height / 0.40f);
		class_4587 matrices = draw.method_51448();
		class_310 client = class_310.method_1551();
		double age = client.field_1724 == null ? 0 : client.field_1724.field_6012 + delta;
		matrices.method_22903();
		try {
			matrices.method_46416(cx, cy, 220.0f);
			// The Y scale is negated, which mirrors the mesh, so drawMesh is called in reflected
			// mode to keep the faces front-facing.
			matrices.method_22905(scale, -scale, scale);
			drawMesh(matrices, draw.method_51450(), 15728880, true);
			draw.method_51452();
			readingDraws++;
		} finally {
			matrices.method_22909();
		}
	}
}
