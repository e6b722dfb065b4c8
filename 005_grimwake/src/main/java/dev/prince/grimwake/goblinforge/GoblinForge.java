/*
 * Runs a goblin-only forge menu through an operator command with view, buy and refresh branches,
 * plus a server tick hook. view renders the held piece's offer into a "view" compound in command
 * storage and copies the page state into a score for the menu functions. buy spends the lg.gold
 * score to raise the piece's tier through GoblinForgeItems, then plays a hammer strike whose blows
 * are queued in BLOWS and landed by tick. The tick hook also re-renders an open page when the
 * offer key changes and refreshes forged inventory pieces. The crafting hooks leave "news" values
 * on stacks, which refreshInventory later announces and clears.
 */
package dev.prince.grimwake.goblinforge;

import dev.prince.grimwake.goblin.GoblinGear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * The Goblin Forge: goblins forge gold and Netherite weapons, tools, armor and
 * shields up a four-tier ladder (see GoblinForgeItems), paying for upgrades with
 * Strongbox gold. The forge page is written to command storage (lootgoblin:forge,
 * under "view") for the menu functions to display.
 */
public final class GoblinForge implements ModInitializer {
    /**
     * Command storage id; view copies the whole compound, swaps in its "view" entry and writes it
     * back.
     */
    static final class_2960 STORAGE = new class_2960("lootgoblin", "forge");
    /**
     * Per player UUID, the offer key of the last render; an entry exists only after view has
     * rendered and until followHotbar sees the page closed or tick prunes the player as offline.
     */
    static final Map<UUID, String> SHOWN = new HashMap<>();

    /**
     * Page states, written both as "state" in storage and to the #fstate score. view and the
     * ladder treat any value up to S_EMPTY as having no piece, so the two no-piece states must
     * stay the lowest numbers.
     */
    public static final int S_NOT_GOBLIN = 0;
    public static final int S_EMPTY = 1;
    public static final int S_UNFORGED = 2;
    public static final int S_READY = 3;
    public static final int S_POOR = 4;
    public static final int S_REROLL = 5;
    public static final int S_REROLL_POOR = 6;
    public static final int S_MAX = 7;

    /**
     * Only compared against gold for the page display; buy does not deduct it and instead runs the
     * reroll function at tier 4.
     */
    static final int REROLL_PRICE = 24;
    static final int RED = 0xE07A6A;

    /**
     * Each branch acts on the executing player and is gated by a level-2 permission check; the
     * command result is whatever view, buy or refreshInventory returns.
     */
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(
                class_2170.method_9247("grimwake_goblin_forge").requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("view").executes(c -> view(c.getSource().method_9207())))
                        .then(class_2170.method_9247("buy").executes(c -> buy(c.getSource().method_9207())))
                        .then(class_2170.method_9247("refresh").executes(c -> {
                            var p = c.getSource().method_9207();
                            // A forced refresh is offered only to goblins; others get 0. A goblin
                            // gets the change count from refreshInventory.
                            return goblin(p) ? refreshInventory(p, true) : 0;
                        }))));
        ServerTickEvents.END_SERVER_TICK.register(GoblinForge::tick);
    }

    /** Every 4 ticks re-renders the forge page when the held piece or the gold
     *  changes, every 20 ticks refreshes the goblins' forged gear, and lands
     *  queued hammer blows when they are due. */
    static void tick(MinecraftServer server) {
        // Server tick counter; the three periodic jobs below are keyed off its remainders.
        int now = server.method_3780();
        if (now % 4 == 0) {
            for (class_3222 p : server.method_3760().method_14571()) {
                followHotbar(p);
            }
        }
        // Offsets 7 and 11 are odd, so these jobs never share a tick with the every-4-tick hotbar
        // check. The two offsets also never meet each other, since 11 mod 20 is 11, not 7.
        if (now % 20 == 7) {
            for (class_3222 p : server.method_3760().method_14571()) {
                if (goblin(p)) refreshInventory(p, false);
            }
        }
        if (now % 600 == 11) {
            // Drops cached keys of players no longer on the player list; lookup by UUID returns
            // null for them.
            SHOWN.keySet().removeIf(u -> server.method_3760().method_14602(u) == null);
        }
        if (!BLOWS.isEmpty()) {
            // Due blows are removed whether or not the player is still online, so a logged-out
            // player's blows vanish without effect. Example: a strike on tick 100 queues a blow
            // due at 108, which lands on the first tick at or after 108.
            BLOWS.removeIf(b -> {
                if (now < b.due()) return false;
                class_3222 p = server.method_3760().method_14602(b.player());
                if (p != null) blow(p, b);
                return true;
            });
        }
    }

    static boolean goblin(class_3222 p) {
        // Any runtime failure or linkage error while asking GoblinGear counts as not a goblin, so
        // ticks and commands keep running.
        try {
            return GoblinGear.active(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Brings the forged pieces in the inventory up to date and announces what
     * changed in chat. Forced, every forged eligible piece is re-applied;
     * otherwise only pieces that need a refresh. Returns how many changes were made.
     */
    static int refreshInventory(class_3222 p, boolean force) {
        var inv = p.method_31548();
        List<String> forged = new ArrayList<>();
        List<String> moved = new ArrayList<>();
        int n = 0;
        // Walks every inventory slot. Empty stacks, and stacks that fail the second check, are
        // skipped before any forge data is read.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960() || !s.method_7985()) continue;
            // News left by crafting: 2 means a reworked piece kept its upgrades.
            class_2487 f = s.method_7941("GoblinForge");
            // The key is removed after it is read, so each piece of news is announced exactly
            // once. Any value other than 2 goes to the forged list.
            if (f != null && f.method_10573("news", 3)) {
                (f.method_10550("news") == 2 ? moved : forged).add(describe(s));
                f.method_10551("news");
                n++;
            }
            // A forced run re-applies every eligible piece already at tier 1 or higher; a normal
            // run leaves the choice to needsRefresh. A refresh result of 1 is announced as forged
            // and 2 as kept. Any other result still counts toward n, and a piece with news may
            // count twice, so n counts changes, not pieces.
            if (force ? (GoblinForgeItems.eligible(s) && GoblinForgeItems.tier(s) > 0)
                    : GoblinForgeItems.needsRefresh(s)) {
                int r = GoblinForgeItems.refresh(s);
                n++;
                if (r == 1) forged.add(describe(s));
                else if (r == 2) moved.add(describe(s));
            }
        }
        // All forged names go in one message; the sound plays once per call, not once per piece.
        if (!forged.isEmpty()) {
            tell(p, lit("⚒ Goblin-Forged: ", 0xF3D179)
                    .method_10852(lit(String.join(", ", forged), 0xE6C887)));
            p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_22463, class_3419.field_15248, 0.45F, 1.35F);
        }
        if (!moved.isEmpty()) {
            tell(p, lit("⚒ The Goblin Forge was reworked. Your forged gear kept its upgrades: ", 0xF3D179)
                    .method_10852(lit(String.join(", ", moved), 0xE6C887)));
        }
        // The inventory is marked changed only when something was rewritten.
        if (n > 0) inv.method_5431();
        return n;
    }

    /** One refreshed piece, for announcements: its name, tier and forged numbers. */
    static String describe(class_1799 s) {
        // Tier is floored at 1 so an unforged piece is described as tier 1 and TIER_NAME is never
        // read at index 0 or below. Weapons read like "Name (Tier: X damage, +Y speed, Luck +Z)".
        // Ranged weapons omit the speed part, and the Luck part appears only when luck is above
        // zero.
        int t = Math.max(1, GoblinForgeItems.tier(s));
        String what = s.method_7909().method_7864(s).getString();
        String l = GoblinForgeItems.luck(t) > 0
                ? ", Luck +" + GoblinForgeItems.num(GoblinForgeItems.luck(t)) : "";
        if (GoblinForgeItems.weapon(s)) {
            return what + " (" + GoblinForgeItems.TIER_NAME[t] + ": "
                    + GoblinForgeItems.damageText(s, t) + " damage"
                    + (GoblinForgeItems.numbers(s, t).ranged() > 0 ? ""
                    : ", +" + GoblinForgeItems.pct(GoblinForgeItems.speedBonus(s, t)) + " speed") + l + ")";
        }
        // For armor-like pieces the armor part appears only when the bonus is positive; toughness
        // is always listed.
        double a = GoblinForgeItems.armorBonus(s, t);
        return what + " (" + GoblinForgeItems.TIER_NAME[t] + ": "
                + (a > 0 ? "+" + GoblinForgeItems.num(a) + " armor, " : "")
                + "+" + GoblinForgeItems.num(GoblinForgeItems.toughness(s, t)) + " toughness" + l + ")";
    }

    /**
     * While the forge page is open (lg.ui 1, lg.page 2), re-renders it when the
     * offer for the held piece changes; otherwise forgets what was shown.
     */
    static void followHotbar(class_3222 p) {
        var server = p.method_5682();
        // A missing objective or score reads as 0, which counts as closed. Removing the cached key
        // means nothing re-renders until view runs again.
        if (score(server, p.method_5820(), "lg.ui", 0) != 1
                || score(server, p.method_5820(), "lg.page", 0) != 2) {
            SHOWN.remove(p.method_5667());
            return;
        }
        String key = key(p);
        String shown = SHOWN.get(p.method_5667());
        // Nothing happens if view has not rendered since the page opened. The new key is stored
        // before the rerender function runs, so a changed offer triggers one rerender, not one
        // every 4 ticks, even if that function fails; run swallows its errors.
        if (shown != null && !shown.equals(key)) {
            SHOWN.put(p.method_5667(), key);
            run(p, "function lootgoblin:menu/rerender");
        }
    }

    /** Everything the offer depends on: hotbar slot, item, tier, custom name and
     *  Strongbox gold. */
    static String key(class_3222 p) {
        class_1799 s = p.method_6047();
        // Example: slot 3, an item at tier 2, no custom name and 150 gold gives "3|<item
        // id>|2||150". Any change in one field changes the key and re-renders an open page.
        return p.method_31548().field_7545 + "|" + itemId(s)
                + "|" + (s.method_7960() ? 0 : GoblinForgeItems.tier(s))
                + "|" + (s.method_7938() ? s.method_7964().getString() : "")
                + "|" + score(p.method_5682(), p.method_5820(), "lg.gold", 0);
    }

    static String itemId(class_1799 s) {
        // Registry id string of the item, or empty for an empty stack so the key stays stable.
        return s.method_7960() ? "" : class_7923.field_41178.method_10221(s.method_7909()).toString();
    }

    /**
     * Renders the forge page for the held piece into command storage and
     * returns the page state.
     */
    public static int view(class_3222 p) {
        var server = p.method_5682();
        class_1799 s = p.method_6047();
        // The key is cached before rendering, so followHotbar compares later keys against exactly
        // this offer.
        SHOWN.put(p.method_5667(), key(p));
        int gold = score(server, p.method_5820(), "lg.gold", 0);
        boolean tiered = FabricLoader.getInstance().isModLoaded("tiered");

        int state;
        // State order: non-goblin, then ineligible piece, then tier. Example: tier 2 with the
        // tier-3 cost at 100 and 80 gold gives S_POOR. Tier 4 gives the reroll states only when
        // the tiered mod is loaded, otherwise S_MAX.
        if (!goblin(p)) state = S_NOT_GOBLIN;
        else if (!GoblinForgeItems.eligible(s)) state = S_EMPTY;
        else {
            int t = GoblinForgeItems.tier(s);
            if (t < 1) state = S_UNFORGED;
            else if (t < 4) state = gold >= GoblinForgeItems.cost(s, t + 1) ? S_READY : S_POOR;
            else if (tiered) state = gold >= REROLL_PRICE ? S_REROLL : S_REROLL_POOR;
            else state = S_MAX;
        }
        // Pages with no piece show level 0; a negative tier from the item is also clamped to 0.
        // more is false only at tier 4.
        int t = state > S_EMPTY ? Math.max(0, GoblinForgeItems.tier(s)) : 0;
        boolean more = t < 4;

        class_2487 v = new class_2487();
        if (state <= S_EMPTY) {
            // Without a piece, the name and tier lines are just prompts for an empty hand or the
            // wrong material.
            put(v, "name", lit(s.method_7960() ? "Empty hand" : s.method_7964().getString(), 0xD4DDA7));
            put(v, "tier", lit(s.method_7960() ? "Hold the piece to forge" : "Not gold or Netherite", 0x8E8C84));
        } else {
            int c = t >= 4 ? 0xFFB94A : 0xF3D179;
            put(v, "name", class_2561.method_43470(s.method_7909().method_7864(s).getString())
                    .method_27694(st -> st.method_10982(true).method_36139(c)));
            put(v, "tier", lit(GoblinForgeItems.pips(t) + "  "
                    + (t >= 4 ? "MASTERWORK" : GoblinForgeItems.TIER_NAME[t].toUpperCase(Locale.ROOT)), t >= 4 ? 0xFFB94A : 0xE6C887));
        }

        class_5250 head = class_2561.method_43473();
        class_5250 stats = class_2561.method_43473();
        // At tier 4 the next tier equals the current one; more suppresses the arrows, so no "X →
        // X" is shown.
        int nt = Math.min(4, t + 1);
        if (state <= S_EMPTY) {
            // These fixed figures match the ladder formula 20 + 90 × (i − 1) at tiers 1 and 4: 20%
            // and 290%.
            head.method_10852(lit("+20%", 0xF3D179)).method_10852(lit(" → ", 0x8E8C84))
                    .method_10852(lit("+290%", 0xFFB94A));
            stats.method_10852(lit("Gold +90% an upgrade, Netherite +60%\nweapons, tools, armor, shields", 0xBFAF8A));
        } else if (GoblinForgeItems.weapon(s)) {
            // Ranged weapons show only the bow damage line; melee weapons show damage and attack
            // speed, the speed to two decimals.
            var now = GoblinForgeItems.numbers(s, t);
            var next = GoblinForgeItems.numbers(s, nt);
            if (more) head.method_10852(lit(GoblinForgeItems.damageText(s, t), 0xFFFFFF))
                    .method_10852(lit(" → ", 0x8E8C84))
                    .method_10852(lit(GoblinForgeItems.damageText(s, nt), 0x9FCB8A));
            else head.method_10852(lit(GoblinForgeItems.damageText(s, t), 0xFFB94A));

            if (now.ranged() > 0) {
                stats.method_10852(lit("Bow damage  ", 0xBFAF8A))
                        .method_10852(lit(GoblinForgeItems.num(now.rangedForged()), 0xFFFFFF))
                        .method_10852(more ? arrow(GoblinForgeItems.num(next.rangedForged())) : class_2561.method_43473());
            } else {
                stats.method_10852(lit("Damage  ", 0xBFAF8A))
                        .method_10852(lit(GoblinForgeItems.num(now.forged()), 0xFFFFFF))
                        .method_10852(more ? arrow(GoblinForgeItems.num(next.forged())) : class_2561.method_43473()).method_27693("\n")
                        .method_10852(lit("Speed  ", 0xBFAF8A))
                        .method_10852(lit(String.format(Locale.ROOT, "%.2f", now.speedForged()), 0xFFFFFF))
                        .method_10852(more ? arrow(String.format(Locale.ROOT, "%.2f", next.speedForged())) : class_2561.method_43473());
            }
        } else {
            // The headline uses the armor percentage for pieces with armor of their own, and the
            // flat bonus otherwise. The stats always list the flat armor and toughness.
            boolean hasArmor = GoblinForgeItems.ownArmor(s) > 0;
            String a = hasArmor ? "+" + GoblinForgeItems.pct(GoblinForgeItems.armorPct(s, t))
                    : "+" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, t));
            String na = hasArmor ? "+" + GoblinForgeItems.pct(GoblinForgeItems.armorPct(s, nt))
                    : "+" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, nt));
            if (more) head.method_10852(lit(a, 0xFFFFFF)).method_10852(lit(" → ", 0x8E8C84))
                    .method_10852(lit(na, 0x9FCB8A));
            else head.method_10852(lit(a, 0xFFB94A));
            stats.method_10852(lit("Armor  ", 0xBFAF8A))
                    .method_10852(lit("+" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, t)), 0xFFFFFF))
                    .method_10852(more ? arrow("+" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, nt))) : class_2561.method_43473())
                    .method_27693("\n").method_10852(lit("Toughness  ", 0xBFAF8A))
                    .method_10852(lit("+" + GoblinForgeItems.num(GoblinForgeItems.toughness(s, t)), 0xFFFFFF))
                    .method_10852(more ? arrow("+" + GoblinForgeItems.num(GoblinForgeItems.toughness(s, nt))) : class_2561.method_43473());
        }
        if (state > S_EMPTY) {
            // The Luck line appears only on piece pages, after the damage or armor lines.
            stats.method_27693("\n").method_10852(lit("Luck  ", 0xBFAF8A))
                    .method_10852(lit("+" + GoblinForgeItems.num(GoblinForgeItems.luck(t)), 0xFFFFFF))
                    .method_10852(more ? arrow("+" + GoblinForgeItems.num(GoblinForgeItems.luck(nt))) : class_2561.method_43473());
        }
        put(v, "headline", head.method_27694(st -> st.method_10982(true)));
        put(v, "stats", stats);

        class_5250 cost = class_2561.method_43473();
        class_5250 need = class_2561.method_43473();
        String btn;
        int btnColor;
        // S_MAX has no case of its own and falls to default.
        switch (state) {
            case S_NOT_GOBLIN -> { btn = "GOBLINS ONLY"; btnColor = 0x8E8C84; }
            case S_EMPTY -> {
                btn = "HOLD A PIECE"; btnColor = 0x8E8C84;
                cost = lit("Switch hotbar slots:", 0xBFAF8A);
                need = lit("the forge follows your hand", 0xBFAF8A);
            }
            case S_UNFORGED -> {
                btn = "FORGE"; btnColor = 0xF3D179;
                cost = lit("Free", 0x9FCB8A);
                need = lit(GoblinForgeItems.weapon(s)
                        ? GoblinForgeItems.damageText(s, 1) + " damage, +" + GoblinForgeItems.pct(GoblinForgeItems.speedStep(s)) + " speed"
                        : GoblinForgeItems.gain(s, 1), 0xBFAF8A);
            }
            case S_READY, S_POOR -> {
                // The shortfall is cost minus gold. Example: cost 100 with 80 gold reads "Need 20
                // more gold (Strongbox)".
                int c = GoblinForgeItems.cost(s, t + 1);
                btn = "UPGRADE " + GoblinForgeItems.ROMAN[t + 1];
                btnColor = state == S_READY ? 0xF3D179 : 0xD98C7A;
                cost = lit(c + " gold", state == S_READY ? 0x9FCB8A : 0xE07A6A);
                // Only appends a note to the cost line; the number shown comes from cost()
                // unchanged.
                if (GoblinForgeItems.goblinMade(s)) cost.method_10852(lit("  Goblin-made -25%", 0xBFAF8A));
                need = state == S_READY
                        ? lit("You have " + gold + ". Click to forge.", 0xBFAF8A)
                        : lit("Need " + (c - gold) + " more gold (Strongbox)", 0xE07A6A);
            }
            case S_REROLL, S_REROLL_POOR -> {
                btn = "REROLL RARITY"; btnColor = state == S_REROLL ? 0xF3D179 : 0xD98C7A;
                cost = lit(REROLL_PRICE + " gold", state == S_REROLL ? 0x9FCB8A : 0xE07A6A);
                need = lit("Tierify: only a higher rarity, or free", 0xBFAF8A);
            }
            default -> {
                btn = "MASTERWORK"; btnColor = 0xFFB94A;
                cost = lit("Fully upgraded", 0x9FCB8A);
                need = lit("Nothing left to forge", 0xBFAF8A);
            }
        }
        int bc = btnColor;
        put(v, "btn", class_2561.method_43470(btn).method_27694(st -> st.method_10982(true).method_36139(bc)));
        put(v, "cost", cost);
        put(v, "need", need);

        class_5250 ladder = class_2561.method_43473();
        boolean piece = state > S_EMPTY;
        // Four rows, one per tier: done tiers get a filled marker and a check, and the next tier
        // is highlighted. Tier 1 is always free. Without a piece, prices come from WEAPON_COST and
        // gains are +20%, +110%, +200%, +290%.
        for (int i = 1; i <= 4; i++) {
            boolean done = piece && t >= i;
            boolean nextOne = piece && t + 1 == i;
            String price = i == 1 ? "free"
                    : piece ? GoblinForgeItems.cost(s, i) + "g" : GoblinForgeItems.WEAPON_COST[i] + "g";
            String g = !piece ? "+" + (20 + 90 * (i - 1)) + "%"
                    : GoblinForgeItems.weapon(s) ? GoblinForgeItems.damageText(s, i)
                    : GoblinForgeItems.armorBonus(s, i) > 0
                    ? "+" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, i)) + " armor"
                    : "+" + GoblinForgeItems.num(GoblinForgeItems.toughness(s, i)) + " tough";
            int c = done ? 0xF3D179 : nextOne ? 0xFFFFFF : 0x8E8C84;
            ladder.method_10852(lit((done ? "◆ " : "◇ ") + GoblinForgeItems.TIER_NAME[i].toUpperCase(Locale.ROOT) + "  ", c))
                    .method_10852(lit(g, done ? 0xFFFFFF : c))
                    .method_10852(lit("  " + (done ? "✔" : price), done ? 0x9FCB8A : c));
            // Rows are separated by line breaks with none after the last one.
            if (i < 4) ladder.method_27693("\n");
        }
        put(v, "ladder", ladder);

        // The per-upgrade figure in the armor hints is the step from tier 2 to tier 3.
        put(v, "hint", lit(state <= S_EMPTY
                ? "Hold the piece you want to forge. Switch hotbar slots and the forge follows."
                : GoblinForgeItems.weapon(s)
                ? "Damage " + GoblinForgeItems.damageText(s, 1) + ", " + GoblinForgeItems.damageText(s, 2) + ", "
                + GoblinForgeItems.damageText(s, 3) + ", " + GoblinForgeItems.damageText(s, 4) + " of its own, and Luck. Gold comes from your Strongbox."
                : GoblinForgeItems.ownArmor(s) > 0
                ? "Each upgrade adds " + GoblinForgeItems.pct(GoblinForgeItems.armorPct(s, 3) - GoblinForgeItems.armorPct(s, 2)) + " of its armor, and Luck. Gold comes from your Strongbox."
                : "Each upgrade adds +" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, 3) - GoblinForgeItems.armorBonus(s, 2)) + " armor, and Luck. Gold comes from your Strongbox.",
                0xD4DDA7));

        // Replace only the "view" entry; anything else in the storage stays.
        class_2487 root = server.method_22827().method_22546(STORAGE).method_10553();
        // state, level and gold are stored beside the text entries for the menu functions to test.
        v.method_10569("state", state);
        v.method_10569("level", t);
        v.method_10569("gold", gold);
        root.method_10566("view", v);
        server.method_22827().method_22547(STORAGE, root);
        // The state is mirrored into a score for the menu functions.
        setScore(server, "#fstate", "lg.tmp", state);
        // setScore does nothing if the lg.tmp objective is missing; the return value still reports
        // the state.
        return state;
    }

    public static int buy(class_3222 p) {
        var server = p.method_5682();
        // Non-goblins get 0 with no message or sound.
        if (!goblin(p)) return 0;
        class_1799 s = p.method_6047();
        if (!GoblinForgeItems.eligible(s)) {
            tell(p, lit("Hold a gold or Netherite weapon, tool, armor piece or shield in your main hand.", 0x8E8C84));
            deny(p);
            return 0;
        }
        int t = GoblinForgeItems.tier(s);
        if (t < 1) {
            // Tier 0 is forged to tier 1 for free after GoblinGear prepares the stack.
            GoblinGear.prepare(s);
            GoblinForgeItems.refresh(s, 1, false);
            class_2487 f = s.method_7941("GoblinForge");
            if (f != null) f.method_10551("news"); // announced right here instead
            p.method_31548().method_5431();
            effects(p, false);
            tell(p, lit("⚒ Goblin-Forged: ", 0xF3D179)
                    .method_10852(lit(describe(s), 0xE6C887)));
            return 1;
        }
        if (t >= 4) {
            if (FabricLoader.getInstance().isModLoaded("tiered")) {
                // At tier 4 the result is the reroll function's result, or 0 if running it throws.
                return run(p, "function lootgoblin:forge/reroll");
            }
            tell(p, lit("This piece is a Masterwork: every upgrade is done.", 0x8E8C84));
            return 0;
        }
        int c = GoblinForgeItems.cost(s, t + 1);
        int gold = score(server, p.method_5820(), "lg.gold", 0);
        if (gold < c) {
            tell(p, lit("Upgrade " + GoblinForgeItems.ROMAN[t + 1] + " costs " + c
                    + " gold; your Strongbox holds " + gold
                    + ". Deposit gold, emeralds, diamonds or Netherite in the den's Strongbox.", 0xE07A6A));
            deny(p);
            return 0;
        }
        // Old figures are captured before refresh rewrites the stack, so the message can show old
        // → new.
        var before = GoblinForgeItems.weapon(s) ? GoblinForgeItems.numbers(s, t) : null;
        double beforeArmor = GoblinForgeItems.armorBonus(s, t);
        double beforeTough = GoblinForgeItems.toughness(s, t);

        // Gold is deducted before the refresh; the smith counter stops at 9999.
        setScore(server, p.method_5820(), "lg.gold", gold - c);
        int smith = score(server, p.method_5820(), "lg.smith", 0);
        if (smith < 9999) setScore(server, p.method_5820(), "lg.smith", smith + 1);
        GoblinForgeItems.refresh(s, t + 1, false);
        p.method_31548().method_5431();
        // The tier is re-read from the stack, so the message and the masterwork effect follow what
        // refresh actually stored.
        int nt = GoblinForgeItems.tier(s);
        effects(p, nt >= 4);

        class_5250 msg = lit("⚒ Upgrade " + GoblinForgeItems.ROMAN[nt] + ": ", 0xF3D179);
        if (before != null) {
            var w = GoblinForgeItems.numbers(s, nt);
            msg.method_10852(lit(w.ranged() > 0
                    ? "bow damage " + GoblinForgeItems.num(before.rangedForged()) + " → " + GoblinForgeItems.num(w.rangedForged())
                    + " (" + GoblinForgeItems.damageText(s, nt) + ")"
                    : "damage " + GoblinForgeItems.num(before.forged()) + " → " + GoblinForgeItems.num(w.forged())
                    + " (" + GoblinForgeItems.damageText(s, nt) + "), attack speed +" + GoblinForgeItems.pct(GoblinForgeItems.speedBonus(s, nt)), 0xE6C887));
        } else {
            // The armor change is shown only for pieces with armor of their own; the toughness
            // change always is.
            msg.method_10852(lit((GoblinForgeItems.ownArmor(s) > 0
                            ? "armor +" + GoblinForgeItems.num(beforeArmor)
                            + " → +" + GoblinForgeItems.num(GoblinForgeItems.armorBonus(s, nt)) + ", " : "")
                            + "toughness +" + GoblinForgeItems.num(beforeTough)
                            + " → +" + GoblinForgeItems.num(GoblinForgeItems.toughness(s, nt)),
                    0xE6C887));
        }
        msg.method_10852(lit(", Luck +" + GoblinForgeItems.num(GoblinForgeItems.luck(nt)), 0x9FCB8A));
        msg.method_10852(lit("  (-" + c + " gold)", 0xBFAF8A));
        if (nt >= 4) msg.method_10852(lit("  Masterwork!", 0xFFB94A));
        tell(p, msg);
        return 1;
    }

    static void effects(class_3222 p, boolean masterwork) {
        // A sound at the player, then the strike effect, which queues the delayed blows.
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_22463, class_3419.field_15248, 0.8F, 1.0F);
        strike(p, masterwork);
    }

    // ---------- strike effect -----------

    /** Client packet for the hammer-strike effect. */
    public static final class_2960 FX_PACKET = new class_2960("grimwake", "goblin_forge_fx");
    /**
     * Sent to the client as the effect's scale.
     */
    static final float FX_SCALE = 0.5F;
    /**
     * Delays are counted in server ticks from the moment of the strike.
     */
    static final int BLOW_1 = 8;        // ticks until the first blow lands
    static final int BLOW_2 = 22;       // ticks until the masterwork's second blow

    /**
     * last marks the blow that ends the strike. A normal strike queues one blow with last true; a
     * masterwork queues a non-last blow and then a last one.
     */
    record Blow(UUID player, int due, boolean last, boolean masterwork, class_243 at) {}
    static final List<Blow> BLOWS = new ArrayList<>();

    private static final String FX_TAG = "lg.fheld"; // the forge's own card marker
    /**
     * fxSent, fxLast and fxCardGap are written by strike and read only by the test hooks; a gap of
     * -1 means no card was found.
     */
    static int fxSent;
    static String fxLast = "none";
    static double fxCardGap = -1;

    /** The nearest piece card (an item display tagged lg.fheld) within 6 blocks,
     *  or null. */
    static class_8113.class_8122 pieceCard(class_3222 p) {
        class_8113.class_8122 best = null;
        double bd = Double.MAX_VALUE;
        class_243 eye = p.method_33571();
        // The search area is the player's bounding box grown by 6 in every direction, so it is a
        // box, not a sphere. The nearest card is chosen by squared distance from the eyes.
        for (var e : p.method_51469().method_8390(class_8113.class_8122.class,
                p.method_5829().method_1014(6.0), x -> x.method_5752().contains(FX_TAG))) {
            double d = e.method_19538().method_1025(eye);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    static void strike(class_3222 p, boolean masterwork) {
        class_8113.class_8122 card = pieceCard(p);
        class_243 at;
        float yaw;
        float pitch;
        if (card != null) {
            // Just in front of the card, pulled slightly toward the player's eyes.
            class_243 c = card.method_19538();
            // toEye is scaled by 0.07 / len to a vector exactly 0.07 long. The length guard avoids
            // dividing by a near-zero length when the eyes sit on the card.
            class_243 toEye = p.method_33571().method_1020(c);
            double len = toEye.method_1033();
            at = len > 0.001 ? c.method_1019(toEye.method_1021(0.07 / len)) : c;
            yaw = card.method_36454();
            pitch = -card.method_36455();
        } else {
            // No card in reach: the blow lands 1.5 blocks in front of the eyes.
            at = p.method_33571().method_1019(p.method_5720().method_1021(1.5)).method_1031(0.0, -0.15, 0.0);
            // Yaw is turned half a turn from the player's own yaw, and pitch is negated as in the
            // card case.
            yaw = p.method_36454() + 180F;
            pitch = -p.method_36455();
        }
        String anim = masterwork ? "masterwork" : "strike";
        // Sent only if the client can receive this channel. The field order is three doubles for
        // the position, then yaw, pitch, scale, the animation name (at most 32 characters) and an
        // integer of 40 or 26; a reader must match that order. Blows are queued even when nothing
        // is sent.
        if (ServerPlayNetworking.canSend(p, FX_PACKET)) {
            class_2540 b = PacketByteBufs.create();
            b.writeDouble(at.field_1352); b.writeDouble(at.field_1351); b.writeDouble(at.field_1350);
            b.writeFloat(yaw); b.writeFloat(pitch);
            b.writeFloat(FX_SCALE);
            b.method_10788(anim, 32);
            b.method_10804(masterwork ? 40 : 26);
            ServerPlayNetworking.send(p, FX_PACKET, b);
            fxSent++;
        }
        // Debug summary for the test hooks, written whether or not the packet went out.
        fxLast = String.format(Locale.ROOT, "%s at %.2f %.2f %.2f yaw %.0f %s",
                anim, at.field_1352, at.field_1351, at.field_1350, yaw,
                card != null ? "on the piece card" : "before the eyes (no page)");
        fxCardGap = card == null ? -1 : at.method_1022(card.method_19538());
        // The blows land later from the tick task.
        int now = p.method_5682().method_3780();
        // Example: a masterwork strike on tick 100 queues blows at 108 (not last) and 122 (last);
        // a normal strike queues only 108, marked last.
        BLOWS.add(new Blow(p.method_5667(), now + BLOW_1, !masterwork, masterwork, at));
        if (masterwork) BLOWS.add(new Blow(p.method_5667(), now + BLOW_2, true, true, at));
    }

    /** A blow landing: a sound at the player, a second sound on the masterwork's
     *  last blow, and a few particles at the strike point. */
    static void blow(class_3222 p, Blow b) {
        var w = p.method_37908();
        // The final masterwork blow plays at a lower pitch and adds a second sound; every other
        // blow uses the higher pitch alone.
        w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_14559, class_3419.field_15248, 0.55F, b.masterwork() && b.last() ? 0.95F : 1.25F);
        if (b.masterwork() && b.last()) {
            w.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_15195, class_3419.field_15248, 0.5F, 1.3F);
        }
        // Particles are spawned only in a server world: four at the strike point, raised slightly.
        if (w instanceof class_3218 sw) {
            class_243 at = b.at();
            sw.method_14166(p, class_2398.field_29644, true, at.field_1352, at.field_1351 + 0.04, at.field_1350, 4, 0.05, 0.04, 0.02, 0.04);
        }
    }

    static void deny(class_3222 p) {
        // Failure sound used when buy refuses.
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_15008, class_3419.field_15248, 0.4F, 1.4F);
    }

    static void tell(class_3222 p, class_2561 t) {
        // Sends the same text twice, with the boolean flag true and then false.
        p.method_7353(t, true);
        p.method_7353(t, false);
    }

    // ---------- hooks into crafting -----------

    /**
     * Called before a goblin's craft is finished: banks the piece's old craft
     * and upgrade bonus as "legacy", keeps its current tier (at least 1), marks
     * it as crafted and flags a fresh piece as news for the next refresh.
     */
    public static void beforeCrafted(class_1799 s, class_1657 player) {
        // Only server players who are goblins, holding eligible pieces, are handled; everyone
        // else's craft is left untouched.
        if (!(player instanceof class_3222 p) || !goblin(p) || !GoblinForgeItems.eligible(s)) return;
        class_2487 had = s.method_7941("GoblinForge");
        // freshness is decided before the compound is created on the next line: no forge data or a
        // version below 1, and no legacy tier.
        boolean fresh = (had == null || had.method_10550("version") < 1) && GoblinForgeItems.legacyTier(s) == 0;
        int old = GoblinForgeItems.tier(s);
        class_2487 f = s.method_7911("GoblinForge");
        // Legacy is banked only once, and floored at 0 if the two GoblinGear bonuses sum negative.
        if (!f.method_10573("legacy", 3)) {
            f.method_10569("legacy", Math.max(0, GoblinGear.craftBonus(s) + GoblinGear.upgradeBonus(s)));
        }
        // Weapons without goldsmith data get it with a bonus of 0.
        if (s.method_7941("LGGoldsmith") == null && GoblinForgeItems.weapon(s)) {
            s.method_7911("LGGoldsmith").method_10569("bonus", 0);
        }
        f.method_10569("version", 1);
        // The tier is clamped to 1..4, so an unforged piece (0) becomes tier 1.
        f.method_10569("tier", Math.min(4, Math.max(1, old)));
        f.method_10556("crafted", true);
        // Only fresh pieces get news 1, which refreshInventory later announces as forged.
        if (fresh) f.method_10569("news", 1);
    }

    /** After GoblinGear's prepare(): refreshes an eligible piece and leaves the
     *  result as news for the next inventory refresh to announce. */
    public static void afterPrepare(class_1799 s) {
        // Runs only for eligible pieces that already carry LGGear data. A positive refresh result
        // becomes news: 1 is announced as forged and 2 as kept.
        if (!GoblinForgeItems.eligible(s) || s.method_7941("LGGear") == null) return;
        int r = GoblinForgeItems.refresh(s);
        if (r > 0) {
            s.method_7911("GoblinForge").method_10569("news", r);
        }
    }

    /**
     * Removes the gold alloy set modifier when its value is not 7, so a stale
     * one does not stay on the player. Other modifiers are left untouched.
     */
    public static void beforeFullSet(class_3222 p) {
        // Some entities lack this attribute, so the method stops there.
        var a = p.method_5996(class_5134.field_23724);
        if (a == null) return;
        var id = GoblinForgeItems.uuid("gold_alloy_set");
        var m = a.method_6199(id);
        // Values within 1e-6 of 7 are kept, so tiny floating-point differences do not remove a
        // current modifier.
        if (m != null && Math.abs(m.method_6186() - 7.0) > 1e-6) a.method_6200(id);
    }

    // ---------- menu helpers -----------------

    static class_5250 lit(String s, int color) {
        // Plain text in one colour, with nothing else styled.
        return class_2561.method_43470(s).method_27694(st -> st.method_36139(color));
    }

    static class_5250 arrow(String next) {
        // Grey arrow followed by the next value in green, appended after the current value.
        return lit("  →  ", 0x8E8C84).method_10852(lit(next, 0x9FCB8A));
    }

    static void put(class_2487 v, String key, class_2561 t) {
        // The text is stored as a string under the key, replacing any earlier entry.
        v.method_10582(key, class_2561.class_2562.method_10867(t));
    }

    static int run(class_3222 p, String cmd) {
        try {
            // Runs the command as the player at permission level 2 and returns its result; any
            // exception gives 0.
            return p.method_5682().method_3734().method_9235().execute(
                    cmd, p.method_5671().method_9206(2).method_9217());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int score(MinecraftServer server, String holder, String objective, int def) {
        class_269 sb = server.method_3845();
        class_266 o = sb.method_1170(objective);
        // Returns def when the objective is missing or the holder has no score, so a plain read
        // creates nothing.
        return o != null && sb.method_1183(holder, o) ? sb.method_1180(holder, o).method_1126() : def;
    }

    static void setScore(MinecraftServer server, String holder, String objective, int value) {
        class_269 sb = server.method_3845();
        class_266 o = sb.method_1170(objective);
        // Sets the holder's score, creating the entry if needed; a missing objective makes this a
        // no-op.
        if (o != null) sb.method_1180(holder, o).method_1128(value);
    }

    // ---------- test hooks -------------------

    public static int tierForTests(class_1799 s) { return GoblinForgeItems.tier(s); }
    public static double damageForTests(class_1799 s) {
        // Non-weapons report 0 rather than failing.
        return GoblinForgeItems.weapon(s) ? GoblinForgeItems.numbers(s, GoblinForgeItems.tier(s)).forged() : 0;
    }
    public static double speedForTests(class_1799 s) {
        return GoblinForgeItems.weapon(s) ? GoblinForgeItems.numbers(s, GoblinForgeItems.tier(s)).speedForged() : 0;
    }
    public static int costForTests(class_1799 s) {
        int t = GoblinForgeItems.tier(s);
        // A tier-4 piece has no next cost and reports -1.
        return t < 4 ? GoblinForgeItems.cost(s, t + 1) : -1;
    }
    public static String loreForTests(class_1799 s) {
        StringBuilder b = new StringBuilder();
        // Lore lines are joined with " | " and leave a trailing separator.
        for (class_2561 t : GoblinForgeItems.loreLines(s)) b.append(t.getString()).append(" | ");
        return b.toString();
    }
    public static boolean craftedForTests(class_1799 s) { return GoblinForgeItems.crafted(s); }
    public static boolean goblinMadeForTests(class_1799 s) { return GoblinForgeItems.goblinMade(s); }

    /**
     * Reports the packet count and the last strike summary, including strikes whose packet was not
     * sent.
     */
    public static String fxForTests() { return fxSent + " sent, last " + fxLast; }
    public static int fxSentForTests() { return fxSent; }
    public static double fxCardGapForTests() { return fxCardGap; }

    /**
     * The same modifier id that beforeFullSet looks up.
     */
    public static String alloySetIdForTests() { return GoblinForgeItems.uuid("gold_alloy_set").toString(); }
}
