/*
 * Plans and performs 3x3 crafts by pooling item counts from the player's main inventory and a
 * stored bank compound, searching for one exact grid assignment, letting the recipe confirm it,
 * and then working out which bag slots and how much bank stock to draw. forge() builds a fresh
 * Plan and commits the bank change before shrinking any bag slot, so a failed commit uses nothing;
 * it then returns remainders and hands over the output. A Plan is denied whenever its denial text
 * is non-empty. The Table, Anvil and Smithing menus are bound to the player's current position,
 * and their validity check only asks the player, not the block there.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.OriginAbilityStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1706;
import net.minecraft.class_1714;
import net.minecraft.class_1715;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_1928;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_3914;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_4862;
import net.minecraft.class_5455;
import net.minecraft.class_747;

/**
 * Forge crafting for the Village Blacksmith: plans and performs 3x3 crafts
 * using materials from the player's bag and Field Supplies, and opens a
 * crafting table, anvil or smithing table without needing the block.
 */
public final class BlacksmithForgeCrafting {
	private BlacksmithForgeCrafting() {
	}

	/**
	 * count is what the chosen grid uses of this item; have is the pooled bag plus stored amount
	 * from the Stock the plan was built from.
	 */
	public record Need(class_1799 item, int count, int have) {
		public boolean met() {
			return this.have >= this.count;
		}
	}

	/**
	 * fromBag maps a main-inventory slot index to how many to remove from it. bankBefore is the
	 * snapshot the payments were prepared against, and bankAfter is that snapshot with payments
	 * taken. bankAfter stays null when the bag covers everything or the plan is denied.
	 */
	public record Plan(
			class_3955 recipe,
			int level,
			List<class_1799> grid,
			List<class_1799> inputs,
			List<class_1799> remainders,
			class_1799 output,
			List<Need> needs,
			Map<Integer, Integer> fromBag,
			class_2487 bankBefore,
			class_2487 bankAfter,
			int fromStorage,
			boolean doubled,
			String denial
	) {
		public boolean allowed() {
			return this.denial.isEmpty();
		}
	}

	/**
	 * bank is kept beside the counts so that payment preparation starts from the same compound the
	 * stored counts were read from.
	 */
	public record Stock(Map<class_1792, Integer> bag, class_2487 bank, Map<class_1792, Integer> stored) {
		int have(class_1792 item) {
			return this.bag.getOrDefault(item, 0) + this.stored.getOrDefault(item, 0);
		}
	}

	/**
	 * Only stacks passing all three checks are counted by stock() or drawn from by plan(), so
	 * other stacks are never consumed.
	 */
	private static boolean plain(class_1799 stack) {
		return !stack.method_7960() && !stack.method_7985() && !stack.method_7963();
	}

	/**
	 * May return null; plan() then denies with the busy message once the bag cannot cover a craft.
	 */
	public static class_2487 storage(class_3222 player) {
		class_2487 bank = BlacksmithHunterStash.bank(player);
		if (bank == null && OriginAbilityStorage.available(player)) {
			bank = BlacksmithHunterStash.bank(player);
		}
		return bank;
	}

	public static Stock stock(class_3222 player) {
		Map<class_1792, Integer> bag = new LinkedHashMap<>();
		// Counts merge per item, so two slots holding 40 and 24 of one item give 64.
		for (class_1799 stack : player.method_31548().field_7547) {
			if (plain(stack)) {
				bag.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
			}
		}
		class_2487 bank = storage(player);
		Map<class_1792, Integer> stored = new LinkedHashMap<>();
		if (bank != null) {
			// Rows tagged with a token that also appears in forge_sort_queue are held back, so
			// stock waiting on a queued sort is not offered. Rows without a token always count.
			Set<UUID> reserved = new HashSet<>();
			for (class_2520 element : bank.method_10554("forge_sort_queue", 10)) {
				class_2487 task = (class_2487) element;
				if (task.method_25928("token")) {
					reserved.add(task.method_25926("token"));
				}
			}
			for (class_2520 value : bank.method_10554("items", 10)) {
				class_2487 row = (class_2487) value;
				class_1799 stack = class_1799.method_7915(row.method_10562("item"));
				if (plain(stack)
						&& (!row.method_25928("forge_sort_token") || !reserved.contains(row.method_25926("forge_sort_token")))) {
					stored.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
				}
			}
		}
		return new Stock(bag, bank, stored);
	}

	public static List<class_3955> recipes(class_3222 player, boolean gearOnly) {
		class_5455 registries = player.method_37908().method_30349();
		List<class_3955> result = new ArrayList<>();
		// Only shaped or shapeless recipes that fit a 3x3 grid with at most nine ingredients and
		// pass known() are kept.
		for (class_3955 recipe : player.method_5682().method_3772().method_30027(class_3956.field_17545)) {
			if ((recipe instanceof class_1869 || recipe instanceof class_1867)
					&& recipe.method_8113(3, 3)
					&& recipe.method_8117().size() <= 9
					&& known(player, recipe)
			) {
				class_1799 output;
				// Computing the output can throw for a recipe from a mod, so such a recipe is
				// skipped instead of aborting the whole list.
				try {
					output = recipe.method_8110(registries);
				} catch (RuntimeException failure) {
					continue;
				}
				if (!output.method_7960() && (!gearOnly || output.method_7963() && output.method_7947() == 1)) {
					result.add(recipe);
				}
			}
		}
		// false sorts before true, so recipes in the minecraft namespace come first, then by
		// display name, then by full id as a tiebreak. The output is computed again here without a
		// guard, but recipes that threw were already dropped.
		result.sort(Comparator.comparing((class_3955 recipe) -> !recipe.method_8114().method_12836()
						.equals("minecraft"))
				.thenComparing(recipe -> recipe.method_8110(registries).method_7964().getString())
				.thenComparing(recipe -> recipe.method_8114().toString()));
		return result;
	}

	static boolean known(class_3222 player, class_3955 recipe) {
		// When the game rule reads false, every recipe counts as known; otherwise the player-side
		// lookup must report this recipe.
		return !player.method_37908().method_8450().method_8355(class_1928.field_19407)
				|| player.method_14253().method_14878((class_1860<?>) recipe);
	}

	/// Lay a recipe's ingredients out on a 3x3 grid; shapeless ones fill the
	/// slots in order.
	private static class_2371<class_1856> layout(class_3955 recipe) {
		// Shaped recipes sit at the top-left. With width 2, ingredient index 3 (y=1, x=1) lands in
		// slot 1*3+1 = 4. Unused slots keep the empty ingredient.
		class_2371<class_1856> ingredients = class_2371.method_10213(9, class_1856.field_9017);
		if (recipe instanceof class_1869 shaped) {
			for (int y = 0; y < shaped.method_8158(); y++) {
				for (int x = 0; x < shaped.method_8150(); x++) {
					ingredients.set(y * 3 + x, recipe.method_8117().get(y * shaped.method_8150() + x));
				}
			}
		} else {
			for (int i = 0; i < recipe.method_8117().size(); i++) {
				ingredients.set(i, recipe.method_8117().get(i));
			}
		}
		return ingredients;
	}

	private static class_1715 grid(List<class_1799> input) {
		// The backing menu has a null type and id -1, refuses validity and quick-moves nothing; it
		// exists only so the recipe can test and assemble the grid. Stacks are copied so that
		// doing so cannot change the plan's lists, and input must hold nine entries.
		class_1715 grid = new class_1715(new class_1703(null, -1) {
			@Override
			public boolean method_7597(class_1657 player) {
				return false;
			}

			@Override
			public class_1799 method_7601(class_1657 player, int slot) {
				return class_1799.field_8037;
			}
		}, 3, 3);
		for (int i = 0; i < 9; i++) {
			grid.method_5447(i, input.get(i).method_7972());
		}
		return grid;
	}

	private static Plan denied(
			class_3955 recipe,
			int level,
			List<class_1799> grid,
			List<Need> needs,
			class_1799 output,
			boolean doubled,
			String reason
	) {
		// Denied plans carry no inputs, remainders, bag draws or bank compounds, and record zero
		// from storage.
		return new Plan(recipe, level, grid, List.of(), List.of(), output, needs, Map.of(), null, null, 0, doubled, reason);
	}

	public static Plan plan(class_3222 player, class_3955 recipe) {
		// Each call takes a fresh Stock snapshot.
		return plan(player, recipe, stock(player));
	}

	/**
	 * Checks run in order (no recipe, broken output, role and server check, shape, known), and the
	 * first failure decides the message.
	 */
	public static Plan plan(class_3222 player, class_3955 recipe, Stock stock) {
		int level = BlacksmithCrafting.level(player);
		class_5455 registries = player.method_37908().method_30349();
		if (recipe == null) {
			return denied(null, level, List.of(), List.of(), class_1799.field_8037, false, "Pick a blueprint first.");
		}
		class_1799 preview;
		try {
			preview = recipe.method_8110(registries).method_7972();
		} catch (RuntimeException failure) {
			return denied(recipe, level, List.of(), List.of(), class_1799.field_8037, false, "This recipe is broken in its mod.");
		}
		if (!VillageBlacksmith.active(player) || !player.method_5682().method_18854()) {
			return denied(recipe, level, List.of(), List.of(), preview, false, "Only a Hunter or Village Blacksmith can use the forge.");
		}
		if ((!(recipe instanceof class_1869) && !(recipe instanceof class_1867))
				|| !recipe.method_8113(3, 3) || recipe.method_8117().size() > 9) {
			return denied(recipe, level, List.of(), List.of(), preview, false, "This recipe needs its own crafting station.");
		}
		if (!known(player, recipe)) {
			return denied(recipe, level, List.of(), List.of(), preview, false, "Learn this recipe first.");
		}

		boolean gear = preview.method_7963() && preview.method_7947() == 1;
		boolean doubled = false;

		// Pool bag and Field Supplies stock, list the matching items for each
		// slot (most plentiful first), then search for one exact grid.
		class_2371<class_1856> ingredients = layout(recipe);
		// Pooled counts let the search treat bag and storage as one supply.
		Map<class_1792, Integer> all = new LinkedHashMap<>();
		for (Map.Entry<class_1792, Integer> entry : stock.bag().entrySet()) {
			all.merge(entry.getKey(), entry.getValue(), Integer::sum);
		}
		for (Map.Entry<class_1792, Integer> entry : stock.stored().entrySet()) {
			all.merge(entry.getKey(), entry.getValue(), Integer::sum);
		}
		List<List<class_1792>> candidates = new ArrayList<>();
		List<class_1799> display = new ArrayList<>();
		for (class_1856 ingredient : ingredients) {
			List<class_1792> options = new ArrayList<>();
			// Empty ingredients get no options, and allocate() skips their slots.
			if (!ingredient.method_8103()) {
				for (class_1792 item : all.keySet()) {
					if (ingredient.method_8093(new class_1799(item))) {
						options.add(item);
					}
				}
			}
			// Descending by pooled count: with 10 of one matching item and 3 of another, the 10 is
			// tried first.
			options.sort(java.util.Comparator.comparingInt(item -> -all.getOrDefault(item, 0)));
			candidates.add(options);
			class_1799 shown = class_1799.field_8037;
			if (!ingredient.method_8103()) {
				// The display falls back to the first listed stack of the ingredient when nothing
				// owned matches, so a missing material still shows in the grid.
				shown = !options.isEmpty() ? new class_1799(options.get(0))
						: ingredient.method_8105().length > 0 ? ingredient.method_8105()[0].method_46651(1)
						: class_1799.field_8037;
				// With amount fixed at 1, doubled stays false and every shown stack has a count of
				// 1.
				int amount = 1;
				doubled |= amount > 1;
				shown = shown.method_46651(amount);
			}
			display.add(shown);
		}
		class_2371<class_1799> inputs = class_2371.method_10213(9, class_1799.field_8037);
		// The 4096-step budget is shared through the array across all recursion. The map is copied
		// so allocate's decrements leave all untouched.
		boolean found = allocate(ingredients, candidates, new LinkedHashMap<>(all), inputs, level, gear, 0, new int[] {4096});
		List<Need> needs = new ArrayList<>();
		Map<class_1792, Integer> tally = new LinkedHashMap<>();
		// The tally comes from the real assignment when one was found, else from the display
		// guess; three slots of one item give a Need of 3.
		for (class_1799 stack : found ? inputs : display) {
			if (!stack.method_7960()) {
				tally.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
			}
		}
		for (Map.Entry<class_1792, Integer> entry : tally.entrySet()) {
			needs.add(new Need(new class_1799(entry.getKey()), entry.getValue(), stock.have(entry.getKey())));
		}

		List<class_1799> grid = found ? List.copyOf(inputs) : List.copyOf(display);
		// At most three unmet needs are listed, each as count minus have: needing 3 and having 1
		// reads "2 <name>". If every need is met but the search still failed, the text is just
		// "Missing materials."
		if (!found) {
			StringBuilder missing = new StringBuilder();
			int shownMissing = 0;
			for (Need need : needs) {
				if (!need.met() && shownMissing++ < 3) {
					missing.append(missing.length() == 0 ? "" : ", ")
							.append(need.count() - need.have()).append(" ")
							.append(need.item().method_7964().getString());
				}
			}
			return denied(recipe, level, grid, needs, preview, doubled,
					missing.length() == 0 ? "Missing materials." : "Missing: " + missing + ".");
		}
		class_1715 nativeGrid = grid(inputs);
		// The recipe gets the final say on the exact grid, since the per-slot search only checked
		// each slot's ingredient.
		if (!recipe.method_8115(nativeGrid, player.method_37908())) {
			return denied(recipe, level, grid, needs, preview, doubled, "This recipe rejected those materials.");
		}
		class_1799 output;
		try {
			output = recipe.method_8116(nativeGrid, registries);
		} catch (RuntimeException failure) {
			return denied(recipe, level, grid, needs, preview, doubled, "This recipe is broken in its mod.");
		}
		if (output.method_7960()) {
			return denied(recipe, level, grid, needs, preview, doubled, "This recipe makes nothing.");
		}

		Map<class_1792, Integer> needed = new LinkedHashMap<>(tally);
		Map<Integer, Integer> fromBag = new LinkedHashMap<>();
		class_2371<class_1799> main = player.method_31548().field_7547;
		// Slots are walked in order, taking up to what is still needed: needing 5 from slots
		// holding 3 then 4 takes 3, then 2.
		for (int slot = 0; slot < main.size(); slot++) {
			class_1799 stack = main.get(slot);
			if (!plain(stack)) {
				continue;
			}
			int want = needed.getOrDefault(stack.method_7909(), 0);
			if (want > 0) {
				int take = Math.min(want, stack.method_7947());
				fromBag.put(slot, take);
				needed.put(stack.method_7909(), want - take);
			}
		}

		class_2487 after = null;
		int fromStorage = 0;
		// Anything the bag cannot cover goes to the bank, with each payment prepared on the
		// previous result so the draws accumulate.
		if (needed.values().stream().anyMatch(left -> left > 0)) {
			if (stock.bank() == null) {
				return denied(recipe, level, grid, needs, output, doubled,
						"Field Supplies is busy. Try again in a moment.");
			}
			after = stock.bank();
			for (Map.Entry<class_1792, Integer> entry : needed.entrySet()) {
				if (entry.getValue() <= 0) {
					continue;
				}
				BlacksmithHunterStash.Payment pay = BlacksmithHunterStash.preparePayment(
						after, entry.getKey(), entry.getValue());
				// A remaining amount above zero means the bank now holds less than the Stock
				// counted.
				if (pay.after() == null || pay.remaining() > 0) {
					return denied(recipe, level, grid, needs, output, doubled,
							"Field Supplies changed. Look again.");
				}
				after = pay.after();
				fromStorage += entry.getValue();
			}
		}

		// Remainders come from the same grid the output was assembled from.
		var rests = recipe.method_8111(nativeGrid);
		return new Plan(recipe, level, grid, List.copyOf(inputs), List.copyOf(rests), output.method_7972(),
				needs, fromBag, stock.bank(), after, fromStorage, doubled, "");
	}

	/// Backtracking search that picks one candidate item per filled slot without
	/// using more than the available count; gives up once the step budget runs out.
	private static boolean allocate(
			List<class_1856> ingredients,
			List<List<class_1792>> candidates,
			Map<class_1792, Integer> stock,
			List<class_1799> inputs,
			int level,
			boolean gear,
			int slot,
			int[] budget
	) {
		// Reaching slot 9 means every slot was placed.
		if (slot == 9) {
			return true;
		}
		// Every call spends one step, including calls for empty slots, so large candidate lists
		// end in failure, not a long search.
		if (--budget[0] < 0) {
			return false;
		}
		if (ingredients.get(slot).method_8103()) {
			return allocate(ingredients, candidates, stock, inputs, level, gear, slot + 1, budget);
		}
		for (class_1792 item : candidates.get(slot)) {
			class_1799 input = new class_1799(item);
			int amount = 1;
			int have = stock.getOrDefault(item, 0);
			if (have < amount) {
				continue;
			}
			// Claim one of the item, recurse, and undo both the count and the slot if the rest
			// cannot be filled.
			stock.put(item, have - amount);
			inputs.set(slot, input.method_46651(amount));
			if (allocate(ingredients, candidates, stock, inputs, level, gear, slot + 1, budget)) {
				return true;
			}
			stock.put(item, have);
			inputs.set(slot, class_1799.field_8037);
		}
		return false;
	}

	public static String forge(class_3222 player, class_3955 recipe) {
		// Planning again here means the craft uses current inventory and storage, not whatever an
		// earlier preview showed.
		Plan plan = plan(player, recipe);
		if (!plan.allowed()) {
			return plan.denial();
		}
		class_1799 output = plan.output().method_7972();
		boolean gear = output.method_7963() && output.method_7947() == 1;
		// A free craft skips every consumption step below, remainders included.
		boolean free = gear && BlacksmithCrafting.saveMaterials(player);

		if (!free) {
			// The bank commit runs before any bag slot shrinks, so a changed bank returns with
			// nothing used.
			if (plan.bankAfter() != null
					&& !BlacksmithHunterStash.commit(player, plan.bankBefore(), plan.bankAfter())) {
				return "Field Supplies changed. Nothing was used; try again.";
			}
			class_2371<class_1799> main = player.method_31548().field_7547;
			for (Map.Entry<Integer, Integer> entry : plan.fromBag().entrySet()) {
				main.get(entry.getKey()).method_7934(entry.getValue());
			}
			for (int i = 0; i < 9; i++) {
				class_1799 rest = plan.remainders().get(i).method_7972();
				if (!rest.method_7960()) {
					// The remainder count is scaled by the input's count; with inputs of 1, a
					// remainder of 1 stays 1.
					rest.method_7939(rest.method_7947() * plan.inputs().get(i).method_7947());
					player.method_31548().method_7398(rest);
				}
			}
		}

		// Decoration and the disassembly record act on the output before it is added to the
		// inventory.
		if (gear) {
			BlacksmithCrafting.decorateCraft(player, output);
			BlacksmithDisassembly.record(output, recipe, plan.inputs(), plan.remainders(), plan.level(), free);
		}

		String name = output.method_7964().getString();
		int count = output.method_7947();
		player.method_31548().method_7398(output);
		player.method_31548().method_5431();
		player.field_7512.method_7623();
		player.method_7254(List.of(recipe));
		// The statistic increases by the output count, so a craft yielding 4 adds 4.
		player.method_7342(
				net.minecraft.class_3468.field_15370.method_14956(plan.output().method_7909()),
				count
		);
		// The award key is "craft:" followed by the recipe id, with a fixed value of 20.
		BlacksmithCraftProgress.award(player, plan.output(), "craft:" + recipe.method_8114(), 20);
		if (free) {
			BlacksmithCrafting.conserved(player);
			return "Forged " + name + ". Perfect hammerfall: no materials used.";
		}
		// Only paid crafts play a sound, at volume 0.6, with pitch 0.85 for gear and 1.0
		// otherwise.
		player.method_51469().method_8396(
				null,
				player.method_24515(),
				gear ? class_3417.field_14559 : class_3417.field_17484,
				class_3419.field_15248,
				0.6F,
				gear ? 0.85F : 1.0F
		);
		// A count of 4 gives "Forged 4 <name>."; a count of 1 leaves out the number.
		return "Forged " + (count > 1 ? count + " " : "") + name
				+ (plan.fromStorage() > 0 ? " (some materials came from Field Supplies)." : ".");
	}

	/**
	 * The validity check only asks the player, so the menu stays open without the block at the
	 * bound position.
	 */
	private static final class Table extends class_1714 {
		Table(int id, class_1661 inventory, class_3222 player) {
			super(id, inventory, here(player));
		}

		@Override
		public boolean method_7597(class_1657 player) {
			return player.method_5805();
		}
	}

	private static final class Anvil extends class_1706 {
		Anvil(int id, class_1661 inventory, class_3222 player) {
			super(id, inventory, here(player));
		}

		@Override
		public boolean method_7597(class_1657 player) {
			return player.method_5805();
		}
	}

	private static final class Smithing extends class_4862 {
		Smithing(int id, class_1661 inventory, class_3222 player) {
			super(id, inventory, here(player));
		}

		@Override
		public boolean method_7597(class_1657 player) {
			return player.method_5805();
		}
	}

	/**
	 * The position is taken once, when the menu is created.
	 */
	private static class_3914 here(class_3222 player) {
		return class_3914.method_17392(player.method_37908(), player.method_24515());
	}

	public static int openTable(class_3222 player) {
		// Returns 1 after asking the player to open the menu.
		player.method_17355(new class_747(
				(id, inventory, unused) -> new Table(id, inventory, player),
				class_2561.method_43471("container.crafting")
		));
		return 1;
	}

	public static int openAnvil(class_3222 player) {
		player.method_17355(new class_747(
				(id, inventory, unused) -> new Anvil(id, inventory, player),
				class_2561.method_43471("container.repair")
		));
		return 1;
	}

	public static int openSmithing(class_3222 player) {
		player.method_17355(new class_747(
				(id, inventory, unused) -> new Smithing(id, inventory, player),
				class_2561.method_43471("container.upgrade")
		));
		return 1;
	}
}
