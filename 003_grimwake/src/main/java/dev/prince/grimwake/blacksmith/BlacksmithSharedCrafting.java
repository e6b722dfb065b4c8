/*
 * Crafts 3x3 shaped or shapeless recipes straight from the player's Field Supplies stash instead
 * of a crafting grid. recipes lists the eligible known recipes. quote checks the forge, recipe
 * shape and knowledge, snapshots the stash, picks unreserved plain materials by backtracking,
 * confirms the recipe accepts that grid, and builds a paid copy with those materials removed.
 * craft then rechecks level, recipe identity and stash equality against that snapshot, inserts the
 * output and any remainders, and commits against the snapshot, so a stale quote is refused with a
 * message instead of being applied.
 */
package dev.prince.grimwake.blacksmith;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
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
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_3955;
import net.minecraft.class_3956;

public final class BlacksmithSharedCrafting {
    private BlacksmithSharedCrafting() {
    }

    /**
     * Outcome of quote: when denial is empty, before is the untouched stash snapshot, paid is the
     * copy with materials removed, and inputs and remainders hold nine per-slot entries; denied
     * quotes carry null snapshots, empty lists and an empty output.
     */
    public record Quote(class_3955 recipe, int level, class_2487 before, class_2487 paid,
                        List<class_1799> inputs, List<class_1799> remainders, class_1799 output, String denial) {
        public boolean allowed() {
            return denial.isEmpty();
        }
    }

    /**
     * Keeps shaped or shapeless recipes that fit 3x3 with at most nine ingredients, are known to
     * the player and yield a single gear item. The sort key is "namespace is not minecraft", and
     * false sorts first, so minecraft ids lead; ties sort by full id, and the list is capped at
     * 2048.
     */
    public static List<class_3955> recipes(class_3222 player) {
        return player.method_5682().method_3772().method_30027(class_3956.field_17545).stream()
                .filter(recipe -> recipe instanceof class_1869 || recipe instanceof class_1867)
                .filter(recipe -> recipe.method_8113(3, 3) && recipe.method_8117().size() <= 9)
                .filter(recipe -> known(player, recipe))
                .filter(recipe -> {
                    class_1799 result = recipe.method_8110(player.method_37908().method_30349());
                    return !result.method_7960() && result.method_7963() && result.method_7947() == 1;
                })
                .sorted(Comparator.comparing((class_3955 recipe) -> !recipe.method_8114().method_12836().equals("minecraft"))
                        .thenComparing(recipe -> recipe.method_8114().toString()))
                .limit(2048).toList();
    }

    /**
     * With the limited-crafting game rule off every recipe counts as known; with it on, the
     * player's recipe book must contain the recipe.
     */
    private static boolean known(class_3222 player, class_3955 recipe) {
        return !player.method_37908().method_8450().method_8355(class_1928.field_19407)
                || player.method_14253().method_14878((class_1860<?>) recipe);
    }

    private static Quote denied(class_3955 recipe, int level, String reason) {
        return new Quote(recipe, level, null, null, List.of(), List.of(), class_1799.field_8037, reason);
    }

    /**
     * A dummy 3x3 grid lets the recipe's own matching and assembly run; its menu has sync id -1
     * and refuses use and transfers. Each slot gets a copy, so the recipe cannot alter the quote's
     * inputs, and input must have nine entries.
     */
    private static class_1715 grid(List<class_1799> input) {
        class_1715 grid = new class_1715(new class_1703(null, -1) {
            @Override public boolean method_7597(class_1657 player) { return false; }
            @Override public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
        }, 3, 3);
        for (int i = 0; i < 9; i++) grid.method_5447(i, input.get(i).method_7972());
        return grid;
    }

    public static Quote quote(class_3222 player, class_3955 recipe) {
        int level = BlacksmithCrafting.level(player);
        // The level is read first so even denials report it; a null recipe still yields a denial
        // that carries null.
        if (!VillageBlacksmith.active(player) || !player.method_5682().method_18854() || recipe == null) {
            return denied(recipe, level, "Your forge is unavailable.");
        }
        if ((!(recipe instanceof class_1869) && !(recipe instanceof class_1867))
                || !recipe.method_8113(3, 3) || recipe.method_8117().size() > 9) {
            return denied(recipe, level, "This recipe needs its own crafting station.");
        }
        if (!known(player, recipe)) return denied(recipe, level, "Learn this recipe first on this limited-crafting server.");

        // A null bank means the stash cannot be read. before stays as the snapshot that craft
        // compares against, while paid is a copy whose rows are edited below.
        class_2487 before = BlacksmithHunterStash.bank(player);
        if (before == null) return denied(recipe, level, "Open Field Supplies first; stash is busy or unavailable.");
        class_2487 paid = before.method_10553();
        class_2499 rows = paid.method_10554("items", 10);
        // Rows tagged with a queued sort token are reserved and may not be spent.
        Set<UUID> reserved = new HashSet<>();
        for (class_2520 raw : before.method_10554("forge_sort_queue", 10)) {
            class_2487 sort = (class_2487) raw;
            if (sort.method_25928("token")) reserved.add(sort.method_25926("token"));
        }
        // Totals the spendable count per item in row order. Empty, tagged or gear stacks and
        // reserved rows are skipped; the debit loop below applies the same filters, so both passes
        // agree on what is spendable.
        Map<class_1792, Integer> stock = new LinkedHashMap<>();
        for (class_2520 tag : rows) {
            class_2487 row = (class_2487) tag;
            class_1799 stack = class_1799.method_7915(row.method_10562("item"));
            if (stack.method_7960() || stack.method_7985() || stack.method_7963()
                    || (row.method_25928("forge_sort_token") && reserved.contains(row.method_25926("forge_sort_token")))) continue;
            stock.merge(stack.method_7909(), stack.method_7947(), Integer::sum);
        }
        // Lays ingredients into nine slots. Shaped recipes map row by row with stride 3: in a
        // 2-wide, 2-high recipe, ingredient index 1*2+1=3 lands in slot 1*3+1=4. Shapeless recipes
        // fill slots in order, and unused slots keep the empty ingredient.
        class_2371<class_1856> ingredients = class_2371.method_10213(9, class_1856.field_9017);
        if (recipe instanceof class_1869 shaped) {
            for (int y = 0; y < shaped.method_8158(); y++) {
                for (int x = 0; x < shaped.method_8150(); x++) {
                    ingredients.set(y * 3 + x, recipe.method_8117().get(y * shaped.method_8150() + x));
                }
            }
        } else for (int i = 0; i < recipe.method_8117().size(); i++) ingredients.set(i, recipe.method_8117().get(i));
        // Per-slot candidates follow the stock map's insertion order, so items from earlier stash
        // rows are tried first; an empty ingredient gets no candidates.
        List<List<class_1792>> candidates = new ArrayList<>();
        for (class_1856 ingredient : ingredients) {
            List<class_1792> items = new ArrayList<>();
            if (!ingredient.method_8103()) for (class_1792 item : stock.keySet())
                if (ingredient.method_8093(new class_1799(item))) items.add(item);
            candidates.add(items);
        }
        class_2371<class_1799> inputs = class_2371.method_10213(9, class_1799.field_8037);
        // The one-element array lets every recursion level share a single budget of 4096 visited
        // states.
        if (!allocate(ingredients, candidates, stock, inputs, level, 0, new int[] {4096})) {
            return denied(recipe, level, "Need plain, unqueued materials in Field Supplies.");
        }
        class_1715 nativeGrid = grid(inputs);
        // Slots can hold more than one item depending on level, so the installed recipe must
        // confirm it still matches this grid.
        if (!recipe.method_8115(nativeGrid, player.method_37908())) {
            return denied(recipe, level, "Installed recipe rejected this material grid.");
        }
        class_1799 output = recipe.method_8116(nativeGrid, player.method_37908().method_30349());
        if (output.method_7960() || !output.method_7963() || output.method_7947() != 1) {
            return denied(recipe, level, "This blueprint does not produce one gear item.");
        }
        Map<class_1792, Integer> needed = new LinkedHashMap<>();
        for (class_1799 input : inputs) if (!input.method_7960()) needed.merge(input.method_7909(), input.method_7947(), Integer::sum);
        // Debits from the last row backwards, so removing an emptied row never shifts a row still
        // to be visited. Example: needing 5 iron with rows of 3 and 4 (the last), it takes 4 and
        // drops the last row, then takes 1 from the other, leaving 2.
        for (int i = rows.size() - 1; i >= 0; i--) {
            class_2487 row = rows.method_10602(i);
            class_1799 stack = class_1799.method_7915(row.method_10562("item"));
            int need = needed.getOrDefault(stack.method_7909(), 0);
            if (need <= 0 || stack.method_7985() || stack.method_7963()
                    || (row.method_25928("forge_sort_token") && reserved.contains(row.method_25926("forge_sort_token")))) continue;
            class_1792 item = stack.method_7909();
            int taken = Math.min(need, stack.method_7947());
            stack.method_7934(taken);
            needed.put(item, need - taken);
            if (stack.method_7960()) rows.method_10536(i);
            else row.method_10566("item", stack.method_7953(new class_2487()));
        }
        // Any nonzero leftover means the stock filter and this debit saw different materials, so
        // the quote is refused.
        if (needed.values().stream().anyMatch(value -> value != 0)) return denied(recipe, level, "Material allocation changed.");
        List<class_1799> remainders = new ArrayList<>();
        // Each slot's remainder is scaled by that slot's count: a slot holding 3 that leaves one
        // container back returns 3.
        class_2371<class_1799> nativeRemainders = recipe.method_8111(nativeGrid);
        for (int i = 0; i < 9; i++) {
            class_1799 remainder = nativeRemainders.get(i).method_7972();
            if (!remainder.method_7960()) {
                remainder.method_7939(remainder.method_7947() * inputs.get(i).method_7947());
                remainders.add(remainder);
            }
        }
        // Trial insert of output and remainders into the paid stash; null means there is no room.
        List<class_1799> ordinary = new ArrayList<>();
        ordinary.add(output);
        ordinary.addAll(remainders);
        if (BlacksmithHunterStash.prepareInsert(player, paid, ordinary) == null) {
            return denied(recipe, level, "Leave room in Field Supplies for gear and containers.");
        }
        // When a conservation chance exists, craft may insert only the output into the unpaid
        // snapshot, so that path must fit as well.
        if (BlacksmithLavaForge.conservationChance(player) > 0
                && BlacksmithHunterStash.prepareInsert(player, before, List.of(output)) == null) {
            return denied(recipe, level, "Leave room in Field Supplies for gear and containers.");
        }
        // The stored remainders are the unscaled per-slot list; craft scales them again.
        return new Quote(recipe, level, before, paid, List.copyOf(inputs), List.copyOf(nativeRemainders),
                output.method_7972(), "");
    }

    // Backtracking assignment of stock items to grid slots; budget caps the number of visited states.
    private static boolean allocate(List<class_1856> ingredients, List<List<class_1792>> candidates,
                                    Map<class_1792, Integer> stock, List<class_1799> inputs,
                                    int level, int slot, int[] budget) {
        // A full grid ends the search. Every other call spends one budget unit, and an exhausted
        // budget fails the whole search.
        if (slot == 9) return true;
        if (--budget[0] < 0) return false;
        if (ingredients.get(slot).method_8103()) return allocate(ingredients, candidates, stock, inputs, level, slot + 1, budget);
        // Stock is lowered on the way down and restored on backtrack. On success, inputs hold the
        // chosen stacks; on failure, stock and inputs are back as they were.
        for (class_1792 item : candidates.get(slot)) {
            class_1799 unit = new class_1799(item);
            int count = BlacksmithCraftRules.ingredientCount(level, unit.method_7946());
            // Never null here, since candidates were drawn from stock's keys.
            int have = stock.get(item);
            if (have < count) continue;
            stock.put(item, have - count);
            inputs.set(slot, unit.method_46651(count));
            if (allocate(ingredients, candidates, stock, inputs, level, slot + 1, budget)) return true;
            stock.put(item, have);
            inputs.set(slot, class_1799.field_8037);
        }
        return false;
    }

    public static String craft(class_3222 player, Quote quote) {
        if (quote == null || !quote.allowed() || !VillageBlacksmith.active(player) || !player.method_5682().method_18854()) {
            return "Review an available blueprint first.";
        }
        // Refuses the quote if the level changed, the recipe is no longer known, the manager no
        // longer maps the id to this same instance, or the stash no longer equals the snapshot;
        // nothing is written in that case.
        if (BlacksmithCrafting.level(player) != quote.level() || !known(player, quote.recipe())
                || player.method_5682().method_3772().method_8130(quote.recipe().method_8114())
                        .orElse(null) != quote.recipe()
                || !Objects.equals(BlacksmithHunterStash.bank(player), quote.before())) {
            return "Recipe, mastery or stash changed. Review again; nothing was consumed.";
        }
        // Works on a copy so the quote's output stays unchanged if the craft is retried.
        class_1799 output = quote.output().method_7972();
        BlacksmithCrafting.decorateCraft(player, output);
        // A conservation roll inserts into the unpaid snapshot, which keeps the materials and adds
        // no remainders.
        boolean conserve = BlacksmithCrafting.saveMaterials(player);
        BlacksmithDisassembly.record(output, quote.recipe(), quote.inputs(), quote.remainders(), quote.level(), conserve);
        List<class_1799> offered = new ArrayList<>();
        offered.add(output);
        if (!conserve) for (int i = 0; i < 9; i++) {
            class_1799 remainder = quote.remainders().get(i).method_7972();
            if (!remainder.method_7960()) {
                remainder.method_7939(remainder.method_7947() * quote.inputs().get(i).method_7947());
                offered.add(remainder);
            }
        }
        class_2487 after = BlacksmithHunterStash.prepareInsert(player, conserve ? quote.before() : quote.paid(), offered);
        // commit is given the snapshot, so a stash changed since the quote makes the commit fail
        // rather than overwrite it.
        if (after == null || !BlacksmithHunterStash.commit(player, quote.before(), after)) {
            return "Stash output changed. Original materials retained.";
        }
        // Only after a successful commit are the recipe unlocked, the stat raised, 20 progress
        // awarded and the feedback played.
        player.method_7254(List.of(quote.recipe()));
        player.method_7342(class_3468.field_15370.method_14956(output.method_7909()), 1);
        BlacksmithCraftProgress.award(player, output, "craft:" + quote.recipe().method_8114(), 20);
        if (conserve) BlacksmithCrafting.conserved(player);
        else player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14559,
                class_3419.field_15248, 0.6f, 0.85f);
        return conserve ? "Crafted into Field Supplies. Materials saved." : "Crafted into Field Supplies. Exact materials paid.";
    }
}
