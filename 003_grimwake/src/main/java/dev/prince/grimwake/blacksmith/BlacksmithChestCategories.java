/*
 * Lets a player tag held chest stacks with a category through a command, carries that tag onto the
 * placed chest block, and keeps it on the chest item when the block drops. The command subcommands
 * write a marker compound, holding the category and the player's UUID, into the held stack.
 * beginPlacement and endPlacement must bracket one placement on the same thread, because they
 * share the pending placement through a ThreadLocal. On success, endPlacement copies the marker to
 * the block entity and asks BlacksmithForge to link it. retainDrop restores the marker on dropped
 * chests, and forgetDestroyed removes the position from saved links.
 */
package dev.prince.grimwake.blacksmith;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlacksmithChestCategories {
	public static final String KEY = "grimwake_chest_category";
	/**
	 * ORDER both validates category strings and fixes the order in which subcommands are
	 * registered; a marker whose category is not listed here is ignored everywhere.
	 */
	public static final List<String> ORDER = List.of("metal","weapons","armor","stone","wood","food","magic","equipment","other","uncategorized");

	public interface Carrier { class_2487 grimwake$chestCategory(); void grimwake$chestCategory(class_2487 value); }
	/**
	 * Copies only a listed category and an optional smith UUID into a fresh compound. A null input
	 * or an unknown category yields an empty compound, which retainDrop treats as untagged.
	 */
	public static class_2487 marker(class_2487 raw) {
		class_2487 result = new class_2487();
		if (raw == null || !ORDER.contains(raw.method_10558("category"))) return result;
		result.method_10582("category", raw.method_10558("category"));
		if (raw.method_25928("smith")) result.method_25927("smith", raw.method_25926("smith"));
		return result;
	}
	/**
	 * Holds the pending placement from beginPlacement until endPlacement; being per-thread, it is
	 * seen only by the thread that set it.
	 */
	private static final ThreadLocal<Placement> PLACEMENT = new ThreadLocal<>();
	private BlacksmithChestCategories() {}

	public static void init() {
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
			LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("grimwake_chest");
			for (String category : ORDER) root.then(class_2170.method_9247(category).executes(context -> {
				class_3222 player = context.getSource().method_9207();
				// A copy of the held stack is passed as the expected stack; labelHeld reads the
				// hand again and requires the two to match.
				String result = labelHeld(player, category, player.method_6047().method_7972());
				player.method_7353(class_2561.method_43470(result), false);
				return 1;
			}));
			dispatcher.register(root);
		});
	}
	public static boolean isChest(class_1799 stack) { return stack.method_31574(class_1802.field_8106) || stack.method_31574(class_1802.field_8247); }
	/**
	 * Capitalises the first letter and appends " Chest", so weapons becomes "Weapons Chest";
	 * uncategorized gets its own title.
	 */
	public static String title(String category) { return category.equals("uncategorized") ? "Unsorted Chest" : Character.toUpperCase(category.charAt(0)) + category.substring(1) + " Chest"; }
	public static String labelHeld(class_3222 player, String category, class_1799 expected) {
		if (!VillageBlacksmith.active(player)) return "Your forge is inactive.";
		class_1799 held = player.method_6047();
		// Rejects an unknown category, a missing expected stack, a hand that no longer matches
		// expected, or an item that is not a chest.
		if (!ORDER.contains(category) || expected == null || !class_1799.method_7973(expected, held) || !isChest(held)) return "Hold a current chest stack in your main hand first.";
		// Edits a copy and writes it back to the main hand, so the whole stack is replaced at
		// once.
		class_1799 updated = held.method_7972();
		class_2487 marker = updated.method_7911(KEY);
		marker.method_10582("category", category);
		marker.method_25927("smith", player.method_5667());
		updated.method_7977(class_2561.method_43470(title(category)));
		player.method_6122(class_1268.field_5808, updated);
		player.method_31548().method_5431();
		// The reported count is the full stack size, since the one marker applies to every chest
		// in the stack.
		return "Labeled all " + updated.method_7947() + " chest(s) as " + title(category) + ". Place them inside your home forge to link automatically.";
	}

	private record Placement(class_3222 player, class_2338 pos, class_1799 original) {}
	/**
	 * Clears any leftover entry first, so a placement that never reached endPlacement cannot leak
	 * into this one. Only server players holding a chest are recorded, with a copy of the stack
	 * taken before placing.
	 */
	public static void beginPlacement(class_1750 context) { PLACEMENT.remove(); if (context.method_8036() instanceof class_3222 player && isChest(context.method_8041())) PLACEMENT.set(new Placement(player, context.method_8037().method_10062(), context.method_8041().method_7972())); }
	public static void endPlacement(class_1269 result) {
		Placement placed = PLACEMENT.get();
		PLACEMENT.remove();
		// Only a successful placement continues; a failed one has still had its pending entry
		// cleared above.
		if (placed == null || !result.method_23665()) return;
		class_3222 player = placed.player();
		class_2487 marker = placed.original().method_7941(KEY);
		// The marker is read from the pre-placement copy rather than the hand. Untagged stacks,
		// unknown categories and positions that fail the world check stop here.
		if (marker == null || !ORDER.contains(marker.method_10558("category")) || !player.method_51469().method_22340(placed.pos())) return;
		if (!(player.method_51469().method_8321(placed.pos()) instanceof class_2595 chest)) return;
		String category = marker.method_10558("category");
		// The marker is stored only when the block entity implements Carrier, but the title is set
		// either way.
		if (chest instanceof Carrier carrier) carrier.grimwake$chestCategory(marker);
		chest.method_17488(class_2561.method_43470(title(category)));
		chest.method_5431();
		// Linking happens only while the player's forge is active; otherwise the chest keeps its
		// title without a link.
		if (VillageBlacksmith.active(player)) player.method_7353(class_2561.method_43470(BlacksmithForge.link(player, placed.pos(), category)), false);
	}
	public static void retainDrop(class_2595 chest, List<class_1799> drops) {
		if (!(chest instanceof Carrier carrier)) return;
		// Passing the stored compound through marker means only a listed category and the smith
		// survive into the drop.
		class_2487 category = marker(carrier.grimwake$chestCategory());
		if (category.method_33133()) return;
		// The block's state decides which dropped item counts as this chest, so only matching
		// items receive the marker and other drops are left alone.
		class_1792 expected = chest.method_11010().method_27852(class_2246.field_10380) ? class_1802.field_8247 : class_1802.field_8106;
		for (class_1799 stack : drops) if (stack.method_31574(expected)) {
			stack.method_7948().method_10566(KEY, category.method_10553());
			// A custom name on the block entity is copied onto the dropped stack as well.
			if (chest.method_16914()) stack.method_7977(chest.method_5797().method_27661());
		}
	}
	public static void forgetDestroyed(class_1937 world, class_2338 pos) {
		if (!(world instanceof class_3218 serverWorld)) return;
		BlacksmithState store = BlacksmithState.get(serverWorld.method_8503());
		boolean changed = false;
		// Drops the position from the links of each player whose stored dimension matches this
		// world. Saved state is marked dirty only if something was removed.
		for (BlacksmithState.State state : store.players.values()) if (state.dimension.equals(world.method_27983().method_29177().toString()) && state.links.remove(pos) != null) changed = true;
		if (changed) store.method_80();
	}
}
