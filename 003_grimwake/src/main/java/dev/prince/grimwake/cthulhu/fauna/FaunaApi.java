package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.cthulhu.CthulhuDomain;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * The public fauna API: lists the species, switches one on or off per player within a limit of 12,
 * reports how many are out. Changes are stored immediately.
 */
public final class FaunaApi {
    private FaunaApi() {
    }

    /** The per-player limit of species switched on. */
    public static final int MAX_ON = 12;

    /** All species. */
    public static List<FaunaSpecies.Species> species() {
        return FaunaSpecies.all();
    }

    /** Is it switched on for this player? The explicit switch, or the default when there is none. */
    public static boolean isOn(MinecraftServer server, UUID player, FaunaSpecies.Species sp) {
        Boolean x = FaunaStore.get(server).explicit(player, sp.id().toString());
        // An explicit switch wins. With none stored, the species default decides, so a default-on
        // species counts towards the 12 without any stored choice.
        return x != null ? x : sp.defaultOn();
    }

    public static boolean isOn(MinecraftServer server, UUID player, class_2960 id) {
        FaunaSpecies.Species sp = FaunaSpecies.byId(id);
        // An unknown id counts as off.
        return sp != null && isOn(server, player, sp);
    }

    /** How many species are on (defaults counted) for this player. */
    public static int onCount(MinecraftServer server, UUID player) {
        int n = 0;
        for (FaunaSpecies.Species sp : FaunaSpecies.all()) if (isOn(server, player, sp)) n++;
        return n;
    }

    /**
     * Switch a species for a player. Returns false (nothing changes) on an unknown species or
     * when the 12 is full and this is an on-switch. Turning a known one off never fails.
     */
    public static boolean setOn(MinecraftServer server, UUID player, class_2960 id, boolean on) {
        FaunaSpecies.Species sp = FaunaSpecies.byId(id);
        if (sp == null) return false;
        boolean now = isOn(server, player, sp);
        // Already in the wanted state: this reports success without writing, even when 12 are
        // already on.
        if (now == on) return true;
        // Only on-switches check the limit. onCount includes defaults, so with 12 default-on
        // species nothing else can be switched on until one is switched off.
        if (on && onCount(server, player) >= MAX_ON) return false;
        FaunaStore.get(server).set(player, id.toString(), on);
        return true;
    }

    /** Back to the defaults, every explicit choice of this player forgotten. */
    public static void reset(MinecraftServer server, UUID player) {
        // After this, isOn falls back to each species' default, which may leave more than 12 on.
        FaunaStore.get(server).clear(player);
    }

    /** How many fauna bodies are live inside this owner's dome (0 without a dome). */
    public static int liveCount(UUID owner) {
        // The first dome whose owner matches answers. An owner without a dome gets 0.
        for (Map.Entry<CthulhuDomain, CthulhuFauna.Pop> e : CthulhuFauna.POPS.entrySet())
            if (e.getKey().owner.equals(owner)) return e.getValue().bodies.size();
        return 0;
    }

    /** How many bodies of one species are live inside this owner's dome (0 without a dome). */
    public static int liveCount(UUID owner, class_2960 species) {
        for (Map.Entry<CthulhuDomain, CthulhuFauna.Pop> e : CthulhuFauna.POPS.entrySet())
            if (e.getKey().owner.equals(owner)) {
                int n = 0;
                for (CthulhuFauna.Body b : e.getValue().bodies.values())
                    if (b.species.equals(species)) n++;
                return n;
            }
        return 0;
    }
}
