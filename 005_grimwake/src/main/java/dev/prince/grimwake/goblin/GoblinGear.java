/*
 * Gives gear in three gold item tags extra stats while the player's goblin_gold power is active.
 * Every tenth server tick, each player's four equipment slots are checked for the full-set armor
 * bonus, and for active players each inventory stack with a stale LGGear record is prepared again;
 * the sync command prepares the stack from method_6047. prepare writes the LGGear record and lore,
 * durability and attributes read that record, and the craft and upgrade bonuses come from
 * LGGoldsmith and LGForge tags. Stat tiers rise from plain gold to netherite to gold alloy.
 */
package dev.prince.grimwake.goblin;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.raceforge.PiglinForge;

import io.github.apace100.apoli.component.PowerHolderComponent;
import io.github.apace100.apoli.power.PowerTypeRegistry;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1738;
import net.minecraft.class_1740;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1831;
import net.minecraft.class_1834;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class GoblinGear implements ModInitializer {
    private static final class_6862<class_1792> WEAPONS = class_6862.method_40092(class_7924.field_41197,
            new class_2960("lootgoblin:gold_weapons"));
    private static final class_6862<class_1792> ARMOR = class_6862.method_40092(class_7924.field_41197,
            new class_2960("lootgoblin:gold_armor"));
    private static final class_6862<class_1792> SHIELDS = class_6862.method_40092(class_7924.field_41197,
            new class_2960("lootgoblin:gold_shields"));
    private static final class_6862<class_1792> NETHERITE = class_6862.method_40092(class_7924.field_41197,
            new class_2960("lootgoblin:netherite_gear"));
    public static final int PRICE = 24;

    @Override public void onInitialize() {
        // Registers "grimwake_goblin_gear sync" at permission level 2; it returns 0 for inactive
        // players and 1 after preparing the stack and calling method_5431 on the inventory.
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(LiteralArgumentBuilder.<class_2168>literal("grimwake_goblin_gear")
                .requires(s -> s.method_9259(2)).then(class_2170.method_9247("sync").executes(c -> {
                    class_3222 p = c.getSource().method_9207(); if (!active(p)) return 0;
                    prepare(p.method_6047());
                    p.method_31548().method_5431(); return 1;
                }))));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on server ticks 0, 10, 20 and so on.
            if (server.method_3780() % 10 != 0) return;
            // updateFullSet runs for every player, active or not, so inactive players lose the set
            // modifier; the inventory pass is only for active ones.
            for (class_3222 p : server.method_3760().method_14571()) { boolean goblin = active(p); updateFullSet(p, goblin); if (!goblin) continue;

            class_1661 inv = p.method_31548();
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 stack = inv.method_5438(i);
                // needsRefresh gates prepare so unchanged stacks are not rewritten on every pass.
                if (eligible(stack) && needsRefresh(stack)) prepare(stack);
            }
            }
        });
    }
    /** Presence-safe but never class-loads Apoli without the real mod. */
    public static boolean active(class_3222 p) {
        // Short-circuiting means PowerState.active is reached only with apoli loaded, and the
        // Apoli references sit in that nested class.
        return FabricLoader.getInstance().isModLoaded("apoli") && PowerState.active(p);
    }

    public static boolean eligible(class_1799 stack) {
        return !stack.method_7960() && (stack.method_31573(WEAPONS) || stack.method_31573(ARMOR) || stack.method_31573(SHIELDS));
    }

    public static boolean netherite(class_1799 stack) {
        class_1792 item = stack.method_7909();
        // Any of four tests counts: the NETHERITE tag, a class_1831 with field_22033, a class_1738
        // with field_21977, or an id path containing "netherite", so gold alloy ids pass too.
        return stack.method_31573(NETHERITE) || (item instanceof class_1831 tool && tool.method_8022() == class_1834.field_22033) || (item instanceof class_1738 armor && armor.method_7686() == class_1740.field_21977) || class_7923.field_41178.method_10221(item).method_12832().contains("netherite");
    }

    /** AdvancedNetherite's gold alloy items are named netherite_gold_*. */
    public static boolean goldAlloy(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString().startsWith("advancednetherite:netherite_gold_");
    }

    public static int step(class_1799 stack) {
        // goldAlloy is tested first because alloy items also satisfy netherite; the same order
        // holds in toughness, armorStep and durabilityText.
        return goldAlloy(stack) ? 9 : netherite(stack) ? 7 : 5;
    }

    public static int toughness(class_1799 stack) {
        return goldAlloy(stack) ? 3 : netherite(stack) ? 2 : 1;
    }

    public static double armorStep(class_1799 stack) { return goldAlloy(stack) ? 1.5D : netherite(stack) ? 1.0D : 0.5D; }

    public static int durabilityFlat(class_1799 stack) { return goldAlloy(stack) ? 1500 : 1000; }

    /**
     * The text matches the multipliers in durability: 3500, 2500 and 2000 per thousand.
     */
    public static String durabilityText(class_1799 stack) { return goldAlloy(stack) ? "3.5" : netherite(stack) ? "2.5" : "2"; }

    /** Separate pieces never grant the benefit; the complete forged gold alloy set does. */
    public static void updateFullSet(class_3222 p, boolean goblin) {
        // Starts from the goblin flag so inactive players are never complete; any slot lacking a
        // gold alloy item with a version-1 LGGear record clears it.
        boolean complete = goblin;
        for (class_1304 slot : new class_1304[] { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 }) {
            var stack = p.method_6118(slot); var gear = stack.method_7941("LGGear");
            if (!goldAlloy(stack) || gear == null || gear.method_10550("version") != 1) complete = false;
        }
        // The modifier UUID comes from its key, so the same id is found on each pass; +8 is added
        // only if absent and removed by UUID whenever the set is incomplete.
        class_1324 attribute = p.method_5996(class_5134.field_23724); var id = modifier("gold_alloy_set", 8.0D);
        if (complete && !attribute.method_6196(id)) attribute.method_26835(id);
        if (!complete) attribute.method_6200(id.method_6189());
    }

    /** True when the stored gear marker no longer matches the stack's current state. */
    private static boolean needsRefresh(class_1799 stack) {
        var tag = stack.method_7941("LGGear");
        // Any drift in bonuses or material flags since the last prepare, or a missing or
        // other-version record, calls for a rewrite.
        return tag == null || tag.method_10550("version") != 1 || tag.method_10550("recordedCraft") != craftBonus(stack)
                || tag.method_10550("recordedUpgrade") != upgradeBonus(stack)
                || tag.method_10577("netherite") != netherite(stack) || tag.method_10577("goldAlloy") != goldAlloy(stack);
    }

    /** Marks gear crafted by an active goblin; current state is recomputed. */
    public static void crafted(class_1799 crafted, class_1657 responsible) {
        PiglinForge.crafted(crafted, responsible);
        // PiglinForge.crafted runs for every crafted stack; goblin marking follows only for an
        // active class_3222 and an eligible stack.
        if (!(responsible instanceof class_3222 p) || !active(p) || !eligible(crafted)) return;
        // A weapon rolls its goldsmith bonus only once.
        if (crafted.method_31573(WEAPONS) && crafted.method_7941("LGGoldsmith") == null) {
            // method_43048(6) gives 0 to 5, so the stored bonus is 5 to 10.
            crafted.method_7911("LGGoldsmith").method_10569("bonus", 5 + p.method_6051().method_43048(6));
        }
        prepare(crafted);
    }

    public static int craftBonus(class_1799 stack) {
        var tag = stack.method_7941("LGGoldsmith"); if (tag == null) return 0;
        // The stored value is clamped to 0..10, and 0 yields no bonus at all.
        int bonus = Math.max(0, Math.min(10, tag.method_10550("bonus")));
        // Gold alloy scales the crafter roll around 12; netherite adds a flat 3.
        if (bonus == 0) return 0;
        // Example: a roll of 10 on gold alloy gives 12 + round(6.0) = 18 and a roll of 5 gives 12;
        // on netherite a 10 gives 13, on plain gold 10.
        return goldAlloy(stack) ? 12 + Math.round((bonus - 5) * 1.2F) : bonus + (netherite(stack) ? 3 : 0);
    }

    public static int upgradeBonus(class_1799 stack) {
        var tag = stack.method_7941("LGForge");
        // The LGForge bonus is capped at three steps, 27 for gold alloy, 21 for netherite, 15 for
        // plain gold, and negatives become 0.
        return tag == null ? 0 : Math.max(0, Math.min(step(stack) * 3, tag.method_10550("bonus")));
    }

    /** Scales marked gear's durability by material, then lets the piglin forge adjust it. */
    public static int durability(class_1799 stack, int original) {
        // Stacks without a version-1 LGGear record, or with a non-positive original, go to
        // PiglinForge unchanged.
        int flat = durabilityFlat(stack); var tag = stack.method_7941("LGGear"); if (original <= 0 || tag == null || tag.method_10550("version") != 1) return PiglinForge.durability(stack, original);
        int multiplier = goldAlloy(stack) ? 3500 : netherite(stack) ? 2500 : 2000;
        // The product and sum are done in long and clamped to int; example: original 100 on plain
        // gold gives 100*2000/1000 + 1000 = 1200 before PiglinForge.
        return PiglinForge.durability(stack, (int) Math.min(Integer.MAX_VALUE, ((long) original * multiplier) / 1000L + flat));
    }

    public static Multimap<class_1320, class_1322> attributes(class_1799 stack, class_1304 slot,
                                                                Multimap<class_1320, class_1322> original) {
        // Damage applies only in slot field_6173 and never to class_1738 items or shields; it is
        // craft plus upgrade bonus.
        var gear = stack.method_7941("LGGear"); int damage = slot == class_1304.field_6173 && !(stack.method_7909() instanceof class_1738)
                && !stack.method_31573(SHIELDS) ? craftBonus(stack) + upgradeBonus(stack) : 0;
        // Armor counts only in its own slot and shields only in field_6171, and both need the
        // version-1 record that prepare writes.
        boolean armor = gear != null && gear.method_10550("version") == 1 && stack.method_7909() instanceof class_1738 a && a.method_7685() == slot;
        boolean shield = gear != null && gear.method_10550("version") == 1 && stack.method_31573(SHIELDS) && slot == class_1304.field_6171;
        // With nothing to add, the original multimap is returned as it is.
        if (damage == 0 && !armor && !shield) return original;
        var result = ImmutableMultimap.<class_1320, class_1322>builder().putAll(original);
        if (damage > 0) {
            class_2960 ranged = new class_2960("ranged_weapon:damage");
            // class_1811 items use ranged_weapon:damage when that attribute is registered,
            // otherwise field_23721.
            class_1320 attribute = stack.method_7909() instanceof class_1811 && class_7923.field_41190.method_10250(ranged)
                    ? class_7923.field_41190.method_10223(ranged) : class_5134.field_23721;
            result.put(attribute, modifier("weapon", damage));
        }
        if (armor || shield) {
            // Keys include the slot name so each slot's modifier gets its own UUID.
            result.put(class_5134.field_23725, modifier("toughness_" + slot.method_5923(), toughness(stack)));
            // Upgrade converts to armor by steps: netherite with upgrade 14 gives 14/7*1.0 = 2.0,
            // plain gold with 7 gives 7/5*0.5 = 0.7.
            double armourUpgrade = (double) upgradeBonus(stack) / step(stack) * armorStep(stack);
            if (armourUpgrade > 0) result.put(class_5134.field_23724, modifier("armor_" + slot.method_5923(), armourUpgrade));
        }
        return result.build();
    }

    private static class_1322 modifier(String key, double amount) {
        // nameUUIDFromBytes gives a stable type-3 UUID per key, so the same modifier is recognised
        // across calls; every modifier uses operation field_6328.
        return new class_1322(UUID.nameUUIDFromBytes(("grimwake.goblin." + key).getBytes(StandardCharsets.UTF_8)),
                "Goblin forged " + key, amount, class_1322.class_1323.field_6328);
    }

    /** Idempotently marks gear, migrates old lore, and adds clear compact lore. */
    public static void prepare(class_1799 stack) {
        if (!eligible(stack)) return;
        class_2487 root = stack.method_7948();
        // Removes a "durable" entry of exactly 1000 only when the LGGoldDurability flag is set.
        if (root.method_10577("LGGoldDurability") && root.method_10550("durable") == 1000) root.method_10551("durable");
        class_2487 gear = stack.method_7911("LGGear"); gear.method_10569("version", 1);
        gear.method_10556("netherite", netherite(stack)); gear.method_10556("goldAlloy", goldAlloy(stack));
        gear.method_10569("recordedCraft", craftBonus(stack)); gear.method_10569("recordedUpgrade", upgradeBonus(stack));
        // Only stacks without a custom name are renamed "Goblin-Forged " plus the item's name.
        if (!stack.method_7938()) stack.method_7977(class_2561.method_43470("Goblin-Forged ").method_10852(stack.method_7909().method_7848()));
        // Reads Lore as a list of string tags (type 8) and rebuilds it into a fresh list.
        class_2487 display = stack.method_7911("display"); class_2499 old = display.method_10554("Lore", 8); class_2499 lore = new class_2499();
        for (int i = 0; i < old.size(); i++) {
            // Each entry is parsed as JSON text so its plain string can be compared; entries that
            // fail to parse are compared raw.
            String raw = old.method_10608(i); String plain = raw; try { class_2561 text = class_2561.class_2562.method_10877(raw); if (text != null) plain = text.getString(); } catch (RuntimeException ignored) { }
            // Goblin lines under any known prefix are dropped so the lines added below are not
            // duplicated on repeat calls; other lore is kept.
            if (plain.startsWith("Goblin weapon bonus:") || plain.startsWith("Goblin durability:")
                    || plain.startsWith("Goblin armor toughness:") || plain.startsWith("Goblin armor upgrade:") || plain.startsWith("Goblin alloy set:")
                    || plain.equals("Goblin goldsmith craftsmanship") || plain.startsWith("Goblin forge:")
                    || plain.startsWith("Goldsmith base damage:") || plain.startsWith("Goldsmith maximum durability:")
                    || plain.startsWith("Golden Upgrade:")) continue; lore.add(class_2519.method_23256(raw));
        }
        int craft = craftBonus(stack); int upgrade = upgradeBonus(stack); boolean defense = stack.method_7909() instanceof class_1738 || stack.method_31573(SHIELDS);
        // Example: netherite armor with upgrade 14 reads "+2 toughness, +2.0 armor"; a plain gold
        // weapon with craft 8 and upgrade 5 reads "+13 damage".
        String stats = defense ? "+" + toughness(stack) + " toughness" + (upgrade > 0 ? ", +"
                + ((double) upgrade / step(stack) * armorStep(stack)) + " armor" : "")
                : "+" + (craft + upgrade) + " damage";
        // For plain gold the line ends "2x +1000 durability".
        line(lore, "Goblin forge: " + stats + " | " + durabilityText(stack) + "x +" + durabilityFlat(stack) + " durability");
        if (goldAlloy(stack) && stack.method_7909() instanceof class_1738) line(lore, "Goblin alloy set: +8 armor with all four forged pieces");
        display.method_10566("Lore", lore);
    }

    private static void line(class_2499 lore, String text) {
        // Stored as serialized JSON text coloured 0xE6BC57.
        lore.add(class_2519.method_23256(class_2561.class_2562.method_10867(class_2561.method_43470(text).method_27694(s -> s.method_36139(0xE6BC57).method_10978(false)))));
    }

    /** Lazy, link-safe Apoli lookup: absence must not fault the server thread. */
    private static final class PowerState {
        private static final class_2960 POWER = new class_2960("basic_origins:goblin_gold");
        static boolean active(class_3222 p) {
            // An unregistered power id returns false before any component lookup.
            if (!PowerTypeRegistry.contains(POWER)) return false;
            var power = PowerHolderComponent.KEY.get(p)
                    .getPower(PowerTypeRegistry.get(POWER));
            // A null power counts as inactive.
            return power != null && power.isActive();
        }
    }
}
