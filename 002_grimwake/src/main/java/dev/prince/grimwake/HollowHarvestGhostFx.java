/*
 * Keeps each player's ghost-effect preset and neck-flame variant in a server-wide saved store
 * keyed by UUID. It also registers five neck-flame models with one accessory each and builds the
 * grimwake hollow ghostfx command tree. Each command changes either the store or the player's
 * accessory toggle, then resends the night-visual packet to the players of the sender's world.
 * Each flame accessory's final function yields 0 only for its own variant, while the player is in
 * night form with a preset above off, and 128 otherwise.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.geo.Accessories;
import dev.prince.grimwake.geo.GeoModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestGhostFx {

	public static final int OFF = 0;
	public static final int DEFAULT = 2;
	/**
	 * COUNT is the highest preset number, so the valid presets run from OFF to COUNT, which is six
	 * values.
	 */
	public static final int COUNT = 5;

	/**
	 * This array is indexed directly by preset, so it needs COUNT + 1 entries, with "off" at index
	 * 0.
	 */
	public static final String[] NAMES = {
		"off",
		"G1 Soul Wisps",
		"G2 Grave Motes",
		"G3 Smouldering",
		"G4 Will-o'-wisp",
		"G5 Haunting"
	};

	// the neck flame: an accessory riding the neck, five variants
	public static final int FLAMES = 5;
	/**
	 * This variant is never stored: variant() removes the entry instead, and a missing entry reads
	 * back as this value.
	 */
	public static final int DEFAULT_FLAME = 1;
	/**
	 * Index 0 is left empty because flame variants are numbered from 1 to FLAMES.
	 */
	public static final String[] FLAME_NAMES = {
		"",
		"C1 Ember Breath",
		"C2 Soft Licks",
		"C3 Wisp Drift",
		"C4 Ghost Candle",
		"C5 Smoulder"
	};
	public static final String FLAME_KEY = "neckflame";
	/**
	 * Both lists are filled in the static block below, with variant c at index c - 1.
	 */
	public static final List<GeoModels.Asset> NECK_FLAME_ASSETS = new ArrayList<>();
	public static final List<class_2960> NECK_FLAMES = new ArrayList<>();

	static {
		// Every asset path is derived from "hollow/neck_flame_c" plus the variant number. The same
		// texture id is passed in both texture slots.
		for (int c = 1; c <= FLAMES; c++) {
			String p = "hollow/neck_flame_c" + c;
			NECK_FLAME_ASSETS.add(GeoModels.register(new GeoModels.Asset(
				GeoModels.id(p),
				GeoModels.id("geo/" + p + ".geo.json"),
				GeoModels.id("animations/" + p + ".animation.json"),
				GeoModels.id("textures/" + p + ".png"),
				GeoModels.id("textures/" + p + ".png"),
				"idle", List.of("attack", "hit"), 1.0F, 15
			)));
			NECK_FLAMES.add(GeoModels.id("hollow_neck_flame_c" + c));
		}
	}

	/**
	 * Guards initialize() so the accessories and command callback are registered only once.
	 */
	private static boolean initialized;

	private HollowHarvestGhostFx() {
	}

	/**
	 * Presets are saved as top-level keys named by UUID string, while flames sit in a nested
	 * "flame" compound that is left out when empty.
	 */
	private static final class Store extends class_18 {
		final Map<UUID, Integer> presets = new HashMap<>();
		final Map<UUID, Integer> flames = new HashMap<>();

		@Override
		public class_2487 method_75(class_2487 nbt) {
			for (Map.Entry<UUID, Integer> e : presets.entrySet()) {
				nbt.method_10569(e.getKey().toString(), e.getValue());
			}
			class_2487 f = new class_2487();
			for (Map.Entry<UUID, Integer> e : flames.entrySet()) {
				f.method_10569(e.getKey().toString(), e.getValue());
			}
			if (!f.method_33133()) {
				nbt.method_10566("flame", f);
			}
			return nbt;
		}

		/**
		 * "flame" is handled first because it is not a UUID. Any other key that fails
		 * UUID.fromString throws IllegalArgumentException and is skipped. Stored numbers are
		 * bounded to OFF..COUNT and 1..FLAMES, so NAMES and FLAME_NAMES lookups stay in range.
		 */
		static Store read(class_2487 nbt) {
			Store s = new Store();
			for (String key : nbt.method_10541()) {
				try {
					if (key.equals("flame")) {
						class_2487 f = nbt.method_10562(key);
						for (String k : f.method_10541()) {
							s.flames.put(UUID.fromString(k), class_3532.method_15340(f.method_10550(k), 1, FLAMES));
						}
						continue;
					}
					s.presets.put(UUID.fromString(key), class_3532.method_15340(nbt.method_10550(key), OFF, COUNT));
				} catch (IllegalArgumentException ignored) {
				}
			}
			return s;
		}
	}

	/**
	 * The store is fetched from the world given by method_30002, never from the player's own
	 * world, so every player on the server reads the same store.
	 */
	private static Store store(MinecraftServer server) {
		return server.method_30002().method_17983()
			.method_17924(Store::read, Store::new, "grimwake_hollow_ghostfx");
	}

	public static int preset(class_3222 player) {
		Integer v = store(player.method_5682()).presets.get(player.method_5667());
		// A player with no entry gets DEFAULT, shown as "G2 Grave Motes".
		return v == null ? DEFAULT : v;
	}

	public static int flameVariant(class_3222 player) {
		Integer v = store(player.method_5682()).flames.get(player.method_5667());
		return v == null ? DEFAULT_FLAME : v;
	}

	/** the flame shows only while a ghost effect is picked and the flame is switched on */
	public static boolean flameOn(class_3222 player) {
		return preset(player) > OFF && Accessories.shown(player, FLAME_KEY);
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		for (int c = 1; c <= FLAMES; c++) {
			// The loop counter is copied into a final so each lambda keeps its own variant.
			final int variant = c;
			class_2960 id = NECK_FLAMES.get(c - 1);
			// Only registers an accessory if none exists yet under that id.
			if (GeoModels.accessory(id) == null) {
				// Example: a player in night form on preset 3 with variant 4 gets 0 only from the
				// c4 accessory. A player on preset off gets 128 from all five accessories.
				GeoModels.register(new GeoModels.Accessory(
					id,
					"Neck Flame",
					NECK_FLAME_ASSETS.get(c - 1),
					GeoModels.Attach.NECK,
					"",
					GeoModels.When.ALWAYS,
					FLAME_KEY,
					new GeoModels.Motion(0, 1, 0, 7, 0.6F, 0, 0, 0, 0, 16, 16,
						0, 0x47E135, 2.5F, 0, 5, 0),
					null, "attack", "hit", null,
					p -> HollowHarvestOrigin.nightForm(p) && preset(p) > OFF && flameVariant(p) == variant ? 0 : 128
				));
			}
		}
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
			// The bare command only reports the current preset, the flame toggle and the flame
			// variant name.
			LiteralArgumentBuilder<class_2168> ghost = class_2170.method_9247("ghostfx").executes(ctx -> {
				class_3222 p = ctx.getSource().method_9207();
				int now = preset(p);
				ctx.getSource().method_9226(
					() -> class_2561.method_43470("Ghost effects: " + NAMES[now] + ", neck flame "
						+ (Accessories.shown(p, FLAME_KEY) ? "on" : "off") + " ("
						+ FLAME_NAMES[flameVariant(p)] + ")."
						+ " Choose with /hollow ghostfx g1, g2, g3, g4, g5 or off, and"
						+ " /hollow ghostfx flame on|off|c1..c5."),
					false);
				return 1;
			});
			// i runs from OFF to COUNT, which yields the literals off, g1, g2, g3, g4 and g5.
			for (int i = OFF; i <= COUNT; i++) {
				final int preset = i;
				ghost.then(class_2170.method_9247(i == OFF ? "off" : "g" + i)
					.executes(ctx -> set(ctx.getSource().method_9207(), preset, ctx.getSource())));
			}
			LiteralArgumentBuilder<class_2168> flame = class_2170.method_9247("flame")
				.then(class_2170.method_9247("on")
					.executes(ctx -> flame(ctx.getSource().method_9207(), true, ctx.getSource())))
				.then(class_2170.method_9247("off")
					.executes(ctx -> flame(ctx.getSource().method_9207(), false, ctx.getSource())));
			for (int c = 1; c <= FLAMES; c++) {
				final int variant = c;
				flame.then(class_2170.method_9247("c" + c)
					.executes(ctx -> variant(ctx.getSource().method_9207(), variant, ctx.getSource())));
			}
			// The flame branch hangs under ghostfx, so its full path is grimwake hollow ghostfx
			// flame.
			ghost.then(flame);
			dispatcher.register(class_2170.method_9247("grimwake")
				.then(class_2170.method_9247("hollow").then(ghost)));
		});
	}

	/**
	 * Unlike variant(), this stores the preset even when it equals DEFAULT or OFF. method_80 is
	 * called after every change to the store's maps.
	 */
	private static int set(class_3222 p, int preset, class_2168 source) {
		Store s = store(p.method_5682());
		s.presets.put(p.method_5667(), preset);
		s.method_80();
		source.method_9226(() -> class_2561.method_43470("Ghost effects: " + NAMES[preset] + "."), false);
		resend(p);
		return 1;
	}

	/**
	 * The on/off toggle lives in Accessories, not in Store.
	 */
	private static int flame(class_3222 p, boolean on, class_2168 source) {
		Accessories.set(p, FLAME_KEY, on);
		source.method_9226(() -> class_2561.method_43470(
			"Neck flame " + (on ? "on" : "off") + "."), false);
		resend(p);
		return 1;
	}

	/**
	 * Choosing a variant also switches the flame on if it was off.
	 */
	private static int variant(class_3222 p, int c, class_2168 source) {
		Store s = store(p.method_5682());
		if (c == DEFAULT_FLAME) {
			s.flames.remove(p.method_5667());
		} else {
			s.flames.put(p.method_5667(), c);
		}
		s.method_80();
		if (!Accessories.shown(p, FLAME_KEY)) {
			Accessories.set(p, FLAME_KEY, true);
		}
		source.method_9226(() -> class_2561.method_43470("Neck flame: " + FLAME_NAMES[c] + "."), false);
		resend(p);
		return 1;
	}

	/**
	 * The packet is built separately for each viewer, and only viewers whose client can receive
	 * NIGHT_VISUALS are sent it.
	 */
	private static void resend(class_3222 p) {
		for (class_3222 viewer : p.method_51469().method_18456()) {
			if (ServerPlayNetworking.canSend(viewer, HollowHarvestOrigin.NIGHT_VISUALS)) {
				ServerPlayNetworking.send(viewer, HollowHarvestOrigin.NIGHT_VISUALS, HollowHarvestOrigin.nightVisualPacket(viewer));
			}
		}
	}
}
