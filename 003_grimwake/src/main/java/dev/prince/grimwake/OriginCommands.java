/*
 * Rebuilds part of the server's Brigadier command tree after other registrations. Each origin gets
 * a root literal whose children are copies of commands found at older paths, plus a help page, and
 * /grimwake gains admin and antilag pages. The requirements of old, internal and grimwake_* roots
 * are wrapped so that they leave the tab lists but still run. Hiding depends on a counter and a
 * thread that the public treeStart and treeEnd set around a list build, which Unlisted reads
 * through listing(). A tick handler resends command lists for players marked dirty and for players
 * whose family word has changed, using CharacterStore origins mapped through BY_ORIGIN.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orders the command list.
 *
 * Every origin's tools live under that origin's own word (/lich, /vampire, ...), and the
 * help for a word opens with the menu before the other categories.
 *
 * The old paths keep working, but they leave the tab lists, as do the internal roots.
 */
public final class OriginCommands {
    private OriginCommands() {
    }

    /**
     * Failures in requires, resend and build are logged here rather than thrown, so one bad step
     * leaves the other commands in place.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Commands");

    /**
     * root is the Root word the alias goes under, name is the new literal, cat is its help
     * heading, and help is its line text. path is the chain of literal names from the dispatcher
     * root to the copied command; for example "grimwake","hollow","look" becomes /hollow look.
     */
    private record Alias(String root, String name, String cat, String help, String... path) {
    }

    /**
     * An origin's command root: its word, its title, the origins that own it, the origins whose
     * menu it opens, and that menu's function (null when it has none).
     */
    public record Root(String word, String title, Set<String> origins, Set<String> menuOrigins, String menu) {
    }

    /**
     * These four ids may open the Sculk menu. The sculk root's owners add the initiate through
     * union, so an initiate can use /sculk but is told to wait when asking for the menu.
     */
    private static final Set<String> SCULK = Set.of(
            "sculk_lord:sculk_sovereign", "sculk_lord:sculk_sovereign_lore_guardian",
            "sculk_lord:sculk_sovereign_lore_feast", "sculk_lord:sculk_sovereign_lore_both");

    /** The origin roots, built in this order. */
    public static final List<Root> ROOTS = List.of(
            new Root("hunter", "Hunter", Set.of("hunter:hunter"), Set.of(), null),
            new Root("hollow", "Hollow Harvest", Set.of("hollow_harvest:hollow_harvest"), Set.of(), null),
            new Root("vampire", "Vampire", Set.of("basic_origins:vampire", "basic_origins:vampire_initiate"),
                    Set.of("basic_origins:vampire"), "basic_origins:vmenu/toggle"),
            new Root("lich", "Lich", Set.of("lich:lich"), Set.of("lich:lich"), "lich:menu/open"),
            new Root("goblin", "Loot Goblin", Set.of("basic_origins:goblin"), Set.of("basic_origins:goblin"),
                    "six_crowns:open/goblin"),
            new Root("hoarder", "Hoarder", Set.of("hoarder:hoarder"), Set.of("hoarder:hoarder"),
                    "hoarder:key/primary"),
            new Root("candle", "Candleborn", Set.of("candleborn:candleborn"), Set.of("candleborn:candleborn"),
                    "six_crowns:open/royal"),
            new Root("gluttony", "Gluttony", Set.of("giant:giant"), Set.of("giant:giant"), "rykard:menu/open"),
            new Root("hexwitch", "Hex Witch",
                    Set.of("royal_origins:hex_initiate", "hex_enchanter:hex_enchanter"),
                    Set.of("hex_enchanter:hex_enchanter"), "hex_enchanter:menu/home"),
            new Root("beelzebub", "Beelzebub",
                    Set.of("royal_origins:beelzebub", "royal_origins:apiarch", "royal_origins:broodmother"),
                    Set.of("royal_origins:beelzebub", "royal_origins:apiarch", "royal_origins:broodmother"),
                    "six_crowns:open/royal"),
            new Root("sculk", "Sculk", union(Set.of("royal_origins:sculk_initiate"), SCULK), SCULK,
                    "six_crowns:open/sculk"),
            new Root("reanimator", "Reanimator", Set.of("frankenstein:reanimator", "frankenstein:reanimator_initiate"),
                    Set.of("frankenstein:reanimator"), "six_crowns:open/reanimator"),
            new Root("icarus", "Icarus", Set.of("basic_origins:skyborn"), Set.of("basic_origins:skyborn"),
                    "basic_origins:smenu/toggle"),
            new Root("shulker", "Glass Shulker", Set.of("grimwake_reborn:glass_shulker"), Set.of(), null),
            new Root("cthulhu", "Child of Cthulhu",
                    Set.of("grimwake_eldritch_alpha:eldritch", "grimwake_eldritch_alpha:child_of_cthulhu",
                            "grimwake_reborn:eldritch"), Set.of(), null),
            new Root("eldritch", "Eldritch", Set.of("cthulhu:child_of_cthulhu"), Set.of(), null));

    /**
     * Maps an origin id to its Root and is filled from each root's origins; family looks players
     * up here. If an id appeared under two roots, the later root in ROOTS would win, because put
     * overwrites.
     */
    private static final Map<String, Root> BY_ORIGIN = new HashMap<>();
    /**
     * Maps a root word to its Root; grimwakeHelp uses it to turn a player's word into a title.
     */
    private static final Map<String, Root> BY_WORD = new HashMap<>();
    /** Roots owned by another mod: Grimwake keeps their word and only adds aliases under it. */
    private static final Set<String> EXTERNAL = Set.of("eldritch", "cthulhu");
    static {
        for (Root r : ROOTS) {
            BY_WORD.put(r.word(), r);
            for (String o : r.origins()) BY_ORIGIN.put(o, r);
        }
    }

    /** The summon sub-commands each summoning origin shows. */
    private static final Set<String> SUMMON_SHOWN = Set.of("toggle", "follow", "roam", "menu",
            "recall", "store", "restore");
    /**
     * Which children of a copied command an origin's alias keeps, written "root command". A copy
     * without an entry here keeps all of them.
     */
    private static final Map<String, Set<String>> SHOW = Map.of(
            "hunter subdue", Set.of("count", "capture"),
            "hunter arrows", Set.of("stock", "withdraw"),
            "beelzebub summons", SUMMON_SHOWN,
            "sculk summons", SUMMON_SHOWN,
            "reanimator summons", SUMMON_SHOWN);

    /**
     * An entry becomes a child of its root only when its path resolves at build time. Entries
     * whose target is missing are skipped without a message, and the ones made are stored in MADE
     * for help. A target may serve several roots, as grimwake_copper does under hunter and
     * hoarder, and each root gets its own copy.
     */
    private static final List<Alias> ALIASES = List.of(
            new Alias("hoarder", "category", "CHESTS", "chest categories for your copper golem",
                    "grimwake_copper", "category"),
            new Alias("hunter", "glint", "SIN WEAPONS",
                    "your sin weapon coat look: style s1..s6, next, default or off", "grimwake", "glint"),
            new Alias("hunter", "soul", "SIN WEAPONS",
                    "summon or close the beast sealed in the weapon you hold", "grimwake_soul"),
            new Alias("hunter", "arrows", "FIELD", "Dragon Piercing Arrows: stock, withdraw",
                    "grimwake_hunter_dragon_arrows"),
            new Alias("hunter", "subdue", "FIELD", "subdue: capture what you aim at, count",
                    "grimwake_hunter_subdue"),
            new Alias("hunter", "chest", "FIELD", "label the chest in your hand for the forge",
                    "grimwake_chest"),
            new Alias("hunter", "copper", "FIELD", "copper stewards: craft, home, link, send-all, station",
                    "grimwake_copper"),
            new Alias("hunter", "steward", "FIELD", "make this spot a steward station", "grimwake_steward"),
            new Alias("hollow", "look", "LOOK", "night look: body headsman|own, head pumpkin|own, mood l1..l5",
                    "grimwake", "hollow", "look"),
            new Alias("hollow", "ghostfx", "LOOK", "ghost effects: g1..g5, off, flame on|off|c1..c5",
                    "grimwake", "hollow", "ghostfx"),
            new Alias("vampire", "halo", "ACCESSORIES", "the Bat Wreath: on, off or toggle",
                    "grimwake", "accessory", "halo"),
            new Alias("lich", "bookmarks", "TOOLS", "your bookmarks", "lichbookmarks"),
            new Alias("lich", "mode", "TOOLS", "the next Lich mode", "grimwake_lich_mode"),
            new Alias("lich", "carriers", "TOOLS", "your shoulder spirits: on, off or their shape",
                    "lichcarriers"),
            new Alias("hoarder", "copper", "COPPER", "copper stewards: craft, home, link, send-all, station",
                    "grimwake_copper"),
            new Alias("hoarder", "steward", "COPPER", "make this spot a steward station", "grimwake_steward"),
            new Alias("beelzebub", "ceiling", "MOVEMENT", "ceiling walking on or off",
                    "grimwake", "ceiling"),
            new Alias("beelzebub", "summons", "COURT",
                    "your court: toggle, follow, roam, menu, recall, store, restore", "grimwake_summons"),
            new Alias("sculk", "board", "RITES", "the Sculk board", "grimwake_sculk_menu"),
            new Alias("sculk", "call", "RITES", "call through your doorway", "grimwake_sculk", "call"),
            new Alias("sculk", "bind", "RITES", "bind the Ancient City you stand in", "grimwake_sculk", "bind"),
            new Alias("sculk", "summons", "SUMMONS",
                    "your sculk: toggle, follow, roam, menu, recall, store, restore", "grimwake_summons"),
            new Alias("sculk", "ceiling", "MOVEMENT", "ceiling walking on or off",
                    "grimwake", "ceiling"),
            new Alias("reanimator", "summons", "CREATIONS",
                    "your creations: toggle, follow, roam, menu, recall, store, restore", "grimwake_summons"),
            new Alias("shulker", "menu", "MENU", "your shell menu", "grimwakeglass", "menu"),
            new Alias("shulker", "lock", "ABILITIES", "prism-lock what you aim at", "grimwakeglass", "lock"),
            new Alias("shulker", "barrage", "ABILITIES", "fire a glass barrage", "grimwakeglass", "barrage"),
            new Alias("eldritch", "fauna", "DOMAIN",
                    "the creatures of your domain: list, on, off, reset (ops: status, reload)",
                    "cthfauna"));

    /**
     * The old roots, mapped to the origins that may still run them (null: everybody). All of
     * them stay out of the tab lists.
     */
    private static final Map<String, Set<String>> LEGACY = new LinkedHashMap<>();
    static {
        // The sets hold root words, which Owner matches against family(p), not origin ids.
        // LinkedHashMap keeps this insertion order for hideInternalRoots.
        for (String h : new String[]{"grimwake_hunter_affliction", "grimwake_hunter_dragon_arrows",
                "grimwake_hunter_rain", "grimwake_hunter_rapid", "grimwake_hunter_subdue",
                "grimwake_hunter_subdued", "grimwake_hunter_flare", "grimwake_hunter_ricochet",
                "grimwake_soul", "grimwake_chest"}) LEGACY.put(h, Set.of("hunter"));
        // Shared roots: a player whose word is hunter or hoarder passes.
        for (String h : new String[]{"grimwake_copper", "grimwake_steward"}) LEGACY.put(h, Set.of("hunter", "hoarder"));
        for (String h : new String[]{"grimwake_lich_mode", "lichbookmarks"}) LEGACY.put(h, Set.of("lich"));
        for (String h : new String[]{"grimwake_sculk", "grimwake_sculk_menu"}) LEGACY.put(h, Set.of("sculk"));
        LEGACY.put("grimwake_hunt_enchants", Set.of("vampire"));
        // The summons root is open to all three summoning words, and each of them also reaches it
        // through its own alias.
        LEGACY.put("grimwake_summons", Set.of("reanimator", "beelzebub", "sculk"));
        LEGACY.put("grimwakeglass", Set.of("shulker"));
        // A null entry adds no owner gate: these roots keep their old requirement and are only
        // unlisted. Because build registers hollowsign when it is absent, that entry always finds
        // a node.
        for (String h : new String[]{"grimwake_storage", "grimwake_forge", "fortuneweapon", "hollowsign"})
            LEGACY.put(h, null);
    }

    /** Roots kept out of the tab lists for everybody, admins included; they still run. */
    private static final Set<String> INTERNAL = Set.of(
            "lichdivination", "lichexecutioncapacity", "lichatlas", "lichimpale", "cthfauna");

    /** The /grimwake children that stay in the tab lists; the others are hidden. */
    private static final Set<String> GRIMWAKE_SHARED = Set.of("help", "menu", "accessory",
            "antilag", "admin", "info", "version");

    /** An admin help page: its name, what it covers, and its rows of command and meaning. */
    private record Cat(String name, String what, String[][] rows) {
    }

    /** The admin help pages, by category. */
    private static final List<Cat> ADMIN = List.of(
            new Cat("origin", "who has which origin; locks and spawn rules", new String[][]{
                    {"list", "every player's origin"},
                    {"history <player>", "what changed their origin"},
                    {"repick <player>", "give a free Re-pick Orb"},
                    {"lock <origin> <true|false>", "open or lock an origin for picking"},
                    {"spawns <true|false>", "origin-specific spawn redirects"}}),
            new Cat("cap", "how many players may hold an origin or race (-1 lifts the cap)", new String[][]{
                    {"origin <id> <limit>", "the cap of one origin (or all)"},
                    {"race <race> <limit>", "the cap of one race (or all)"},
                    {"<id> <limit>", "short form of origin"}}),
            new Cat("race", "race difficulty", new String[][]{
                    {"multiplier <0.5-2>", "race difficulty multiplier"}}),
            new Cat("orb", "origin orb recipes", new String[][]{
                    {"", "open the recipe editor"},
                    {"list", "every orb recipe"},
                    {"remove <name>", "delete a recipe"},
                    {"crafting <true|false>", "orb crafting on or off"}}));

    /** True when the command is run by an operator (permission level 2). */
    static boolean admin(class_2168 s) {
        return s.method_9259(2);
    }

    /** The player's origin id from CharacterStore, or empty when there is none or it can't be read. */
    static String origin(class_3222 p) {
        // Any RuntimeException during the CharacterStore lookup counts as having no origin, so a
        // requirement check or command never fails on it. A null origin also becomes "".
        try {
            String o = CharacterStore.get(p.method_5682()).player(p.method_5667()).origin;
            return o == null ? "" : o;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * The word a player's screen uses: their origin's own word, or "hunter" for a hunter with
     * no origin. Empty while they have neither.
     */
    public static String family(class_3222 p) {
        // The origin id is tried first, then the hunter check. "basic_origins:vampire_initiate"
        // maps to "vampire". An empty origin matches no root, so HunterRain.eligible decides
        // between "hunter" and "", and errors from it count as not eligible.
        if (p == null) return "";
        Root r = BY_ORIGIN.get(origin(p));
        if (r != null) return r.word();
        try {
            if (HunterRain.eligible(p)) return "hunter";
        } catch (RuntimeException | LinkageError ignored) {
        }
        return "";
    }

    /** Passes operators, non-players, and players whose origin's word is among the words;
     *  passes as well when the origin can't be read. */
    private record Owner(Set<String> words) implements Predicate<class_2168> {
        /**
         * Operators and sources without a player pass before family is read, so they never depend
         * on CharacterStore. For example, a player whose word is "lich" passes Owner({"lich"}) but
         * fails Owner({"hunter","hoarder"}).
         */
        @Override
        public boolean test(class_2168 s) {
            if (admin(s)) return true;
            class_3222 p = s.method_44023();
            if (p == null) return true;
            try {
                return words.contains(family(p));
            } catch (RuntimeException broken) {
                // A failed lookup leaves the node usable rather than locking a player out of their
                // own commands.
                return true;
            }
        }
    }

    /** Passes only when both the base requirement and the gate pass. */
    private record Gated(Predicate<class_2168> base, Predicate<class_2168> gate)
            implements Predicate<class_2168> {
        @Override
        public boolean test(class_2168 s) {
            // Short-circuits, so the gate (an Owner here) is only asked once base has passed.
            return base.test(s) && gate.test(s);
        }
    }

    /** A node nobody is listed for in the tab lists, anyone who knows the word may still run it. */
    private record Unlisted(Predicate<class_2168> base) implements Predicate<class_2168> {
        @Override
        public boolean test(class_2168 s) {
            // Outside a list build this is just base, so running the command works as before.
            // During a build on the listing thread it is false, so the node and everything below
            // it leave that player's list.
            return base.test(s) && !listing();
        }
    }

    /** How many commands lists are being walked right now. */
    private static int building;

    /** How many command lists were built; buildingThread is the thread that walks the current one. */
    private static int lists;
    /**
     * The thread of the most recent build start. listing() compares against it, so only that
     * thread's checks see the hide.
     */
    private static Thread buildingThread;

    /**
     * Opens a list build by raising the nesting count, raising the lifetime count that tick uses
     * to notice builds, and recording this thread. It needs a matching treeEnd, or Unlisted nodes
     * stay hidden on this thread until tick resets building.
     */
    public static void treeStart() {
        building++;
        lists++;
        buildingThread = Thread.currentThread();
    }

    public static void treeEnd() {
        // Never goes below zero, so an end with no matching start, such as one after tick or
        // SERVER_STOPPED zeroed the count, changes nothing.
        if (building > 0) building--;
    }

    /** True while a command list is being built on this thread. */
    static boolean listing() {
        // Both conditions are needed: a positive count alone would also hide nodes from
        // requirement checks made on any other thread during a build.
        return building > 0 && Thread.currentThread() == buildingThread;
    }

    /**
     * Set a node's requirement through reflection. A node that already carries an Unlisted is
     * left as it is.
     */
    private static boolean requires(CommandNode<class_2168> node,
                                    java.util.function.UnaryOperator<Predicate<class_2168>> change) {
        // The Field for CommandNode's private requirement is looked up on the first call and
        // cached in requirement, then reused for every later node.
        try {
            if (requirement == null) {
                Field f = CommandNode.class.getDeclaredField("requirement");
                f.setAccessible(true);
                requirement = f;
            }
            Predicate<class_2168> old = (Predicate<class_2168>) requirement.get(node);
            // Already hidden nodes are left untouched, so repeated calls never stack wrappers, and
            // the hunter step cannot undo a hide.
            if (old instanceof Unlisted) return true;
            // The new predicate is made from the old one, so callers can wrap it (Gated,
            // Unlisted); the hunter step passes a function that ignores it.
            requirement.set(node, change.apply(old));
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            LOG.warn("Could not change who sees /{}: {}", node.getName(), failure.toString());
            return false;
        }
    }

    /**
     * Null until the first requires call, then holds the shared reflective handle.
     */
    private static Field requirement;

    /**
     * Makes a second init call a no-op, so callbacks are never registered twice.
     */
    private static boolean initialized;

    /** A callback phase after the default one, so the other commands are registered first. */
    private static final class_2960 LATE = new class_2960("grimwake_reborn", "origin_roots");

    /**
     * Registers a late registration phase that runs build, a per-tick handler for resends, and
     * cleanup on disconnect and on server stop.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // Putting DEFAULT_PHASE before LATE lets find see commands registered in the default
        // phase; otherwise aliases and hides would miss them.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
        CommandRegistrationCallback.EVENT.register(LATE,
                (CommandRegistrationCallback) (dispatcher, registry, environment) -> {
            // A failure inside build is logged and swallowed so registration continues; any
            // changes build made before it failed remain.
            try {
                build(dispatcher);
            } catch (RuntimeException | LinkageError failure) {
                LOG.error("Origin command roots could not be built; the old commands stay as they were.", failure);
            }
        });
        // Resend a player's command list when they are marked dirty or their origin changes.
        ServerTickEvents.END_SERVER_TICK.register(OriginCommands::tick);
        // Drops the leaving player's last word and any pending resend, so SEEN does not keep past
        // players and a returning player starts with no previous word.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SEEN.remove(handler.field_14140.method_5667());
            DIRTY.remove(handler.field_14140.method_5667());
        });
        // Forget the per-player state and the build count when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            SEEN.clear();
            DIRTY.clear();
            // Only building is reset here; lists and warned keep their values for the rest of the
            // process.
            building = 0;
        });
    }

    /** Players whose command list is resent on the next tick. Thread-safe. */
    private static final java.util.Set<UUID> DIRTY =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Queues a resend for the next tick. DIRTY is a concurrent set, so this may be called from any
     * thread; null is ignored.
     */
    public static void dirty(UUID player) {
        if (player != null) DIRTY.add(player);
    }

    /**
     * Last family word per player, compared on each scan to notice origin changes. It is a plain
     * HashMap, used from tick and the disconnect and stop callbacks.
     */
    private static final Map<UUID, String> SEEN = new HashMap<>();
    /**
     * Limits the missing-list warning to once per process.
     */
    private static boolean warned;

    private static void tick(MinecraftServer server) {
        // Clears any count left raised by a start without an end, so a missed treeEnd hides nodes
        // for at most one tick.
        building = 0;
        // Players are online but no command list was ever built: the tree mixin did not apply.
        if (!warned && lists == 0 && server.method_3780() > 200 && !server.method_3760().method_14571().isEmpty()) {
            warned = true;
            LOG.warn("No command list has been built since a player joined: "
                    + "OriginCommandTreeMixin did not apply, so the moved and internal commands stay in the tab lists (they still run).");
        }
        if (!DIRTY.isEmpty()) {
            // Works over a snapshot and removes each id before resending, so ids queued by dirty()
            // during the loop wait for the next tick. Ids of players no longer online are dropped
            // without a resend.
            for (UUID id : java.util.List.copyOf(DIRTY)) {
                DIRTY.remove(id);
                class_3222 p = server.method_3760().method_14602(id);
                if (p != null) resend(p);
            }
        }
        // The origin scan below runs only when method_3780() is a multiple of 40, while dirty
        // resends above run every tick.
        if (server.method_3780() % 40 != 0) return;
        for (class_3222 p : server.method_3760().method_14571()) {
            String now = family(p);
            // put returns the previous word, which is null on the first scan after a join, so
            // joining never triggers a resend. A change from "" to "lich" does trigger one,
            // because the lich root's Owner now passes.
            String before = SEEN.put(p.method_5667(), now);
            if (before != null && !before.equals(now)) resend(p);
        }
    }

    /**
     * Resends through the player manager; a failure is logged with the player's name and the tick
     * carries on.
     */
    private static void resend(class_3222 p) {
        try {
            p.method_5682().method_3760().method_14576(p);
        } catch (RuntimeException failure) {
            LOG.warn("Could not refresh {}'s command list: {}", p.method_5820(), failure.toString());
        }
    }

    /**
     * Steps one child name at a time from the dispatcher root and returns null at the first
     * missing name. With no names it returns the root itself.
     */
    private static CommandNode<class_2168> find(CommandDispatcher<class_2168> d, String... path) {
        CommandNode<class_2168> node = d.getRoot();
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }

    /**
     * A new literal that runs and redirects like the target, or holds the target's own child
     * nodes (only the named ones when a set is given).
     */
    private static LiteralArgumentBuilder<class_2168> copy(String name, CommandNode<class_2168> target, Set<String> only) {
        // The new literal gets the default requirement, because the target's requirement is not
        // carried over; who may use the alias depends on the root it is attached to.
        LiteralArgumentBuilder<class_2168> b = class_2170.method_9247(name);
        // Reuses the target's Command object, so the alias runs the same code.
        if (target.getCommand() != null) b.executes(target.getCommand());
        // Brigadier builders refuse children on a redirected node and refuse a redirect once
        // children exist, so these two branches exclude each other.
        if (target.getRedirect() != null) {
            b.forward(target.getRedirect(), target.getRedirectModifier(), target.isFork());
        } else {
            for (CommandNode<class_2168> child : target.getChildren()) {
                // With only = {"count","capture"}, a child named "status" is skipped. Kept
                // children are the same node objects as under the target, shared rather than
                // copied.
                if (only != null && !only.contains(child.getName())) continue;
                b.then(child);
            }
        }
        return b;
    }

    /** A copy only operators may use; it runs whenEmpty when the target has no command of its own. */
    private static LiteralArgumentBuilder<class_2168> adminCopy(String name, CommandNode<class_2168> target,
                                                                Command<class_2168> whenEmpty) {
        // An unfiltered copy, plus the operator check on the new literal only.
        LiteralArgumentBuilder<class_2168> b =
                copy(name, target, null).requires(OriginCommands::admin);
        // whenEmpty only fills a missing command; a target that already runs something keeps it.
        // For example, a /grimwake cap with no command of its own makes bare /grimwake admin cap
        // show the cap page.
        if (target.getCommand() == null && whenEmpty != null) b.executes(whenEmpty);
        return b;
    }

    /** The word each root was registered under. */
    private static final Map<String, String> WORDS = new ConcurrentHashMap<>();
    /** The aliases each root received. */
    private static final Map<String, List<Alias>> MADE = new ConcurrentHashMap<>();

    /**
     * Runs once per registration pass through the LATE callback, and the order of steps matters.
     * Roots read alias targets first, mergeEldritch then spreads external aliases to both roots,
     * and hideInternalRoots runs last so it sees every root, including the merged /cthulhu.
     */
    static void build(CommandDispatcher<class_2168> d) {
        // Adds /hollowsign motion only if nothing registered it; LEGACY lists it with no owners,
        // so it is unlisted either way.
        if (d.getRoot().getChild("hollowsign") == null) {
            d.register(class_2170.method_9247("hollowsign")
                    .then(class_2170.method_9247("motion").executes(c -> hollowSign(c.getSource()))));
        }
        // MADE is rebuilt on every build, while WORDS is only overwritten root by root.
        MADE.clear();
        for (Root r : ROOTS) root(d, r);
        mergeEldritch(d);
        grimwake(d);
        hideInternalRoots(d);
    }

    /**
     * /grimwake help, antilag and admin; hides the other /grimwake children from the tab lists
     * and adds /grim, a hidden redirect to /grimwake.
     */
    private static void grimwake(CommandDispatcher<class_2168> d) {
        // Operator-only; bare or with help it prints the category index.
        LiteralArgumentBuilder<class_2168> admin = class_2170.method_9247("admin")
                .requires(OriginCommands::admin)
                .executes(c -> adminHelp(c.getSource(), null))
                .then(class_2170.method_9247("help").executes(c -> adminHelp(c.getSource(), null)));
        CommandNode<class_2168> origins = find(d, "grimwake", "origins");
        LiteralArgumentBuilder<class_2168> origin = class_2170.method_9247("origin")
                .requires(OriginCommands::admin)
                .executes(c -> adminHelp(c.getSource(), "origin"));
        // The /grimwake origins children are attached as the same nodes, so /grimwake admin origin
        // list runs exactly what /grimwake origins list runs.
        if (origins != null) for (CommandNode<class_2168> child : java.util.List.copyOf(origins.getChildren())) {
            origin.then(child);
        }
        CommandNode<class_2168> lock = find(d, "grimwake", "lock");
        // lock and originSpawns become origin's lock and spawns children, copies limited to
        // operators.
        if (lock != null) origin.then(adminCopy("lock", lock, null));
        CommandNode<class_2168> spawns = find(d, "grimwake", "originSpawns");
        if (spawns != null) origin.then(adminCopy("spawns", spawns, null));
        admin.then(origin);
        CommandNode<class_2168> cap = find(d, "grimwake", "cap");
        // cap keeps every child of the old node; the whenEmpty page covers a cap node that has no
        // command of its own.
        if (cap != null) admin.then(adminCopy("cap", cap, c -> adminHelp(c.getSource(), "cap")));
        CommandNode<class_2168> multiplier = find(d, "grimwake", "raceMultiplier");
        // race exists only where raceMultiplier does; bare race shows its own page and multiplier
        // copies the old node.
        if (multiplier != null) admin.then(class_2170.method_9247("race")
                .requires(OriginCommands::admin)
                .executes(c -> adminHelp(c.getSource(), "race"))
                .then(adminCopy("multiplier", multiplier, null)));
        CommandNode<class_2168> recipes = find(d, "grimwake", "recipes");
        if (recipes != null) admin.then(adminCopy("orb", recipes, null));
        // If /grimwake already exists, Brigadier merges into it: new children are added, a
        // non-null command replaces the old one, and the existing requirement and children remain.
        d.register(class_2170.method_9247("grimwake")
                .executes(c -> grimwakeHelp(c.getSource()))
                .then(class_2170.method_9247("help").executes(c -> grimwakeHelp(c.getSource())))
                .then(class_2170.method_9247("antilag")
                        .executes(c -> antiLagTip(c.getSource()))
                        .then(class_2170.method_9247("refresh")
                                .executes(c -> antiLagRefresh(c.getSource(), null))
                                .then(class_2170.method_9244("players", class_2186.method_9308())
                                        .requires(OriginCommands::admin)
                                        .executes(c -> antiLagRefresh(c.getSource(),
                                                class_2186.method_9312(c, "players"))))))
                .then(admin));
        // Hide every /grimwake child but the shared ones.
        CommandNode<class_2168> grimwake = d.getRoot().getChild("grimwake");
        if (grimwake == null) return;
        // Every child outside GRIMWAKE_SHARED becomes Unlisted, including old paths such as
        // origins, cap, recipes and lock, which still run.
        for (CommandNode<class_2168> n : java.util.List.copyOf(grimwake.getChildren())) {
            if (GRIMWAKE_SHARED.contains(n.getName())) continue;
            requires(n, Unlisted::new);
        }
        // /grim is only added when free. Its own executes prints the help, and its redirect passes
        // further arguments on, so /grim antilag refresh runs /grimwake antilag refresh. It is
        // then unlisted.
        if (d.getRoot().getChild("grim") == null) {
            d.register(class_2170.method_9247("grim")
                    .executes(c -> grimwakeHelp(c.getSource()))
                    .redirect(grimwake));
            CommandNode<class_2168> alias = d.getRoot().getChild("grim");
            if (alias != null) requires(alias, Unlisted::new);
        }
    }

    /**
     * Hides the old roots (gated by their owners), the internal roots, the grimwake_* roots, and
     * /cthulhu when /eldritch exists.
     */
    private static void hideInternalRoots(CommandDispatcher<class_2168> d) {
        // Each old root becomes Unlisted around either its old requirement (owners null) or
        // Gated(old, Owner(owners)). The Owner part only affects running, since listing already
        // hides the node. For example, /grimwake_copper runs for a hunter, a hoarder or an
        // operator, but not for a lich.
        for (Map.Entry<String, Set<String>> e : LEGACY.entrySet()) {
            CommandNode<class_2168> n = d.getRoot().getChild(e.getKey());
            if (n == null) continue;
            Set<String> owners = e.getValue();
            requires(n, old -> new Unlisted(owners == null
                    ? old : new Gated(old, new Owner(owners))));
        }
        boolean eldritch = d.getRoot().getChild("eldritch") != null;
        // A second pass over a snapshot of all roots; LEGACY names are skipped because the first
        // pass handled them. Since && binds tighter than ||, a root is hidden when it is in
        // INTERNAL, starts with "grimwake" without being "grimwake" (e.g. grimwake_sculk), or is
        // /cthulhu while /eldritch exists.
        for (CommandNode<class_2168> n : java.util.List.copyOf(d.getRoot().getChildren())) {
            String name = n.getName();
            if (LEGACY.containsKey(name)) continue;
            boolean internal = INTERNAL.contains(name)
                    || name.startsWith("grimwake") && !name.equals("grimwake")
                    || eldritch && name.equals("cthulhu");
            if (internal) requires(n, Unlisted::new);
        }
    }

    /** When both /eldritch and /cthulhu exist, each receives the children the other lacks. */
    private static void mergeEldritch(CommandDispatcher<class_2168> d) {
        CommandNode<class_2168> eld = d.getRoot().getChild("eldritch");
        CommandNode<class_2168> cth = d.getRoot().getChild("cthulhu");
        // Stops when either root is missing or both names lead to one node object.
        if (eld == null || cth == null || eld == cth) return;
        // Missing children are added as the same node objects, so a child such as fauna under
        // /eldritch also answers under /cthulhu. Names present in both are left alone, and each
        // side keeps its own.
        for (CommandNode<class_2168> c : java.util.List.copyOf(cth.getChildren())) {
            if (eld.getChild(c.getName()) == null) eld.addChild(c);
        }
        for (CommandNode<class_2168> c : java.util.List.copyOf(eld.getChildren())) {
            if (cth.getChild(c.getName()) == null) cth.addChild(c);
        }
    }

    private static void root(CommandDispatcher<class_2168> d, Root r) {
        // External words never get a Grimwake root or help; externalRoot only adds their aliases.
        if (EXTERNAL.contains(r.word())) {
            externalRoot(d, r);
            return;
        }
        boolean hunter = r.word().equals("hunter");
        // When another mod already owns the word, Grimwake's commands use gw<word> instead;
        // /hunter is merged into the existing node.
        String word = r.word();
        // If /lich already exists from another registration, the root is built as /gwlich, and
        // lich→gwlich is stored in WORDS for the help pages to print. /hunter is exempt and merges
        // into any existing node.
        if (!hunter && d.getRoot().getChild(word) != null) {
            word = "gw" + r.word();
            LOG.warn("/{} belongs to another mod; Grimwake's {} commands use /{}",
                    r.word(), r.title(), word);
        }
        WORDS.put(r.word(), word);

        // This Owner goes on the new literal for ordinary roots and is set after registration for
        // /hunter.
        Owner owner = new Owner(Set.of(r.word()));
        LiteralArgumentBuilder<class_2168> b = class_2170.method_9247(word);
        // /hunter gets no bare command or help child from here; any it has come from the existing
        // node.
        if (!hunter) {
            b.requires(owner).executes(c -> help(c.getSource(), r));
            b.then(class_2170.method_9247("help").executes(c -> help(c.getSource(), r)));
        }
        // A menu child appears only when the root names a menu function. Hollow has no function,
        // so it adds its own menu and sign children instead.
        if (r.menu() != null) b.then(class_2170.method_9247("menu").executes(c -> menu(c.getSource(), r)));
        if (r.word().equals("hollow")) {
            b.then(class_2170.method_9247("menu").executes(c -> hollowMenu(c.getSource())));
            b.then(class_2170.method_9247("sign")
                    .then(class_2170.method_9247("motion").executes(c -> hollowSign(c.getSource()))));
        }

        ArrayList<Alias> made = new ArrayList<>();
        // Adds a filtered copy for each of this word's aliases whose target resolves, for example
        // "hunter subdue" keeping only count and capture. An alias with no target is left out of
        // made, so help never lists it.
        for (Alias a : ALIASES) {
            if (!a.root().equals(r.word())) continue;
            CommandNode<class_2168> target = find(d, a.path());
            if (target == null) continue;
            b.then(copy(a.name(), target, SHOW.get(r.word() + " " + a.name())));
            made.add(a);
        }
        if (r.word().equals("lich")) {
            // /lich admin: the children of /grimwake lich and the hive, for operators.
            LiteralArgumentBuilder<class_2168> tools = class_2170.method_9247("admin")
                    .requires(OriginCommands::admin)
                    .executes(c -> lichAdminHelp(c.getSource()));
            CommandNode<class_2168> old = find(d, "grimwake", "lich");
            // The /grimwake lich children are attached as shared nodes, and the hive becomes an
            // operator copy beside them.
            if (old != null) for (CommandNode<class_2168> child : java.util.List.copyOf(old.getChildren())) {
                tools.then(child);
            }
            CommandNode<class_2168> hive = find(d, "grimwake", "hive");
            if (hive != null) tools.then(adminCopy("hive", hive, null));
            // /lich admin is added only when it received at least one child.
            if (!tools.getArguments().isEmpty()) b.then(tools);
        }
        // Stored before registering, so help lists exactly the aliases attached here.
        MADE.put(r.word(), made);
        // A new word creates the root. An existing word, which only /hunter can be here, is
        // merged, and the existing node keeps its requirement.
        d.register(b);

        if (hunter) {
            // The merged /hunter node is only for hunters (and operators).
            CommandNode<class_2168> n = d.getRoot().getChild(word);
            // Because a merge keeps the old requirement, the Owner is set by reflection instead,
            // and the prior predicate is discarded. An /hunter node that is already Unlisted is
            // left as it is.
            if (n != null) requires(n, prior -> owner);
        }
    }

    /** A root another mod owns: aliases are added under it only when its word already exists. */
    private static void externalRoot(CommandDispatcher<class_2168> d, Root r) {
        // WORDS and an empty MADE list are set before the early return, so the help pages work
        // even when nothing is added.
        WORDS.put(r.word(), r.word());
        ArrayList<Alias> made = new ArrayList<>();
        MADE.put(r.word(), made);
        // Grimwake never creates /eldritch or /cthulhu itself; without the other mod's node
        // nothing happens.
        if (d.getRoot().getChild(r.word()) == null) return;
        LiteralArgumentBuilder<class_2168> b = class_2170.method_9247(r.word());
        for (Alias a : ALIASES) {
            if (!a.root().equals(r.word())) continue;
            CommandNode<class_2168> target = find(d, a.path());
            if (target == null) continue;
            b.then(copy(a.name(), target, SHOW.get(r.word() + " " + a.name())));
            made.add(a);
        }
        // Registers, merging into the existing node, only when an alias was made. No Owner, help
        // or menu is added, so the node's visibility stays as the other mod set it.
        if (!made.isEmpty()) d.register(b);
    }

    /** Runs the origin's menu function for a player of one of its menu origins. */
    private static int menu(class_2168 s, Root r) {
        class_3222 p = s.method_44023();
        // Sources without a player get 0 and no message.
        if (p == null) return 0;
        // A vampire initiate is in the vampire origins but not in its menuOrigins, so they hear
        // the awakening line. An operator of another origin hears that the menu belongs to the
        // Vampire.
        if (!r.menuOrigins().contains(origin(p))) {
            p.method_7353(class_2561.method_43470(r.origins().contains(origin(p))
                            ? "Your " + r.title() + " menu opens once your awakening is done."
                            : "That menu belongs to the " + r.title() + ".")
                    .method_27694(st -> st.method_36139(0xD6C49C)), false);
            return 0;
        }
        // Runs "function " + r.menu(), e.g. "function lich:menu/open", through the server's
        // command manager on a source derived from the player, and returns that call's result.
        return p.method_5682().method_3734().method_44252(
                p.method_5671().method_9206(2).method_9217(), "function " + r.menu());
    }

    /** Opens the Hollow Harvest world menu, when that class is present. */
    private static int hollowMenu(class_2168 s) {
        class_3222 p = s.method_44023();
        if (p == null) return 0;
        // Checks the family word rather than the origin id, so any origin mapped to the hollow
        // root passes.
        if (!"hollow".equals(family(p))) {
            p.method_7353(class_2561.method_43470("That menu belongs to the Hollow Harvest.")
                    .method_27694(st -> st.method_36139(0xD6C49C)), false);
            return 0;
        }
        // Reached by name through reflection. Any failure to find or invoke openOrNext, including
        // a missing class, is reported to the player and returns 0.
        try {
            Class.forName("dev.prince.grimwake.HollowHarvestWorldMenu")
                    .getMethod("openOrNext", class_3222.class).invoke(null, p);
            return 1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            p.method_7353(class_2561.method_43470("The Hollow Harvest menu is not available right now."), false);
            return 0;
        }
    }

    /** The channel that flips the Hollow sign pages' motion on the client (HollowHarvestSignClient). */
    public static final class_2960 HOLLOW_SIGN = new class_2960("grimwake_reborn", "hollow_sign_motion");

    private static int hollowSign(class_2168 s) throws CommandSyntaxException {
        // The player comes from a call declared to throw CommandSyntaxException, which this method
        // passes on to Brigadier.
        class_3222 p = s.method_9207();
        // Fabric's canSend is true only when the client registered HOLLOW_SIGN; otherwise the
        // player gets the update message instead of a packet.
        if (!ServerPlayNetworking.canSend(p, HOLLOW_SIGN)) {
            s.method_9213(class_2561.method_43470("Your game has no Hollow sign pages yet. "
                    + "Update Origins: Races & Bloodlines to use this."));
            return 0;
        }
        // The payload is empty, so the packet itself carries the whole signal.
        ServerPlayNetworking.send(p, HOLLOW_SIGN, PacketByteBufs.empty());
        return 1;
    }

    /** The channel that tells a client to reload its models, effects and forms. */
    public static final class_2960 ANTILAG_REFRESH =
            new class_2960("grimwake_reborn", "antilag_refresh");

    private static int antiLagTip(class_2168 s) {
        line(s, "/grimwake antilag refresh", "reload your models, effects and forms without rejoining"
                + " (the same refresh a join does)");
        // The targeted form is shown only to operators, matching the admin requirement on the
        // players argument.
        if (admin(s)) {
            line(s, "/grimwake antilag refresh <players>", "do it on other players' screens");
        }
        return 1;
    }

    private static int antiLagRefresh(class_2168 s, Collection<class_3222> targets)
            throws CommandSyntaxException {
        // Null targets means the sender alone; only the players argument passes a selection.
        if (targets == null) targets = java.util.List.of(s.method_9207());
        int sent = 0;
        for (class_3222 p : targets) {
            // Only clients that know the channel get the refresh.
            if (ServerPlayNetworking.canSend(p, ANTILAG_REFRESH)) {
                ServerPlayNetworking.send(p, ANTILAG_REFRESH, PacketByteBufs.empty());
                sent++;
            }
        }
        // Zero receivers gives an error and 0. A partial send counts only the clients that knew
        // the channel.
        if (sent == 0) {
            s.method_9213(class_2561.method_43470("That game has no Anti-Lag refresh yet. "
                    + "Update Origins: Races & Bloodlines there, or type /antilag refresh in that game."));
            return 0;
        }
        // n is an effectively final copy for the lambda: 1 prints "1 player" and 3 prints "3
        // players".
        int n = sent;
        s.method_9226(() -> class_2561.method_43470("Anti-Lag refresh sent to " + n + " player"
                + (n == 1 ? "" : "s") + ".").method_27694(st -> st.method_36139(0xD6C49C)), false);
        return sent;
    }

    /**
     * Feedback goes to the source only, with broadcast set to false; title, heading and note
     * differ in indent, colour and bold.
     */
    private static void title(class_2168 s, String text) {
        s.method_9226(() -> class_2561.method_43470(text)
                .method_27694(st -> st.method_36139(0xF3D079).method_10982(true)), false);
    }

    private static void heading(class_2168 s, String text) {
        s.method_9226(() -> class_2561.method_43470(" " + text)
                .method_27694(st -> st.method_36139(0xC9A15A).method_10982(true)), false);
    }

    private static void note(class_2168 s, String text) {
        s.method_9226(() -> class_2561.method_43470("  " + text)
                .method_27694(st -> st.method_36139(0x9C8F72)), false);
    }

    /**
     * A help line: the command head is writable, so a click sets it into the chat bar and
     * arguments are typed on behind it.
     */
    private static void line(class_2168 s, String command, String what) {
        // The regex drops everything from the first " <", so "/grimwake admin cap origin <id>
        // <limit>" suggests "/grimwake admin cap origin " with a space for the arguments. A
        // command with no " <" is suggested whole, followed by a space.
        s.method_9226(() -> class_2561.method_43470("  " + command)
                .method_27694(st -> st.method_36139(0xEDE3CC)
                        .method_10958(new class_2558(class_2558.class_2559.field_11745,
                                command.replaceAll(" <.*", "") + " ")))
                .method_10852(class_2561.method_43470("  " + what)
                        .method_27694(st -> st.method_36139(0x9C8F72))), false);
    }

    /** Commands without their own line: each one writes itself into the chat bar, one click. */
    private static void words(class_2168 s, java.util.List<String> commands) {
        // One row that starts with a space, with each command appended after its own space, and
        // each click suggests that command plus a space. An empty list prints a lone space.
        class_5250 row = class_2561.method_43470(" ");
        for (String c : commands) {
            row.method_10852(class_2561.method_43470(" " + c).method_27694(st -> st
                    .method_36139(0xEDE3CC).method_10958(new class_2558(
                            class_2558.class_2559.field_11745, c + " "))));
        }
        s.method_9226(() -> row, false);
    }

    /** The help of a root: its menu, its aliases by category, the lich admin tools, help and controls. */
    private static int help(class_2168 s, Root r) {
        // Uses the resolved word, so a renamed root prints /gwlich; before any build it falls back
        // to the plain word.
        String word = "/" + WORDS.getOrDefault(r.word(), r.word());
        title(s, r.title().toUpperCase(java.util.Locale.ROOT) + " \u00b7 your commands by category (click one to type it)");
        boolean hollow = r.word().equals("hollow");

        java.util.List<String> cats = new java.util.ArrayList<>();
        // Only aliases made in the last build appear, so commands with missing targets never show.
        java.util.List<Alias> aliases = MADE.getOrDefault(r.word(), java.util.List.of());

        // The MENU heading: the root's own menu, the Hollow Harvest's sign pages and any MENU aliases.
        boolean ownMenu = r.menu() != null || hollow;
        // A MENU alias, such as the Glass Shulker's menu, joins this first section even though the
        // root has no menu function of its own.
        boolean aliasMenu = aliases.stream().anyMatch(a -> a.cat().equals("MENU"));
        if (ownMenu || aliasMenu) {
            heading(s, "MENU");
            if (ownMenu) {
                line(s, word + " menu", "open your " + r.title()
                        + " menu (same as your menu key)");
            }
            if (hollow) {
                line(s, word + " sign motion",
                        "the sign pages' glowing runes and embers on or off");
            }
            for (Alias a : aliases) {
                if (!a.cat().equals("MENU")) continue;
                line(s, word + " " + a.name(), a.help());
            }
        }

        // Collects categories in order of first appearance, leaving out MENU, which is already
        // printed. Hunter with every target present gives SIN WEAPONS (glint, soul), then FIELD
        // (arrows, subdue, chest, copper, steward).
        for (Alias a : aliases) if (!cats.contains(a.cat()) && !a.cat().equals("MENU")) cats.add(a.cat());
        for (String cat : cats) {
            heading(s, cat);
            for (Alias a : aliases) {
                if (!a.cat().equals(cat)) continue;
                line(s, word + " " + a.name(), a.help());
            }
        }
        // The /lich admin line is shown only to operators, matching that node's requirement.
        if (admin(s) && r.word().equals("lich")) {
            heading(s, "ADMIN (ops)");
            line(s, word + " admin", "the Lich's datapack tools and the hive: recall, lift, rain, shell,"
                    + " site, rescue, enchants, element, hive");
        }
        heading(s, "HELP");
        line(s, word + " help", "this list");
        heading(s, "CONTROLS");
        note(s, "[Primary Ability]  [Secondary Ability]  [Ternary Ability]  your origin's powers."
                + " Set them in Controls under Grimwake; the Origins keys do the same.");
        return 1;
    }

    private static int grimwakeHelp(class_2168 s) {
        title(s, "GRIMWAKE \u00b7 commands by category (click one to type it)");
        heading(s, "PLAYER");
        line(s, "/grimwake menu", "the origin and race chooser");
        line(s, "/grimwake accessory", "your accessories on or off");
        line(s, "/grimwake antilag", "Anti-Lag: reload your models, effects and forms without rejoining");
        line(s, "/grimwake help", "this list");
        class_3222 p = s.method_44023();
        // Sources without a player, and players with no word, get no YOUR ORIGIN section.
        String mine = p == null ? "" : family(p);
        if (!mine.isEmpty()) {
            // If a word is missing from BY_WORD, r is null and the line just says "origin".
            Root r = BY_WORD.get(mine);
            String word = "/" + WORDS.getOrDefault(mine, mine);
            heading(s, "YOUR ORIGIN");
            line(s, word, "your " + (r == null ? "origin" : r.title()) + " commands; " + word
                    + " help lists them by category");
        }
        if (admin(s)) {
            heading(s, "ADMIN (ops)");
            line(s, "/grimwake admin", "operator tools by category: "
                    + String.join(", ", ADMIN.stream().map(Cat::name).toList()));
            ArrayList<String> roots = new ArrayList<>();
            // Reads the live dispatcher, so only roots that exist now are listed, under their
            // resolved words. /cthulhu is skipped while /eldritch exists, since the two are merged
            // and cthulhu is hidden.
            CommandDispatcher<class_2168> tree = s.method_9211().method_3734().method_9235();
            for (Root r : ROOTS) {
                String w = WORDS.getOrDefault(r.word(), r.word());
                if (r.word().equals("cthulhu") && tree.getRoot().getChild("eldritch") != null) continue;
                if (tree.getRoot().getChild(w) == null) continue;
                roots.add("/" + w);
            }
            note(s, "Every origin has its own commands, which ops always see:");
            words(s, roots);
        }
        heading(s, "CONTROLS");
        note(s, "[Primary Ability]  [Secondary Ability]  [Ternary Ability]  Controls > Grimwake;"
                + " the Origins keys do the same.");
        return 1;
    }

    private static int adminHelp(class_2168 s, String category) {
        if (category == null) {
            title(s, "GRIMWAKE ADMIN \u00b7 operator tools by category (click one to type it)");
            // Only the categories that exist under /grimwake admin on this server.
            CommandNode<class_2168> admin = find(s.method_9211().method_3734().method_9235(), "grimwake", "admin");
            for (Cat c : ADMIN) {
                if (admin != null && admin.getChild(c.name()) == null) continue;
                line(s, "/grimwake admin " + c.name(), c.what());
            }
            note(s, "Every old path (/grimwake origins, cap, recipes ...) still works,"
                    + " it just stays out of the tab list.");
            note(s, "Origin tools live under that origin: /lich admin, /eldritch admin,"
                    + " /hunter ... (/<origin> help).");
            return 1;
        }
        for (Cat c : ADMIN) {
            if (!c.name().equals(category)) continue;
            title(s, "GRIMWAKE ADMIN \u00b7 " + c.name().toUpperCase(java.util.Locale.ROOT) + " \u00b7 " + c.what());
            // The row's command follows "/grimwake admin <cat> " and the result is trimmed, so the
            // orb row with an empty command becomes "/grimwake admin orb".
            for (String[] row : c.rows()) line(s, ("/grimwake admin " + c.name() + " " + row[0]).trim(), row[1]);
            return 1;
        }
        // An unknown category prints nothing and returns 0.
        return 0;
    }

    private static int lichAdminHelp(class_2168 s) {
        title(s, "LICH \u00b7 ADMIN (ops) \u00b7 the datapack's tools and the hive");
        // The list is fixed and prints whether or not those children were found under /grimwake
        // lich.
        for (String[] row : new String[][]{
                {"recall", "the Lich recall tool"},
                {"lift", "the phylactery lift tool"},
                {"anchorBound", "the anchor check"},
                {"rain", "the Darkness Rain tool"},
                {"shell", "the shell tool"},
                {"site", "the site tool"},
                {"rescue", "the rescue tool"},
                {"enchants", "the Lich enchantment tools: consume, view, toggle, apply, migrate"},
                {"element <targets>", "set the element of targets"},
                {"hive", "save a hive place, then back to return to it"}}) {
            line(s, "/lich admin " + row[0], row[1]);
        }
        return 1;
    }

    /** The root names the source sees, walked as while a command list is built. */
    public static java.util.List<String> rootsForTests(CommandDispatcher<class_2168> d, class_2168 s) {
        // Checks the root's direct children for this source while hiding is active, as a real list
        // build would.
        return visible(d.getRoot(), s);
    }

    /** The /grimwake children the source sees, walked as while a command list is built. */
    public static java.util.List<String> grimwakeForTests(CommandDispatcher<class_2168> d, class_2168 s) {
        CommandNode<class_2168> g = d.getRoot().getChild("grimwake");
        return g == null ? java.util.List.of() : visible(g, s);
    }

    /** The children the source sees below the given path. */
    public static java.util.List<String> childrenForTests(CommandDispatcher<class_2168> d, class_2168 s, String... path) {
        CommandNode<class_2168> n = find(d, path);
        return n == null ? java.util.List.of() : visible(n, s);
    }

    /**
     * Raises building and claims the thread as treeStart does, without counting a list in lists,
     * so Unlisted nodes answer as they would during a real build. The finally runs treeEnd even if
     * canUse throws, and names come back sorted.
     */
    private static java.util.List<String> visible(CommandNode<class_2168> node, class_2168 s) {
        building++;
        buildingThread = Thread.currentThread();
        try {
            ArrayList<String> out = new ArrayList<>();
            for (CommandNode<class_2168> c : node.getChildren()) {
                if (c.canUse(s)) out.add(c.getName());
            }
            java.util.Collections.sort(out);
            return out;
        } finally {
            treeEnd();
        }
    }

    /** How many command lists were built this run. */
    public static int listsForTests() {
        // Stays at 0 until something calls treeStart; visible does not raise it.
        return lists;
    }

    /** The resolved root words, sorted, so tests can check the fallback words. */
    public static String wordsForTests() {
        // TreeMap sorts by root word, giving a stable string such as {candle=candle, ...,
        // lich=gwlich, ...}.
        return new TreeMap<>(WORDS).toString();
    }

    /** The player's family, for tests. */
    public static String familyForTests(class_3222 p) {
        // Same lookup as family, including the hunter fallback and "" for null.
        return family(p);
    }

    /**
     * Returns an unmodifiable copy of both sets with duplicates merged; the sculk owners are the
     * four SCULK ids plus the initiate.
     */
    private static Set<String> union(Set<String> a, Set<String> b) {
        HashSet<String> s = new HashSet<>(a);
        s.addAll(b);
        return Set.copyOf(s);
    }
}
