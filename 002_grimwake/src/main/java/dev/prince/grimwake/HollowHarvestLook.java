/*
 * Keeps one packed look int per player in saved data on the overworld, so the value is shared
 * across all dimensions. Getters decode fields from value(), which reads 0 for players with no
 * entry. Every change goes through put, which stores the new int, marks the data dirty and resends
 * the night-visual packet to each player in the changed player's world. initialize registers the
 * look commands once, and the toggle and cycle methods offer the same changes as plain calls that
 * return the new description.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_18;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_26;
import net.minecraft.class_3222;
import net.minecraft.class_5218;

/**
 * Night look preferences per player: body, head, mood and hover mode, packed into one int
 * (bits 0-1 own body/head, bits 2-4 mood, bits 5-6 hover) and kept in the overworld's saved data.
 * The default (0) is the Headsman body with the pumpkin head.
 */
public final class HollowHarvestLook {
	public static final int TOGGLE_BODY = 310;
	public static final int TOGGLE_HEAD = 311;
	public static final int CYCLE_MOOD = 312;
	public static final int CYCLE_HOVER = 313;
	public static final int OWN_BODY = 1;
	public static final int OWN_HEAD = 2;
	public static final int MOODS = 5;
	public static final int HOVER_NIGHT = 0;
	public static final int HOVER_ON = 1;
	public static final int HOVER_OFF = 2;
	public static final String[] MOOD_NAMES = {"Jack", "Pip", "Grumble", "Wisp", "Showman"};
	public static final String[] HOVER_NAMES = {"night", "on", "off"};
	private static final String ID = "grimwake_hollow_look";
	private static boolean initialized;

	private HollowHarvestLook() {
	}

	/**
	 * A player absent from looks is treated as 0, the default look.
	 */
	private static final class Store extends class_18 {
		final java.util.Map<java.util.UUID, Integer> looks = new java.util.HashMap<>();

		@Override
		public class_2487 method_75(class_2487 nbt) {
			for (var entry : looks.entrySet()) {
				// zero is the default look, so it is not written
				if (entry.getValue() != 0) nbt.method_10569(entry.getKey().toString(), entry.getValue().intValue());
			}
			return nbt;
		}

		/**
		 * Decoding keeps the two low bits and clamps mood to 0..4 and hover to 0..2, and drops any
		 * bits above 6. For example, a stored mood field of 7 reads as 4, and a hover field of 3
		 * reads as 2.
		 */
		static Store read(class_2487 nbt) {
			Store s = new Store();
			for (String key : nbt.method_10541()) {
				try {
					int v = nbt.method_10550(key);
					s.looks.put(java.util.UUID.fromString(key),
							(v & 3) | (Math.min(MOODS - 1, Math.max(0, (v >> 2) & 0x7)) << 2)
									| (Math.min(HOVER_NAMES.length - 1, Math.max(0, (v >> 5) & 0x3)) << 5));
				} catch (IllegalArgumentException ignored) {
					// hand-edited/corrupt key: drop just that entry
				}
			}
			return s;
		}
	}

	private static Store store(net.minecraft.server.MinecraftServer server) {
		// Gets the store from the overworld's persistent state manager, creating an empty one or
		// reading it under ID as needed.
		return server.method_30002().method_17983().method_17924(Store::read, Store::new, ID);
	}

	private static int value(class_3222 p) {
		return store(p.method_5682()).looks.getOrDefault(p.method_5667(), 0);
	}

	public static int bits(class_3222 p) {
		return value(p) & 3;
	}

	public static int mood(class_3222 p) {
		// Clamped so that MOOD_NAMES[mood] cannot go out of bounds, even if the three bits hold 5
		// to 7.
		return Math.min(MOODS - 1, (value(p) >> 2) & 0x7);
	}

	public static int hover(class_3222 p) {
		return Math.min(HOVER_NAMES.length - 1, (value(p) >> 5) & 0x3);
	}

	public static boolean ownBody(class_3222 p) {
		return (bits(p) & OWN_BODY) != 0;
	}

	public static boolean ownHead(class_3222 p) {
		return (bits(p) & OWN_HEAD) != 0;
	}

	public static String bodyLabel(class_3222 p) {
		return ownBody(p) ? "BODY: OWN SKIN" : "BODY: HEADSMAN";
	}

	public static String headLabel(class_3222 p) {
		return ownHead(p) ? "HEAD: OWN HEAD" : "HEAD: PUMPKIN";
	}

	public static String moodLabel(class_3222 p) {
		return "MOOD: " + MOOD_NAMES[mood(p)].toUpperCase(java.util.Locale.ROOT);
	}

	public static String hoverLabel(class_3222 p) {
		// HOVER_ON is shown as "ALWAYS" rather than its name "ON"; the other modes show their
		// names in capitals.
		return "HOVER: " + (hover(p) == HOVER_ON ? "ALWAYS" : HOVER_NAMES[hover(p)].toUpperCase(java.util.Locale.ROOT));
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
			var mood = class_2170.method_9247("mood");
			// Each mood can be reached by two literals, for example "l3" and "grumble" both set
			// index 2.
			for (int i = 0; i < MOODS; i++) {
				final int set = i;
				mood.then(class_2170.method_9247("l" + (i + 1)).executes(ctx -> mood(ctx.getSource(), set)));
				mood.then(class_2170.method_9247(MOOD_NAMES[i].toLowerCase(java.util.Locale.ROOT)).executes(ctx -> mood(ctx.getSource(), set)));
			}
			var hover = class_2170.method_9247("hover");
			for (int i = 0; i < HOVER_NAMES.length; i++) {
				final int mode = i;
				hover.then(class_2170.method_9247(HOVER_NAMES[i]).executes(ctx -> hover(ctx.getSource(), mode)));
			}
			dispatcher.register(class_2170.method_9247("grimwake")
					.then(class_2170.method_9247("hollow")
							.then(class_2170.method_9247("look")
									.executes(ctx -> {
										// method_9207 throws a CommandSyntaxException when the
										// command source is not a player.
										class_3222 p = ctx.getSource().method_9207();
										ctx.getSource().method_9226(() -> class_2561.method_43470(describe(p) + ". Change with /hollow look body headsman|own, /hollow look head pumpkin|own, /hollow look mood l1..l5 or /hollow look hover on|night|off."), false);
										return 1;
									})
									.then(class_2170.method_9247("body")
											.then(class_2170.method_9247("headsman").executes(ctx -> set(ctx.getSource(), OWN_BODY, false)))
											.then(class_2170.method_9247("own").executes(ctx -> set(ctx.getSource(), OWN_BODY, true))))
									.then(class_2170.method_9247("head")
											.then(class_2170.method_9247("pumpkin").executes(ctx -> set(ctx.getSource(), OWN_HEAD, false)))
											.then(class_2170.method_9247("own").executes(ctx -> set(ctx.getSource(), OWN_HEAD, true))))
									.then(mood)
									.then(hover))));
		});
	}

	public static String describe(class_3222 p) {
		return "Night look: " + (ownBody(p) ? "your own skin" : "the Headsman")
				+ ", " + (ownHead(p) ? "your own head" : "the pumpkin head")
				+ ", mood L" + (mood(p) + 1) + " " + MOOD_NAMES[mood(p)]
				+ ", hover " + hoverWords(p);
	}

	private static String hoverWords(class_3222 p) {
		return switch (hover(p)) {
			case HOVER_ON -> "always (day and night)";
			case HOVER_OFF -> "off (you walk)";
			default -> "at night";
		};
	}

	private static int set(net.minecraft.class_2168 source, int bit, boolean on) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		class_3222 p = source.method_9207();
		set(p, bit, on);
		source.method_9226(() -> class_2561.method_43470(describe(p) + "."), false);
		return 1;
	}

	private static int mood(net.minecraft.class_2168 source, int set) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		class_3222 p = source.method_9207();
		setMood(p, set);
		source.method_9226(() -> class_2561.method_43470(describe(p) + "."), false);
		return 1;
	}

	private static int hover(net.minecraft.class_2168 source, int mode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		class_3222 p = source.method_9207();
		setHover(p, mode);
		source.method_9226(() -> class_2561.method_43470(describe(p) + "."), false);
		return 1;
	}

	/**
	 * Sets or clears one flag and leaves the other bits alone; for example, a value of 6 (own
	 * head, mood 1) becomes 7 when OWN_BODY is turned on.
	 */
	private static void set(class_3222 p, int bit, boolean on) {
		int now = value(p);
		put(p, on ? (now | bit) : (now & ~bit));
	}

	private static void setMood(class_3222 p, int set) {
		// Clears bits 2 to 4 before writing. floorMod wraps the index, so cycling from mood 4
		// gives 5 → 0, and -1 would give 4.
		put(p, (value(p) & ~(0x7 << 2)) | (Math.floorMod(set, MOODS) << 2));
	}

	private static void setHover(class_3222 p, int mode) {
		// Clears bits 5 and 6 before writing; floorMod wraps 3 back to 0, so cycling goes night →
		// on → off → night.
		put(p, (value(p) & ~(0x3 << 5)) | (Math.floorMod(mode, HOVER_NAMES.length) << 5));
	}

	private static void put(class_3222 p, int next) {
		Store s = store(p.method_5682());
		int now = value(p);
		// An unchanged value returns early, so there is no dirty mark and no resend.
		if (next == now) return;
		// A zero value removes the entry instead of storing it, matching the writer, which skips
		// zeros.
		if (next == 0) s.looks.remove(p.method_5667());
		else s.looks.put(p.method_5667(), next);
		s.method_80();
		// resend the night visuals to every player in this world
		for (class_3222 viewer : p.method_51469().method_18456()) {
			if (ServerPlayNetworking.canSend(viewer, HollowHarvestOrigin.NIGHT_VISUALS)) {
				// The packet is built separately for each viewer.
				ServerPlayNetworking.send(viewer, HollowHarvestOrigin.NIGHT_VISUALS, HollowHarvestOrigin.nightVisualPacket(viewer));
			}
		}
	}

	public static String toggleBody(class_3222 p) {
		set(p, OWN_BODY, !ownBody(p));
		return describe(p) + ".";
	}

	public static String toggleHead(class_3222 p) {
		set(p, OWN_HEAD, !ownHead(p));
		return describe(p) + ".";
	}

	public static String cycleMood(class_3222 p) {
		setMood(p, mood(p) + 1);
		return describe(p) + ".";
	}

	public static String cycleHover(class_3222 p) {
		setHover(p, hover(p) + 1);
		return describe(p) + ".";
	}

	/** Saves the look data and reads this player's value back from the .dat file on disk. */
	public static String diskRoundTripForTests(class_3222 p) {
		// Forces a save, then reads data/<ID>.dat from the world save directory and decodes its
		// "data" compound with the same reader the store uses. For example, v = 1 | (2 << 2) | (1
		// << 5) = 41 gives "1 mood 2 hover 1", and a hover of 0 is left out. A missing file or any
		// exception comes back as text instead of being thrown.
		try {
			class_26 manager = p.method_5682().method_30002().method_17983();
			store(p.method_5682()).method_80();
			manager.method_125();
			java.io.File file = p.method_5682().method_27050(class_5218.field_24188).resolve("data").resolve(ID + ".dat").toFile();
			if (!file.isFile()) return "missing file";
			int v = Store.read(class_2507.method_30613(file).method_10562("data")).looks.getOrDefault(p.method_5667(), 0);
			return (v & 3) + " mood " + ((v >> 2) & 0x7) + (((v >> 5) & 0x3) == 0 ? "" : " hover " + ((v >> 5) & 0x3));
		} catch (Exception e) {
			return "error " + e;
		}
	}
}
