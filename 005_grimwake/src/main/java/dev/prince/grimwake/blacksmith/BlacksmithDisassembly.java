/*
 * Records, when a weapon is crafted, the exact inputs paid for it in its GrimwakeForge tag, and
 * later turns that record into a quote of materials to give back. Without a record, a quote comes
 * from the crafting recipes, but only when they all agree on the same materials. record either
 * writes PAID and RECIPE with BLOCKED false or leaves BLOCKED true, and quote reads those keys
 * before it ever scans recipes. summary formats a quote for the player. attempt re-runs quote on
 * the live held item, plans where the materials go and rolls the success chance, and only after
 * that roll changes the inventory, the forge ledger or the weapon.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CharacterStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1867;
import net.minecraft.class_1869;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;

/** Turns a held weapon back into the materials it was crafted from. */
public final class BlacksmithDisassembly {
    /**
     * Keys inside the GrimwakeForge compound: PAID holds the list of stored input stacks, RECIPE
     * the recipe id as a string, and BLOCKED a flag that quote treats as a hard refusal.
     */
    private static final String PAID = "paid_inputs";
    private static final String RECIPE = "paid_recipe";
    private static final String BLOCKED = "recycling_blocked";

    /**
     * A denied quote carries an empty material list and a reason; an allowed one carries an empty
     * denial, which must not be null or allowed() throws.
     */
    public record Quote(List<class_1799> materials, String denial) {
        public boolean allowed() {
            return denial.isEmpty();
        }
    }

    private BlacksmithDisassembly() {
    }

    /** Record or explicitly forbid exact recycling for a newly crafted original. */
    public static void record(class_1799 result, class_3955 recipe, List<class_1799> inputs, List<class_1799> remainders,
                              int level, boolean conserved) {
        // Results that are empty, fail method_7963 or are not weapons per BlacksmithGear keep
        // whatever tag they already have.
        if (result.method_7960() || !result.method_7963() || !BlacksmithGear.weapon(result)) return;
        class_2487 data = result.method_7911("GrimwakeForge");
        // Any earlier record is cleared and BLOCKED set before the checks, so every early return
        // below leaves the weapon explicitly non-recyclable instead of carrying stale keys.
        data.method_10551(PAID);
        data.method_10551(RECIPE);
        data.method_10556(BLOCKED, true);
        // Conserved crafts, results of more than one item and crafts that left any non-empty
        // remainder stay blocked.
        if (conserved || result.method_7947() != 1
                || remainders.stream().anyMatch(remainder -> !remainder.method_7960())) return;
        class_2499 paid = new class_2499();
        for (class_1799 input : inputs) {
            if (input.method_7960()) continue;
            // A single input that passes method_7963 or holds fewer items than the level's
            // ingredientCount aborts the whole record, keeping BLOCKED true.
            if (input.method_7963()
                    || input.method_7947() < BlacksmithCraftRules.ingredientCount(level, input.method_7946()))
                return;
            // Each entry is a copy sized to ingredientCount for this level, not to the input's
            // full count.
            class_1799 original = input.method_46651(BlacksmithCraftRules.ingredientCount(level, input.method_7946()));
            paid.add(original.method_7953(new class_2487()));
        }
        // Between one and nine entries are stored, the same bound quote checks when reading the
        // list back.
        if (paid.isEmpty() || paid.size() > 9) return;
        data.method_10566(PAID, paid);
        // The recipe id is kept so quote can check later that the recipe still exists and still
        // yields this item; BLOCKED is cleared only after both keys are written.
        data.method_10582(RECIPE, recipe.method_8114().toString());
        data.method_10556(BLOCKED, false);
    }

    private static Quote denied(String reason) {
        return new Quote(List.of(), reason);
    }

    /** Refuses sealed, unrecorded, unavailable and ambiguous recipes. */
    public static Quote quote(class_3222 player, class_1799 input) {
        // The GrimwakeSoul check runs first, so a sealed weapon gets this message even outside an
        // active forge.
        if (input.method_7941("GrimwakeSoul") != null)
            return denied("A sealed original cannot be disassembled. Release its beast by breaking the weapon.");
        if (!VillageBlacksmith.active(player) || player.method_31549().field_7477)
            return denied("Your forge must be active in survival.");
        if (input.method_7960() || input.method_7947() != 1 || !input.method_7963() || !BlacksmithGear.weapon(input))
            return denied("Hold one craftable weapon to disassemble.");
        class_2487 data = BlacksmithGear.data(input);
        // Weapons flagged BLOCKED, or marked crafted without a PAID list, are refused rather than
        // falling through to the recipe scan below.
        if (data != null && (data.method_10577(BLOCKED) || (data.method_10577("crafted") && !data.method_10545(PAID))))
            return denied("The exact paid materials of this weapon are unknown or were saved.");
        // A record is honoured only while its recipe still loads, is a class_3955 recipe and still
        // yields this weapon's item; otherwise the weapon is refused.
        if (data != null && data.method_10545(PAID)) {
            class_2960 recipeId = class_2960.method_12829(data.method_10558(RECIPE));
            class_1860<?> entry = recipeId == null ? null
                    : (class_1860<?>) player.method_5682().method_3772().method_8130(recipeId).orElse(null);
            if (entry instanceof class_3955
                    && entry.method_8110(player.method_37908().method_30349()).method_31574(input.method_7909())) {
                List<class_1799> materials = new ArrayList<>();
                // 10 is the compound tag type
                class_2499 paid = data.method_10554(PAID, 10);
                if (paid.isEmpty() || paid.size() > 9) return denied("The paid-material record is invalid.");
                for (int i = 0; i < paid.size(); i++) {
                    class_1799 material = class_1799.method_7915(paid.method_10602(i));
                    // Every stored entry must be non-empty, fail method_7963 and have a count of
                    // at most 2, or the whole record is rejected.
                    if (material.method_7960() || material.method_7963() || material.method_7947() > 2)
                        return denied("The paid-material record is invalid.");
                    materials.add(material);
                }
                return new Quote(List.copyOf(materials), "");
            }
            return denied("This weapon's original recipe is no longer available.");
        }
        // found keeps the material list of the first matching recipe, and every later match must
        // total the same materials.
        List<class_1799> found = null;
        int examined = 0;
        for (class_3955 recipe
                : player.method_5682().method_3772().method_30027(class_3956.field_17545)) {
            // The counter rises for every crafting recipe, matching or not, so the scan stops
            // after 20,000 of them.
            if (++examined > 20_000) {
                return denied("Too many recipes to resolve this weapon safely.");
            }
            class_1799 produced = recipe.method_8110(player.method_37908().method_30349());
            if (!produced.method_31574(input.method_7909())
                    || produced.method_7947() != 1) continue;
            // Only class_1869 and class_1867 recipes whose output fails method_7985 are reversed
            // from the recipe alone; any other match refuses the weapon outright.
            if (!(recipe instanceof class_1869) && !(recipe instanceof class_1867)
                    || produced.method_7985()) return denied("This weapon needs an exact paid-material record.");
            List<class_1799> materials = new ArrayList<>();
            for (class_1856 ingredient : recipe.method_8117()) {
                // Empty slots are skipped; every other slot must offer exactly one plain option,
                // and one item of it is returned per slot.
                if (ingredient.method_8103()) continue;
                class_1799[] options = ingredient.method_8105();
                if (options.length != 1 || options[0].method_7960() || options[0].method_7963()
                        || options[0].method_7985() || options[0].method_7909().method_7857())
                    return denied("This recipe has alternate materials; craft it in your forge first.");
                materials.add(options[0].method_46651(1));
            }
            if (materials.isEmpty() || materials.size() > 9)
                return denied("This weapon has no safe material recipe.");
            // Two recipes agree when their per-item totals match, e.g. [a, a, b] and [b, a, a]
            // both give {a=2, b=1}, so slot order does not matter.
            if (found != null && !counts(found).equals(counts(materials)))
                return denied("This weapon has different material recipes; craft it in your forge first.");
            found = materials;
        }
        return found == null ? denied("No exact crafting recipe exists for this weapon.") : new Quote(List.copyOf(found), "");
    }

    /**
     * Sums counts per registry id in a TreeMap, making the result independent of list order so
     * equals compares totals.
     */
    private static Map<String, Integer> counts(List<class_1799> materials) {
        Map<String, Integer> out = new TreeMap<>();
        for (class_1799 stack : materials) {
            out.merge(class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7947(), Integer::sum);
        }
        return out;
    }

    /**
     * Merges materials by display name in first-seen order; the fixed 40% figure is what the
     * player overload replaces.
     */
    public static String summary(Quote quote) {
        if (!quote.allowed()) return quote.denial();
        Map<String, Integer> rows = new LinkedHashMap<>();
        for (class_1799 stack : quote.materials()) {
            rows.merge(stack.method_7964().getString(), stack.method_7947(), Integer::sum);
        }
        return "40% success: " + rows + ". Failure loses 10% maximum durability and can break the weapon.";
    }

    /**
     * The replace only finds its text in an allowed summary, since none of the denial reasons
     * contain that prefix.
     */
    public static String summary(class_3222 player, Quote quote) {
        return summary(quote).replace("40% success:",
                BlacksmithLavaForge.disassemblyChance(player) + "% success:");
    }

    /** Removes the confirmed weapon and returns its materials, or weakens or breaks it on failure. */
    public static String attempt(class_3222 player, class_1799 confirmed) {
        // A stale confirmation does nothing: the server check method_18854 must pass and the
        // confirmed stack must still match the main-hand stack under method_7973.
        if (!player.method_5682().method_18854() || !class_1799.method_7973(confirmed, player.method_6047()))
            return "Your held weapon changed. Review it again.";
        class_1799 held = player.method_6047();
        // Quoting the live stack again means anything that changed since the preview is judged
        // afresh.
        Quote quote = quote(player, held);
        if (!quote.allowed()) return quote.denial();
        BlacksmithState ledger = BlacksmithState.get(player);
        BlacksmithState.State state = ledger.player(player.method_5667());
        // Players with origin hunter:hunter get the materials in their own inventory; everyone
        // else gets them in the forge ledger's inventory.
        boolean hunterOrigin = "hunter:hunter".equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin);
        // after is only a planned copy; nothing is written back until the roll succeeds, so a full
        // inventory or forge leaves both the weapon and the materials as they were.
        class_2371<class_1799> after = hunterOrigin
                ? inventoryReturnPlan(player.method_31548().field_7547, player.method_31548().field_7545, quote.materials())
                : BlacksmithCrafting.copy(state.inventory);
        if (after == null) {
            return "Your inventory needs room for the returned materials. Weapon and materials were kept.";
        }
        if (!hunterOrigin) {
            for (class_1799 material : quote.materials()) {
                if (!BlacksmithCrafting.insert(after, material.method_7972())) return "Forge storage is full. Nothing was changed.";
            }
        }

        class_2561 messageLine;
        // nextInt-style roll from 0 to 99 fails once it reaches the chance, e.g. with chance 40,
        // rolls 40 to 99 fail, giving 40% success.
        if (player.method_6051().method_43048(100) >= BlacksmithLavaForge.disassemblyChance(player)) {
            // The sum is taken in long so existing damage plus the penalty cannot overflow;
            // reaching maximum durability removes the item instead of damaging it.
            long damage = (long) held.method_7919() + BlacksmithCraftRules.disassemblyDamage(held.method_7936());
            if (damage >= held.method_7936()) {
                held.method_7934(1);
                player.method_20236(class_1268.field_5808);
            } else held.method_7974((int) damage);
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            messageLine = class_2561.method_43470("Disassembly failed. Weapon durability lost.");
            player.method_7353(messageLine, false);
            return held.method_7960() ? "Disassembly failed. The weapon broke." : "Disassembly failed. Lost 10% maximum durability.";
        }

        // The hunter plan already emptied the weapon slot, so copying it back also removes the
        // weapon; the forge path clears the main hand itself and then calls ledger.method_80.
        if (hunterOrigin) {
            for (int i = 0; i < player.method_31548().field_7547.size(); i++) {
                player.method_31548().field_7547.set(i, after.get(i));
            }
        } else {
            for (int i = 0; i < state.inventory.size(); i++) state.inventory.set(i, after.get(i));
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
            ledger.method_80();
        }
        player.method_31548().method_5431();
        player.field_7512.method_7623();
        String where = hunterOrigin ? "inventory" : "forge";
        messageLine = class_2561.method_43470("Disassembled. Materials returned to your " + where + ".");
        player.method_7353(messageLine, false);
        return "Disassembled. Original materials returned to your " + where + ".";
    }

    /**
     * Copies the slots, empties weaponSlot so materials may land there, then inserts each material
     * into the copy; null means the slot index is out of range or some material did not fit.
     */
    static class_2371<class_1799> inventoryReturnPlan(List<class_1799> before, int weaponSlot,
                                                      List<class_1799> materials) {
        if (weaponSlot < 0 || weaponSlot >= before.size()) return null;
        class_2371<class_1799> after = BlacksmithCrafting.copy(before);
        after.set(weaponSlot, class_1799.field_8037);
        for (class_1799 material : materials) {
            if (!BlacksmithCrafting.insert(after, material.method_7972())) return null;
        }
        return after;
    }
}
