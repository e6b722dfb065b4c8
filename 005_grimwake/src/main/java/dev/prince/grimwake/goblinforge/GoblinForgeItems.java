/*
 * Computes and applies the goblin-forge upgrade state of gear stacks: a tier from 0 to 4 kept in
 * the TAG compound, with older LGForge, LGGear and LGGoldsmith data still counted, plus the stat
 * bonuses each tier grants and the name and lore that show them. refresh() writes the tier and
 * version, and the legacy bonus once, then rebuilds the name and lore; tier() reads the tier back.
 * attributes() takes an already computed modifier map and returns one carrying forged values.
 * numbers() supplies the damage and speed figures that both attributes() and the lore text use.
 * The RAW thread-local lets base() fetch the unforged map without attributes() changing it.
 */
package dev.prince.grimwake.goblinforge;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.prince.grimwake.goblin.GoblinGear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1738;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class GoblinForgeItems {
    public static final String TAG = "GoblinForge";
    /**
     * LORE is stored in the tag by refresh() and compared by needsRefresh(), so changing it makes
     * existing stacks rewrite their lore.
     */
    public static final int VERSION = 1, LORE = 6, MAX_TIER = 4;

    private GoblinForgeItems() {}

    /**
     * Every per-material array below is indexed by material(): 0 for plain gear, 1 for netherite,
     * 2 for gold alloy.
     */
    static final double[] FORGE = {.2,.05,.05};
    static final double[] UPGRADE = {.9,.6,.7};
    static final double[] CRAFT = {1.6,1.15,1.45};
    static final double FORGE_CAP = .875;
    static final double[] UPGRADE_CAP = {4,5.6,7.2};
    static final double[] CRAFT_CAP = {6.5,9.2,13.1};
    static final double[] SPEED = {.02,.03,.03};
    static final double[] ARMOR_FORGE = {.2,.04,.04};
    static final double[] ARMOR_UPGRADE = {.2,.16,.2};
    static final double[] SHIELD_UPGRADE = {.875*.5,.875,.875*1.5};
    static final double[] TOUGH_BASE = {.875,1.75,2.625};
    static final double[] TOUGH_STEP = {.5,.25,.25};
    public static final double LUCK = .25, ALLOY_SET = 7;
    static final UUID DAMAGE_ID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    static final UUID SPEED_ID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    static final class_6862<class_1792> SHIELDS = class_6862.method_40092(class_7924.field_41197, new class_2960("lootgoblin", "gold_shields"));
    static final class_2960 RANGED_DAMAGE = new class_2960("ranged_weapon", "damage");
    /**
     * Indexed by target tier; entries 0 and 1 are never charged because cost() returns 0 below
     * tier 2.
     */
    static final int[] WEAPON_COST = {0,0,24,48,96};
    static final int ARMOR_COST = 24;
    /**
     * Both arrays are indexed by tier 0 to 4, so callers must clamp first; loreLines reads
     * ROMAN[level + 1] only while level is below MAX_TIER.
     */
    public static final String[] TIER_NAME = {"Unforged","Forged","Upgrade I","Upgrade II","Upgrade III"};
    public static final String[] ROMAN = {"","","I","II","III"};
    static final int GOLD = 15978873, MASTER = 16759114, PALE = 15124615, DIM = 12562314;
    static final int GREEN = 10472330, GREY = 9342084;
    static final String MARK = "grimwake_goblin_forge";
    // Set while reading an item's unmodified attributes so attributes() passes them through untouched.
    static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);

    public static boolean eligible(class_1799 s) { return s != null && !s.method_7960() && GoblinGear.eligible(s); }
    public static boolean armor(class_1799 s) { return s.method_7909() instanceof class_1738; }
    public static boolean shield(class_1799 s) { return s.method_31573(SHIELDS); }
    public static boolean weapon(class_1799 s) { return !armor(s) && !shield(s); }
    /**
     * Alloy is checked before netherite, so a stack matching both counts as alloy.
     */
    public static int material(class_1799 s) { return GoblinGear.goldAlloy(s) ? 2 : GoblinGear.netherite(s) ? 1 : 0; }
    static int clamp(int t) { return Math.max(0, Math.min(t, MAX_TIER)); }
    public static double speedStep(class_1799 s) { return SPEED[material(s)]; }

    /**
     * Tier 1 adds own times FORGE, capped at FORGE_CAP, and each tier above 1 adds own times
     * UPGRADE, capped per material. Example: own 7, plain, tier 3 gives min(1.4, .875) + 2 ×
     * min(6.3, 4) = 8.875; if goblin-made, craftBonus adds min(11.2, 6.5) for 15.375. Tiers below
     * 1 give 0 and tiers above 4 count as 4.
     */
    public static double damageBonus(class_1799 s, double own, int tier) {
        int lvl = clamp(tier); if (lvl < 1) return 0;
        int m = material(s); own = Math.max(0, own);
        double total = Math.min(own * FORGE[m], FORGE_CAP)
                + (lvl - 1) * Math.min(own * UPGRADE[m], UPGRADE_CAP[m]);
        return goblinMade(s) ? total + craftBonus(s, own) : total;
    }
    public static double craftBonus(class_1799 s, double own) {
        int m = material(s); return Math.min(Math.max(0, own) * CRAFT[m], CRAFT_CAP[m]);
    } public static double speedBonus(class_1799 s, int tier) { return clamp(tier) * speedStep(s); }
    /**
     * Luck starts at tier 2: tier 1 gives 0, tier 4 gives 3 × .25 = .75.
     */
    public static double luck(int tier) { return Math.max(0, clamp(tier) - 1) * LUCK; }
    public static double ownArmor(class_1799 s) { return s.method_7909() instanceof class_1738 arm ? arm.method_7687() : 0; }
    /**
     * The fraction of the piece's own armor that armorBonus adds; plain armor at tier 3 gives .2 +
     * 2 × .2 = .6.
     */
    public static double armorPct(class_1799 s, int tier) {
        int lvl = clamp(tier); if (lvl < 1) return 0;
        int m = material(s); return ARMOR_FORGE[m] + (lvl - 1) * ARMOR_UPGRADE[m];
    }
    /**
     * Items with their own armor value gain a share of it. Items with none, such as SHIELDS-tagged
     * ones, get a flat SHIELD_UPGRADE per tier above 1, so they gain nothing at tier 1. Example:
     * own 6, plain, tier 2 gives 6 × .4 = 2.4.
     */
    public static double armorBonus(class_1799 s, int tier) {
        int lvl = clamp(tier); if (lvl < 1) return 0;
        double own = ownArmor(s);
        return own > 0 ? own * armorPct(s, lvl) : (lvl - 1) * SHIELD_UPGRADE[material(s)];
    }
    /**
     * Toughness stays at the material base until TOUGH_STEP times the tier passes it: plain gear
     * gives .875 at tier 1, 1 at tier 2 and 2 at tier 4.
     */
    public static double toughness(class_1799 s, int tier) {
        int lvl = clamp(tier); if (lvl < 1) return 0;
        int m = material(s); return Math.max(TOUGH_BASE[m], TOUGH_STEP[m] * lvl);
    } public static boolean crafted(class_1799 s) {
        class_2487 tag = s.method_7941(TAG); return tag != null && tag.method_10577("crafted");
    }
    /**
     * Counts as goblin-made if refresh() set the crafted flag or the legacy data carries a
     * positive craft bonus.
     */
    public static boolean goblinMade(class_1799 s) {
        return crafted(s) || GoblinGear.craftBonus(s) > 0;
    } public static int cost(class_1799 s, int target) {
        if (target < 2 || target > MAX_TIER) return 0;
        int base = weapon(s) ? WEAPON_COST[target] * (material(s) > 0 ? 2 : 1) : ARMOR_COST;
        return goblinMade(s) ? base * 3 / 4 : base;
    }

    /**
     * Stored data counts only when its version is current, and even then the result is never below
     * the legacy tier, so migrated gear keeps at least its old level.
     */
    public static int tier(class_1799 s) {
        if (s == null || s.method_7960() || !s.method_7985()) return 0;
        class_2487 tag = s.method_7941(TAG); int legacy = legacyTier(s);
        if (tag != null && tag.method_10550("version") >= VERSION) return Math.max(legacy, clamp(tag.method_10550("tier")));
        return legacy;
    }

    /**
     * Any of the three legacy compounds gives tier 1; an LGForge bonus adds one tier per
     * GoblinGear.step(), rounded up and capped at three more. Example: bonus 5 with step 2 gives
     * (5 + 1) / 2 = 3 upgrades, tier 4. The step floor of 1 keeps the division defined.
     */
    public static int legacyTier(class_1799 s) {
        if (s == null || s.method_7960() || !s.method_7985()) return 0;
        class_2487 forge = s.method_7941("LGForge"); if (forge == null && s.method_7941("LGGear") == null && s.method_7941("LGGoldsmith") == null) return 0;
        int ups = 0; if (forge != null) { int bonus = Math.max(0, forge.method_10550("bonus")), step = Math.max(1, GoblinGear.step(s)); ups = Math.min(3, (bonus + step - 1) / step); } return 1 + ups;
    }

    /**
     * Prefers the legacy int saved in TAG; otherwise it is recomputed from GoblinGear's craft and
     * upgrade bonuses, never below 0.
     */
    public static int legacyBonus(class_1799 stack) {
        class_2487 tag = stack.method_7941(TAG);
        if (tag != null && tag.method_10573("legacy", 3)) return Math.max(0, tag.method_10550("legacy"));
        return Math.max(0, GoblinGear.craftBonus(stack) + GoblinGear.upgradeBonus(stack));
    }

    public record Numbers(double shown, double forged, double speed, double speedForged, boolean ownDamage, boolean ownSpeed, double ranged, double rangedForged) { 
        /**
         * Ratio of forged to unforged damage minus one, using the ranged figures when there are
         * any; shown 8 and forged 9.6 give .2.
         */
        public double pct() { return ranged > 0 ? rangedForged / ranged - 1 : shown > 0 ? forged / shown - 1 : 0; } }

    /**
     * Only additive modifiers count. If any carries DAMAGE_ID, only those set the base; otherwise
     * all additive damage modifiers are summed. The 1 and 4 added below are base values the
     * modifiers stack on, which attributes() subtracts again when writing replacements.
     */
    public static Numbers numbers(class_1799 s, Multimap<class_1320, class_1322> base, int tier) {
        double own = 0, any = 0, spOwn = 0; boolean hasOwn = false, hasSpeed = false;
        for (class_1322 mod : base.get(class_5134.field_23721)) {
            if (mod.method_6182() != class_1322.class_1323.field_6328) continue; any += mod.method_6186();
            if (DAMAGE_ID.equals(mod.method_6189())) { own += mod.method_6186(); hasOwn = true; }
        }
        for (class_1322 mod : base.get(class_5134.field_23723)) {
            if (mod.method_6182() == class_1322.class_1323.field_6328 && SPEED_ID.equals(mod.method_6189())) { spOwn += mod.method_6186(); hasSpeed = true; }
        }
        double shown = 1 + (hasOwn ? own : any), forged = shown + damageBonus(s, shown, tier), speedBase = 4 + spOwn,
                speedForged = speedBase * (1 + speedBonus(s, tier)), ranged = rangedBase(s, base),
                rangedForged = ranged > 0 ? ranged + damageBonus(s, ranged, tier) : 0;
        return new Numbers(shown, forged, speedBase, speedForged, hasOwn, hasSpeed, ranged, rangedForged);
    }

    /**
     * Returns 0 for items that are not class_1811 or when RANGED_DAMAGE is not registered, so such
     * weapons take the melee path. With no positive additive modifier it falls back to 9 for
     * class_1764 items and 6 otherwise.
     */
    static double rangedBase(class_1799 s, Multimap<class_1320, class_1322> base) {
        if (!(s.method_7909() instanceof class_1811) || !class_7923.field_41190.method_10250(RANGED_DAMAGE)) return 0;
        class_1320 rangedAttr = class_7923.field_41190.method_10223(RANGED_DAMAGE); double sum = 0;
        for (class_1322 mod : base.get(rangedAttr)) if (mod.method_6182() == class_1322.class_1323.field_6328) sum += mod.method_6186();
        return sum > 0 ? sum : s.method_7909() instanceof class_1764 ? 9 : 6;
    }

    public static Multimap<class_1320, class_1322> base(class_1799 s) {
        // The previous flag is restored in finally rather than reset to false, so nested calls and
        // thrown exceptions leave the outer state intact.
        boolean was = RAW.get(); RAW.set(true); try { return s.method_7926(class_1304.field_6173); } finally { RAW.set(was); }
    }
    public static Numbers numbers(class_1799 s, int tier) { return numbers(s, base(s), tier); }

    public static Multimap<class_1320, class_1322> attributes(class_1799 s, class_1304 slot,
            Multimap<class_1320, class_1322> base) {
        // Returns the input map unchanged for raw lookups, empty or tagless stacks, and tier 0.
        if (RAW.get() || s == null || s.method_7960() || !s.method_7985()) return base; int tier = tier(s); if (tier <= 0) return base;
        // Weapon bonuses apply only in the field_6173 slot, armor only in the slot its item
        // reports, and shield bonuses only in field_6171; any other slot gets the base map.
        boolean isArmor = s.method_7909() instanceof class_1738, isShield = s.method_31573(SHIELDS),
                weapon = slot == class_1304.field_6173 && !isArmor && !isShield,
                armorOk = isArmor && ((class_1738) s.method_7909()).method_7685() == slot,
                shieldOk = isShield && slot == class_1304.field_6171;
        if (!weapon && !armorOk && !shieldOk) return base;
        ImmutableMultimap.Builder<class_1320, class_1322> builder = ImmutableMultimap.builder();
        if (weapon) {
            Numbers nums = numbers(s, base, tier);
            // Ranged weapons keep every base modifier and gain one additive modifier for the
            // forged difference on the ranged attribute.
            if (nums.ranged() > 0) {
                builder.putAll(base); double extra = nums.rangedForged() - nums.ranged();
                if (extra > 0) builder.put(class_7923.field_41190.method_10223(RANGED_DAMAGE), modifier("weapon", extra));
            } else {
                UUID dmgId = DAMAGE_ID, spdId = SPEED_ID;
                // The item's own damage and speed modifiers are left out of the copy so they can
                // be replaced below under the same IDs; all other entries are copied as they are.
                for (var e : base.entries()) {
                    class_1322 mod = e.getValue();
                    if (nums.ownDamage() && e.getKey() == class_5134.field_23721
                            && DAMAGE_ID.equals(mod.method_6189()) && mod.method_6182() == class_1322.class_1323.field_6328) dmgId = mod.method_6189();
                    else if (nums.ownSpeed() && e.getKey() == class_5134.field_23723
                            && SPEED_ID.equals(mod.method_6189()) && mod.method_6182() == class_1322.class_1323.field_6328) spdId = mod.method_6189();
                    else builder.put(e.getKey(), mod);
                }
                // The replacement amount is the forged total minus the base 1 that numbers()
                // added, so the final value equals forged; without an own modifier only the
                // difference is added under a generated ID.
                if (nums.ownDamage()) builder.put(class_5134.field_23721,
                        new class_1322(dmgId, "Weapon modifier", nums.forged() - 1, class_1322.class_1323.field_6328));
                else if (nums.forged() > nums.shown())
                    builder.put(class_5134.field_23721, modifier("weapon", nums.forged() - nums.shown()));
                // Own speed is rewritten as speedForged minus 4; otherwise a field_6331 modifier
                // holding the tier's speed fraction is added instead of a flat amount.
                if (nums.ownSpeed()) builder.put(class_5134.field_23723,
                        new class_1322(spdId, "Weapon modifier", nums.speedForged() - 4, class_1322.class_1323.field_6328));
                else { double speedPct = speedBonus(s, tier);
                    if (speedPct > 0) builder.put(class_5134.field_23723,
                            new class_1322(uuid("forge_speed"), "Goblin forged speed", speedPct, class_1322.class_1323.field_6331)); }
            }
        } else {
            // Armor and shields keep their base modifiers and add toughness and armor; the slot
            // name in each modifier ID keeps pieces in different slots from sharing an ID.
            builder.putAll(base); double tough = toughness(s, tier), extra = armorBonus(s, tier);
            if (tough > 0) builder.put(class_5134.field_23725, modifier("toughness_" + slot.method_5923(), tough));
            if (extra > 0) builder.put(class_5134.field_23724, modifier("armor_" + slot.method_5923(), extra));
        } double luckAmt = luck(tier);
        // Luck is added for weapons and armor alike whenever the tier is at least 2.
        if (luckAmt > 0) builder.put(class_5134.field_23726, modifier("luck_" + slot.method_5923(), luckAmt));
        return builder.build();
    }

    /**
     * Name-based UUIDs depend only on the string, so a given name maps to the same ID on every
     * call.
     */
    static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("grimwake.goblin." + name).getBytes(StandardCharsets.UTF_8)); }
    static class_1322 modifier(String name, double amount) {
        return new class_1322(uuid(name), "Goblin forged " + name, amount, class_1322.class_1323.field_6328);
    }

    public static int refresh(class_1799 stack) { return refresh(stack, -1, false); }
    // Returns 0 if the stack already had current forge data, 1 if newly forged without legacy bonus, 2 if migrated from legacy data.
    public static int refresh(class_1799 stack, int newTier, boolean madeByGoblin) {
        if (stack == null || stack.method_7960()) return 0;
        // fresh marks stacks without current-version data; only those report a nonzero result.
        class_2487 prior = stack.method_7941(TAG); boolean fresh = prior == null || prior.method_10550("version") < VERSION;
        int legacyLevel = legacyTier(stack), oldTier = tier(stack), legacy = prior != null && prior.method_10573("legacy", 3)
                ? prior.method_10550("legacy") : Math.max(0, GoblinGear.craftBonus(stack) + GoblinGear.upgradeBonus(stack));
        class_2487 tag = stack.method_7911(TAG), data = tag;
        // The tier only rises: it takes the highest of 1, the current tier, the legacy tier and
        // newTier, capped at 4. The default newTier of -1 just keeps or migrates the existing
        // level; old tier 2 with newTier 3 gives 3.
        int level = Math.min(MAX_TIER, Math.max(Math.max(1, oldTier), Math.max(legacyLevel, newTier)));
        // The legacy bonus is written only when absent, so later refreshes keep the first recorded
        // value.
        data.method_10569("version", VERSION); data.method_10569("tier", level); if (!data.method_10573("legacy", 3)) data.method_10569("legacy", Math.max(0, legacy));
        if (madeByGoblin) data.method_10556("crafted", true); data.method_10569("lore", LORE); writeName(stack); writeLore(stack);
        if (!fresh) return 0; return stack.method_7941("LGForge") == null && data.method_10550("legacy") <= 0 ? 1 : 2;
    }

    /**
     * A rewrite is needed when legacy data has no TAG compound yet, when the stored version or
     * lore format is behind, or when the stored tier is below the legacy tier.
     */
    public static boolean needsRefresh(class_1799 s) { if (!eligible(s) || !s.method_7985()) return false;
        class_2487 t = s.method_7941(TAG); if (t == null) return legacyTier(s) > 0;
        return t.method_10550("version") < VERSION || t.method_10550("lore") != LORE || t.method_10550("tier") < legacyTier(s); }
    /**
     * A custom name counts as ours only if it parses and starts with "Goblin-Forged "; parse
     * errors count as foreign.
     */
    static boolean ours(class_1799 s) { class_2487 d = s.method_7941("display");
        if (d == null || !d.method_10573("Name", 8)) return false; try { class_5250 n = class_2561.class_2562.method_10877(d.method_10558("Name")); return n != null && n.getString().startsWith("Goblin-Forged "); } catch (RuntimeException ex) { return false; } }
    /**
     * A custom name set elsewhere is left alone; ours is rebuilt each time so the tier suffix
     * stays current, e.g. tier 3 reads "+2".
     */
    static void writeName(class_1799 s) { if (s.method_7938() && !ours(s)) return; int level = tier(s);
        class_5250 name = class_2561.method_43470("Goblin-Forged ").method_10852(s.method_7909().method_7864(s));
        if (level >= 2) name.method_27693(" +" + (level - 1));
        int color = level >= 4 ? MASTER : level >= 2 ? GOLD : PALE;
        s.method_7977(name.method_27694(st -> st.method_10978(false).method_36139(color))); }
    /**
     * Lines built by line() carry MARK in their JSON; the prefix checks also catch older text
     * lines so they are replaced instead of duplicated.
     */
    static boolean ownedLine(String json, String plain) {
        return json.contains(MARK) || plain.startsWith("Goblin forge:") || plain.startsWith("Goblin weapon bonus:")
                || plain.startsWith("Goblin durability:") || plain.startsWith("Goblin armor toughness:")
                || plain.startsWith("Goblin armor upgrade:") || plain.startsWith("Goblin alloy set:")
                || plain.equals("Goblin goldsmith craftsmanship") || plain.startsWith("Goldsmith base damage:")
                || plain.startsWith("Goldsmith maximum durability:") || plain.startsWith("Golden Upgrade:");
    }
    /**
     * Lines not recognized as owned keep their order, then fresh loreLines follow. Lines that fail
     * to parse are tested by their raw JSON. Type id 8 selects string entries.
     */
    static void writeLore(class_1799 s) { class_2487 d = s.method_7911("display"); class_2499 old = d.method_10554("Lore", 8), kept = new class_2499();
        for (int i = 0; i < old.size(); i++) { String t = old.method_10608(i); String plain = t; try { class_2561 parsed = class_2561.class_2562.method_10877(t); if (parsed != null) plain = parsed.getString(); } catch (RuntimeException ignored) { }
            if (!ownedLine(t, plain)) kept.add(class_2519.method_23256(t)); }
        for (class_2561 text : loreLines(s)) kept.add(class_2519.method_23256(class_2561.class_2562.method_10867(text))); d.method_10566("Lore", kept); }
    static class_5250 line(String text, int color) { return class_2561.method_43470(text).method_27694(st -> st.method_10978(false).method_36139(color).method_10975(MARK)); }
    /**
     * Rounds half up to two places and drops trailing zeros: .875 becomes "0.88" and 7.0 becomes
     * "7".
     */
    public static String num(double v) { return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    public static String pct(double v) { return Math.round(v * 100) + "%"; }
    /**
     * Filled diamonds up to the tier, hollow ones after: tier 2 gives ◆◆◇◇.
     */
    public static String pips(int tier) { StringBuilder sb = new StringBuilder(); for (int i = 1; i <= MAX_TIER; i++) sb.append(i <= tier ? "◆" : "◇"); return sb.toString(); }
    public static String damageText(class_1799 s, int tier) { return "+" + pct(numbers(s, tier).pct()); }
    public static String gain(class_1799 s, int tier) { if (weapon(s)) return damageText(s, tier) + " damage";
        double amount = armorBonus(s, tier); return amount > 0 ? "+" + num(amount) + " armor" : "+" + num(toughness(s, tier)) + " toughness"; }
    /**
     * Tier 0 yields the unforged figure that craftBonus is measured from.
     */
    static double ownDamage(class_1799 s) { Numbers nums = numbers(s, 0); return nums.ranged() > 0 ? nums.ranged() : nums.shown(); }
    /**
     * Lore shows at least tier 1. The last line previews the next tier's gain, luck and gold cost,
     * or reports full upgrade at tier 4.
     */
    public static List<class_2561> loreLines(class_1799 s) { List<class_2561> out = new ArrayList<>(); int level = Math.max(1, tier(s));
        int head = level >= 4 ? MASTER : GOLD; out.add(line("⚒ Goblin-Forged  ", head).method_10852(line(pips(level), head)).method_10852(line("  " + (level >= 4 ? "Masterwork" : TIER_NAME[level]), head)));
        if (weapon(s)) { Numbers nums = numbers(s, level); if (nums.ranged() > 0) out.add(line("• Bow damage " + damageText(s, level), PALE));
            else out.add(line("• Damage " + damageText(s, level) + "  ·  Attack speed +" + pct(speedBonus(s, level)), PALE)); }
        else { double amount = armorBonus(s, level); out.add(line("• " + (amount > 0 ? "Armor +" + num(amount) + "  ·  " : "") + "Toughness +" + num(toughness(s, level)), PALE));
            if (GoblinGear.goldAlloy(s) && armor(s)) out.add(line("• Full forged alloy set: +" + num(ALLOY_SET) + " armor", PALE)); }
        if (luck(level) > 0) out.add(line("• Luck +" + num(luck(level)), GREEN)); out.add(line("• Durability " + GoblinGear.durabilityText(s) + "x +" + GoblinGear.durabilityFlat(s), DIM));
        if (goblinMade(s)) out.add(line((weapon(s) ? "• Goblin-made: +" + num(craftBonus(s, ownDamage(s))) + " damage (craft), upgrades cost 25% less"
            : "• Goblin-made: upgrades cost 25% less"), GREEN)); if (level < MAX_TIER)
            out.add(line("▸ Upgrade " + ROMAN[level + 1] + ": " + gain(s, level + 1) + ", Luck +" + num(luck(level + 1)) + " for " + cost(s, level + 1) + " gold (Goblin Forge)", GREY));
        else out.add(line("▸ Fully upgraded", GREY)); return out; }
}
