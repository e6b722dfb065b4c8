/*
 * Runs the village blacksmith's forge crafting and gear upgrades for a server player. craft
 * matches the nine-slot grid to a crafting recipe and decorates the result by mastery level. It
 * stages the result and any recipe containers into copies of the player's linked forge inventory,
 * and writes the copies back only after every step has found room, so a refused craft leaves grid
 * and forge as they were. upgradeHeld and upgradeEquippedSet price an upgrade, then upgrade takes
 * iron from the shared stash, forge copy and carried copy before swapping in improved gear. Both
 * paths roll saveMaterials, which lets a successful action keep its inputs, and both mark
 * BlacksmithState for saving.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.HunterRain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8566;

public final class BlacksmithCrafting {
	private BlacksmithCrafting() {
	}

	/**
	 * Reads the raw level stored under the player's UUID and normalises it through
	 * BlacksmithCraftRules.level; every tier check in this class goes through this value.
	 */
	public static int level(class_3222 player) {
		return BlacksmithCraftRules.level(BlacksmithState.get(player).player(player.method_5667()).level);
	}

	/**
	 * Rolls the forge's chance to spare the materials; never succeeds for
	 * creative players.
	 */
	public static boolean saveMaterials(class_3222 player) {
		// The roll draws 0 to 99, so a conservationChance of 25 succeeds on draws 0 to 24, about
		// one time in four; a chance of 0 never succeeds.
		return VillageBlacksmith.active(player) && !player.method_31549().field_7477 &&
			player.method_6051().method_43048(100) < BlacksmithLavaForge.conservationChance(player);
	}

	/**
	 * Only feedback: a chat message, not the action bar, and two sounds at the player's position;
	 * it changes no items.
	 */
	public static void conserved(class_3222 player) {
		player.method_7353(class_2561.method_43470("Perfect hammerfall! Your forge preserved the materials.")
			.method_27694(s -> s.method_36139(0xf3d079)), false);
		player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14559,
			class_3419.field_15248, .7f, 1.25f);
		player.method_51469().method_8396(null, player.method_24515(), class_3417.field_26980,
			class_3419.field_15248, .45f, .65f);
	}

	/**
	 * Shows the message on the action bar and returns false, so callers can abort with a single
	 * return fail(...).
	 */
	private static boolean fail(class_3222 player, String message) {
		player.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xd79c79)), true);
		return false;
	}

	/**
	 * Mastery durability runs before the crafted check, so it applies again each time an already
	 * decorated stack passes through. The later steps run once per stack because the GrimwakeForge
	 * crafted flag is set at the end.
	 */
	public static void decorateCraft(class_3222 player, class_1799 output) {
		if (!VillageBlacksmith.active(player) || output.method_7960() || !output.method_7963()) return;
		int level = level(player);
		BlacksmithGear.masteryDurability(output, level);
		if (output.method_7941("GrimwakeForge") != null && output.method_7941("GrimwakeForge").method_10577("crafted")) return;
		BlacksmithRarityCompat.crafted(player, output, level);
		// Below level 3 the item leaves the forge pre-worn. Damage rises to the rolled share of
		// max durability, rounded up, keeps any higher existing damage, and is capped one below
		// max so the item is never broken. Example: max 250 and 10 percent gives 25; 100 percent
		// would give 250, capped to 249.
		if (output.method_7963() && level < 3) {
			int percent = BlacksmithCraftRules.damagePercent(level, player.method_6051().method_43048(100));
			int used = Math.max(output.method_7919(), (int) Math.ceil(output.method_7936() * percent / 100.0));
			output.method_7974(Math.min(output.method_7936() - 1, used));
		}
		// Level 5 smiths pass a fresh 0 to 99 roll to craftedGift.
		if (level >= 5) BlacksmithGear.craftedGift(output, player.method_6051().method_43048(100));
		output.method_7911("GrimwakeForge").method_10556("crafted", true);
	}

	/**
	 * Returns false silently when the blacksmith is inactive, the grid has other than 9 slots or
	 * the server check fails; later refusals report through fail. Inventory work happens on
	 * copies, so a refusal changes nothing stored.
	 */
	public static boolean craft(class_3222 player, class_8566 grid) {
		if (!VillageBlacksmith.active(player) || grid.method_5439() != 9 ||
			!player.method_5682().method_18854()) return false;
		Optional<class_3955> match = player.method_37908()
			.method_8433().method_8132(class_3956.field_17545, grid, player.method_37908());
		if (match.isEmpty()) return fail(player, "The forge grid does not match a crafting recipe.");
		class_3955 recipe = match.get();
		class_1799 output = recipe.method_8116(grid, player.method_37908().method_30349());
		if (output.method_7960()) return false;
		int level = level(player);
		// Snapshot of the full ingredient stacks, which the loop below shrinks into the grid's
		// post-craft contents.
		class_2371<class_1799> consumed = copyGrid(grid);
		class_2371<class_1799> remainders = recipe.method_8111(grid);
		for (int i = 0; i < grid.method_5439(); i++) {
			class_1799 in = grid.method_5438(i);
			// The required count per slot depends on level and on whether the stack is stackable;
			// one short slot refuses the whole craft.
			if (!in.method_7960() && in.method_7947() < BlacksmithCraftRules.ingredientCount(level, in.method_7946()))
				return fail(player, "Novice crafting needs two of each stackable ingredient in its grid slot.");
		}
		// Decorated before insertion, so the copies placed in the forge carry the mastery changes.
		decorateCraft(player, output);

		BlacksmithState store = BlacksmithState.get(player);
		BlacksmithState.State state = store.player(player.method_5667());
		// after is the forge with only the result added; it is written when materials are saved.
		class_2371<class_1799> after = copy(state.inventory);
		if (!insert(after, output.method_7972())) return fail(player, "The linked forge inventory needs room for the result.");
		// ordinary also receives container remainders that cannot go back into the grid; it is
		// written for a normal craft.
		class_2371<class_1799> ordinary = copy(after);
		for (int i = 0; i < consumed.size(); i++) {
			class_1799 in = consumed.get(i);
			int amount = in.method_7960() ? 0 : BlacksmithCraftRules.ingredientCount(level, in.method_7946());
			in.method_7934(amount);
			class_1799 rest = remainders.get(i).method_7972();
			if (rest.method_7960()) continue;
			// Remainders scale with the amount taken, with Math.max keeping at least one batch.
			// Example: a slot that gives up two ingredients, each leaving one container, yields
			// two containers.
			rest.method_7939(rest.method_7947() * Math.max(1, amount));
			// An emptied slot takes the remainder itself; otherwise it merges into the slot when
			// the items match and the total fits the max stack, else it must fit in ordinary.
			if (in.method_7960()) consumed.set(i, rest);
			else if (class_1799.method_31577(in, rest) && in.method_7947() + rest.method_7947() <= in.method_7914())
				in.method_7933(rest.method_7947());
			else if (!insert(ordinary, rest))
				return fail(player, "The linked forge inventory needs room for recipe containers.");
		}

		boolean free = saveMaterials(player);
		// Recorded from a fresh grid copy, taken before the grid is changed below.
		BlacksmithDisassembly.record(output, recipe, copyGrid(grid), remainders, level, free);
		// A single crafted weapon takes the exact (decorated) stack in the slot it landed in.
		if (output.method_7963() && BlacksmithGear.weapon(output) && output.method_7947() == 1) {
			// Only slots empty before the craft qualify, so a matching item already stored there
			// is never overwritten; both copies get the decorated stack.
			for (int i = 0; i < after.size(); i++) if (state.inventory.get(i).method_7960() &&
				after.get(i).method_31574(output.method_7909())) {after.set(i, output.method_7972()); ordinary.set(i, output.method_7972()); break;}
		}
		// The stored list is updated in place, slot by slot, rather than replaced.
		for (int i = 0; i < state.inventory.size(); i++)
			state.inventory.set(i, free ? after.get(i) : ordinary.get(i));
		// A conserved craft keeps the grid whole; otherwise each slot gets its shrunk stack or
		// remainder.
		if (!free) for (int i = 0; i < grid.method_5439(); i++) grid.method_5447(i, consumed.get(i));
		grid.method_5431();
		store.method_80();
		player.method_7254(List.of(recipe));
		player.method_7342(class_3468.field_15370.method_14956(output.method_7909()), output.method_7947());
		// Progress is keyed by the recipe id and worth 20.
		BlacksmithCraftProgress.award(player, output, "craft:" + recipe.method_8114(), 20);
		if (free) conserved(player); else
			player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14559,
				class_3419.field_15248, .6f, .85f);
		return true;
	}

	private static class_2371<class_1799> copyGrid(class_8566 grid) {
		class_2371<class_1799> list = class_2371.method_10213(grid.method_5439(), class_1799.field_8037);
		for (int i = 0; i < grid.method_5439(); i++) list.set(i, grid.method_5438(i).method_7972());
		return list;
	}

	static class_2371<class_1799> copy(List<class_1799> source) {
		class_2371<class_1799> list = class_2371.method_10213(source.size(), class_1799.field_8037);
		for (int i = 0; i < source.size(); i++) list.set(i, source.get(i).method_7972());
		return list;
	}

	/**
	 * Two passes: top up matching partial stacks, then fill empty slots in chunks of at most one
	 * max stack. Example: 70 of a 64-max item into two empty slots places 64, then 6. Both target
	 * and offered are changed, and a partial placement stays in target, so callers pass copies.
	 */
	static boolean insert(List<class_1799> target, class_1799 offered) {
		for (class_1799 stack : target) {
			if (offered.method_7960() || stack.method_7960() || !class_1799.method_31577(stack, offered)) continue;
			int n = Math.min(offered.method_7947(), stack.method_7914() - stack.method_7947());
			if (n > 0) {stack.method_7933(n); offered.method_7934(n);}
		}
		for (int i = 0; i < target.size() && !offered.method_7960(); i++) if (target.get(i).method_7960()) {
			int n = Math.min(offered.method_7947(), offered.method_7914());
			target.set(i, offered.method_46651(n));
			offered.method_7934(n);
		}
		return offered.method_7960();
	}

	/**
	 * -1 means unavailable. A rank 5 piece costs the rank 4 price, and only when it can be
	 * re-tempered.
	 */
	public static int upgradeCost(class_3222 player, String path) {
		class_1799 stack = player.method_6047();
		if (!BlacksmithGear.valid(stack, path)) return -1;
		int rank = BlacksmithGear.rank(stack, path);
		if (rank >= 5) return retemper(stack, path, level(player)) ? BlacksmithCraftRules.upgradeCost(4) : -1;
		return BlacksmithCraftRules.upgradeCost(rank);
	}

	static boolean tiered(String path) {
		return path.equals("damage") || path.equals("durability");
	}

	/**
	 * Re-tempering needs rank 5 in damage or durability and a normalised mastery above the tier
	 * stored on the stack.
	 */
	public static boolean retemper(class_1799 stack, String path, int tier) {
		return tiered(path) && BlacksmithGear.rank(stack, path) >= 5 &&
			BlacksmithCraftRules.level(tier) > BlacksmithGear.tier(stack);
	}

	public static String upgradeDescription(class_3222 player, String path) {
		int cost = upgradeCost(player, path);
		if (cost < 0) return "Hold eligible gear; each branch has five ranks.";
		class_1799 stack = player.method_6047();
		if (retemper(stack, path, level(player))) return "Re-temper at mastery " + roman(level(player)) +
			" \u2022 " + cost + " iron \u2022 every rank becomes " + bonus(path, level(player));
		// The per-rank preview uses the higher of mastery and the stack's tier.
		return "Rank " + (BlacksmithGear.rank(stack, path) + 1) + " \u2022 " + cost + " iron \u2022 " +
			bonus(path, Math.max(level(player), BlacksmithGear.tier(stack))) + " per rank";
	}

	public static String roman(int level) {
		// Any level that does not normalise to 2 through 5 reads as I.
		return switch (BlacksmithCraftRules.level(level)) {case 2 -> "II"; case 3 -> "III";
			case 4 -> "IV"; case 5 -> "V"; default -> "I";};
	}

	public static String bonus(String path, int tier) {
		// Only damage and durability scale with tier; other branches fall back to the fixed text.
		return switch (path) {case "durability" -> "+" + BlacksmithGear.durabilityPerRank(tier) + " max durability";
			case "damage" -> "+" + class_1799.field_8029.format(BlacksmithGear.damagePerRank(tier)) + " damage";
			default -> bonus(path);};
	}

	/**
	 * Every one of the four slots must hold valid armor with a priced rank; one failure prices the
	 * whole set at -1. Unlike upgradeCost, rank 5 gets no re-temper price here.
	 */
	public static int upgradeSetCost(class_3222 player, String path) {
		int total = 0;
		for (class_1304 slot : ARMOR) {
			class_1799 stack = player.method_6118(slot);
			if (!BlacksmithGear.armor(stack) || !BlacksmithGear.valid(stack, path)) return -1;
			int c = BlacksmithCraftRules.upgradeCost(BlacksmithGear.rank(stack, path));
			if (c < 0) return -1;
			total += c;
		}
		return total;
	}

	public static String upgradeSetDescription(class_3222 player, String path) {
		int c = upgradeSetCost(player, path);
		return c < 0 ? "Equip a complete eligible armor set; no branch may be maxed." :
			"All four worn pieces \u2022 " + c + " iron total \u2022 " + bonus(path) + " per piece";
	}

	private static String bonus(String path) {
		return switch (path) {case "armor" -> "+1 armor"; case "toughness" -> "+1 toughness";
			case "durability" -> "+200 maximum durability"; case "damage" -> "+1 melee damage";
			default -> "Unknown branch";};
	}

	/**
	 * upgrade writes improved set pieces back by index in this order, matching the order
	 * upgradeEquippedSet fills targets.
	 */
	private static final class_1304[] ARMOR = {class_1304.field_6169, class_1304.field_6174,
		class_1304.field_6172, class_1304.field_6166};

	public static boolean upgradeHeld(class_3222 player, String path) {
		int cost = upgradeCost(player, path);
		if (cost < 0) return fail(player, "That upgrade is unavailable for the held piece.");
		return upgrade(player, path, List.of(player.method_6047()), cost);
	}

	public static boolean upgradeEquippedSet(class_3222 player, String path) {
		int cost = upgradeSetCost(player, path);
		if (cost < 0) return fail(player, "Equip all four armor pieces with room in that upgrade branch.");
		List<class_1799> targets = new ArrayList<>();
		for (class_1304 slot : ARMOR) targets.add(player.method_6118(slot));
		return upgrade(player, path, targets, cost);
	}

	/**
	 * Re-checks every target, since pricing and upgrading are separate calls.
	 */
	private static boolean upgrade(class_3222 player, String path, List<class_1799> targets, int cost) {
		if (!VillageBlacksmith.active(player) || !player.method_5682().method_18854()) return false;
		for (class_1799 stack : targets) if (!BlacksmithGear.valid(stack, path) ||
			(BlacksmithGear.rank(stack, path) >= 5 &&
				!retemper(stack, path, level(player)))) return false;

		BlacksmithState store = BlacksmithState.get(player);
		class_2371<class_1799> linked = store.player(player.method_5667()).inventory;
		class_2371<class_1799> forgeAfter = copy(linked);
		class_2371<class_1799> packAfter = copy(player.method_31548().field_7547);
		// With no eligible player, bank is null and preparePayment gets null.
		class_2487 bank = HunterRain.eligible(player) ?
			BlacksmithHunterStash.bank(player) : null;
		BlacksmithHunterStash.Payment payment = BlacksmithHunterStash.preparePayment(bank, class_1802.field_8620, cost);
		// Iron comes from the stash first, then the forge copy, then the carried copy. Example:
		// cost 6 with 2 left after the stash, 1 iron in the forge and 3 carried leaves 0.
		int left = removeIron(forgeAfter, payment.remaining());
		left = removeIron(packAfter, left);
		if (left > 0) return fail(player, "You need " + cost + " iron in Field Supplies, your old forge or carried inventory.");

		List<class_1799> improved = new ArrayList<>();
		int raised = 0;
		for (class_1799 old : targets) {
			// Upgrades work on copies; originals stay in place until the swap below.
			class_1799 made = old.method_7972();
			BlacksmithGear.upgrade(made, path, level(player));
			BlacksmithGear.masteryDurability(made, level(player));
			if (BlacksmithRarityCompat.raise(player, made, level(player))) raised++;
			improved.add(made);
		}

		boolean free = saveMaterials(player);
		if (!free) {
			// The stash commit runs first and is skipped when the stash is unchanged; if it fails,
			// the refusal comes before forge or pack are written.
			if (bank != null && !bank.equals(payment.after()) && !BlacksmithHunterStash.commit(player, bank, payment.after()))
				return fail(player, "Your shared stash changed. Gear and materials were kept.");
			for (int i = 0; i < linked.size(); i++) linked.set(i, forgeAfter.get(i));
			for (int i = 0; i < packAfter.size(); i++) player.method_31548().field_7547.set(i, packAfter.get(i));
		}
		// A single target is the held piece and goes back to the main hand; a set maps by ARMOR
		// index.
		if (targets.size() == 1) player.method_6122(class_1268.field_5808, improved.get(0));
		else for (int i = 0; i < ARMOR.length; i++) player.method_5673(ARMOR[i], improved.get(i));
		store.method_80();
		player.method_31548().method_5431();
		// Flags the inventory changed and sends the open screen's updates so the swap shows at
		// once.
		player.field_7512.method_7623();
		// Progress is keyed by item id, branch and new rank, and each piece is worth 10.
		for (class_1799 made : improved) BlacksmithCraftProgress.award(player, made,
			"upgrade:" + class_7923.field_41178.method_10221(made.method_7909()) + ":" + path + ":" +
				BlacksmithGear.rank(made, path), 10);
		if (free) conserved(player); else
			player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14559,
				class_3419.field_15248, .7f, .7f);
		if (raised > 0) player.method_7353(class_2561.method_43470("Your mastery lifted its rarity.")
			.method_27694(s -> s.method_36139(0xe8bd64)), false);
		return true;
	}

	/**
	 * Takes iron in list order from the given stacks, changing them, and returns what is still
	 * owed; callers pass copies.
	 */
	private static int removeIron(List<class_1799> stacks, int amount) {
		for (class_1799 stack : stacks) {
			if (stack.method_31574(class_1802.field_8620) && amount > 0) {
				int n = Math.min(amount, stack.method_7947());
				stack.method_7934(n);
				amount -= n;
			}
		}
		return amount;
	}
}
