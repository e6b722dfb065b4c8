/*
 * Reads and writes the forge compound stored under KEY on a stack. upgrade, masteryDurability and
 * craftedGift record ranks, tiers and one-time gifts, and rank, tier, damageBonus and
 * durabilityBonus read them back with clamping. attributes turns those values, plus soul damage
 * from BlacksmithSoulLedger, into attribute modifiers: weaponDamage folds damage into an existing
 * modifier, and add gives armor and toughness slot-specific ids. valid and the armor and weapon
 * checks decide which paths a stack accepts, and soulTooltip builds display lines from a separate
 * GrimwakeSoul compound.
 */
package dev.prince.grimwake.blacksmith;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_5134;

public final class BlacksmithGear {
    public static final String KEY = "GrimwakeForge";
    /**
     * Gift paths offered to armor by craftedGift; weapons get damage and durability instead.
     */
    public static final String[] ARMOR_PATHS = {"armor", "toughness", "durability"};
    private static final UUID NATIVE_ATTACK_DAMAGE =
            UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    /**
     * Name-based UUID, so the fallback damage modifier has the same id on every call and every
     * stack.
     */
    private static final UUID ADDED_WEAPON_DAMAGE =
            UUID.nameUUIDFromBytes("grimwake:forge/mainhand/damage".getBytes(StandardCharsets.UTF_8));
    /**
     * Indexed by the same sin number as BlacksmithSoulLedger.SINS in soulTooltip.
     */
    private static final class_124[] SIN_COLORS = {
            class_124.field_1065, class_124.field_1054, class_124.field_1076, class_124.field_1060,
            class_124.field_1062, class_124.field_1061, class_124.field_1078
    };

    private BlacksmithGear() {}

    public static class_2487 data(class_1799 stack) {
        return stack.method_7941(KEY);
    }

    public static int rank(class_1799 stack, String path) {
        class_2487 nbt = data(stack);
        // Clamps the stored rank to 0..5, so a stored 9 reads as 5 and -2 reads as 0; a stack
        // without the compound reads 0.
        return nbt == null ? 0 : Math.max(0, Math.min(5, nbt.method_10550(path)));
    }

    public static boolean armor(class_1799 stack) {
        return stack.method_7909() instanceof class_1738;
    }

    public static boolean weapon(class_1799 stack) {
        return stack.method_7909() instanceof class_1829
                || stack.method_7909() instanceof class_1743
                || stack.method_7909() instanceof class_1835
                || !stack.method_7926(class_1304.field_6173)
                .get(class_5134.field_23721).isEmpty();
    }

    public static boolean valid(class_1799 stack, String path) {
        // Rejects the stack when method_7960 is true or method_7947 is not exactly 1, before any
        // path check.
        if (stack.method_7960() || stack.method_7947() != 1) return false;
        return switch (path) {
            case "armor", "toughness" -> armor(stack);
            case "damage" -> weapon(stack);
            case "durability" -> stack.method_7963();
            default -> false;
        };
    }

    public static void upgrade(class_1799 stack, String path) {
        // Delegates with tier 1, so forge_tier is raised only when it is still below that level.
        upgrade(stack, path, 1);
    }

    // Bonus granted per upgrade rank, indexed by forge tier.
    private static final double[] DAMAGE_PER_RANK = {1.0, 1.0, 2.0, 4.0, 7.0, 12.0};
    /**
     * Index 0 holds the same values as index 1, so a level of 0 gives tier-1 bonuses.
     */
    private static final int[] DURABILITY_PER_RANK = {200, 200, 400, 700, 1100, 1600};

    public static int tier(class_1799 stack) {
        class_2487 nbt = data(stack);
        // Never returns below 1, so a stack with no compound or no forge_tier is treated as tier
        // 1.
        return nbt == null ? 1 : Math.max(1, BlacksmithCraftRules.level(nbt.method_10550("forge_tier")));
    }

    public static double damagePerRank(int tier) {
        return DAMAGE_PER_RANK[BlacksmithCraftRules.level(tier)];
    }

    public static int durabilityPerRank(int tier) {
        return DURABILITY_PER_RANK[BlacksmithCraftRules.level(tier)];
    }

    /** Forge damage bonus: the damage rank scaled by the item's forge tier. */
    public static double damageBonus(class_1799 stack) {
        return rank(stack, "damage") * damagePerRank(tier(stack));
    }

    public static void upgrade(class_1799 stack, String path, int tier) {
        // Creates the compound through method_7911 before rank reads it back via data, so both see
        // the same compound.
        class_2487 nbt = stack.method_7911(KEY);
        int current = rank(stack, path);
        // At rank 5 the rank stays put, but the forge tier below can still rise.
        if (current < 5) nbt.method_10569(path, current + 1);
        int newTier = BlacksmithCraftRules.level(tier);
        // forge_tier only ever rises; upgrading with a lower tier leaves an earlier higher tier in
        // place.
        if (newTier > nbt.method_10550("forge_tier")) nbt.method_10569("forge_tier", newTier);
    }

    public static int durabilityBonus(class_1799 stack) {
        class_2487 nbt = data(stack);
        // The ternary covers the whole sum. With a per-rank index of 3, rank 2 gives 2 * 700 =
        // 1400, plus a gift clamped to at most 200, for 1600.
        return nbt == null ? 0 : rank(stack, "durability") * durabilityPerRank(tier(stack))
                + Math.max(0, Math.min(200,
                nbt.method_10550("gift_durability")));
    }

    public static int durabilityMastery(class_1799 stack) {
        class_2487 nbt = data(stack);
        return nbt == null ? 0 : BlacksmithCraftRules.level(nbt.method_10550("durability_mastery"));
    }

    public static void masteryDurability(class_1799 stack, int bonus) {
        // Requires a level of at least 3, a stack for which method_7963 is true, and a weapon or a
        // class_1753 or class_1764 item; the stored mastery only goes up.
        int tier = BlacksmithCraftRules.level(bonus);
        boolean valid = tier >= 3
                && stack.method_7963()
                && (weapon(stack) || stack.method_7909() instanceof class_1753
                || stack.method_7909() instanceof class_1764);
        if (valid && tier > durabilityMastery(stack)) {
            stack.method_7911(KEY).method_10569("durability_mastery", tier);
        }
    }

    public static void craftedGift(class_1799 stack, int roll) {
        class_2487 existing = stack.method_7941(KEY);
        // The crafted_gift flag makes the gift one-time; later calls return without rolling.
        if (existing != null && existing.method_10577("crafted_gift")) {
            return;
        }
        // Armor is checked before weapon, and any other stack passing method_7963 can only receive
        // durability.
        String[] paths = armor(stack) ? ARMOR_PATHS
                : weapon(stack) ? new String[]{"damage", "durability"}
                : stack.method_7963() ? new String[]{"durability"} : new String[0];
        if (paths.length == 0) return;
        // floorMod keeps negative rolls in range: roll -1 over the three armor paths picks index
        // 2, durability.
        String path = paths[Math.floorMod(roll, paths.length)];
        class_2487 nbt = stack.method_7911(KEY);
        nbt.method_10556("crafted_gift", true);
        // The gift values match the clamps where they are read: 200 for durability, 1 for any
        // other path.
        nbt.method_10569("gift_" + path, path.equals("durability") ? 200 : 1);
    }

    public static Multimap<class_1320, class_1322> attributes(
            class_1799 stack, class_1304 slot, Multimap<class_1320, class_1322> original) {
        class_2487 nbt = data(stack);
        if (slot == class_1304.field_6173) {
            // Soul damage is added even when the stack has no forge compound, but not for stacks
            // BlacksmithSoulShots marks as shooters.
            double damage = BlacksmithSoulShots.shooter(stack) ? 0.0
                    : BlacksmithSoulLedger.damage(stack);
            if (nbt != null) damage += damageBonus(stack)
                    + Math.max(0, Math.min(1, nbt.method_10550("gift_damage")));
            if (damage > 0.0) original = weaponDamage(original, damage);
        }
        // Without a forge compound only the damage change above applies; armor and toughness need
        // the compound.
        if (nbt == null) return original;
        // Armor bonuses apply only when the slot asked about is the slot the armor reports through
        // method_7685.
        boolean wornArmor = stack.method_7909() instanceof class_1738 armor && armor.method_7685() == slot;
        var result = ImmutableMultimap.<class_1320, class_1322>builder();
        result.putAll(original);
        if (wornArmor) {
            add(result, slot, "armor", class_5134.field_23724,
                    rank(stack, "armor")
                            + Math.max(0, Math.min(1,
                            nbt.method_10550("gift_armor"))));
            add(result, slot, "toughness", class_5134.field_23725,
                    rank(stack, "toughness")
                            + Math.max(0, Math.min(1,
                            nbt.method_10550("gift_toughness"))));
        }
        return result.build();
    }

    private static Multimap<class_1320, class_1322> weaponDamage(
            Multimap<class_1320, class_1322> original, double bonus) {
        // Chooses the field_6328-operation damage modifier with NATIVE_ATTACK_DAMAGE's id, falling
        // back to the first one of that operation.
        class_1322 first = null;
        class_1322 target = null;
        for (var modifier : original.get(class_5134.field_23721)) {
            if (modifier.method_6182() != class_1322.class_1323.field_6328) {
                continue;
            }
            if (first == null) first = modifier;
            if (NATIVE_ATTACK_DAMAGE.equals(modifier.method_6189())) {
                target = modifier;
                break;
            }
        }
        if (target == null) target = first;
        var result = ImmutableMultimap.<class_1320, class_1322>builder();
        boolean replaced = false;
        for (var entry : original.entries()) {
            var modifier = entry.getValue();
            // Identity comparison plus the replaced flag changes exactly one entry, even if the
            // same instance occurs twice; entry order is kept.
            if (!replaced && entry.getKey() == class_5134.field_23721
                    && modifier == target) {
                // The replacement keeps the id, name and operation and only raises the amount, so
                // a base 5.0 with a bonus of 3.0 becomes 8.0.
                result.put(entry.getKey(), new class_1322(
                        modifier.method_6189(), modifier.method_6185(),
                        modifier.method_6186() + bonus, modifier.method_6182()));
                replaced = true;
            } else {
                result.put(entry);
            }
        }
        // No field_6328 damage modifier existed, so the bonus becomes a separate modifier under
        // the fixed ADDED_WEAPON_DAMAGE id.
        if (!replaced) {
            result.put(class_5134.field_23721,
                    new class_1322(ADDED_WEAPON_DAMAGE,
                            "Village forge and sealed beast: weapon damage", bonus,
                            class_1322.class_1323.field_6328));
        }
        return result.build();
    }

    /** Tooltip lines describing the sin and sealed beast bound to an item. */
    public static List<class_2561> soulTooltip(class_1799 stack) {
        class_2487 soul = stack.method_7941("GrimwakeSoul");
        // Lines appear only for a soul compound with id and creator entries and a positive epoch.
        if (soul == null || !soul.method_25928("id") || !soul.method_25928("creator")
                || soul.method_10550("epoch") <= 0) return List.of();
        int sin = soul.method_10550("sin");
        // An out-of-range sin index yields no lines instead of failing the lookup into SINS.
        if (sin < 0 || sin >= BlacksmithSoulLedger.SINS.size()) return List.of();
        List<class_2561> text = new ArrayList<>();
        text.add(class_2561.method_43473());
        text.add(class_2561.method_43470("Sinbound · ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(BlacksmithSoulLedger.SINS.get(sin))
                        .method_27692(SIN_COLORS[sin])));
        String name = soul.method_10558("beastName");
        // Falls back to the beast type when no custom name is stored; if both are blank the beast
        // line is left out.
        if (name.isBlank()) name = soul.method_10558("beastType");
        if (!name.isBlank()) {
            text.add(class_2561.method_43470("Sealed beast: ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1068)));
        }
        double health = BeastBindingRules.summonHealthBonus(soul.method_10574("health"));
        // The hearts figure is half the health, so a bonus of 8.0 shows as 4 hearts.
        text.add(class_2561.method_43470("While summoned: +" + class_1799.field_8029.format(health)
                        + " max HP (+" + class_1799.field_8029.format(health / 2.0) + " hearts)")
                .method_27692(class_124.field_1065));
        return List.copyOf(text);
    }

    private static void add(ImmutableMultimap.Builder<class_1320, class_1322> builder,
                            class_1304 slot, String path, class_1320 attribute, int amount) {
        // Zero or negative totals add nothing, so unforged armor gets no extra modifiers.
        if (amount <= 0) return;
        // The id comes from the slot name and path, e.g. grimwake:forge/<slot>/armor, so each slot
        // and path keeps one stable modifier id.
        builder.put(attribute, new class_1322(UUID.nameUUIDFromBytes(
                ("grimwake:forge/" + slot.method_5923() + "/" + path).getBytes(StandardCharsets.UTF_8)),
                "Village forge: " + path, amount, class_1322.class_1323.field_6328));
    }
}
