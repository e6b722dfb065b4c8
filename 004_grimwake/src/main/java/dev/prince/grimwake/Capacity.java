/*
 * Enforces per-origin and per-race player limits stored in CharacterStore. A limit of -1, which is
 * also the value for an absent entry, means unlimited; 0 disables the entry; a positive value caps
 * how many saved players may hold it. validate checks one player's proposed origin and body and
 * returns an empty string on success or a message otherwise. set stores a new limit from a command
 * and then re-applies state to each player in the server's player list.
 */
package dev.prince.grimwake;

import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class Capacity {
    /**
     * Every origin id that SculkGate.origin accepts collapses to one shared key, so those origins
     * count against a single limit.
     */
    public static String originKey(String id) { return SculkGate.origin(id) ? "royal_origins:sculk_initiate" : id; }
    public static String raceOf(String body) { Catalog.Body definition = Catalog.body(body); return definition == null ? "" : definition.race(); }
    /**
     * A record reserves a slot only once its origin is non-empty, so a fresh Character with origin
     * "" reserves nothing.
     */
    public static boolean reserved(CharacterStore.Character character) { return character != null && !character.origin.isEmpty(); }
    public static int originLimit(CharacterStore store, String id) { return store.caps.getOrDefault(originKey(id), -1); }
    public static boolean originDisabled(class_3222 player) { return originLimit(CharacterStore.get(player.method_5682()), CharacterStore.get(player.method_5682()).player(player.method_5667()).origin) == 0; }
    public static boolean raceDisabled(class_3222 player) { CharacterStore store = CharacterStore.get(player.method_5682()); return store.raceCaps.getOrDefault(raceOf(store.player(player.method_5667()).body), -1) == 0; }

    /**
     * Checks the origin first, then the race, and returns the first failure message. A player who
     * already holds the same origin key or race skips the count check, so confirming a current
     * choice again does not fail on a full cap, but a cap of 0 still blocks it. Example: with an
     * origin cap of 3 and three other players on that key, a newcomer is rejected and a player
     * already on that key is accepted.
     */
    public static String validate(CharacterStore store, UUID player, String origin, String body) {
        CharacterStore.Character old = store.player(player);
        String key = originKey(origin), race = raceOf(body);
        int originCap = originLimit(store, origin);
        if (originCap == 0) return "This origin is temporarily disabled by the server (cap 0).";
        boolean currentOrigin = reserved(old) && key.equals(originKey(old.origin));
        if (!currentOrigin && originCap > 0 && store.assigned(key, player) >= originCap) return "This origin has reached its player limit.";
        int raceCap = store.raceCaps.getOrDefault(race, -1);
        if (raceCap == 0) return "This race is temporarily disabled by the server (cap 0).";
        boolean currentRace = reserved(old) && race.equals(raceOf(old.body));
        if (!currentRace && raceCap > 0 && store.assignedRace(race, player) >= raceCap) return "This race has reached its player limit.";
        return "";
    }

    /**
     * Returns 1 on success and 0 for an id the current catalogue lacks. Race ids are checked
     * against the race field of the bodies, not against body ids. Negative limits are stored as
     * given here; read later clamps them to -1.
     */
    public static int set(class_2168 source, boolean race, String id, int limit) {
        if (race ? Catalog.definitions.bodies().stream().noneMatch(body -> body.race().equals(id)) : Catalog.origin(id) == null) {
            source.method_9213(class_2561.method_43470(race ? "Unknown race family: " + id : "Unknown origin: " + id));
            return 0;
        }
        MinecraftServer server = source.method_9211();
        CharacterStore state = CharacterStore.get(server);
        String key = race ? id : originKey(id);
        (race ? state.raceCaps : state.caps).put(key, limit);
        state.method_80();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (originDisabled(player)) CombatArts.cancel(player, "");
            Grimwake.apply(player);
            Grimwake.send(player, false, "");
        }
        Grimwake.refreshViewers(server);
        source.method_9226(() -> class_2561.method_43470((race ? "Race " : "Origin ") + key + ": " + (limit == 0 ? "temporarily disabled for new and existing users; selections and progress saved." : limit < 0 ? "unlimited; saved users restored." : "limit " + limit + " saved players, including offline; existing reservations retained.")), true);
        return 1;
    }
    private Capacity() {}
}
