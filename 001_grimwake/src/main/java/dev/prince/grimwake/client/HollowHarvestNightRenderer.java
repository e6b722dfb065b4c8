/*
 * Renders transformed players on the client as an orbiting pumpkin head with a glowing face, plus
 * a fading trail, drifting embers and a swapped body skin. init registers a receiver whose single
 * packet replaces the identity, dimension, style, ghost and look maps that transformed, ownBody
 * and ownHead read. It also hooks a client tick that runs tickFights for per-player Fight opacity,
 * a world-render pass that draws trails and embers, and this class as a layer on player renderers.
 * Each frame method_4199 calls motion to step the per-player Motion springs, then draws through
 * cube, quad, glow and vertices, which read the static drawAtlas and drawAlpha the caller sets
 * first.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestPumpkinSkins;
import dev.prince.grimwake.HollowHarvestRavens;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1308;
import net.minecraft.class_1569;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_408;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5603;
import net.minecraft.class_5819;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Night of the Hollow Harvest: draws every transformed player as a small ember pumpkin head
 * orbiting the body, plus its trail, embers and the Headsman body skin.
 */
public final class HollowHarvestNightRenderer extends class_3887<class_742, class_591<class_742>> {
	/**
	 * Channel id of the one packet that carries the whole transformation state; see init.
	 */
	private static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_night_visuals");
	/**
	 * Style 0's generated atlas; atlas(style) builds the names for styles 1 and 2, which
	 * ensureTexture registers alongside this one.
	 */
	private static final class_2960 ATLAS = new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_generated.png");
	/**
	 * Entity ids from the latest accepted state packet, replaced as a whole each time.
	 */
	private static final Set<Integer> PLAYERS = new HashSet<>();
	/**
	 * Per entity id, the face style 0 to 2, taken from the packed byte modulo 3.
	 */
	private static final Map<Integer, Integer> STYLES = new HashMap<>();
	/**
	 * Per entity id, the ghost preset 0 to 5; ghostPreset returns -1 for ids not in the latest
	 * packet.
	 */
	private static final Map<Integer, Integer> GHOSTS = new HashMap<>();
	/** Server-decided visibility: bit0 own-body, bit1 own-head. */
	private static final Map<Integer, Integer> LOOKS = new HashMap<>();

	/** True when HIS body is his own rather than the Headsman's. */
	public static boolean ownBody(class_742 player) {
		// Ids missing from the map count as 0, so the Headsman body is the default.
		return (LOOKS.getOrDefault(player.method_5628(), 0) & 1) != 0;
	}

	/** True when HIS head is his own. */
	public static boolean ownHead(class_742 player) {
		return (LOOKS.getOrDefault(player.method_5628(), 0) & 2) != 0;
	}

	/**
	 * Returns -1 rather than 0 for unknown ids, so an absent entry can be told apart from one with
	 * no bits set.
	 */
	public static int lookForTests(class_742 player) {
		return LOOKS.getOrDefault(player.method_5628(), -1);
	}

	public static int ghostPreset(int entityId) {
		return GHOSTS.getOrDefault(entityId, -1);
	}

	/**
	 * The same three checks floating starts with, without its first-person and distance tests.
	 */
	public static boolean ghostly(class_742 player) {
		return transformed(player) && !player.method_5767() && !RaceRenderer.active(player);
	}

	public static double neckHeight(class_742 player) {
		return neck(player);
	}

	/**
	 * Entity id to the UUID the server paired it with; transformed requires the live player's UUID
	 * to match, so a matching entity id alone is not enough.
	 */
	private static final Map<Integer, UUID> IDENTITIES = new HashMap<>();
	/** Dimension in which the synced players are transformed. */
	private static class_2960 realm;
	/**
	 * Atlas that cube and quad sample; callers set it before drawing, and renderMenuHead restores
	 * the previous value afterwards.
	 */
	private static class_2960 drawAtlas = ATLAS;
	/**
	 * initialized stops init from registering twice; textureReady makes ensureTexture build the
	 * atlases only once.
	 */
	private static boolean initialized, textureReady;
	private static long draws, effectParticles;
	private static int lastEffectEmission;

	public HollowHarvestNightRenderer(class_3883<class_742, class_591<class_742>> context) { super(context); }

	/**
	 * Needs a non-null player, a UUID match for its entity id, its dimension equal to realm, and
	 * two further player flags. Before any packet realm is null, so the dimension check fails and
	 * nobody counts as transformed.
	 */
	public static boolean transformed(class_742 player) {
		return player != null && player.method_5667().equals(IDENTITIES.get(player.method_5628()))
			&& player.method_37908().method_27983().method_29177().equals(realm) && player.method_5805() && !player.method_7325();
	}
	public static long drawCountForTests() { return draws; }
	public static long effectParticleCountForTests() { return effectParticles; }
	public static int lastEffectEmissionForTests() { return lastEffectEmission; }

	/**
	 * Builds and registers the three style atlases and the expression atlas on first use;
	 * textureReady is set only after all four are registered.
	 */
	private static void ensureTexture() {
		if (textureReady) return;
		for (int style = 0; style < 3; style++) {
			// Each style atlas is 128 by 16: eight 16-pixel tiles, which cube and quad address as
			// u ranges of one eighth.
			class_1011 atlas = new class_1011(128, 16, true);
			for (int tile = 0; tile < 8; tile++) {
				for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
					// These defaults leave tile 7 opaque white, so a box drawn with tile 7 takes
					// its colour entirely from the vertex colour, as the stem and leaf do.
					int rgb = 0xFFFFFF, alpha = 255;
					// Tiles 0 to 5 are rind: a darker groove every fourth column and a grain
					// offset of -4 to 4 from (x*7 + y*13) % 9 - 4; for x 1, y 0 that is 7 - 4 = 3.
					if (tile < 6) {
						int groove = x % 4 == 0 ? 24 : 0;
						int grain = (x * 7 + y * 13) % 9 - 4;
						rgb = class_3532.method_15340(0x9E + grain - groove, 0, 255) << 16 | class_3532.method_15340(0x43 + grain - groove / 2, 0, 255) << 8 | class_3532.method_15340(0x15 + grain, 0, 255);
						// Tiles 4 and 5 are the -y and +y faces in cube's face order; their colour
						// depends on the distance to the tile border, with a rim two pixels wide.
						if (tile == 4 || tile == 5) {
							int edge = Math.min(Math.min(x, 15 - x), Math.min(y, 15 - y));
							rgb = edge < 2 ? 0x6F3619 : edge % 3 == 0 ? 0x9A4F22 : 0xBD692C;
						}
						// Tile 0 is the front face; carved pixels of this style are darkened into
						// the rind.
						if (tile == 0 && facePixel(x, y, style)) rgb = style == 2 ? 0x405715 : 0x143536;
					} else if (tile == 6) {
						boolean cut = facePixel(x, y, style);
						rgb = cut ? 0xA8FF39 : 0;
						alpha = cut ? 255 : 0;
					}
					// rgb is built as 0xRRGGBB but written with red and blue swapped, red in the
					// low byte and blue in the third, with alpha on top.
					atlas.method_4305(tile * 16 + x, y, alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | rgb >> 16 & 0xFF);
				}
			}
			// Each style gets its own texture id from atlas(style); style 0 uses ATLAS.
			class_310.method_1551().method_1531().method_4616(atlas(style), new class_1043(atlas));
		}
		// The expression atlas is 64 by 16: tiles 0 and 1 are the roar face and its glow, tiles 2
		// and 3 the wince face and its glow, so each spans a quarter of u as method_4199 uses it.
		class_1011 faces = new class_1011(64, 16, true);
		for (int tile = 0; tile < 4; tile++) {
			for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
				int expression = tile < 2 ? 1 : 2;
				boolean cut = expressionPixel(x, y, expression);
				boolean glow = tile % 2 == 1;
				int rgb, alpha = 255;
				if (glow) {
					// A cut pixel whose four neighbours are also cut counts as inner and takes the
					// second colour, while edge pixels keep the first; expressionPixel is false
					// outside the tile, so border pixels always count as edges.
					boolean inner = cut && expressionPixel(x - 1, y, expression) && expressionPixel(x + 1, y, expression)
						&& expressionPixel(x, y - 1, expression) && expressionPixel(x, y + 1, expression);
					rgb = !cut ? 0 : inner ? 0xE1FFAF : 0xA8FF39;
					alpha = cut ? 255 : 0;
				} else {
					int groove = x % 4 == 0 ? 24 : 0;
					int grain = (x * 7 + y * 13) % 9 - 4;
					// Base tiles reuse the rind formula of the style atlases and darken only the
					// cut pixels.
					rgb = cut ? 0x143536
						: class_3532.method_15340(0x9E + grain - groove, 0, 255) << 16 | class_3532.method_15340(0x43 + grain - groove / 2, 0, 255) << 8 | class_3532.method_15340(0x15 + grain, 0, 255);
				}
				faces.method_4305(tile * 16 + x, y, alpha << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | rgb >> 16 & 0xFF);
			}
		}
		class_310.method_1551().method_1531().method_4616(FACES, new class_1043(faces));
		textureReady = true;
	}

	private static boolean expressionPixel(int x, int y, int expression) {
		// Off-tile coordinates are never cut, which the glow neighbour test relies on when it
		// probes one pixel past each edge.
		if (x < 0 || y < 0 || x > 15 || y > 15) return false;
		if (expression == 1) {
			// Expression 1 slants both eyes by rounding (x-3)*.67 and (12-x)*.67: at x 6 the left
			// eye starts at y 3 + round(2.01) = 5. The mouth is a 10 by 5 block with its corners
			// and four pixels notched out.
			boolean l = x >= 3 && x <= 6 && y <= 7 && y >= 3 + Math.round((x - 3) * .67f);
			boolean r = x >= 9 && x <= 12 && y <= 7 && y >= 3 + Math.round((12 - x) * .67f);
			boolean m = y >= 9 && y <= 13 && x >= 3 && x <= 12 && !((y == 9 || y == 13) && (x == 3 || x == 12)) && !(y == 9 && (x == 5 || x == 10)) && !(y == 13 && (x == 7 || x == 8));
			return l || r || m;
		}
		// Any other expression: each eye is five two-pixel rows stepping in and back out, and the
		// mouth is a one-pixel row from x 4 to 11 that alternates between y 11 and 12 with the
		// parity of x.
		int[][] left = {{3, 4}, {4, 5}, {5, 6}, {4, 7}, {3, 8}};
		int[][] right = {{12, 4}, {11, 5}, {10, 6}, {11, 7}, {12, 8}};
		for (int[] p : left) if ((x == p[0] || x == p[0] + 1) && y == p[1]) return true;
		for (int[] p : right) if ((x == p[0] || x == p[0] - 1) && y == p[1]) return true;
		return x >= 4 && x <= 11 && y == 11 + (x % 2);
	}
	/** Skin and emissive layer drawn over a transformed player's body. */
	public static final class_2960 HEADSMAN_SKIN = new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/headsman_player.png");
	public static final class_2960 HEADSMAN_GLOW = new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/headsman_player_glow.png");
	/**
	 * Amplitude of bob, scaled by MODEL_SCALE where motion adds it to the height target.
	 */
	public static final float BOB = 0.05F;
	/**
	 * PUMPKIN is the head cube's edge length in model units.
	 */
	private static final float PUMPKIN = 0.58F, STEM = 0.12F;
	/**
	 * Model-to-block scale shared by toWorld, toModel, neck, the lunge and the ember eye offsets.
	 */
	private static final float MODEL_SCALE = 0.9375F;
	/** Number of body layers swapped to the Headsman skin. */
	private static long skinSwaps;
	public static long skinSwapCountForTests() { return skinSwaps; }
	/** Gentle idle float. */
	public static float bob(float age) { return BOB * (float) Math.sin(age * 0.08D); }
	/** Always zero: the Headsman does not levitate. */
	public static float lift(float age) { return 0.0F; }

	/** Whether the floating head is drawn for this player. */
	public static boolean floating(class_742 player) {
		// Floating needs the player transformed, method_5767 false and RaceRenderer not active for
		// it.
		if (!transformed(player) || player.method_5767() || RaceRenderer.active(player)) {
			return false;
		}
		class_310 client = class_310.method_1551();
		// No floating head in the viewer's own first-person view.
		if (client.method_1560() == player && client.field_1690.method_31044().method_31034()) return false;
		// With no local player there is nothing to measure against, so the head is drawn;
		// otherwise method_5858 must not exceed 48 squared, the same limit tickFights uses.
		return client.field_1724 == null || player.method_5858(client.field_1724) <= 48.0D * 48.0D;
	}

	/** Head position relative to the feet: the live orbit when fresh, else the resting spot beside the body. */
	public static class_243 headOffset(class_742 player, float delta) {
		// Reads a fresh Motion without advancing it, so this returns where the last render left
		// the head.
		Motion m = fresh(player, delta);
		if (m != null) return m.rel;
		// Angle -π/2 minus the body yaw in radians, with the same radius 0.85 and lift 0.15 that
		// motion uses when it creates a Motion, so the head starts where this fallback put it.
		// Body yaw 0 gives sin -1 and cos 0, so the offset is (-0.85, neck + 0.15, 0).
		double a = -Math.PI / 2.0D - Math.toRadians(class_3532.method_17821(delta, player.field_6220, player.field_6283));
		double outward = 0.85D, above = neck(player) + 0.15D;
		return new class_243(Math.sin(a) * outward, above, Math.cos(a) * outward);
	}

	/** Feet-to-stem-top height, for the name tag to clear the pumpkin. */
	public static double stemHeight(class_742 player, float delta) {
		return headOffset(player, delta).field_1351 + 0.3843750059604645D;
	}

	/** The name sits just under the carved face. */
	public static float labelLift(class_742 player, float delta) { return -0.1F; }

	/** {yaw, pitch} for the skull: the pumpkin looks where its pilot looks. */
	public static float[] look(class_742 player, float delta) {
		// The sprung look angles while fresh; otherwise the player's interpolated head yaw and
		// pitch.
		Motion m = fresh(player, delta);
		if (m != null) return new float[] {m.yaw, m.pitch};
		return new float[] {
				class_3532.method_17821(delta, player.field_6259, player.field_6241),
				class_3532.method_16439(delta, player.field_6004, player.method_36455()) };
	}

	/** Generated expression atlas: roar and wince faces, each with its glow tile. */
	private static final class_2960 FACES = new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_faces_generated.png");

	// ------------------------------------------------------------------------
	// The orbiting Headsman.
	// ------------------------------------------------------------------------

	/** Orbit radius around the body, orbit speed in radians per second, and the lift offsets. */
	public static final double ORBIT_RADIUS = 0.85D, ORBIT_SPEED = 0.6283185307179586D,
			ORBIT_LIFT = 0.15D, TRAIL_LIFT = 0.35D,
			RAVEN_WIDEN = 0.32D, RAVEN_RAISE = 0.22D,
			MIN_RADIUS = 0.62D;
	/** Spring frequencies and damping ratios, integrated at fixed 120 Hz steps. */
	public static final float ANG_FREQ = 6.5F, ANG_DAMP = 0.62F,
		POS_FREQ = 7.5F, POS_DAMP = 0.5F,
		LOOK_FREQ = 5.5F, LOOK_DAMP = 0.7F,
		SPIN_FREQ = 5.0F, SPIN_DAMP = 0.3F;
	/**
	 * Extra orbit radius at full attack; motion scales it by MODEL_SCALE, so 0.40625 × 0.9375 ≈
	 * 0.381 blocks.
	 */
	public static final float LUNGE = 0.40625F;
	/**
	 * FACE values are stored in Motion.face; ATTACK and HIT are the event codes react accepts.
	 * EMBER_CAP bounds the shared EMBERS list and TAIL_POINTS each Motion's breadcrumbs.
	 */
	public static final int FACE_CARVED = 0, FACE_ROAR = 1, FACE_WINCE = 2, ATTACK = 0, HIT = 1,
			EMBER_CAP = 64, TAIL_POINTS = 12;

	/**
	 * Per-player orbit state, held in MOTION and advanced only by motion(). t is the clock time of
	 * the last step and dt the step just taken; ang, rad and hgt with their V fields are spring
	 * positions and velocities, and rel, abs and vel the resulting head offset, world position and
	 * velocity.
	 */
	private static final class Motion {
		double t, dt, emberIn, tailIn;
		double ang, angV, rad = ORBIT_RADIUS, radV, hgt, hgtV, orbit, orbitRadius = ORBIT_RADIUS, trail,
			vx, vz, moveAng;
		/** 0 carved, 1 roar, 2 wince. */
		int face, prevFace, lastHurt;
		/**
		 * Event times start at -99 so both envelopes read zero until a real event.
		 */
		double faceAt = -99, atkAt = -99, hitAt = -99;
		float yaw, pitch, yawV, pitchV, spin, spinV, atk, hit;
		/**
		 * Newest point first, at most TAIL_POINTS long.
		 */
		final ArrayDeque<class_243> tail = new ArrayDeque<>();
		class_243 rel = class_243.field_1353, vel = class_243.field_1353, feet = class_243.field_1353, abs = class_243.field_1353;
	}

	/**
	 * One ember, simulated from its spawn state: at age a its position is the start plus velocity
	 * times a, with a small quadratic rise in y; owner is the entity id whose opacity fades it.
	 */
	private record Ember(int owner, double x, double y, double z, double vx, double vy, double vz,
			double born, double life) {}

	/**
	 * Entity id to orbit state; motion() clears the whole map once it grows past 256 entries, and
	 * disconnect clears it too.
	 */
	private static final Map<Integer, Motion> MOTION = new HashMap<>();
	/**
	 * Shared by all players; ember() stops adding at EMBER_CAP and renderEmbers drops expired
	 * entries.
	 */
	private static final List<Ember> EMBERS = new ArrayList<>();
	private static long reactions;
	private static long embersEmitted;
	private static long tailDraws;
	/** Ember and trail palette, from fade to core. */
	public static final int GHOST_CORE = 0x47E135, GHOST_MID = 0x2AB43A, GHOST_FADE = 0x0D8640;
	/**
	 * Matches the combat level tickFights aims for; a fresh reaction lifts that by 0.28 to the
	 * REACT_ALPHA value, and a fully open menu alone gives MENU_ALPHA, since 1 - 0.85 = 0.15.
	 */
	public static final float COMBAT_ALPHA = 0.42F;
	public static final float REACT_ALPHA = 0.7F;
	public static final float MENU_ALPHA = 0.15F;

	public static long reactionCountForTests() { return reactions; }

	public static int emberCountForTests() { return EMBERS.size(); }

	/** Total embers emitted since init. */
	public static long embersEmittedForTests() { return embersEmitted; }

	public static long tailDrawCountForTests() { return tailDraws; }

	public static int faceForTests(class_742 player) {
		Motion m = MOTION.get(player.method_5628());
		return m == null ? -1 : m.face;
	}

	/**
	 * Empty when the player has no Motion; otherwise eight values in a fixed order, with the angle
	 * in degrees.
	 */
	public static double[] orbitForTests(class_742 player) {
		Motion m = MOTION.get(player.method_5628());
		return m == null ? new double[0]
			: new double[] {Math.toDegrees(m.ang), m.rad, m.hgt, m.trail, m.atk, m.hit, m.orbitRadius, m.tail.size()};
	}

	public static double ravenClearanceForTests(class_742 player) {
		Motion m = MOTION.get(player.method_5628());
		// Distance between the head offset and the raven spot, both relative to the feet; NaN when
		// there is no Motion or no perched raven.
		if (m != null && ravenPerched(player)) return m.rel.method_1022(ravenSpot(player, player.field_6283));
		return Double.NaN;
	}

	/** Where a raven sits on the left shoulder, relative to the feet. */
	private static class_243 ravenSpot(class_742 player, float bodyYaw) {
		// A shoulder point in model coordinates mapped through toWorld, then lowered for sneaking
		// and raised by RAVEN_RAISE.
		return toWorld(0.375D, -1.521D, 0.0D, bodyYaw).method_1031(0.0D, sneakDrop(player) + RAVEN_RAISE, 0.0D);
	}

	/** World time in seconds, including the partial tick. */
	private static double clock(class_742 player, float delta) {
		// Ticks plus the partial tick over 20: at tick 2400 with delta 0.5 this gives 120.025 s.
		return (player.method_37908().method_8510() + delta) / 20.0D;
	}

	/** The player's motion state if it was advanced within the last half second. */
	private static Motion fresh(class_742 player, float delta) {
		Motion m = MOTION.get(player.method_5628());
		// Half a second matches the gap after which motion() rebuilds the state, so this never
		// returns a state that motion() would discard.
		return m != null && !(Math.abs(clock(player, delta) - m.t) > 0.5D) ? m : null;
	}

	/** Player-model coordinates to a world offset, for the given body yaw. */
	private static class_243 toWorld(double x, double y, double z, float bodyYaw) {
		// Mirrors x, flips y and scales by MODEL_SCALE, then rotates by 180 minus the body yaw;
		// toModel undoes exactly these steps.
		double t = Math.toRadians(180.0F - bodyYaw);
		double c = Math.cos(t), s = Math.sin(t);
		double lx = -x * MODEL_SCALE, lz = z * MODEL_SCALE;
		return new class_243(lx * c + lz * s, -y * MODEL_SCALE, -lx * s + lz * c);
	}

	/** World offset to player-model coordinates, for the given body yaw. */
	private static class_243 toModel(class_243 w, float bodyYaw) {
		double t = Math.toRadians(180.0F - bodyYaw);
		double c = Math.cos(t), s = Math.sin(t);
		// Applies the transposed rotation, then undoes the mirror, flip and scale, so
		// toModel(toWorld(x, y, z, yaw), yaw) gives back (x, y, z).
		double lx = w.field_1352 * c - w.field_1350 * s;
		double lz = w.field_1352 * s + w.field_1350 * c;
		return new class_243(-lx / MODEL_SCALE, -w.field_1351 / MODEL_SCALE, lz / MODEL_SCALE);
	}

	private static double sneakDrop(class_742 player) {
		// An extra 0.125 drop while method_18276 is true, used by neck, ravenSpot and the
		// model-space head offset.
		return player.method_18276() ? -0.125D : 0.0D;
	}

	/** The neck height above the feet. */
	private static double neck(class_742 player) {
		// Standing this is 1.501 × 0.9375 ≈ 1.407; with method_18276 true it is (1.501 - 0.2625) ×
		// 0.9375 - 0.125 ≈ 1.036.
		return (1.501D - (player.method_18276() ? 0.2625D : 0.0D)) * MODEL_SCALE + sneakDrop(player);
	}

	private static boolean ravenPerched(class_742 player) {
		// motion uses this to widen and raise the orbit on the left and to keep a larger minimum
		// radius there.
		return HollowHarvestRavens.oursNbt(player.method_7356());
	}

	/** Wraps an angle into [-π, π]. */
	private static double wrap(double a) {
		// Java's % keeps the sign of a, giving a value in (-2π, 2π), and one correction brings it
		// into range: 3π/2 becomes -π/2.
		a %= Math.PI * 2.0D;
		if (a > Math.PI) a -= Math.PI * 2.0D;
		else if (a < -Math.PI) a += Math.PI * 2.0D;
		return a;
	}

	private static double lerpAngle(double a, double b, double k) {
		// Goes the short way round: from 170° toward -170° with k 0.5, the wrapped difference is
		// +20°, so the result is 180°, not the 0° a plain blend gives.
		return a + wrap(b - a) * k;
	}

	/** How far the angle points to the player's left side: 1 straight left, 0 at or behind the sides. */
	private static double leftness(double ang, float bodyYaw) {
		// The straight-left angle is π/2 minus the body yaw in radians; the cosine of the offset
		// is squared and clamped, so 0° gives 1, 60° gives 0.25 and 90° or more gives 0.
		double c = Math.cos(wrap(ang - (Math.PI / 2.0D - Math.toRadians(bodyYaw))));
		return c > 0.0D ? c * c : 0.0D;
	}

	/** Attack envelope: rises over 0.2 s, falls over 0.8 s. */
	private static float attackEnvelope(double s) {
		// Zero outside 0 to 1 s; 0.5 at 0.1 s on the rise, 1 at 0.2 s, and 0.5 again at 0.6 s.
		return !(s < 0.0D) && !(s > 1.0D) ? (float) (s < 0.2D ? s / 0.2D : 1.0D - (s - 0.2D) / 0.8D) : 0.0F;
	}

	/** Hit envelope: a sharp rise, then an exponential decay. */
	private static float hitEnvelope(double s) {
		// Zero outside 0 to 1.2 s; reaches 1 at 0.06 s and is exp(-1) ≈ 0.37 at 0.26 s.
		return !(s < 0.0D) && !(s > 1.2D) ? (float) (s < 0.06D ? s / 0.06D : Math.exp(-(s - 0.06D) * 5.0D)) : 0.0F;
	}

	/** Flickering base glow of the eyes. */
	private static float glowBase(double t) {
		// Two sines of different rates around 0.86, so the value stays within 0.75 to 0.97.
		return (float) (0.86D + 0.06D * Math.sin(t * 11.3D) + 0.05D * Math.sin(t * 6.7D + 1.3D));
	}

	/** Reacts to a server-reported attack or hit of a player's Headsman. */
	public static void react(int entityId, int event) {
		class_310 client = class_310.method_1551();
		// Ids that do not resolve to a player in the current world are ignored.
		if (client.field_1687 == null || !(client.field_1687.method_8469(entityId) instanceof class_742 player)) return;
		Fight f = FIGHTS.get(entityId);
		// Stamps both ticks with the current world time, as tickFights does when the hurt counter
		// rises, so the next tick fades toward combat opacity with a full reaction raise.
		if (f != null) f.combatTick = f.reactTick = client.field_1687.method_8510();
		Motion m = MOTION.get(entityId);
		// Uses m.t, the last stepped time, so the envelopes start from zero on the next step.
		if (m != null) react(m, m.t, event, player.field_6283);
	}

	/** Fade → mid → core: one palette for embers and the trail. */
	public static int ghostColor(double k) {
		// Clamped to 0 to 1 and split in halves: below 0.5 it blends fade to mid, above it blends
		// mid to core. k 0.75 gives t 0.5, halfway between mid and core in each channel.
		k = class_3532.method_15350(k, 0.0D, 1.0D);
		int a = k >= 0.5D ? GHOST_MID : GHOST_FADE;
		int b = k >= 0.5D ? GHOST_CORE : GHOST_MID;
		double t = k >= 0.5D ? (k - 0.5D) * 2.0D : k * 2.0D;
		return (int) class_3532.method_16436(t, a >> 16 & 255, b >> 16 & 255) << 16
			| (int) class_3532.method_16436(t, a >> 8 & 255, b >> 8 & 255) << 8
			| (int) class_3532.method_16436(t, a & 255, b & 255);
	}

	/** Per-Headsman combat and menu state that drives its opacity. */
	private static final class Fight {
		/**
		 * Ticks start far in the past so a new Fight is not in combat, and scanTick 0 makes its
		 * first scan run at once.
		 */
		long combatTick = -9999, reactTick = -9999, hostileUntil = -9999, scanTick;
		/**
		 * combat with prevCombat and opacity with prev are this and last tick's values,
		 * interpolated by delta in combatOpacity and opacity. menu moves toward 1 while a facing
		 * point exists, and menuAt keeps the last such point.
		 */
		int lastHurt; float combat = 1, prevCombat = 1, menu, opacity = 1, prev = 1; class_243 menuAt;
	}
	/**
	 * Entity id to Fight; tickFights keeps only the players it saw this tick.
	 */
	private static final Map<Integer, Fight> FIGHTS = new HashMap<>();
	/**
	 * Set through menu() for the local player only; cleared when the world is gone or on
	 * disconnect.
	 */
	private static class_243 menuAnchor;

	/** Sets the point the local player's Headsman turns toward while a menu is open. */
	public static void menu(int entityId, class_243 anchor) {
		class_310 client = class_310.method_1551();
		// Other entity ids are ignored, so only the local player's Headsman turns toward the given
		// point.
		if (client.field_1724 != null && client.field_1724.method_5628() == entityId) menuAnchor = anchor;
	}

	/**
	 * The point the Headsman turns toward, or null: the menu anchor if set, otherwise a point
	 * three blocks ahead of the eyes while any screen other than chat is open.
	 */
	private static class_243 menuFacing(class_310 client) {
		if (client.field_1724 == null) return null;
		// An explicit anchor wins over the open-screen fallback.
		if (menuAnchor != null) return menuAnchor;
		return client.field_1755 != null && !(client.field_1755 instanceof class_408)
			? client.field_1724.method_33571().method_1019(client.field_1724.method_5828(1.0F).method_1021(3.0D)) : null;
	}

	/** Once per tick: update each nearby Headsman's combat and menu state and its opacity. */
	private static void tickFights(class_310 client) {
		// Without a world, all fight state and the anchor are dropped.
		if (client.field_1687 == null) { FIGHTS.clear(); menuAnchor = null; return; }
		long now = client.field_1687.method_8510();
		HashSet<Integer> seen = new HashSet<>();
		for (class_742 player : client.field_1687.method_18456()) {
			if (!transformed(player)) continue;
			// Players beyond 48 blocks by squared distance get no Fight, and lose an existing one
			// at the retainAll below.
			if (client.field_1724 != null && player.method_5858(client.field_1724) > 48.0D * 48.0D) continue;
			Fight f = FIGHTS.computeIfAbsent(player.method_5628(), k -> new Fight());
			seen.add(player.method_5628());
			// A rise in field_6235 since the last tick counts as being hurt and starts both the
			// combat and reaction timers.
			if (player.field_6235 > f.lastHurt) { f.combatTick = now; f.reactTick = now; }
			f.lastHurt = player.field_6235;
			// Every half second, look for hostile mobs within 12 blocks targeting this player.
			if (now >= f.scanTick) {
				// Scans run every ten ticks and a qualifying mob keeps combat on for 15, so a mob
				// found again is renewed before its window runs out.
				f.scanTick = now + 10;
				for (class_1308 mob : client.field_1687.method_8390(
						class_1308.class, player.method_5829().method_1014(12.0D),
						e -> e instanceof class_1569 && e.method_5805() && (e.method_6510() || e.field_6235 > 0))) {
					// A mob counts only if method_18460 with range 12 returns this same player.
					if (client.field_1687.method_18460(mob, 12.0D) == player) f.hostileUntil = now + 15;
				}
			}
			long r = now - f.reactTick;
			// The reaction raise over ticks since reactTick is 1 for ticks 0 to 5, 0.5 at tick 6
			// and 0 from tick 7.
			float raise = r < 5 ? 1.0F : r < 7 ? (7 - r) / 2.0F : 0.0F;
			// In combat for 100 ticks after the last hurt or reaction, or while a hostile mob is
			// recorded.
			boolean combat = now - f.combatTick < 100 || now < f.hostileUntil;
			// The combat target is 0.42, up to 0.70 with a full raise; out of combat it is 1.
			float target = combat ? (0.42F + 0.28F * raise) : 1.0F;
			// Fast drop on a reaction, slower fade-in back to full opacity.
			float tau = target > f.combat ? (raise > 0 ? 0.04F : 0.33F) : (f.combat < 0.80F ? 0.05F : 0.10F);
			f.prevCombat = f.combat;
			// Exponential approach per 0.05 s tick: tau 0.33 closes about 14% of the gap, tau 0.05
			// about 63%.
			f.combat += (target - f.combat) * (1.0F - (float) Math.exp(-0.05D / tau));
			// Snaps the last sliver so combat settles exactly on the target.
			if (Math.abs(target - f.combat) < 0.003F) f.combat = target;
			// Keep the last real anchor so the Headsman does not swing back while the menu closes.
			class_243 menu = player == client.field_1724 ? menuFacing(client) : null;
			if (menu != null) f.menuAt = menu;
			// Closes about 39% of the gap each tick (1 - e^-0.5), and snaps at both ends below.
			f.menu += ((menu != null ? 1 : 0) - f.menu) * (1.0F - (float) Math.exp(-0.5D));
			if (f.menu < 0.003F) f.menu = 0.0F; else if (f.menu > 0.997F) f.menu = 1.0F;
			f.prev = f.opacity;
			// The lower of the combat level and the menu fade; with a fully open menu the menu
			// term is 0.15.
			f.opacity = Math.min(f.combat, 1.0F - 0.85F * f.menu);
		}
		// Removes Fights for players not seen this tick.
		FIGHTS.keySet().retainAll(seen);
	}

	/** This frame's opacity (0-1) of a Headsman. */
	public static float opacity(class_742 player, float delta) { return opacity(player.method_5628(), delta); }

	private static float opacity(int id, float delta) {
		Fight f = FIGHTS.get(id);
		// Players without a Fight are drawn fully opaque.
		return f == null ? 1.0F : class_3532.method_16439(delta, f.prev, f.opacity);
	}

	/** The combat weight (0-1) of one Headsman. */
	public static float combatOpacity(class_742 player, float delta) {
		Fight f = FIGHTS.get(player.method_5628());
		return f == null ? 1.0F : class_3532.method_16439(delta, f.prevCombat, f.combat);
	}

	public static float opacityForTests(class_742 player) {
		Fight f = FIGHTS.get(player.method_5628());
		return f == null ? 1.0F : f.opacity;
	}

	/** Whether the local menu is open right now. */
	public static boolean menuOpenForTests() {
		return menuFacing(class_310.method_1551()) != null;
	}

	/** Per-frame draw alpha: 1 normally, the Headsman's opacity while it is faded. */
	private static float drawAlpha = 1.0F;
	private static long ownHeadDraws;

	/** Translucent layer while faded, cutout otherwise. */
	private static class_1921 shell(class_2960 texture) {
		return drawAlpha < 0.999F ? class_1921.method_23580(texture) : class_1921.method_23578(texture);
	}

	/**
	 * Wraps a buffer source so every vertex alpha is scaled by alpha; method_4199 uses it for item
	 * skins while the Headsman is faded.
	 */
	private record Faded(class_4597 original, float alpha) implements class_4597 {
		@Override public class_4588 getBuffer(class_1921 layer) {
			// The block-atlas solid and cutout item layers switch to the translucent one so the alpha shows.
			class_1921 use = layer != class_4722.method_24074() && layer != class_4722.method_24073() ? layer : class_4722.method_24076();
			return new Sieve(original.getBuffer(use), alpha);
		}
	}

	/** Passes every vertex through, scaling its alpha. */
	private record Sieve(class_4588 to, float alpha) implements class_4588 {
		@Override public class_4588 method_22912(double x, double y, double z) { to.method_22912(x, y, z); return this; }
		/**
		 * Only the colour calls scale alpha; all other calls pass straight through, and each
		 * returns this Sieve so chained calls keep going through it.
		 */
		@Override public class_4588 method_1336(int r, int g, int b, int a) { to.method_1336(r, g, b, (int) (a * alpha)); return this; }
		@Override public class_4588 method_22913(float u, float v) { to.method_22913(u, v); return this; }
		@Override public class_4588 method_22917(int u, int v) { to.method_22917(u, v); return this; }
		@Override public class_4588 method_22921(int u, int v) { to.method_22921(u, v); return this; }
		@Override public class_4588 method_22914(float x, float y, float z) { to.method_22914(x, y, z); return this; }
		@Override public void method_1344() { to.method_1344(); }
		@Override public void method_22901(int r, int g, int b, int a) { to.method_22901(r, g, b, (int) (a * alpha)); }
		@Override public void method_35666() { to.method_35666(); }
		@Override public void method_23919(float x, float y, float z, float red, float green, float blue, float a, float u,
				float v, int overlay, int light, float nx, float ny, float nz) {
			// The bulk vertex call scales its float alpha the same way.
			to.method_23919(x, y, z, red, green, blue, a * alpha, u, v, overlay, light, nx, ny, nz);
		}
	}

	/**
	 * Both events record their time for the envelopes; only HIT also kicks the springs.
	 */
	private static void react(Motion m, double now, int event, float bodyYaw) {
		reactions++;
		if (event == ATTACK) { m.atkAt = now; return; }
		m.hitAt = now;
		// Recoil is an impulse on the springs.
		m.radV += 2.6D; m.hgtV += 0.9D; m.angV += 1.6D;
		m.spinV += 16.0F;
	}

	/**
	 * Advances the player's orbit state to the current frame. Velocity is measured from the
	 * feet position; the springs are stepped at fixed 120 Hz.
	 */
	private static Motion motion(class_742 player, float delta) {
		// Body yaw, look yaw, pitch and feet are all interpolated by delta, so each frame uses a
		// position between the last two ticks.
		double now = clock(player, delta);
		float age = player.field_6012 + delta;
		float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
		float lookYaw = class_3532.method_17821(delta, player.field_6259, player.field_6241);
		float lookPitch = class_3532.method_16439(delta, player.field_6004, player.method_36455());
		class_243 feet = player.method_30950(delta);
		Motion m = MOTION.get(player.method_5628());
		// A new state is made when none exists or the last step was over half a second ago; it
		// starts at rest at the same spot headOffset falls back to, with the look angles copied,
		// so nothing swings in.
		if (m == null || Math.abs(now - m.t) > 0.5D) {
			// Past 256 entries the whole map is reset, not just this entry.
			if (MOTION.size() > 256) MOTION.clear();
			m = new Motion();
			MOTION.put(player.method_5628(), m);
			m.t = now; m.moveAng = m.orbit = m.ang = wrap(-Math.PI / 2.0D - Math.toRadians(bodyYaw));
			m.hgt = neck(player) + ORBIT_LIFT; m.feet = feet; m.yaw = lookYaw; m.pitch = lookPitch;
			// Records the hurt counter now so an earlier hurt does not trigger a hit reaction on
			// the next step.
			m.lastHurt = player.field_6235;
			place(m, feet);
			return m;
		}
		m.dt = now - m.t;
		// A second call in the same frame returns the stored state without stepping, which also
		// keeps dt away from zero in the divisions below.
		if (m.dt <= 0) return m; // same frame, same answer — and never step twice
		m.t = now;
		double dt = m.dt;

		// The same hurt-counter rise that tickFights watches, turned here into a HIT reaction.
		if (player.field_6235 > m.lastHurt) react(m, now, HIT, bodyYaw);
		m.lastHurt = player.field_6235;
		m.atk = attackEnvelope(now - m.atkAt);
		m.hit = hitEnvelope(now - m.hitAt);

		// A jump of more than 8 blocks is a teleport, not a velocity.
		class_243 step = feet.method_1020(m.feet);
		m.feet = feet;
		// 8 squared is 64: a step longer than 8 blocks zeroes velocity instead of being fed in.
		if (step.method_37268() > 64.0D) { m.vx = m.vz = 0; }
		else {
			// Low-pass filter with a 0.15 s time constant: at dt 1/60, k ≈ 0.105.
			double k = 1.0D - Math.exp(-dt / 0.15D); m.vx += (step.field_1352 / dt - m.vx) * k; m.vz += (step.field_1350 / dt - m.vz) * k;
		}
		double speed = Math.hypot(m.vx, m.vz);
		// Trail weight from horizontal speed: 0 up to 0.6 blocks/s, 0.5 at 1.8 and 1 from 3.0. At
		// 3 blocks/s the trailing radius below is 0.95 + 0.48 = 1.43, capped at 2 for higher
		// speeds.
		double want = class_3532.method_15350((speed - 0.6D) / 2.4D, 0.0D, 1.0D);
		// Below 0.3 blocks/s the last heading is kept, so a standing player does not get a jittery
		// direction.
		if (speed > 0.3D) m.moveAng = Math.atan2(m.vx, m.vz);
		// Rises with a 0.30 s time constant and falls with 0.50 s.
		m.trail += (want - m.trail) * (1.0D - Math.exp(-dt / (want > m.trail ? 0.30D : 0.50D)));
		// While trailing or facing a menu, the orbit phase freezes at the current angle.
		Fight fight = FIGHTS.get(player.method_5628());
		double menu = fight != null && fight.menuAt != null ? fight.menu : 0;
		// The free orbit runs at ORBIT_SPEED, π/5 rad/s, one turn every 10 s.
		m.orbit = !(m.trail > 0.3D || menu > 0.5D) ? wrap(m.orbit + ORBIT_SPEED * dt) : m.ang;
		boolean raven = ravenPerched(player);
		// With a raven on the left shoulder the orbit widens and rises on that side; look ahead as well.
		double left = !raven ? 0 : Math.max(leftness(m.ang, bodyYaw), leftness(m.ang + m.angV * 0.25D, bodyYaw)),
			neck = neck(player);
		// On the raven side the radius grows from 0.85 up to 1.17.
		m.orbitRadius = ORBIT_RADIUS + RAVEN_WIDEN * left;
		// Height adds a 0.06 wave at twice the orbit rate plus up to RAVEN_RAISE on the raven
		// side; the trailing targets that follow blend toward a spot behind the heading, offset by
		// 0.25 rad, by the trail weight.
		double orbitHeight = neck + ORBIT_LIFT + 0.06D * Math.sin(2.0D * m.orbit) + RAVEN_RAISE * left;
		// Trailing: swing behind the direction of motion, farther out with speed.
		double angT = lerpAngle(m.orbit, m.moveAng + Math.PI + 0.25D, m.trail),
			radT = class_3532.method_16436(m.trail, m.orbitRadius, Math.min(2.0D, 0.95D + 0.16D * speed)),
			hgtT = class_3532.method_16436(m.trail, orbitHeight, neck + TRAIL_LIFT) + bob(age) * MODEL_SCALE;
		// Blends the angle toward the direction from the menu point to the feet, weighted by the
		// menu fade.
		if (menu > 0) angT = lerpAngle(angT, Math.atan2(feet.field_1352 - fight.menuAt.field_1352, feet.field_1350 - fight.menuAt.field_1350), menu);
		if (m.atk > 0) {
			// Face the look direction and lunge out on an attack.
			angT = lerpAngle(angT, -Math.toRadians(lookYaw), Math.min(1.0D, m.atk * 1.6D));
			// The lunge reaches about 0.381 blocks at full attack, while the head dips by 0.07.
			radT += LUNGE * MODEL_SCALE * m.atk;
			hgtT -= 0.07D * m.atk;
		}

		// Fixed 120 Hz substeps: a 1/60 s frame gives two steps of 1/120 s, and any positive dt
		// gives at least one.
		int steps = Math.max(1, (int) Math.ceil(dt * 120.0D));
		double h = dt / steps;
		for (int i = 0; i < steps; i++) {
			// Each spring follows x'' = freq² (target - x) - 2·damp·freq·x', stepped
			// semi-implicitly: velocity first, then position with the new velocity.
			m.angV += (ANG_FREQ * ANG_FREQ * wrap(angT - m.ang) - 2 * ANG_DAMP * ANG_FREQ * m.angV) * h;
			m.ang = wrap(m.ang + m.angV * h);
			// Keep clear of a perched raven on the left.
			double floor = MIN_RADIUS + (raven ? 0.55D * leftness(m.ang, bodyYaw) : 0);
			m.radV += (POS_FREQ * POS_FREQ * (radT - m.rad) - 2 * POS_DAMP * POS_FREQ * m.radV) * h;
			m.rad += m.radV * h;
			// Clamping also cancels inward velocity so the spring cannot push through the floor,
			// which is 0.62 and rises to 1.17 straight left of a perched raven.
			if (m.rad < floor) { m.rad = floor; m.radV = Math.max(0, m.radV); }
			m.hgtV += (POS_FREQ * POS_FREQ * (hgtT - m.hgt) - 2 * POS_DAMP * POS_FREQ * m.hgtV) * h;
			m.hgt += m.hgtV * h;
			// The yaw error is wrapped through method_15393 so the head turns the short way; pitch
			// is not wrapped.
			m.yawV += (float) ((LOOK_FREQ * LOOK_FREQ * class_3532.method_15393(lookYaw - m.yaw) - 2 * LOOK_DAMP * LOOK_FREQ * m.yawV) * h);
			m.yaw += (float) (m.yawV * h);
			m.pitchV += (float) ((LOOK_FREQ * LOOK_FREQ * (lookPitch - m.pitch) - 2 * LOOK_DAMP * LOOK_FREQ * m.pitchV) * h);
			m.pitch += (float) (m.pitchV * h);
			// Spin springs back toward zero; only the kick from react disturbs it.
			m.spinV += (float) ((-SPIN_FREQ * SPIN_FREQ * m.spin - 2 * SPIN_DAMP * SPIN_FREQ * m.spinV) * h);
			m.spin += (float) (m.spinV * h);
		}
		// Re-wrapped so yaw does not grow without bound over many turns.
		m.yaw = class_3532.method_15393(m.yaw);
		place(m, feet);

		m.tailIn -= dt; // a breadcrumb per twentieth of a second, not per frame
		if (m.tailIn <= 0) {
			// Twelve points at 0.05 s each keep about 0.6 s of path.
			m.tailIn = 0.05D;
			m.tail.addFirst(m.abs);
			while (m.tail.size() > TAIL_POINTS) m.tail.removeLast();
		}

		// Wince wins over roar, and each holds only while its envelope is above its threshold.
		int face = m.hit > 0.04F ? FACE_WINCE : m.atk > 0.10F ? FACE_ROAR : FACE_CARVED;
		// prevFace and faceAt let method_4199 keep the old face and dim the glow briefly after a
		// change.
		if (face != m.face) { m.prevFace = m.face; m.face = face; m.faceAt = now; }
		return m;
	}

	private static void place(Motion m, class_243 feet) {
		// Polar to offset with x = sin·rad and z = cos·rad; vel is the time derivative of that
		// offset from the spring velocities.
		double s = Math.sin(m.ang), c = Math.cos(m.ang);
		m.rel = new class_243(s * m.rad, m.hgt, c * m.rad);
		m.vel = new class_243(c * m.rad * m.angV + s * m.radV, m.hgtV, -s * m.rad * m.angV + c * m.radV);
		// abs is the world position that the trail records as a breadcrumb.
		m.abs = feet.method_1019(m.rel);
	}

	// ---- Embers -------------------------------------------------------------

	private static void ember(class_742 player, Motion m, float delta) {
		// Counts down by the last step, so frames that did not step never emit.
		m.emberIn -= m.dt;
		if (m.emberIn > 0) return;
		class_5819 random = player.method_6051();
		double interval = 0.3D;
		// The next ember comes after 0.21 to 0.39 s, twice as long while the Headsman is faded.
		m.emberIn = interval * (0.7D + 0.6D * random.method_43058())
			* (opacity(player, delta) < 0.99F ? 2.0D : 1.0D);
		// The timer is reset before this check, so a full list does not cause a burst once space
		// frees.
		if (EMBERS.size() >= EMBER_CAP) return;
		double yaw = Math.toRadians(m.yaw), pitch = Math.toRadians(m.pitch);
		// Head basis from the sprung yaw and pitch; up is the cross product of right and forward.
		class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
		class_243 right = new class_243(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
		class_243 up = right.method_1036(forward);
		// Spawn at one of the two eyes.
		class_243 eye = player.method_30950(delta).method_1019(m.rel).method_1019(forward.method_1021(0.271875D))
			.method_1019(right.method_1021((random.method_43056() ? 0.109D : -0.109D) * MODEL_SCALE))
			.method_1019(up.method_1021(0.06749999999999999D));
		// Mostly upward drift of 2.2 to 3.6 over 16, with smaller random sideways and forward
		// parts on the same scale.
		class_243 v = right.method_1021((random.method_43058() * 1.2D - 0.6D) / 16.0D)
			.method_1031(0, (2.2D + 1.4D * random.method_43058()) / 16.0D, 0)
			.method_1019(forward.method_1021((random.method_43058() - 0.4D) / 16.0D));
		// born uses the Motion clock, and life is 1.0 to 1.6 s.
		EMBERS.add(new Ember(player.method_5628(), eye.field_1352, eye.field_1351, eye.field_1350, v.field_1352, v.field_1351, v.field_1350, m.t, 1.0D + 0.6D * random.method_43058()));
		embersEmitted++;
	}

	private static void renderEmbers(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		// Nothing to draw and no Motion that could have a trail.
		if (EMBERS.isEmpty() && MOTION.isEmpty()) return;
		if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) {
			// Without a world or buffers the embers are discarded rather than kept for later.
			EMBERS.clear();
			return;
		}
		double now = (client.field_1687.method_8510() + context.tickDelta()) / 20.0D;
		// Camera-relative coordinates.
		class_243 camera = context.camera().method_19326();
		Quaternionf rot = context.camera().method_23767();
		// Camera right and up vectors, so each ember quad faces the camera.
		Vector3f right = new Vector3f(1, 0, 0).rotate(rot), up = new Vector3f(0, 1, 0).rotate(rot);
		class_4588 buffer = context.consumers().getBuffer(class_1921.method_23593());
		Matrix4f matrix = context.matrixStack().method_23760().method_23761();
		for (var entry : MOTION.entrySet()) {
			Motion m = entry.getValue();
			// Trails only for heads stepped within the last 0.15 s, with at least three
			// breadcrumbs, and only while Performance.effects() is positive.
			if (Math.abs(now - m.t) > 0.15D || m.tail.size() < 3 || Performance.effects() <= 0) continue;
			// Drawn while trailing or moving fast.
			double strength = Math.max(m.trail, class_3532.method_15350((m.vel.method_1033() - 1.0D) / 3.0D, 0.0D, 1.0D))
				* opacity(entry.getKey(), context.tickDelta());
			// Strength is the larger of the trail weight and a speed term that is 0 at 1 block/s
			// and 1 at 4 (0.5 at 2.5), then scaled by opacity; faint trails are skipped.
			if (strength < 0.03D) continue;
			List<class_243> pts = new ArrayList<>();
			// The current head position leads, followed by the breadcrumbs newest first, so tail
			// always gets at least four points.
			pts.add(m.abs.method_1020(camera));
			for (class_243 p : m.tail) pts.add(p.method_1020(camera));
			tail(buffer, matrix, pts, strength);
			tailDraws++;
		}
		// Drops embers past their life, and any born more than a second after now, which happens
		// if the clock goes back.
		EMBERS.removeIf(e -> now - e.born > e.life || now < e.born - 1.0D);
		for (Ember e : EMBERS) {
			// k runs from 1 at birth to 0 at the end of life.
			double a = Math.max(0.0D, now - e.born), k = 1.0D - a / e.life;
			// Simulated in world space, then shifted relative to the camera.
			double x = e.x + e.vx * a - camera.field_1352, y = e.y + e.vy * a + 0.0188D * a * a - camera.field_1351, z = e.z + e.vz * a - camera.field_1350;
			// Half-size 0.032 at birth, shrinking to half that by the end.
			float size = (float) (0.032D * (0.5D + 0.5D * k));
			int rgb = ghostColor(0.35D + 0.65D * k);
			// Fades with age and with the owner's current opacity.
			int alpha = (int) (230.0D * k * opacity(e.owner, context.tickDelta()));
			float[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
			// Each quad is emitted twice, the second time in reverse order, so it shows from both
			// sides.
			for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
				float[] p = c[side == 0 ? i : 3 - i];
				float px = p[0] * size, py = p[1] * size;
				buffer.method_22918(matrix, (float) x + right.x * px + up.x * py,
						(float) y + right.y * px + up.y * py, (float) z + right.z * px + up.z * py)
					.method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
			}
		}
	}

	/** The trail: a double-sided ribbon that narrows and fades toward its tail. */
	private static void tail(class_4588 buffer, Matrix4f m, List<class_243> pts, double strength) {
		int n = pts.size();
		class_243[] sides = new class_243[n];
		for (int i = 0; i < n; i++) {
			class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1))),
					s = dir.method_1036(pts.get(i));
			double len = s.method_1033();
			// A degenerate side collapses to zero width; otherwise the half-width goes from 0.14
			// at the head to 0.02 at the end.
			sides[i] = len < 1e-6D ? class_243.field_1353
				: s.method_1021((0.02D + 0.12D * (1.0D - i / (n - 1.0D))) / len);
		}
		for (int i = 1; i < n; i++) {
			// Quadratic taper of the alpha toward the tail.
			double k0 = 1.0D - (i - 1) / (n - 1.0D), k1 = 1.0D - i / (n - 1.0D);
			// 81.6 is 0.32 × 255: at full strength the ribbon starts at alpha 81 and falls with
			// the square of k.
			int a0 = (int) (81.60000000000001D * strength * k0 * k0), a1 = (int) (81.60000000000001D * strength * k1 * k1);
			// Once the leading alpha rounds to zero every later one does too, so drawing stops.
			if (a0 <= 0) break;
			class_243 p = pts.get(i - 1), q = pts.get(i);
			// Quad from both segment ends pushed out to either side.
			class_243[] quad = {p.method_1020(sides[i - 1]), q.method_1020(sides[i]), q.method_1019(sides[i]), p.method_1019(sides[i - 1])};
			int[] alpha = {a0, a1, a1, a0};
			int[] rgb = {ghostColor(k0), ghostColor(k1), ghostColor(k1), ghostColor(k0)};
			for (int side = 0; side < 2; side++) for (int j = 0; j < 4; j++) {
				int v = side == 0 ? j : 3 - j;
				buffer.method_22918(m, (float) quad[v].field_1352, (float) quad[v].field_1351, (float) quad[v].field_1350)
					.method_1336(rgb[v] >> 16 & 255, rgb[v] >> 8 & 255, rgb[v] & 255, alpha[v]).method_1344();
			}
		}
	}

	// ---- The skin -----------------------------------------------------------

	/** Swaps the player's own skin layers to the Headsman skin for a transformed player. */
	public static class_4597 skinned(class_742 player, class_4597 original) {
		// Returned unchanged for null, untransformed or own-body players, and when the source is
		// already a HeadsmanSkin, so it is never wrapped twice.
		return player == null || !transformed(player) || original instanceof HeadsmanSkin || ownBody(player)
			? original : new HeadsmanSkin(original, player.method_3117());
	}

	private record HeadsmanSkin(class_4597 original, class_2960 skin) implements class_4597 {
		@Override public class_4588 getBuffer(class_1921 layer) {
			// Compares the layer with seven layer factories built on the player's own skin and
			// returns the same factory built on HEADSMAN_SKIN.
			class_1921 swap = layer == class_1921.method_23580(skin) ? class_1921.method_23580(HEADSMAN_SKIN)
				: layer == class_1921.method_23578(skin) ? class_1921.method_23578(HEADSMAN_SKIN)
				: layer == class_1921.method_23572(skin) ? class_1921.method_23572(HEADSMAN_SKIN)
				: layer == class_1921.method_23576(skin) ? class_1921.method_23576(HEADSMAN_SKIN)
				: layer == class_1921.method_23689(skin) ? class_1921.method_23689(HEADSMAN_SKIN)
				: layer == class_1921.method_29379(skin) ? class_1921.method_29379(HEADSMAN_SKIN)
				: layer == class_1921.method_23287(skin) ? class_1921.method_23287(HEADSMAN_SKIN) : null;
			// Layers not built from the player's skin pass through untouched.
			if (swap == null) return original.getBuffer(layer);
			skinSwaps++;
			return original.getBuffer(swap);
		}
	}

	/** The face atlas for a style, cycling non-negatively. */
	public static class_2960 faceAtlas(int style) { ensureTexture(); return atlas(Math.floorMod(style, 3)); }

	public static void init() {
		// Later calls return at once, so receivers and listeners are registered only once.
		if (initialized) return;
		initialized = true;
		HollowHarvestHeadsmanModel.initialize();
		// The whole state arrives in one packet; a malformed packet is dropped entirely.
		ClientPlayNetworking.registerGlobalReceiver(STATE, (client, handler, buffer, sender) -> {
			try {
				// Size and count limits bound the work per packet before any entries are read.
				if (buffer.readableBytes() > 4096) return;
				class_2960 nextRealm = buffer.method_10810();
				int count = buffer.method_10816();
				if (count < 0 || count > 128) return;
				Map<Integer, Integer> next = new HashMap<>();
				Map<Integer, UUID> identities = new HashMap<>();
				Set<UUID> seen = new HashSet<>();
				for (int i = 0; i < count; i++) {
					int id = buffer.method_10816();
					UUID uuid = buffer.method_10790();
					int style = buffer.readUnsignedByte();
					// Drops the whole packet on a negative id, a byte above 71, a repeated id or a
					// repeated UUID.
					if (id < 0 || style > 71 || next.put(id, style) != null || !seen.add(uuid)) return;
					identities.put(id, uuid);
				}
				// Leftover bytes also reject the packet.
				if (buffer.isReadable()) return;
				// Parsing runs in the receiver; the maps are only replaced inside client.execute.
				client.execute(() -> {
					// Skips the update if the connection has changed since the packet arrived.
					if (client.method_1562() != handler) return;
					realm = nextRealm;
					PLAYERS.clear();
					PLAYERS.addAll(next.keySet());
					STYLES.clear();
					GHOSTS.clear();
					LOOKS.clear();
					// Packed byte: face style, ghost preset, look bits.
					for (var e : next.entrySet()) {
						// Byte 41 gives face style 41 % 3 = 2, ghost preset 41 / 3 % 6 = 1 and
						// look bits 41 / 18 = 2, own head; the limit of 71 keeps the look value
						// within 0 to 3.
						STYLES.put(e.getKey(), e.getValue() % 3);
						GHOSTS.put(e.getKey(), e.getValue() / 3 % 6);
						LOOKS.put(e.getKey(), e.getValue() / 18);
					}
					IDENTITIES.clear();
					IDENTITIES.putAll(identities);
				});
			} catch (RuntimeException ignored) { }
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Ending the connection clears the synced state, motion, embers, fights and the menu
			// anchor.
			PLAYERS.clear();
			STYLES.clear();
			GHOSTS.clear();
			IDENTITIES.clear();
			realm = null;
			MOTION.clear();
			EMBERS.clear();
			FIGHTS.clear();
			menuAnchor = null;
		});
		// Trails and embers are drawn after entities, in camera-relative world coordinates.
		WorldRenderEvents.AFTER_ENTITIES.register(HollowHarvestNightRenderer::renderEmbers);
		// Per-tick combat state from the players' own hurt flags, and the per-tick emission counter reset.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Resets lastEffectEmission each client tick before fights update.
			lastEffectEmission = 0;
			tickFights(client);
		});
		HollowHarvestGhostFxClient.initialize();
		LivingEntityFeatureRendererRegistrationCallback.EVENT
			.register((type, renderer, helper, context) -> {
				// Adds this layer to each player renderer.
				if (renderer instanceof class_1007 playerRenderer) {
					helper.register(new HollowHarvestNightRenderer((class_3883) playerRenderer));
				}
			});
	}

	private static class_2960 atlas(int style) {
		// Styles 1 and 2 get their own ids, matching what ensureTexture registers.
		return style == 0 ? ATLAS : new class_2960("grimwake_reborn", "textures/hollow_harvest/night_pumpkin_" + style + "_generated.png");
	}

	/** Draws the pumpkin head as a unit block, for inventory and menu previews. */
	public static void renderMenuHead(int style, class_4587 matrices, class_4597 consumers, int light) {
		// The atlases must exist before drawAtlas points at one.
		ensureTexture();
		class_2960 previous = drawAtlas;
		// floorMod keeps negative styles in range: -1 maps to 2.
		drawAtlas = atlas(Math.floorMod(style, 3));
		matrices.method_22903();
		try {
			matrices.method_22904(0.5D, 0.5D, 0.5D);
			// The head geometry treats negative y as up, as renderAtHead shows with the stem at
			// the most negative y, so the preview flips Y about the block centre.
			matrices.method_22905(1.0F, -1.0F, 1.0F);
			cube(matrices, consumers, light, -0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, 0xFFFFFF, 0);
			// Glow tile 6 sits 0.0005 in front of the front face at full-bright light.
			quad(matrices, consumers, 0xF000F0, -0.5F, -0.5F, -0.5005F, 1.0F, 1.0F, 0xFFFFFF, 6);
			// The stem uses tile 7, tinted by its colour.
			cube(matrices, consumers, light, -0.065F, -0.68F, -0.055F, 0.13F, 0.18F, 0.11F, 0x56341C, 7);
		} finally {
			matrices.method_22909();
			// Restored in finally so a failed draw does not leave the preview atlas active.
			drawAtlas = previous;
		}
	}

	/** Always false: nothing is drawn in world space here. */
	public static boolean renderWorld(
		class_742 player, float yaw, float delta, class_4587 matrices, class_4597 consumers, int light
	) { return false; }

	/** The static pumpkin head, drawn at the head position. */
	public static void renderAtHead(class_4587 matrices, class_4597 consumers, int light, float age) {
		// Same layout as the floating head at 0.58 size, using whichever drawAtlas is current.
		cube(matrices, consumers, light, -0.29F, -0.59F, -0.29F, 0.58F, 0.58F, 0.58F, 0xFFFFFF, 0);
		quad(matrices, consumers, 0xF000F0, -0.29F, -0.59F, -0.2905F, 0.58F, 0.58F, 0xFFFFFF, 6);
		cube(matrices, consumers, light, -0.04F, -0.69F, -0.035F, 0.065F, 0.12F, 0.065F, 0x56341C, 7);
		cube(matrices, consumers, light, -0.09F, -0.615F, -0.06F, 0.15F, 0.035F, 0.12F, 0x663719, 7);
	}

	private static boolean facePixel(int x, int y, int style) {
		// Style 1: square 4 by 4 eyes and a three-row mouth whose top and bottom rows skip every
		// third column.
		if (style == 1)
			return y >= 4 && y <= 7 && ((x >= 3 && x <= 6) || (x >= 9 && x <= 12))
				|| (y >= 10 && y <= 12 && x >= 3 && x <= 12 && (y == 11 || x % 3 != 0));
		// Style 2: eyes cut diagonally on opposite corners and a mouth whose outer rows keep only
		// even columns.
		if (style == 2) return y >= 4 && y <= 7 && ((x >= 3 && x <= 6 && x + y >= 9) || (x >= 9 && x <= 12 && x - y <= 7))
			|| y >= 10 && y <= 12 && x >= 2 && x <= 13 && (y == 11 || x % 2 == 0);
		// Style 0 and any other value: eyes trimmed along one diagonal and a 12-wide mouth with
		// three notches in its top and bottom rows.
		boolean left = x >= 3 && x <= 6 && y >= 4 && y <= 7 && x + y >= 8;
		boolean right = x >= 9 && x <= 12 && y >= 3 && y <= 7 && x - y <= 8;
		boolean mouth = y >= 10 && y <= 12 && x >= 2 && x <= 13 && !(y == 10 && (x == 4 || x == 8 || x == 12)) && !(y == 12 && (x == 3 || x == 7 || x == 11));
		return left || right || mouth;
	}

	@Override
	public void method_4199(class_4587 matrices, class_4597 consumers, int light, class_742 player, float limb, float speed, float delta, float age, float yaw, float pitch) {
		// Ravens are drawn for every player, transformed or not, before any early return.
		HollowHarvestRavensClient.render(method_17165(), matrices, consumers, light, player, age, delta);
		if (!transformed(player)) {
			// Untransformed players with the human look get the soul aura around the body.
			if (HollowHarvestHumanAppearance.active(player) && Performance.effects() > 0) {
				class_310 client = class_310.method_1551();
				// Skipped in the viewer's own first-person view.
				if (client.method_1560() == player && client.field_1690.method_31044().method_31034()) return;
				ensureTexture();
				// The aura samples style 0's atlas.
				drawAtlas = atlas(0);
				matrices.method_22903();
				try {
					// Places the aura in the frame of the field_3391 part.
					method_17165().field_3391.method_22703(matrices);
					HollowHarvestSoulAura.render(matrices, consumers, drawAtlas, age + delta, 0.30F, 0.36F, 0.17F, true);
				} finally { matrices.method_22909(); }
			}
			return;
		}
		// Transformed but hidden, too far or in first person: nothing more is drawn.
		if (!floating(player)) return;
		ensureTexture();
		int style = STYLES.getOrDefault(player.method_5628(), 0);
		drawAtlas = atlas(style);
		class_591<class_742> model = method_17165();
		if (!ownBody(player)) {
			// Without its own body, an extra full-bright pass of the whole model with
			// HEADSMAN_GLOW is added.
			model.method_2828(matrices, consumers.getBuffer(class_1921.method_23026(HEADSMAN_GLOW)), 0xF000F0, class_4608.field_21444, 1, 1, 1, 1);
		}
		float bodyYaw = class_3532.method_17821(delta, player.field_6220, player.field_6283);
		// Steps the orbit once per frame; now is the Motion clock.
		Motion m = motion(player, delta);
		double now = m.t;
		// The pumpkin's inside never gets darker than block light 12.
		int inner = class_765.method_23687(Math.max(class_765.method_24186(light), 0x0C), class_765.method_24187(light));
		// Shared with cube, quad, vertices and shell for this draw, and reset to 1 in finally.
		drawAlpha = opacity(player, delta);
		matrices.method_22903();
		try {
			// Orbit offset, converted into model space above the neck.
			class_243 at = toModel(m.rel.method_1023(0, sneakDrop(player), 0), bodyYaw).method_1031(0, 1.501D, 0);
			matrices.method_22904(at.field_1352, at.field_1351, at.field_1350);
			// Head velocity in the head's yaw frame gives a sideways bank clamped to ±0.55, also
			// leaning by half the spin, and a forward tilt clamped to ±0.3.
			class_243 drift = toModel(m.vel, m.yaw);
			float bank = -class_3532.method_15363((float) drift.field_1352 * 16F * 0.015F, -0.55F, 0.55F) - m.spin * 0.5F;
			float tilt = class_3532.method_15363((float) drift.field_1350 * 16F * 0.01F, -0.3F, 0.3F);
			// Yaw is relative to the body plus 0.35 of the spin, converted to degrees and back;
			// pitch gains up to 0.25 rad during an attack.
			matrices.method_22907(new Quaternionf().rotationYXZ(
				((class_3532.method_15393(m.yaw - bodyYaw) + m.spin * 0.35F * 57.295776F) * 0.017453292F),
				m.pitch * 0.017453292F + 0.25F * m.atk + tilt, bank));
			// With its own head the player's head replaces the pumpkin, skin item, face and
			// embers.
			if (ownHead(player)) {
				drawOwnHead(player, model, matrices, consumers, light);
			} else {
				// Shifts down by half the pumpkin size, the frame the carved cube and face quads
				// are placed in.
				matrices.method_46416(0, PUMPKIN / 2F, 0);
			// A chosen skin item replaces the carved pumpkin; faded draws go through the alpha wrapper.
			if (!skin(player, matrices, drawAlpha < 0.999F ? new Faded(consumers, drawAlpha) : consumers, inner)) {
			cube(matrices, consumers, inner, -PUMPKIN / 2F, -0.59F, -PUMPKIN / 2F, PUMPKIN, PUMPKIN, PUMPKIN, 0xFFFFFF, 0);
			// Keep the old face for 70 ms after a change, and dim the glow for 140 ms.
			int face = now - m.faceAt < 0.07D ? m.prevFace : m.face;
			float dip = now - m.faceAt < 0.14D ? 0.35F : 1.0F;
			float level = glowBase(now) * dip + 0.55F * m.atk;
			// A strong hit forces 1.4, which glow draws as a second overbright pass.
			if (m.hit > 0.5F) level = 1.4F;
			level *= drawAlpha;
			if (face == FACE_CARVED) {
				// Carved face: the tile 6 cutout, then glow from the same u range, 0.75 to 0.875.
				quad(matrices, consumers, 0xF000F0, -PUMPKIN / 2F, -0.59F, -0.2905F, PUMPKIN, PUMPKIN, 0xFFFFFF, 6);
				glow(matrices, consumers, drawAtlas, 0.75F, 0.875F, -PUMPKIN / 2F, -0.59F, -0.2925F, PUMPKIN, PUMPKIN, level);
			} else {
				// Roar uses u 0 to 0.5 of the expression atlas and wince 0.5 to 1; in each, the
				// first quarter is the base tile and the second the glow tile.
				float u = face == FACE_ROAR ? 0F : 0.5F;
				// Base face, cutout glow and glow pass sit at z -0.2903, -0.2905 and -0.2925, each
				// a little further out from the cube's front at -0.29.
				vertices(consumers.getBuffer(shell(FACES)), matrices, inner, front(-PUMPKIN / 2F, -0.59F, -0.2903F, PUMPKIN, PUMPKIN), 0xFFFFFF, u, 0F, u + .25F, 1F, 0, 0, -1);
				vertices(consumers.getBuffer(shell(FACES)), matrices, 0xF000F0, front(-PUMPKIN / 2F, -0.59F, -0.2905F, PUMPKIN, PUMPKIN), 0xFFFFFF, u + .25F, 0F, u + .5F, 1F, 0, 0, -1);
				glow(matrices, consumers, FACES, u + .25F, u + .5F, -PUMPKIN / 2F, -0.59F, -0.2925F, PUMPKIN, PUMPKIN, level);
			}
			// Stem and leaf.
			cube(matrices, consumers, inner, -0.04F, -0.69F, -0.035F, 0.065F, 0.12F, 0.065F, 0x56341C, 7);
			cube(matrices, consumers, inner, -0.09F, -0.615F, -0.06F, 0.15F, 0.035F, 0.12F, 0x663719, 7);
			// Embers only within 32 blocks of the camera.
			class_310 client = class_310.method_1551();
			// Emits only when this frame stepped and Performance.effects() is positive.
			if (m.dt > 0 && Performance.effects() > 0 && client.field_1773 != null
					&& client.field_1773.method_19418().method_19326().method_1025(player.method_19538()) <= 32 * 32) ember(player, m, delta);
			}
			}
		} finally {
			matrices.method_22909();
			// Reset so later draws that read drawAlpha are opaque.
			drawAlpha = 1.0F;
		}
		// Counted only for floating transformed players that reach the draw.
		draws++;
	}

	/** Draws the player's own head (and hat layer, if shown) in place of the pumpkin. */
	private static void drawOwnHead(class_742 player, class_591<class_742> model, class_4587 matrices, class_4597 consumers, int light) {
		// Bypass the Headsman skin swap so the player's real skin is used.
		class_4597 real = consumers instanceof HeadsmanSkin swap ? swap.original() : consumers;
		// Translucent layer of the player's own skin, so drawAlpha can fade it.
		class_4588 c = real.getBuffer(class_1921.method_23580(player.method_3117()));
		// Block light is raised to at least 8 for the head.
		int lit = class_765.method_23687(Math.max(class_765.method_24186(light), 0x08),
			class_765.method_24187(light));
		// The hat layer is added only when method_7348 reports that model part shown.
		boolean hat = player.method_7348(class_1664.field_7563);
		matrices.method_22903();
		try {
			matrices.method_46416(0, 0.25F, 0);
			for (class_630 part : hat ? new class_630[] { model.field_3398, model.field_3394 } : new class_630[] { model.field_3398 }) {
				// Each part's visibility and pose are saved, forced visible at the field_27701
				// pose for the draw, and restored in finally so the model's state is left as
				// found.
				boolean visible = part.field_3665;
				class_5603 pose = part.method_32084();
				try {
					part.field_3665 = true;
					part.method_32085(class_5603.field_27701);
					// Alpha comes from drawAlpha, so a faded Headsman fades the head as well.
					part.method_22699(matrices, c, lit, class_4608.field_21444, 1F, 1F, 1F, drawAlpha);
				} finally {
					part.method_32085(pose);
					part.field_3665 = visible;
				}
			}
			ownHeadDraws++;
		} finally { matrices.method_22909(); }
	}

	public static long ownHeadDrawCountForTests() { return ownHeadDraws; }

	private static float[][] front(float x, float y, float z, float w, float h) {
		// The corner order matches vertices, whose first two corners take v1.
		return new float[][] {{x, y + h, z}, {x + w, y + h, z}, {x + w, y, z}, {x, y, z}};
	}

	/** Full-bright eye glow, both sides; a second pass adds overbright above level 1. */
	private static void glow(class_4587 matrices, class_4597 consumers, class_2960 texture, float u0, float u1, float x, float y, float z, float w, float h, float level) {
		// Glow goes to the method_23026 layer for the given texture.
		class_4588 c = consumers.getBuffer(class_1921.method_23026(texture));
		float[][] back = {{x, y, z}, {x + w, y, z}, {x + w, y + h, z}, {x, y + h, z}};
		float[][] uv = {{u0, 0F}, {u1, 0F}, {u1, 1F}, {u0, 1F}};
		class_4587.class_4665 e = matrices.method_23760();
		for (int pass = 0; pass < 2; pass++) {
			// Pass 0 draws min(level, 1) and pass 1 what lies above 1: level 1.4 gives gray 255
			// then 102, and below 1 the second pass is skipped.
			int gray = (int) (255F * class_3532.method_15363(level - pass, 0F, 1F));
			if (gray <= 0) break;
			int color = gray << 16 | gray << 8 | gray;
			// The front quad goes through vertices, then the same quad is written directly in the
			// opposite winding with a +z normal so it shows from behind.
			vertices(c, matrices, 0xF000F0, front(x, y, z, w, h), color, u0, 0F, u1, 1F, 0, 0, -1);
			for (int i = 0; i < 4; i++) c.method_22918(e.method_23761(), back[i][0], back[i][1], back[i][2]).method_1336(gray, gray, gray, 255)
				.method_22913(uv[i][0], uv[i][1]).method_22922(class_4608.field_21444).method_22916(0xF000F0).method_23763(e.method_23762(), 0, 0, 1).method_1344();
		}
	}

	private static boolean skin(class_742 player, class_4587 matrices, class_4597 consumers, int light) {
		// Indices below 3 are the built-in carved faces, drawn by the caller.
		int index = HollowHarvestPumpkinSkinsClient.selected(player.method_5628());
		if (index < 3) return false;
		class_1799 stack = HollowHarvestPumpkinSkins.item(index);
		// An empty item also falls back to the carved pumpkin.
		if (stack.method_7960()) return false;
		// These skins are drawn full-bright.
		int headLight = (index >= 15 && index <= 26) || index == 31 ? 0xF000F0 : light;
		matrices.method_22903();
		try {
			// Lowers by 0.3, turns 180 degrees about the field_40716 axis and scales by 0.6 with Y
			// and Z negated.
			matrices.method_46416(0, -0.3F, 0);
			matrices.method_22907(class_7833.field_40716.rotationDegrees(180F));
			matrices.method_22905(0.6F, -0.6F, -0.6F);
			// Renders the stack in the field_4315 display context, passing the world and entity
			// id.
			class_310.method_1551().method_1480().method_23178(stack, class_811.field_4315, headLight, class_4608.field_21444, matrices, consumers, player.method_37908(), player.method_5628());
			return true;
		} finally { matrices.method_22909(); }
	}

	/**
	 * Draws a tinted tile 7 box in the frame of the given model part.
	 */
	private static void part(class_4587 matrices, class_4597 consumers, int light, class_630 part, float x, float y, float z, float w, float h, float d, int color) {
		matrices.method_22903();
		try {
			part.method_22703(matrices);
			cube(matrices, consumers, light, x, y, z, w, h, d, color, 7);
		} finally { matrices.method_22909(); }
	}

	/**
	 * Passes the current drawAtlas to HollowHarvestSoulAura with the last flag false, where the
	 * untransformed aura in method_4199 passes true.
	 */
	private static void flames(class_4587 matrices, class_4597 consumers, float age, float radius, float bottom, float height) {
		HollowHarvestSoulAura.render(matrices, consumers, drawAtlas, age, radius, bottom, height, false);
	}

	private static void quad(class_4587 matrices, class_4597 consumers, int light, float x, float y, float z, float w, float h, int color, int tile) {
		// Tile n maps to u from n/8 to (n+1)/8 over the full height; alpha follows drawAlpha
		// through vertices.
		vertices(consumers.getBuffer(shell(drawAtlas)), matrices, light, new float[][] {{x, y + h, z}, {x + w, y + h, z}, {x + w, y, z}, {x, y, z}}, color, tile / 8F, 0F, (tile + 1) / 8F, 1F, 0, 0, -1);
	}

	/** A textured box; tile 0 uses one atlas tile per face, any other tile for all faces. */
	private static void cube(class_4587 matrices, class_4597 consumers, int light, float x, float y, float z, float w, float h, float d, int color, int tile) {
		// The layer follows drawAlpha through shell, so boxes turn translucent while faded.
		class_4588 c = consumers.getBuffer(shell(drawAtlas));
		float X = x + w, Y = y + h, Z = z + d;
		// Faces in order -z, +z, -x, +x, -y, +y; with tile 0 the face index is the tile index, so
		// the -z front gets the carved tile 0 and the -y and +y faces get tiles 4 and 5.
		float[][][] p = {
			{{x, Y, z}, {X, Y, z}, {X, y, z}, {x, y, z}}, {{X, Y, Z}, {x, Y, Z}, {x, y, Z}, {X, y, Z}},
			{{x, Y, Z}, {x, Y, z}, {x, y, z}, {x, y, Z}}, {{X, Y, z}, {X, Y, Z}, {X, y, Z}, {X, y, z}},
			{{x, y, z}, {X, y, z}, {X, y, Z}, {x, y, Z}}, {{x, Y, Z}, {X, Y, Z}, {X, Y, z}, {x, Y, z}}};
		int[][] normals = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};
		for (int face = 0; face < 6; face++) {
			int t = tile == 0 ? face : tile;
			vertices(c, matrices, light, p[face], color, t / 8F, 0F, (t + 1) / 8F, 1F, normals[face][0], normals[face][1], normals[face][2]);
		}
	}

	private static void vertices(class_4588 c, class_4587 matrices, int light, float[][] p, int color, float u0, float v0, float u1, float v1, int nx, int ny, int nz) {
		// The first two corners take v1 and the last two v0, matching the corner order from front
		// and quad.
		float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
		class_4587.class_4665 e = matrices.method_23760();
		// Alpha is 255 × drawAlpha, so 0.42 gives 107; the overlay is fixed and the normal is
		// transformed by the pose entry.
		for (int i = 0; i < 4; i++) c.method_22918(e.method_23761(), p[i][0], p[i][1], p[i][2]).method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (255F * drawAlpha)).method_22913(uv[i][0], uv[i][1]).method_22922(class_4608.field_21444).method_22916(light).method_23763(e.method_23762(), nx, ny, nz).method_1344();
	}
}
