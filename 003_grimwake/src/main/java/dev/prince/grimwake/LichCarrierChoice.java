/*
 * Stores, per player, which body shape their two shoulder spirits wear and whether they are
 * hidden, and serves this through the /lichcarriers command. Choices live in a saved Store:
 * non-default models in by, hidden players in off, and in under the origin the player had when
 * they last changed a setting. set and setOn change the maps, stamp the current origin and mark
 * the store for saving. validate runs when a player joins and every 40 ticks; it wipes a player's
 * settings unless they are still the Lich and were stamped as the Lich. flagBits packs the model
 * and hidden flag into an int.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.geo.Accessories;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LichCarrierChoice {
	/**
	 * Each position here is a choice value; every lookup clamps values into 0..NAMES.length-1.
	 */
	public static final String[] NAMES = {"player", "zombie", "skeleton", "wither_skeleton"};
	public static final int PLAYER = 0;
	public static final int ZOMBIE = 1;
	public static final int SKELETON = 2;
	public static final int WITHER_SKELETON = 3;
	public static final int DEFAULT = PLAYER;
	public static final String ORIGIN = "lich:lich";

	/**
	 * Guards init so that the callbacks are registered only once.
	 */
	private static boolean initialized;

	private LichCarrierChoice() {}

	static final class Store extends class_18 {
		final Map<UUID, Integer> by = new HashMap<>();
		final Set<UUID> off = new HashSet<>();
		final Map<UUID, String> under = new HashMap<>();

		@Override
		public class_2487 method_75(class_2487 nbt) {
			class_2487 models = new class_2487();
			for (Map.Entry<UUID, Integer> e : by.entrySet()) {
				// Default choices are never written, so a player absent from "Model" loads as
				// DEFAULT.
				if (e.getValue() != DEFAULT) models.method_10569(e.getKey().toString(), e.getValue());
			}
			nbt.method_10566("Model", models);
			class_2487 offs = new class_2487();
			for (UUID id : off) offs.method_10567(id.toString(), (byte) 1);
			nbt.method_10566("Off", offs);
			class_2487 unders = new class_2487();
			for (Map.Entry<UUID, String> e : under.entrySet()) {
				// An origin stamp is saved only for players with a non-default model or the hidden
				// flag; stamps for anyone else are dropped.
				if (by.getOrDefault(e.getKey(), DEFAULT) == DEFAULT && !off.contains(e.getKey())) continue;
				unders.method_10582(e.getKey().toString(), e.getValue());
			}
			nbt.method_10566("Under", unders);
			return nbt;
		}

		static Store read(class_2487 nbt) {
			Store store = new Store();
			class_2487 models = nbt.method_10562("Model");
			for (String k : models.method_10541()) {
				try {
					store.by.put(UUID.fromString(k),
							Math.max(0, Math.min(NAMES.length - 1, models.method_10550(k))));
				} catch (IllegalArgumentException ignored) {
				}
			}
			class_2487 offs = nbt.method_10562("Off");
			for (String k : offs.method_10541()) {
				try {
					if (offs.method_10571(k) != 0) store.off.add(UUID.fromString(k));
				} catch (IllegalArgumentException ignored) {
				}
			}
			class_2487 unders = nbt.method_10562("Under");
			for (String k : unders.method_10541()) {
				try {
					store.under.put(UUID.fromString(k), unders.method_10558(k));
				} catch (IllegalArgumentException ignored) {
				}
			}
			return store;
		}
	}

	private static Store store(MinecraftServer server) {
		return server.method_30002().method_17983()
				.method_17924(Store::read, Store::new, "grimwake_lich_carriers");
	}

	public static int choiceOf(MinecraftServer server, UUID player) {
		// With no server, or no saved entry, the choice is DEFAULT.
		Integer value = server == null ? null : store(server).by.get(player);
		return value == null ? DEFAULT : Math.max(0, Math.min(NAMES.length - 1, value));
	}

	public static String nameOf(int value) {
		return NAMES[Math.max(0, Math.min(NAMES.length - 1, value))];
	}

	public static final int OFF_BIT = 1 << 4;

	// Model choice goes into bits 2-3, the "off" flag into OFF_BIT.
	public static int flagBits(class_3222 player) {
		MinecraftServer server = player.method_5682();
		if (server == null) return 0;
		Store state = store(server);
		Integer value = state.by.get(player.method_5667());
		// For example skeleton (2) while hidden gives (2 << 2) | 16 = 24; the default model while
		// shown gives 0.
		return ((value == null ? DEFAULT
				: Math.max(0, Math.min(NAMES.length - 1, value)) & 3) << 2)
				| (state.off.contains(player.method_5667()) ? OFF_BIT : 0);
	}

	public static boolean onOf(MinecraftServer server, UUID player) {
		// With no server, or no hidden flag, the spirits count as on.
		return server == null || !store(server).off.contains(player);
	}

	public static void set(MinecraftServer server, class_3222 player, int value) {
		value = Math.max(0, Math.min(NAMES.length - 1, value));
		Store state = store(server);
		// Storing DEFAULT is the same as removing the entry, which keeps by down to non-default
		// choices.
		if (value == DEFAULT) state.by.remove(player.method_5667());
		else state.by.put(player.method_5667(), value);
		stamp(state, player);
		state.method_80();
	}

	public static void setOn(MinecraftServer server, class_3222 player, boolean on) {
		Store state = store(server);
		if (on) state.off.remove(player.method_5667());
		else state.off.add(player.method_5667());
		stamp(state, player);
		state.method_80();
	}

	private static void stamp(Store state, class_3222 player) {
		UUID id = player.method_5667();
		// The stamp is kept only while the player has some setting, so that validate can compare
		// it with their origin later.
		if (state.by.containsKey(id) || state.off.contains(id)) state.under.put(id, originKey(player));
		else state.under.remove(id);
	}

	public static String originKey(class_3222 player) {
		// An exception or linkage error from the origin lookup yields "", which never equals
		// ORIGIN.
		try {
			String origin = VisitService.originOf(player);
			return origin == null ? "" : origin;
		} catch (RuntimeException | LinkageError e) {
			return "";
		}
	}

	public static boolean isLich(class_3222 player) {
		return ORIGIN.equals(originKey(player));
	}

	static boolean allowed(class_2168 source) {
		// Needs permission level 2 or a matching origin; choose and switchTo also require isLich,
		// so a non-Lich operator can only view.
		return source.method_9259(2)
				|| source.method_9228() instanceof class_3222 player && Accessories.originMatches(player, ORIGIN);
	}

	// Drops a player's saved settings once they are no longer the Lich they were stamped with.
	static boolean validate(Store state, class_3222 player) {
		UUID id = player.method_5667();
		// Players without settings are left alone and report false.
		if (!state.by.containsKey(id) && !state.off.contains(id)) return false;
		String under = state.under.get(id);
		String now = originKey(player);
		// Settings survive only if the player is the Lich now and their stamp matches; a stamp of
		// "", taken while the lookup failed, causes a wipe even for a current Lich.
		if (ORIGIN.equals(now) && under != null && under.equals(now)) return true;
		state.by.remove(id);
		state.off.remove(id);
		state.under.remove(id);
		state.method_80();
		return false;
	}

	public static void init() {
		if (initialized) return;
		initialized = true;
		CommandRegistrationCallback.EVENT.register((CommandRegistrationCallback) (dispatcher, registryAccess, environment) -> register(dispatcher));
		ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (handler, sender, server) -> {
			validate(store(server), handler.field_14140);
		});
		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> {
			// Checks once every 40 ticks, on ticks whose count leaves 17 after dividing by 40, and
			// does nothing while no one has settings.
			if (server.method_3780() % 40 != 17) return;
			Store state = store(server);
			if (state.by.isEmpty() && state.off.isEmpty()) return;
			for (class_3222 player : server.method_3760().method_14571()) {
				if (!state.by.containsKey(player.method_5667())
						&& !state.off.contains(player.method_5667())) continue;
				validate(state, player);
			}
		});
	}

	static void register(CommandDispatcher<class_2168> dispatcher) {
		// Running it with no argument shows the current state; "on", "off" and one literal for
		// each NAMES entry change it.
		LiteralArgumentBuilder<class_2168> root = literal("lichcarriers")
				.requires(LichCarrierChoice::allowed)
				.executes(context -> show(context.getSource()));
		root.then(literal("on").executes(context -> switchTo(context.getSource(), true)))
				.then(literal("off").executes(context -> switchTo(context.getSource(), false)));
		for (int i = 0; i < NAMES.length; i++) {
			// Copied into an effectively final local so that each lambda captures its own index.
			int choice = i;
			root.then(literal(NAMES[i]).executes(context -> choose(context.getSource(), choice)));
		}
		dispatcher.register(root);
	}

	private static String options() {
		return "on|off|" + String.join("|", NAMES);
	}

	private static int show(class_2168 source) {
		class_3222 player = source.method_44023();
		if (player == null) {
			source.method_9213(class_2561.method_43470("Only a player has shoulder spirits."));
			return 0;
		}
		int value = choiceOf(source.method_9211(), player.method_5667());
		boolean on = onOf(source.method_9211(), player.method_5667());
		source.method_9226(() -> class_2561.method_43470("Your two shoulder spirits are " + (on ? "ON" : "OFF")
				+ " (on you all the time, not only in Wraith Swim) and wear the shape of: " + nameOf(value)
				+ (value == DEFAULT ? " (the default, your own skin)" : "")
				+ ". Choose with /lichcarriers " + options() + " (also /lich carriers)."
				+ " Small, translucent and ghost-lit in your Lich colour, whatever you pick; other players see your choice."
				+ " /lichcarriers off hides them for everybody and keeps your model."), false);
		return 1;
	}

	private static int choose(class_2168 source, int choice) {
		class_3222 player = source.method_44023();
		if (player == null) {
			source.method_9213(class_2561.method_43470("Only a player has shoulder spirits."));
			return 0;
		}
		if (!isLich(player)) {
			source.method_9213(class_2561.method_43470("THE SHOULDER SPIRITS ARE FOR THE LICH \u00b7 NOTHING CHANGED"));
			return 0;
		}
		set(source.method_9211(), player, choice);
		boolean on = onOf(source.method_9211(), player.method_5667());
		source.method_9226(() -> class_2561.method_43470("Your shoulder spirits now wear the shape of: " + nameOf(choice)
				+ (choice == DEFAULT ? " (your own skin)" : "") + "."
				+ (on ? "" : " They are OFF: /lichcarriers on shows them.")), false);
		return 1;
	}

	private static int switchTo(class_2168 source, boolean on) {
		class_3222 player = source.method_44023();
		if (player == null) {
			source.method_9213(class_2561.method_43470("Only a player has shoulder spirits."));
			return 0;
		}
		if (!isLich(player)) {
			source.method_9213(class_2561.method_43470("THE SHOULDER SPIRITS ARE FOR THE LICH \u00b7 NOTHING CHANGED"));
			return 0;
		}
		setOn(source.method_9211(), player, on);
		source.method_9226(() -> class_2561.method_43470(on
				? "Your shoulder spirits are ON, as " + nameOf(choiceOf(source.method_9211(), player.method_5667())) + "."
				: "Your shoulder spirits are OFF for everybody (your model choice is kept: /lichcarriers on brings them back as "
				+ nameOf(choiceOf(source.method_9211(), player.method_5667())) + ")."), false);
		return 1;
	}

	private static LiteralArgumentBuilder<class_2168> literal(String name) {
		return class_2170.method_9247(name);
	}

	/**
	 * Passes the store through method_75 and read to test saving; -1 means no entry, which is
	 * expected for DEFAULT.
	 */
	public static int roundTripForTests(MinecraftServer server, UUID player) {
		Integer value = Store.read(store(server).method_75(new class_2487())).by.get(player);
		return value == null ? -1 : value;
	}

	public static boolean offRoundTripForTests(MinecraftServer server, UUID player) {
		return Store.read(store(server).method_75(new class_2487())).off.contains(player);
	}

	public static String underForTests(MinecraftServer server, UUID player) {
		String origin = store(server).under.get(player);
		return origin == null ? "" : origin;
	}

	public static boolean validateForTests(MinecraftServer server, class_3222 player) {
		return validate(store(server), player);
	}

	public static boolean allowedForTests(class_2168 source) {
		return allowed(source);
	}

	/**
	 * Removes every trace of the player and marks the store for saving.
	 */
	public static void clearForTests(MinecraftServer server, UUID player) {
		Store state = store(server);
		state.by.remove(player);
		state.off.remove(player);
		state.under.remove(player);
		state.method_80();
	}
}
