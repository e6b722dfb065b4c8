/*
 * Serves a Hunter's bounty board menu, built from display and interaction entities placed in front
 * of the player's eyes. The page and card subcommands turn the player's bounty state into a list
 * of summon commands, each followed by hunter:menu/stamp, and emit runs the list as one generated
 * function. A page button leads to picked, which reads the one-shot #picked/#choice scores on
 * ht.tmp, runs accept or decline through HunterBounty and queues a target page in REDRAW. On a
 * later server tick, tick drains REDRAW, writes ht.page and runs hunter:menu/rerender. Every 20
 * ticks, clocks rewrites the text of any display tagged ht.bclk that belongs to the player's
 * current build. REDRAW and lastForTests are static and shared by every player.
 */
package dev.prince.grimwake.hunterfix;

import com.mojang.brigadier.CommandDispatcher;

import dev.prince.grimwake.HunterBestiaryJournal;
import dev.prince.grimwake.HunterRain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/**
 * All members are static and the constructor is private, so the class only groups functions and
 * the shared REDRAW queue.
 */
public final class HunterBountyBoard {

    /**
     * These are the ht.page score values of the two pages that refresh, tick and clocks keep live;
     * any other page value is left alone.
     */
    public static final int PAGE = -47;
    public static final int FIELD_KIT = -7;

    /**
     * Choice codes stored in ht.choice by button; picked ignores anything outside OPEN..BACK, so a
     * new code must stay inside that range or the check must widen.
     */
    public static final int OPEN = 2472;
    public static final int ACCEPT = 2473;
    public static final int DECLINE = 2474;
    public static final int BACK = 2475;

    /**
     * Colour applied to every title and body on the board.
     */
    static final int INK = 0x30231C;
    /**
     * Tag that clocks searches for; the role comes from a second tag formed as CLOCK plus "." plus
     * the role, e.g. "ht.bclk.wait".
     */
    static final String CLOCK = "ht.bclk";

    private HunterBountyBoard() {
    }

    /**
     * Used as the x and y scale of the Wanted model, while its z scale stays fixed at .35.
     */
    public static float MODEL_SIZE = 0.95F;

    /** Pages to rebuild for a player on a later server tick. */
    static final Map<UUID, Integer> REDRAW = new HashMap<>();

    /**
     * Holds the last action taken, e.g. "open", "back" or "accept " followed by HunterBounty's
     * result.
     */
    public static String lastForTests = "";

    /**
     * Both subcommands read the player from the executing source, and the requires predicate
     * limits the command to sources passing the level-2 check.
     */
    static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("grimwake_hunter_bounty")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("page").executes(c -> page(c.getSource())))
                .then(class_2170.method_9247("card").executes(c -> card(c.getSource()))));
    }

    /**
     * May return null; every caller checks before using the objective.
     */
    static class_266 obj(class_269 sb, String name) {
        return sb.method_1170(name);
    }

    /**
     * Integer.MIN_VALUE marks a missing objective or a holder with no entry, so checks such as "!=
     * 1" treat an absent score as a closed menu, and it never equals PAGE or FIELD_KIT.
     */
    static int score(class_269 sb, String holder, String name) {
        var objective = obj(sb, name);
        return objective != null && sb.method_1183(holder, objective)
                ? sb.method_1180(holder, objective).method_1126()
                : Integer.MIN_VALUE;
    }

    /**
     * The player's scoreboard name is the holder, the same one tick uses when it writes ht.page.
     */
    static int score(class_3222 player, String name) {
        return score(player.method_7327(), player.method_5820(), name);
    }

    /** Whether the player counts as a Hunter; false if the check fails. */
    static boolean hunter(class_3222 player) {
        // Catching LinkageError as well as runtime errors makes any failure of the eligibility
        // check read as "not a Hunter" instead of escaping into a command or tick.
        try {
            return HunterRain.eligible(player);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public static int open(class_3222 player) {
        if (!hunter(player)) {
            player.method_7353(class_2561.method_43470("Only a Hunter has a bounty board.")
                    .method_27694(s -> s.method_36139(0xCABF9E)), false);
            return 0;
        }
        // The menu function runs on the player's own source raised to level 2, so commands that
        // need that level work for ordinary players.
        player.method_5682().method_3734().method_44252(
                player.method_5671().method_9206(2).method_9217(),
                "function hunter:menu/bounty_open");
        lastForTests = "open";
        return 1;
    }

    /** If the player has the board or the Field Kit open, queue a redraw. */
    static void refresh(class_3222 player) {
        try {
            // A score of 1 on ht.ui means a menu is open; a missing score gives MIN_VALUE and
            // returns here.
            if (score(player, "ht.ui") != 1) {
                return;
            }
            int page = score(player, "ht.page");
            if (page == PAGE || page == FIELD_KIT) {
                // A 0 entry means "rebuild the current page", and putIfAbsent keeps a specific
                // page that picked already queued from being replaced by 0.
                REDRAW.putIfAbsent(player.method_5667(), 0);
            }
        } catch (RuntimeException ignored) {
            // A failure refreshing one page must never reach the player tick.
        }
    }

    /** A page button was chosen: do the action, queue the redraw. */
    public static void picked(class_2168 src) {
        // Only players have a board; other command sources return at once.
        class_3222 player = src.method_44023();
        if (player == null) {
            return;
        }
        class_269 sb = player.method_7327();
        var tmp = sb.method_1170("ht.tmp");
        // #picked acts as a one-shot flag: nothing happens unless it is exactly 1.
        if (tmp == null || !sb.method_1183("#picked", tmp)
                || sb.method_1180("#picked", tmp).method_1126() != 1) {
            return;
        }
        if (!sb.method_1183("#choice", tmp)) {
            return;
        }
        int choice = sb.method_1180("#choice", tmp).method_1126();
        if (choice < OPEN || choice > BACK) {
            return;
        }
        // The flag is cleared before the action, so a second call with the same scores returns
        // early and accept or decline runs once per pick.
        sb.method_1180("#picked", tmp).method_1128(0);
        // Each case stores its target page with put, replacing any pending entry, including a 0
        // from refresh.
        switch (choice) {
            case OPEN -> {
                REDRAW.put(player.method_5667(), PAGE);
                lastForTests = "open";
            }
            case ACCEPT -> {
                lastForTests = "accept " + HunterBounty.accept(player);
                REDRAW.put(player.method_5667(), PAGE);
            }
            case DECLINE -> {
                lastForTests = "decline " + HunterBounty.decline(player);
                REDRAW.put(player.method_5667(), PAGE);
            }
            case BACK -> {
                REDRAW.put(player.method_5667(), FIELD_KIT);
                lastForTests = "back";
            }
            // Unreachable after the range check above; it only completes the switch.
            default -> {
            }
        }
        // The sound plays for every valid pick, at the player's own position.
        player.method_51469().method_8396(null, player.method_24515(),
                class_3417.field_17481, class_3419.field_15248, 0.6F, 1.0F);
    }

    /** Each tick: pages to rebuild, and the live countdown clocks once a second. */
    static void tick(MinecraftServer server) {
        if (!REDRAW.isEmpty()) {
            // The map is copied and cleared first, so entries queued while the rerender runs wait
            // for the next tick rather than changing the map during iteration.
            var todo = new HashMap<>(REDRAW);
            REDRAW.clear();
            todo.forEach((id, want) -> {
                // Players who went offline or closed the menu are dropped, because their entry is
                // already cleared and is not retried.
                class_3222 player = server.method_3760().method_14602(id);
                if (player == null || score(player, "ht.ui") != 1) {
                    return;
                }
                int page = score(player, "ht.page");
                // A nonzero want is written to ht.page before the rerender, e.g. BACK queues
                // FIELD_KIT, so ht.page becomes -7 and the Field Kit is drawn; a 0 entry only
                // rebuilds if one of the two board pages is still showing.
                if (want != 0) {
                    // A page was chosen: store it before the redraw.
                    var objective = obj(player.method_7327(), "ht.page");
                    if (objective == null) {
                        return;
                    }
                    player.method_7327().method_1180(player.method_5820(), objective)
                            .method_1128(want);
                } else if (page != PAGE && page != FIELD_KIT) {
                    return;
                }
                server.method_3734().method_44252(
                        player.method_5671().method_9206(2).method_9217(),
                        "function hunter:menu/rerender");
            });
        }
        // Running clocks only when the tick counter is a multiple of 20 limits the clock rewrite
        // to about once a second.
        if (server.method_3780() % 20 == 0) {
            clocks(server);
        }
    }

    // --- Viewer-facing placement ---------------------------------------
    // Page coordinates are pixels of a 1536 x 1024 page, turned into local
    // offsets from the player's eyes at depth z.

    static final double SCENE = 2.4941;

    /**
     * Page x maps to a local left offset that grows with depth: px 768 gives 0, and px 0 at z
     * 2.4941 gives 0.5*4.2*1.12 = 2.352.
     */
    static double x(double px, double z) {
        return (0.5 - px / 1536.0) * 4.2 * z / 2.4941 * 1.12;
    }

    /**
     * Page y is flipped so that a smaller py sits higher, plus a 0.05 lift: py 512 at z 2.4941
     * gives 0.05*1.12 = 0.056, and py 0 gives 1.45*1.12 = 1.624.
     */
    static double y(double py, double z) {
        return ((0.5 - py / 1024.0) * 2.8 + 0.05) * z / 2.4941 * 1.12;
    }

    /**
     * X and y are stretched by 1.12 to match the placement math while z keeps s, e.g. s 0.2 gives
     * scale [0.22400f,0.22400f,0.20000f].
     */
    static String transform(float s) {
        return String.format(Locale.ROOT,
                "{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                        + "scale:[%.5ff,%.5ff,%.5ff]}",
                s * 1.12, s * 1.12, s);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark in every command, whatever the server's default
     * locale is.
     */
    static String at(double px, double py, double z) {
        return String.format(Locale.ROOT, "execute anchored eyes positioned ^%.5f ^%.5f ^%.5f",
                x(px, z), y(py, z), z);
    }

    /** Horizontal centre of a card slot (three per row). */
    static double cx(int slot) {
        // Slots 0, 1 and 2 are centred at 350.5, 773.5 and 1196.5, and slot 4 is also at 773.5.
        return 350.5 + slot % 3 * 423;
    }

    /** Top of a card slot's row. */
    static double top(int slot) {
        // Slots 0-2 start at row top 185 and slots 3-5 at 532.
        return 185 + slot / 3 * 347;
    }

    /** A text display; the anchor moves down with the number of lines. */
    static void text(List<String> out, double px, double py, class_2561 text, float scale, int width, String... tags) {
        // n takes the larger of the explicit newline count and the wrapped line count at this
        // width, so long lines also lower the anchor.
        int n = Math.max(lines(text),
                HunterBestiaryJournal.textLinesForTests(text.getString(), width));
        // The anchor drops by a step per line: at scale 0.2 with n = 2 it drops
        // 0.2*(0.195+0.1375)*1.12 = 0.07448, so py stays near the top of the text block.
        double ty = y(py, 2.1765) - scale * (0.195 + 0.1375 * (n - 1)) * 1.12;
        // Every summoned display carries ht.menu and ht.new; extra tags are appended as given,
        // without escaping.
        var tg = new StringBuilder("\"ht.menu\",\"ht.new\"");
        for (String t : tags) {
            tg.append(",\"").append(t).append('"');
        }
        // The component is serialised to JSON and then quoted as a string literal, so quotes
        // inside the text do not break the summon command.
        out.add(String.format(Locale.ROOT,
                "execute anchored eyes positioned ^%.5f ^%.5f ^2.1765",
                x(px, 2.1765), ty)
                + " run summon minecraft:text_display ~ ~ ~ {Tags:[" + tg
                + "],text:" + class_2519.method_10706(
                class_2561.class_2562.method_10867(text))
                + ",billboard:\"center\",background:0,line_width:" + width
                + ",alignment:\"center\",brightness:{sky:15,block:15},transformation:"
                + transform(scale) + "}");
        // Each summon is followed by the stamp function, and every builder here keeps that
        // pairing.
        out.add("function hunter:menu/stamp");
    }

    /** An item icon, optionally glowing. */
    static void icon(List<String> out, double px, double py, class_1792 item, boolean glow) {
        // Icons share the text depth of 2.1765 and a fixed scale of 0.138; glow adds the glowing
        // flag and colour override.
        out.add(at(px, py, 2.1765)
                + " run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],item:{id:\""
                + class_7923.field_41178.method_10221(item) + "\",Count:1b},item_display:\"gui\","
                + "billboard:\"center\","
                + (glow ? "glowing:1b,GlowColorOverride:15251809," : "")
                + "brightness:{sky:15,block:15},transformation:" + transform(0.138F) + "}");
        out.add("function hunter:menu/stamp");
    }

    /**
     * An unparsable or unregistered type returns without adding anything, so the Wanted slot then
     * shows only its text.
     */
    static void model(List<String> out, double px, double py, String type, float size) {
        var id = class_2960.method_12829(type);
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            return;
        }
        // When the type has no spawn egg, a fixed fallback item is used; both ids go into the
        // panel item's tag beside poster:17.
        var egg = class_1826.method_8019(class_7923.field_41177.method_10223(id));
        var fallback = egg == null ? class_1802.field_8448 : egg;
        // At depth 2.24 the model sits slightly behind text and icons at 2.1765.
        out.add(at(px, py, 2.24) + String.format(Locale.ROOT,
                " run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\","
                        + "\"ht.preview\",\"ht.bwanted\"],item:{id:\"grimwake_reborn:hunter_menu_panel\",Count:1b,tag:{poster:17,"
                        + "entity_type:\"%s\",fallback:\"%s\"}},item_display:\"gui\","
                        + "billboard:\"center\",brightness:{sky:15,block:15},"
                        + "transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                        + "right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,.35f]}}",
                id, class_7923.field_41178.method_10221(fallback), size, size));
        out.add("function hunter:menu/stamp");
    }

    /**
     * Buttons sit nearer, at depth 2.0941, and their size is scaled for that depth: width 390
     * gives 390/1536*4.2*2.0941/2.4941*1.12 ≈ 1.003.
     */
    static void button(List<String> out, double px, double py,
                       double width, double height, int choice) {
        double w = width / 1536.0 * 4.2 * 2.0941 / SCENE * 1.12;
        double h = height / 1024.0 * 2.8 * 2.0941 / SCENE * 1.12;
        // Moving down by half the height centres the interaction box on py instead of starting it
        // there.
        out.add(at(px, py, 2.0941)
                + String.format(Locale.ROOT,
                " positioned ~ ~-%.5f ~ run summon minecraft:interaction ~ ~ ~ "
                        + "{Tags:[\"ht.menu\",\"ht.new\",\"ht.button\"],"
                        + "width:%.5ff,height:%.5ff,response:1b}",
                h / 2, w, h));
        // This runs before stamp, while the new interaction is still the nearest ht.new entity
        // within 6 blocks, so the choice lands on it.
        out.add("scoreboard players set @e[tag=ht.new,distance=..6,limit=1] ht.choice "
                + choice);
        out.add("function hunter:menu/stamp");
    }

    static class_5250 title(String s) {
        return class_2561.method_43470(s).method_10862(
                class_2583.field_24360.method_36139(INK).method_10982(true));
    }

    static class_5250 body(String s) {
        return class_2561.method_43470(s).method_10862(
                class_2583.field_24360.method_36139(INK).method_10982(false));
    }

    /**
     * A card is a bold title, a newline and a plain body, so lines counts at least 2 for it.
     */
    static class_5250 card(String t, String b) {
        return title(t).method_10852(body("\n" + b));
    }

    /**
     * A card slot: the text sits near the bottom of the slot, raised by its
     * line count, with the icon above it.
     */
    static void cardAt(List<String> out, int slot,
                       class_1792 item, boolean glow,
                       class_2561 text, String... tags) {
        // For slot 0 with n = 4, textTop = 185+298-48 = 435, realTop = 185+302-88 = 399, and the
        // icon sits at min(365, 354) = 354, so taller text pushes the icon up.
        int n = lines(text);
        double rowTop = top(slot);
        double textTop = rowTop + 298 - 12 * n;
        double realTop = rowTop + 302 - 22 * n;
        // A null item leaves a text-only card.
        if (item != null) {
            icon(out, cx(slot), Math.min(rowTop + 180, realTop - 45), item, glow);
        }
        text(out, cx(slot), textTop, text, 0.2F, 150, tags);
    }

    /**
     * Counts '\n' plus one; an empty string still counts as one line.
     */
    static int lines(class_2561 t) {
        int n = 1;
        String s = t.getString();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /** Run the generated commands as one function; logs and returns 0 if
     *  a line does not parse. */
    static int emit(class_2168 src, List<String> cmds) {
        // The list runs as one function on a level-4 source; if any line fails to parse, the whole
        // list is dropped and nothing from it is summoned.
        class_2168 s = src.method_9206(4).method_9217();
        try {
            var function = class_2158.method_9195(
                    new class_2960("grimwake_reborn", "hunter_bounty_board_generated"),
                    s.method_9211().method_3734().method_9235(), s, cmds);
            return s.method_9211().method_3740().method_12904(function, s);
        } catch (IllegalArgumentException e) {
            HunterFix.LOG.warn("Hunter bounty board: a generated command did not parse ({})",
                    e.getMessage());
            return 0;
        }
    }

    static String compass(double dx, double dz) {
        // With north as -z, dx 0 and dz -10 gives 0° (N), and dx 10 with dz 0 gives 90° (E).
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        if (degrees < 0) {
            degrees += 360;
        }
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The % 8 folds round-ups near 360 back to N: 350° / 45 rounds to 8, which gives index 0.
        return points[(int) Math.round(degrees / 45) % 8];
    }

    static String cut(String s, int max) {
        // A 20-character name cut to 14 keeps 11 characters, trims them and adds "...", so the
        // result never exceeds max; for max 3 or less it keeps one character.
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 3)).trim() + "...";
    }

    /**
     * Unknown ids lose their namespace and underscores, e.g. "mod:deep_dark" becomes "deep dark";
     * a string with no colon is returned unchanged.
     */
    static String dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "the Overworld";
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> {
                int i = dim.indexOf(':');
                yield i < 0 ? dim : dim.substring(i + 1).replace('_', ' ');
            }
        };
    }

    /**
     * The live (title, body) of one countdown clock role for this player, or
     * {@code null} when the clock does not belong on the current card.
     */
    static String[] live(String role, class_3222 p, HunterFixState.Hunt h) {
        // The wait text is computed for every role, even those that never show it.
        String wait = HunterBounty.clock(HunterBounty.waitLeft(p, h));
        return switch (role) {
            // The wait clock belongs only to state 0, and bountyRest chooses between cooldown and
            // next-offer wording.
            case "wait" -> h.bountyState != 0 ? null
                    : h.bountyRest
                    ? new String[]{"The Board Rests",
                    "Bounty cooldown " + wait + "\nafter your claim"}
                    : new String[]{"Next Bounty",
                    "In " + wait + " of play\nDeclining is free"};
            // Time left is shown for states 2 and 3, with the same bountyUntil value in both.
            case "left" -> {
                if (h.bountyState == 2) {
                    yield new String[]{"Time Left",
                            HunterBounty.clock(h.bountyUntil) + " of play\nto claim it"};
                }
                if (h.bountyState == 3) {
                    yield new String[]{"Paused",
                            HunterBounty.clock(h.bountyUntil) + " left\nthe world is Peaceful"};
                }
                yield null;
            }
            case "card" -> {
                // An empty bountyType gives an empty name instead of a registry lookup.
                String name = h.bountyType.isEmpty() ? "" : cut(
                        class_7923.field_41177.method_10223(new class_2960(h.bountyType))
                                .method_5897().getString(), 14);
                yield switch (h.bountyState) {
                    case 1 -> new String[]{"Bounty Board",
                            "Offer: " + name + "\nAccept or decline"};
                    case 2 -> new String[]{"Bounty Board",
                            "Hunting: " + name + "\n"
                                    + HunterBounty.clock(h.bountyUntil) + " left"};
                    case 3 -> new String[]{"Bounty Board",
                            "Paused: " + name + "\nPeaceful world"};
                    default -> h.bountyRest
                            ? new String[]{"Bounty Board", "Bounty cooldown\n" + wait}
                            : new String[]{"Bounty Board", "Next bounty in\n" + wait};
                };
            }
            // Unknown roles return null, and clocks then skips that display.
            default -> null;
        };
    }

    /**
     * Expects the two-element array returned by live.
     */
    static class_2561 liveText(String[] tb) {
        return card(tb[0], tb[1]);
    }

    /**
     * Update the countdown clocks on every open board page in place,
     * rewriting a display only when its text changed.
     */
    static void clocks(MinecraftServer server) {
        // The state is fetched lazily, once per pass, and only if some player has a board page
        // open.
        HunterFixState st = null;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (score(p, "ht.ui") != 1) {
                continue;
            }
            int page = score(p, "ht.page");
            if (page != PAGE && page != FIELD_KIT) {
                continue;
            }
            int id = score(p, "ht.id");
            int gen = score(p, "ht.gen");
            var sb = p.method_7327(); // one scoreboard grab for all the cards
            if (st == null) {
                st = HunterFixState.get(server);
            }
            var h = st.hunt(p.method_5667());
            // Only entities of this class within 12 blocks of the player's box that carry the
            // clock tag are checked.
            for (var t : p.method_51469().method_8390(
                    class_8113.class_8123.class,
                    p.method_5829().method_1014(12.0),
                    x -> x.method_5752().contains(CLOCK))) {
                String holder = t.method_5820();
                // ht.owner must equal the player's ht.id and ht.uigen the player's ht.gen, so
                // displays from another player's menu or an earlier build are skipped.
                if (score(sb, holder, "ht.owner") != id
                        || score(sb, holder, "ht.uigen") != gen) {
                    continue;
                }
                String role = null;
                // If several role tags are present, the last one wins; the bare CLOCK tag has no
                // "." and never sets a role.
                for (String tag : t.method_5752()) {
                    if (tag.startsWith(CLOCK + ".")) {
                        role = tag.substring(CLOCK.length() + 1);
                    }
                }
                String[] tb = role == null ? null : live(role, p, h);
                if (tb == null) {
                    continue;
                }
                // The current text is read back from the entity's NBT, and unparsable or null text
                // is skipped.
                var nbt = t.method_5647(new class_2487());
                String oldJson = nbt.method_10558("text");
                class_2561 old;
                try {
                    old = class_2561.class_2562.method_10877(oldJson);
                } catch (RuntimeException e) {
                    continue;
                }
                if (old == null) {
                    continue;
                }
                // Keep the display's existing styles; only the two texts change.
                var rootStyle = old.method_10866();
                // The body style comes from the first sibling, which card and title/body build; a
                // component without siblings reuses the root style.
                var bodyStyle = old.method_10855().isEmpty()
                        ? rootStyle : old.method_10855().get(0).method_10866();
                String json = class_2561.class_2562.method_10867(
                        class_2561.method_43470(tb[0]).method_10862(rootStyle)
                                .method_10852(class_2561.method_43470(
                                        "\n" + tb[1]).method_10862(bodyStyle)));
                // When the JSON is unchanged, the NBT is not written back, so an unchanged clock
                // costs no entity update.
                if (json.equals(oldJson)) {
                    continue;
                }
                nbt.method_10582("text", json);
                t.method_5651(nbt);
            }
        }
    }

    /**
     * Builds the small single card in slot 4, with the card clock role and an OPEN button over it;
     * its body is bold, and clocks keeps that because it copies the sibling's style.
     */
    static int card(class_2168 src) {
        class_3222 p = src.method_44023();
        if (p == null || !hunter(p)) {
            return 0;
        }
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        var out = new ArrayList<String>();
        String[] tb = live("card", p, h);
        cardAt(out, 4, class_1802.field_8895, true,
                title(tb[0]).method_10852(
                        class_2561.method_43470("\n"
                                        + tb[1])
                                .method_10862(class_2583.field_24360
                                        .method_36139(INK).method_10982(true))),
                CLOCK, CLOCK + ".card");
        // The button is centred at y 532+162 = 694 and is 390 by 300 page pixels, so it covers
        // most of the slot.
        button(out, cx(4), top(4) + 162.0, 390.0, 300.0, OPEN);
        return emit(src, out);
    }

    /** Builds the bounty board page. */
    static int page(class_2168 src) {
        class_3222 p = src.method_44023();
        if (p == null || !hunter(p)) {
            return 0;
        }
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        var out = new ArrayList<String>();
        int state = h.bountyState;

        // Heading with the board's status underneath.
        String status = state == 1 ? "An offer: accept or decline"
                : state == 2 ? "On the hunt"
                : state == 3 ? "Paused: Peaceful world"
                : h.bountyRest ? "Resting after a claim"
                : "Offers every 10 min of play";
        String sub = status;
        // The header is placed at fixed coordinates, and its scale placeholders are filled by
        // replace with 0.24640, which is 0.22*1.12 and matches transform(0.22).
        out.add("execute anchored eyes positioned ^1.09570 ^1.03242 ^2.1765 run summon minecraft:text_display ~ ~ ~ "
                + "{Tags:[\"ht.menu\",\"ht.new\"],text:"
                + class_2519.method_10706(class_2561.class_2562.method_10867(
                title("HUNTER · BOUNTY BOARD").method_10852(body("\n" + sub))))
                + ",billboard:\"center\",background:0,line_width:185,"
                + "alignment:\"center\",brightness:{sky:15,block:15},"
                + "transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                + "right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,.22f]}}"
                        .replace("%.5f", "0.24640"));
        out.add("function hunter:menu/stamp");

        // With no bounty, slots 0-2 are used; any other state fills slots 0-5.
        if (state == 0) {
            // No bounty: the manual, the live wait clock, the record.
            cardAt(out, 0, class_1802.field_8674, true, card("How It Works",
                    "One offer per 10 min\nof play (none running)\nDeclining is free\n"
                            + "A claim: 30 min rest"));
            cardAt(out, 1, class_1802.field_8557, true, liveText(live("wait", p, h)),
                    CLOCK, CLOCK + ".wait");
            cardAt(out, 2, class_1802.field_8407, true, boardCard(h));
        } else {
            var type = class_7923.field_41177.method_10223(new class_2960(h.bountyType));
            var tier = HunterProgression.tier(type);
            // HP is shown as 1.5 times the type's max health, e.g. 20 becomes "30".
            float hp = (float) HunterProgression.maxHealth(type) * 1.5F;
            float dmg = HunterBounty.attack(type);
            // Slot 0: the Wanted card with the creature's model.
            double firstTop = top(0);
            String name = cut(type.method_5897().getString(), 22);
            class_2561 wanted = title("Wanted").method_10852(body(
                    "\n" + name + "\n"
                            + tier.label.substring(0, 1).toUpperCase(Locale.ROOT)
                            + tier.label.substring(1)
                            + " · HP " + num(hp) + " · DMG " + num(dmg)));
            int wn = lines(wanted);
            // Mirrors cardAt's realTop minus 85 so the model clears the text: with wn = 3, the
            // lift is 185+302-66-85 = 336, and min(332, 336) puts the model at 332.
            double modelLift = firstTop + 302 - 22 * wn - 85.0;
            model(out, cx(0), Math.min(firstTop + 147, modelLift), h.bountyType, MODEL_SIZE);
            text(out, cx(0), firstTop + 298 - 12 * wn, wanted, 0.2F, 150);

            // Slot 1: where the bounty is, seen from this player's position.
            String where;
            String here = p.method_51469().method_27983().method_29177().toString();
            // Distance and direction are computed only in the same dimension, measured to the
            // block centre; within 64 blocks the card says "You are there", e.g. dx 100 and dz 0
            // gives "100 blocks E".
            if (here.equals(h.bountyDim)) {
                double dx = h.bx + 0.5 - p.method_23317();
                double dz = h.bz + 0.5 - p.method_23321();
                int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                where = dist <= 64 ? "You are there"
                        : dist + " blocks " + compass(dx, dz);
            } else {
                where = "In " + dimName(h.bountyDim);
            }
            // The place is added as a translatable key rather than literal text.
            class_2561 lead = title("Where").method_10852(body("\nX " + h.bx
                    + " · Z " + h.bz + "\n" + where + "\n")).method_10852(
                    class_2561.method_43471(h.bountyPlace).method_10862(
                            class_2583.field_24360.method_36139(INK)
                                    .method_10982(false)));
            cardAt(out, 1, class_1802.field_8251, true, lead);

            // Slot 2: the stakes.
            cardAt(out, 2, class_1802.field_8695, true, card("The Stakes",
                    "Reward +2 stat points\n90 min of play to claim\n"
                            + "Run out: lose 2 upgrades"));

            // Only an offer (state 1) gets ACCEPT and DECLINE buttons; states 2 and 3 show the
            // accepted card and the live time-left clock instead.
            if (state == 1) {
                cardAt(out, 3, class_1802.field_8399, true, card("ACCEPT",
                        "Start the 90-minute hunt"));
                button(out, cx(3), top(3) + 162.0, 390.0, 300.0, ACCEPT);
                cardAt(out, 4, class_1802.field_8077, true, card("DECLINE",
                        "Free: next offer\nin " + HunterBounty.clock(HunterBounty.real(p, 12000L))
                                + " of play"));
                button(out, cx(4), top(4) + 162.0, 390.0, 300.0, DECLINE);
            } else {
                cardAt(out, 3, class_1802.field_8399, true, card("Accepted",
                        "It shows itself within\n64 blocks of the spot\nNo decline now"));
                cardAt(out, 4, class_1802.field_8557, true, liveText(live("left", p, h)),
                        CLOCK, CLOCK + ".left");
            }
            // The record card takes the last slot, 5.
            cardAt(out, 5, class_1802.field_8407, true, boardCard(h));
        }

        // The back label and its 420 by 52 button sit at the page's horizontal centre, below both
        // card rows.
        text(out, 773.5, 893, title("◀ Back to Field Kit"), 0.21F, 220);
        button(out, 773.5, 902, 420, 52, BACK);
        return emit(src, out);
    }

    /** The board's own record: claims, fails, declines. */
    static class_2561 boardCard(HunterFixState.Hunt h) {
        return card("The Board",
                "Claimed " + h.bountyWins + " · failed " + h.bountyLosses
                        + "\nDeclined " + h.bountyDeclines + "\nA claim: 30 min rest");
    }

    /** "120" or "33.5": near-whole values without decimals, others to one place. */
    static String num(float v) {
        // 33.5 stays "33.5", while 120.02 becomes "120" and 7.96 becomes "8".
        return Math.abs(v - Math.round(v)) < 0.05
                ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    // --- Test accessors ---------------------------------------------------

    public static String labelForTests(class_3222 p, String tag) {
        // Returns the text of the first display found with the tag, with newlines as '|'; it
        // returns "?" for null or unparsable text and "none" when no display matches.
        for (var t : p.method_51469().method_8390(
                class_8113.class_8123.class,
                p.method_5829().method_1014(12.0),
                x -> x.method_5752().contains(tag))) {
            try {
                var tx = class_2561.class_2562.method_10877(
                        t.method_5647(new class_2487()).method_10558("text"));
                return tx == null ? "?" : tx.getString().replace('\n', '|');
            } catch (RuntimeException e) {
                return "?";
            }
        }
        return "none";
    }

    /**
     * Joins the text of every ht.menu display within 12 blocks with " ## ", in the order the world
     * query returns them, skipping null or unparsable text.
     */
    public static String pageTextForTests(class_3222 p) {
        var sb = new StringBuilder();
        for (var t : p.method_51469().method_8390(
                class_8113.class_8123.class,
                p.method_5829().method_1014(12.0),
                x -> x.method_5752().contains("ht.menu"))) {
            try {
                var tx = class_2561.class_2562.method_10877(
                        t.method_5647(new class_2487()).method_10558("text"));
                if (tx != null) {
                    sb.append(tx.getString().replace('\n', '|')).append(" ## ");
                }
            } catch (RuntimeException ignored) {
            }
        }
        return sb.toString();
    }

    /** Run the clock update directly. */
    public static void clocksForTests(MinecraftServer server) {
        // Runs the clock pass at once, without waiting for the 20-tick boundary.
        clocks(server);
    }

}
