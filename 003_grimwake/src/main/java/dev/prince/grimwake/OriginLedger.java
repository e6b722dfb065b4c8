/*
 * Stores per-player origin history on CharacterStore.Character objects, saves and loads it as NBT,
 * hands out re-pick orbs and backs the /origins admin command. changed and note both go through
 * add, which appends an Entry, trims to the newest KEEP and calls store.method_80. An online
 * player gets an orb straight away from giveOrb. For an offline player, repick sets repickPending,
 * and join clears that flag and gives the orb at the next login. Command handlers turn a typed
 * name into a UUID with resolve, turn UUIDs back into names with who, and format entries with
 * name, ago and line.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a short per-player history of origin changes, hands out re-pick orbs (queued for offline players until
 * their next join) and provides the /origins admin command.
 */
public final class OriginLedger {
    /** Number of origin changes kept per player. */
    public static final int KEEP = 16;
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

    /** One recorded origin change: what changed, by which service, and who asked for it. */
    public record Entry(long time, String from, String to, String cause, String actor) {
    }

    /** True when both players are present and are the same account. */
    public static boolean sameActor(class_3222 actor, class_3222 target) {
        return actor != null && target != null && actor.method_5667().equals(target.method_5667());
    }

    /**
     * Records one change and remembers the previous origin; no-op when nothing actually changed. {@code cause}
     * names what made the change, {@code actor} who asked for it.
     */
    public static void changed(CharacterStore store, UUID player, String from, String to, String cause, String actor) {
        // Null becomes "", so null to "" counts as no change; an equal from and to returns before
        // anything is written or logged.
        from = from == null ? "" : from;
        to = to == null ? "" : to;
        if (from.equals(to)) {
            return;
        }
        CharacterStore.Character character = store.player(player);
        // previousOrigin is updated only when there was an origin before, so a first pick from
        // none keeps any earlier value.
        if (!from.isEmpty()) {
            character.previousOrigin = from;
        }
        add(store, character, new Entry(System.currentTimeMillis(), from, to, cause, actor));
        LOG.info("Grimwake origin change: {} {} -> {} ({}, asked by {})",
                player, from.isEmpty() ? "none" : from, to.isEmpty() ? "none" : to, cause, actor);
        // Only real changes call OriginCommands.dirty; note does not.
        OriginCommands.dirty(player);
    }

    /** Records an event that did not change the origin, so the history tells the story. */
    public static void note(CharacterStore store, UUID player, String origin, String what, String actor) {
        CharacterStore.Character character = store.player(player);
        origin = origin == null ? "" : origin;
        // Stores origin as both from and to, which marks the entry as a note; previousOrigin is
        // left untouched.
        add(store, character, new Entry(System.currentTimeMillis(), origin, origin, what, actor));
        LOG.info("Grimwake origin note: {} {} ({}, by {})",
                player, origin.isEmpty() ? "none" : origin, what, actor);
    }

    private static void add(CharacterStore store, CharacterStore.Character character, Entry entry) {
        character.history.add(entry);
        // Drops the oldest entries from the front until at most KEEP remain: adding a 17th removes
        // the first.
        while (character.history.size() > KEEP) {
            character.history.remove(0);
        }
        // Called after every append, as join and repick do after changing repickPending.
        store.method_80();
    }

    static void read(CharacterStore.Character character, class_2487 tag) {
        character.previousOrigin = tag.method_10558("previousOrigin");
        character.repickPending = tag.method_10577("repickPending");
        // Elements that are not compound tags are skipped. Entries are appended to the existing
        // list rather than replacing it.
        for (class_2520 el : tag.method_10554("originHistory", 10)) {
            if (el instanceof class_2487 h) {
                character.history.add(new Entry(h.method_10537("t"), h.method_10558("from"),
                        h.method_10558("to"), h.method_10558("cause"), h.method_10558("actor")));
            }
        }
        // Trimmed on load as well, so a saved list longer than KEEP keeps only its newest entries.
        while (character.history.size() > KEEP) {
            character.history.remove(0);
        }
    }

    static void write(CharacterStore.Character character, class_2487 tag) {
        // Empty previousOrigin, a false repickPending and an empty history are not written at all;
        // keys match those read() looks up.
        if (!character.previousOrigin.isEmpty()) {
            tag.method_10582("previousOrigin", character.previousOrigin);
        }
        if (character.repickPending) {
            tag.method_10556("repickPending", true);
        }
        if (character.history.isEmpty()) {
            return;
        }
        class_2499 list = new class_2499();
        for (Entry entry : character.history) {
            class_2487 h = new class_2487();
            h.method_10544("t", entry.time());
            h.method_10582("from", entry.from());
            h.method_10582("to", entry.to());
            h.method_10582("cause", entry.cause());
            h.method_10582("actor", entry.actor());
            list.add(h);
        }
        tag.method_10566("originHistory", list);
    }

    public static void join(class_3222 player) {
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character character = store.players.get(player.method_5667());
        // Uses players.get, so no record is created for someone without one. The flag is cleared
        // and the store called before the orb is given, so each queued flag yields one orb.
        if (character != null && character.repickPending) {
            character.repickPending = false;
            store.method_80();
            giveOrb(player, "server (queued re-pick)");
            return;
        }
    }

    /** Gives the player a re-pick orb, dropping it when the inventory is full. The origin stays until the orb is
    used. */
    private static void giveOrb(class_3222 player, String by) {
        class_1792 item = class_7923.field_41178.method_10223(new class_2960("origins", "orb_of_origin"));
        // Falls back to the grimwake_reborn orb when the lookup for origins:orb_of_origin returns
        // class_1802.field_8162.
        if (item == class_1802.field_8162) {
            item = class_7923.field_41178.method_10223(new class_2960("grimwake_reborn", "origin_orb"));
        }
        class_1799 orb = new class_1799(item);
        orb.method_7977(class_2561.method_43470("Re-pick Orb")
                .method_27692(class_124.field_1076)
                .method_27694(style -> style.method_10978(false)));
        // If method_7394 returns false, the orb goes to method_7328 instead.
        if (!player.method_31548().method_7394(orb)) {
            player.method_7328(orb, false);
        }
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        // The "Before ... you were ..." sentence is added only when a previous origin is recorded.
        String was = character.previousOrigin.isEmpty() ? ""
                : " Before " + name(character.origin) + " you were " + name(character.previousOrigin) + ".";
        player.method_7353(class_2561.method_43470("You got one free origin re-pick. Use this orb when you are ready; nothing changes until you use it."
                        + was).method_27692(class_124.field_1076), false);
        // Logs the gift as a note on the current origin, naming who asked for it.
        note(CharacterStore.get(player.method_5682()), player.method_5667(), character.origin, "re-pick orb given", by);
    }

    // --- /origins admin command --------------------------------------------------------------------------------

    public static LiteralArgumentBuilder<class_2168> commands() {
        // Needs permission level 2. Suggestions list online names only, but history and repick
        // accept any single word, since resolve also handles UUID strings and cached offline
        // names.
        return class_2170.method_9247("origins")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("list").executes(ctx -> list(ctx.getSource())))
                .then(class_2170.method_9247("history")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .suggests((ctx, b) -> class_2172.method_9264(ctx.getSource().method_9211()
                                        .method_3760().method_14571().stream().map(class_1657::method_5820), b))
                                .executes(ctx -> history(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                .then(class_2170.method_9247("repick")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .suggests((ctx, b) -> class_2172.method_9264(ctx.getSource().method_9211()
                                        .method_3760().method_14571().stream().map(class_1657::method_5820), b))
                                .executes(ctx -> repick(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))));
    }

    static String name(String origin) {
        // Null or empty gives "no origin". A catalog hit gives "Name (id)", and an unknown id is
        // shown raw.
        if (origin == null || origin.isEmpty()) {
            return "no origin";
        }
        Catalog.Origin o = Catalog.origin(origin);
        return o == null ? origin : o.name() + " (" + origin + ")";
    }

    static String who(MinecraftServer server, UUID id) {
        // Prefers the online name, then the profile cache, and falls back to the UUID string.
        class_3222 online = server.method_3760().method_14602(id);
        if (online != null) {
            return online.method_5820();
        }
        class_3312 cache = server.method_3793();
        if (cache != null) {
            var profile = cache.method_14512(id);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        return id.toString();
    }

    static UUID resolve(MinecraftServer server, String name) {
        try {
            // A name that parses as a UUID is taken as that UUID before any name lookup.
            return UUID.fromString(name);
        } catch (IllegalArgumentException ignored) {
        }
        class_3222 online = server.method_3760().method_14566(name);
        if (online != null) {
            return online.method_5667();
        }
        class_3312 cache = server.method_3793();
        if (cache != null) {
            var profile = cache.method_14515(name);
            if (profile.isPresent()) {
                return profile.get().getId();
            }
        }
        // Null when neither online players nor the profile cache know the name.
        return null;
    }

    /** True when Grimwake has a record, the player is online, or a vanilla player data file exists. */
    static boolean knownPlayer(MinecraftServer server, UUID id) {
        if (CharacterStore.get(server).players.containsKey(id)
                || server.method_3760().method_14602(id) != null) {
            return true;
        }
        try {
            // Looks for "<uuid>.dat" in the server directory given by class_5218.field_24182; a
            // RuntimeException counts as not known.
            return Files.exists(server.method_27050(class_5218.field_24182).resolve(id + ".dat"));
        } catch (RuntimeException failure) {
            return false;
        }
    }

    static String ago(long t) {
        // Future times clamp to 0 s. Below 120 s shows seconds, below 7200 s minutes, below 172800
        // s hours, else days: 5400 s gives "90m ago" and 200000 s gives "2d ago".
        long s = Math.max(0, (System.currentTimeMillis() - t) / 1000);
        return s < 120 ? s + "s ago"
                : s < 7200 ? s / 60 + "m ago"
                : s < 172800 ? s / 3600 + "h ago" : s / 86400 + "d ago";
    }

    static String line(Entry e) {
        // Notes read "cause on origin"; changes read "from -> to via cause".
        return e.from().equals(e.to())
                ? ago(e.time()) + ": " + e.cause() + " on " + name(e.to()) + " (by " + e.actor() + ")"
                : ago(e.time()) + ": " + name(e.from()) + " -> " + name(e.to())
                + " via " + e.cause() + " (by " + e.actor() + ")";
    }

    public static int list(class_2168 source) {
        MinecraftServer server = source.method_9211();
        CharacterStore store = CharacterStore.get(server);
        java.util.ArrayList<java.util.Map.Entry<UUID, CharacterStore.Character>> rows = new java.util.ArrayList<>();
        for (java.util.Map.Entry<UUID, CharacterStore.Character> e : store.players.entrySet()) {
            CharacterStore.Character character = e.getValue();
            // Characters with no origin, no history and no queued re-pick are left out unless the
            // player is online.
            if (character.origin.isEmpty() && character.history.isEmpty() && !character.repickPending
                    && server.method_3760().method_14602(e.getKey()) == null) {
                continue;
            }
            rows.add(e);
        }
        // Sorted by display name, lower-cased with Locale.ROOT so ordering does not depend on the
        // server locale.
        rows.sort(java.util.Comparator.comparing(e -> who(server, e.getKey()).toLowerCase(java.util.Locale.ROOT)));
        source.method_9226(() -> class_2561.method_43470(rows.size()
                + " saved characters (stored origin | lock | live Origins origin | last change):")
                .method_27692(class_124.field_1065), false);
        for (var row : rows) {
            CharacterStore.Character character = row.getValue();
            class_3222 player = server.method_3760().method_14602(row.getKey());
            String live = "offline";
            if (player != null) {
                try {
                    live = "";
                    // Takes the id of the primary layer, the last one if several are primary. None
                    // gives "none (picking)", and an exception while reading layers gives "?".
                    for (Grimwake.LayerInfo layer : OriginsCompat.layers(player)) {
                        if (layer.primary()) {
                            live = layer.id();
                        }
                    }
                    if (live.isEmpty()) {
                        live = "none (picking)";
                    }
                } catch (RuntimeException failure) {
                    live = "?";
                }
            }
            // Shows only the newest entry, the last in the list.
            String last = character.history.isEmpty() ? "no history yet"
                    : line(character.history.get(character.history.size() - 1));
            String text = who(server, row.getKey()) + ": " + name(character.origin)
                    + " | " + (character.confirmed ? "locked" : "unlocked")
                    + " | " + live
                    + (character.previousOrigin.isEmpty() ? "" : " | before: " + name(character.previousOrigin))
                    + (character.repickPending ? " | re-pick queued" : "")
                    + " | " + last;
            source.method_9226(() -> class_2561.method_43470(text), false);
        }
        // The command result is the number of listed rows, 0 when none are listed.
        return rows.size();
    }

    public static int history(class_2168 source, String player) {
        MinecraftServer server = source.method_9211();
        UUID id = resolve(server, player);
        CharacterStore.Character character = id == null ? null : CharacterStore.get(server).players.get(id);
        // An unresolved name and a player without a record both land here; known players get the
        // extra hint.
        if (character == null) {
            source.method_9213(class_2561.method_43470("No Grimwake record for " + player
                    + (id != null && knownPlayer(server, id)
                    ? " (they picked outside this menu; nothing recorded yet)." : ".")));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470(who(server, id) + ": " + name(character.origin)
                + (character.previousOrigin.isEmpty() ? "" : ", before: " + name(character.previousOrigin))
                + ", " + character.history.size() + " changes kept")
                .method_27692(class_124.field_1065), false);
        for (Entry entry : character.history) {
            String text = line(entry);
            source.method_9226(() -> class_2561.method_43470(" - " + text), false);
        }
        if (character.history.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(
                    " - nothing recorded yet (history starts with this build; older changes are only in world backups)"), false);
        }
        // Returns at least 1 when a record exists, even with empty history, so success stays
        // distinct from the 0 of the error path.
        return Math.max(1, character.history.size());
    }

    public static int repick(class_2168 source, String player) {
        MinecraftServer server = source.method_9211();
        UUID id = resolve(server, player);
        CharacterStore store = CharacterStore.get(server);
        // Refuses names that do not resolve or belong to no known player, returning 0.
        if (id == null || !knownPlayer(server, id)) {
            source.method_9213(class_2561.method_43470(player + " has never played on this server."));
            return 0;
        }
        String by = source.method_9214();
        class_3222 online = server.method_3760().method_14602(id);
        // Online players get the orb at once and no flag is set.
        if (online != null) {
            giveOrb(online, by);
            source.method_9226(() -> class_2561.method_43470("Gave " + online.method_5820()
                    + " a Re-pick Orb. Their origin stays until they use it."), true);
            return 1;
        }
        CharacterStore.Character character = store.player(id);
        // An offline player can hold only one queued orb; a repeat request reports it and still
        // returns 1.
        if (character.repickPending) {
            source.method_9226(() -> class_2561.method_43470(who(server, id)
                    + " already has a Re-pick Orb queued."), false);
            return 1;
        }
        // Sets the flag, calls the store and adds a note; join consumes the flag at the next
        // login.
        character.repickPending = true;
        store.method_80();
        note(store, id, character.origin, "re-pick orb queued", by);
        source.method_9226(() -> class_2561.method_43470("Queued: " + who(server, id)
                + " gets a Re-pick Orb on their next join. Their origin is not changed."), true);
        return 1;
    }

    private OriginLedger() {
    }
}
