/*
 * Enforces per-origin and per-race player caps stored in CharacterStore: a cap of 0 disables the
 * key, a positive cap limits how many saved characters may hold it, and -1 or a missing entry
 * means unlimited. Origin ids pass through originKey so all SculkGate origins share one key, and a
 * race comes from the chosen body's catalog entry. validate checks a proposed selection and
 * returns an error message or an empty string; set writes caps from a command, then cancels,
 * re-applies and resyncs online players.
 */
package dev.prince.grimwake;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Capacity {
    /**
     * Every id SculkGate.origin accepts collapses to royal_origins:sculk_initiate, so those
     * origins share one cap and one count.
     */
    public static String originKey(String id) {
        return SculkGate.origin(id) ? "royal_origins:sculk_initiate" : id;
    }

    /**
     * An unknown or null body yields the empty race, which is then looked up in raceCaps like any
     * other key.
     */
    public static String raceOf(String body) {
        Catalog.Body b = Catalog.body(body);
        return b == null ? "" : b.race();
    }

    /**
     * Any non-empty origin reserves a slot, whether or not the character is confirmed.
     */
    public static boolean reserved(CharacterStore.Character c) { return c != null && !c.origin.isEmpty(); }

    /**
     * Used only when the store has no entry for the key, so child_of_cthulhu defaults to a single
     * player.
     */
    public static final Map<String, Integer> DEFAULT_CAPS = Map.of("cthulhu:child_of_cthulhu", 1);
    public static final String ELDRITCH = "grimwake_reborn:eldritch";
    public static final String ALL = "all";

    public static int originLimit(CharacterStore s, String id) {
        String k = originKey(id);
        // Lookup order is the stored cap, then DEFAULT_CAPS, then -1 for unlimited.
        return s.caps.getOrDefault(k, DEFAULT_CAPS.getOrDefault(k, -1));
    }

    /**
     * The eldritchKey flag lifts only the eldritch origin's cap, and only for a player with a
     * stored record.
     */
    public static boolean keyed(CharacterStore s, UUID player, String origin) {
        CharacterStore.Character c = s.players.get(player);
        return c != null && c.eldritchKey && ELDRITCH.equals(originKey(origin));
    }

    public static int originLimit(CharacterStore s, UUID player, String id) {
        return keyed(s, player, id) ? -1 : originLimit(s, id);
    }

    /**
     * True only for an exact cap of 0; negative and positive caps both leave the origin usable.
     */
    public static boolean originDisabled(class_3222 p) {
        return originLimit(CharacterStore.get(p.method_5682()), p.method_5667(),
                CharacterStore.get(p.method_5682()).player(p.method_5667()).origin) == 0;
    }

    public static boolean raceDisabled(class_3222 p) {
        CharacterStore s = CharacterStore.get(p.method_5682());
        return s.raceCaps.getOrDefault(raceOf(s.player(p.method_5667()).body), -1) == 0;
    }

    public static String validate(CharacterStore s, UUID player, String origin, String body) {
        CharacterStore.Character old = s.player(player);
        String key = originKey(origin), race = raceOf(body);
        int cap = originLimit(s, player, origin);
        if (cap == 0) return "This origin is temporarily disabled by the server (cap 0).";
        // A player already holding the same origin key skips the count, so with a cap of 2 and two
        // holders, a newcomer is refused while an existing holder can re-select.
        boolean ownsOrigin = reserved(old) && key.equals(originKey(old.origin));
        if (!ownsOrigin && cap > 0
                && s.assigned(key, player) >= cap) return "This origin has reached its player limit.";

        // The race check runs only after the origin passes, so an origin error message takes
        // precedence.
        int raceCap = s.raceCaps.getOrDefault(race, -1);
        if (raceCap == 0) return "This race is temporarily disabled by the server (cap 0).";
        boolean ownsRace = reserved(old) && race.equals(raceOf(old.body));
        if (!ownsRace && raceCap > 0
                && s.assignedRace(race, player) >= raceCap) return "This race has reached its player limit.";
        return "";
    }

    public static int set(class_2168 source, boolean race, String id, int limit) {
        // The literal "all", in any letter case, skips the unknown-id check below.
        boolean all = ALL.equalsIgnoreCase(id);
        // Race ids must appear as the race of some body; origin ids are checked with the raw id
        // before originKey is applied.
        if (!all && (race ? Catalog.definitions.bodies().stream().noneMatch(b -> b.race().equals(id))
                : Catalog.origin(id) == null)) {
            source.method_9213(class_2561.method_43470(race ? "Unknown race family: " + id : "Unknown origin: " + id));
            return 0;
        }
        MinecraftServer server = source.method_9211();
        CharacterStore state = CharacterStore.get(server);
        // distinct() means grouped origins such as the sculk ones write their shared key once, and
        // the message's count reflects distinct keys.
        List<String> keys = all
                ? race ? Catalog.definitions.bodies().stream().map(Catalog.Body::race).distinct().toList()
                : Catalog.definitions.origins().stream().map(o -> originKey(o.id())).distinct().toList()
                : List.of(race ? id : originKey(id));
        for (String key : keys) {
            (race ? state.raceCaps : state.caps).put(key, limit);
        }
        // Because of short-circuiting, ModConfig.openRace is only called for a single named race
        // with a nonzero limit.
        boolean opened = race && !all && limit != 0 && ModConfig.openRace(id);
        state.method_80();
        for (class_3222 p : server.method_3760().method_14571()) {
            // Players whose origin just became disabled have their combat arts cancelled before
            // being re-applied and resynced.
            if (originDisabled(p)) CombatArts.cancel(p, "");
            Grimwake.apply(p);
            Grimwake.send(p, false, "");
        }
        Grimwake.refreshViewers(server);
        String what = all ? "All " + keys.size() + (race ? " race families" : " origins")
                : (race ? "Race " : "Origin ") + keys.get(0);
        String note = opened ? " It was also taken off the disabled list in config/grimwake_reborn/races.json." : "";
        source.method_9226(() -> class_2561.method_43470(what + ": " + (limit == 0
                ? "temporarily disabled for new and existing users; selections and progress saved."
                : limit < 0 ? "unlimited; saved users restored."
                : "limit " + limit + " saved players, including offline; existing reservations retained.") + note), true);
        return 1;
    }

    private Capacity() {}
}
