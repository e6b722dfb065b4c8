package dev.prince.grimwake.undeadpact;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.Grimwake;

import java.util.Set;

/**
 * The two factions a player can belong to: the undead and the piglins.
 */
public enum Kin {
    /**
     * who and many are two display phrasings of the faction; the last two strings name a provoke
     * function and an anger objective.
     */
    UNDEAD("the dead", "of the dead", "basic_origins:vampire/provoke", "bso.anger"),
    PIGLIN("the piglins", "piglins", "basic_origins:goblin/provoke", "bgb.anger");

    static final boolean GOBLIN_IS_PIGLIN_KIN = false;

    /** Entity types spared as bosses. */
    static final net.minecraft.class_6862<net.minecraft.class_1299<?>> BOSSES =
            net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41266,
                    new net.minecraft.class_2960("c", "bosses"));

    /** Extra entity types counted as undead or piglin kin. */
    static final net.minecraft.class_6862<net.minecraft.class_1299<?>> UNDEAD_TAG =
            net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41266,
                    new net.minecraft.class_2960("basic_origins", "undead"));
    static final net.minecraft.class_6862<net.minecraft.class_1299<?>> PIGLIN_TAG =
            net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41266,
                    new net.minecraft.class_2960("basic_origins", "goblin_piglins"));

    /** Command tags that mark a mob as someone's companion. */
    static final Set<String> COMPANION_TAGS = Set.of(
            "fr.pet", "ro.pet", "ro.steed", "sculk.hound", "sculk.bonded",
            "ss.leech", "ss.phantom", "hx.familiar", "hx.contract",
            "ht.pet", "li.mount", "sl.summon", "cb.familiar", "ry.ally",
            "grimwake_protected", "grimwake.sinbound");

    /** Origins that make a player undead whatever body they wear. */
    public static final Set<String> UNDEAD_ORIGINS = Set.of(
            "basic_origins:vampire_initiate", "basic_origins:vampire", "lich:lich");

    final String who, many;
    final String provokeFunction, angerObjective;

    Kin(String w, String m, String p, String a) { who = w; many = m; provokeFunction = p; angerObjective = a; }

    /** Factions of a non-spectator server player: undead by body or origin,
     *  piglin by a piglin body that is not a zombified piglin. */
    public static Set<Kin> of(net.minecraft.class_1657 player) {
        // Non-server players and spectators get an empty set, never null, so callers can iterate
        // it without checks.
        var out = java.util.EnumSet.noneOf(Kin.class);
        if (!(player instanceof net.minecraft.class_3222 sp) || sp.method_7325()) return out;
        // A failure in the body lookup leaves the set as filled so far; failing here on the first
        // call means an empty set.
        try {
            Catalog.Body b = dev.prince.grimwake.racebalance.RaceTraits.body(sp);
            if (undeadRace(b) || undeadOrigin(sp)) out.add(UNDEAD);
            // A zombified piglin body is left out here because undeadRace counts it as undead. A
            // piglin body with an undead origin still lands in both factions.
            if (b != null && "piglin".equals(b.race())
                    && !"zombified_piglin".equals(b.id())) out.add(PIGLIN);
        } catch (RuntimeException | LinkageError ignored) {}
        return out;
    }

    /**
     * A null body is never undead. The zombified piglin is matched by id because its race is
     * "piglin", which the two race checks would miss.
     */
    static boolean undeadRace(Catalog.Body b) {
        return b != null && ("zombie".equals(b.race()) || "skeleton".equals(b.race())
                || "zombified_piglin".equals(b.id()));
    }

    /** Checks the stored character first, then the live origin layers. */
    static boolean undeadOrigin(net.minecraft.class_3222 p) {
        try {
            net.minecraft.server.MinecraftServer s = p.method_5682();
            var ch = dev.prince.grimwake.CharacterStore.get(s).player(p.method_5667());
            // A paused stored character is ignored, so the live origin layers decide. A failing
            // store lookup also falls through to the layers.
            if (ch != null && !ch.paused && ch.origin != null && UNDEAD_ORIGINS.contains(ch.origin)) return true;
        } catch (RuntimeException | LinkageError ignored) {}
        // Layers with a null origin are skipped; any layer holding an undead origin is enough.
        try {
            for (Grimwake.LayerInfo l : dev.prince.grimwake.OriginsCompat.layers(p))
                if (l.origin() != null && UNDEAD_ORIGINS.contains(l.origin())) return true;
        } catch (RuntimeException | LinkageError ignored) {}
        return false;
    }

    /** A living mob with AI that is neither a boss nor a companion and belongs
     *  to this kin; horses never count as undead members. */
    public boolean member(net.minecraft.class_1297 e) {
        // Bosses and companions are spared before the kin test, so they never count as members of
        // either faction.
        return e instanceof net.minecraft.class_1308 m && m.method_5805() && !m.method_5987()
                && !boss(m) && !companion(m) && switch (this) {
            // Horses are excluded even when their creature group or the undead tag would count
            // them.
            case UNDEAD -> !(m instanceof net.minecraft.class_1496)
                    && (m.method_6046() == net.minecraft.class_1310.field_6289
                        || m.method_5864().method_20210(UNDEAD_TAG));
            case PIGLIN -> m instanceof net.minecraft.class_5418
                    || m.method_5864().method_20210(PIGLIN_TAG);
        };
    }

    /** Whether the entity is a mob of this kin, regardless of its state. */
    public boolean kind(net.minecraft.class_1297 e) {
        // Unlike member, this ignores life, AI, boss and companion status and keeps horses, so a
        // boss or pet can be of a kind without being a member.
        if (!(e instanceof net.minecraft.class_1308 m)) return false;
        return switch (this) {
            case UNDEAD -> m.method_6046() == net.minecraft.class_1310.field_6289
                    || m.method_5864().method_20210(UNDEAD_TAG);
            case PIGLIN -> m instanceof net.minecraft.class_5418
                    || m.method_5864().method_20210(PIGLIN_TAG);
        };
    }

    /** Wither, ender dragon, or anything tagged c:bosses. */
    static boolean boss(net.minecraft.class_1308 m) {
        return m instanceof net.minecraft.class_1528 || m instanceof net.minecraft.class_1510
                || m.method_5864().method_20210(BOSSES);
    }

    /** Owned, tagged as a companion, or converted. */
    static boolean companion(net.minecraft.class_1308 m) {
        // Any non-null owner counts, whatever faction the owner belongs to.
        if (m instanceof net.minecraft.class_6025 t && t.method_6139() != null) return true;
        for (String tag : m.method_5752()) if (COMPANION_TAGS.contains(tag)) return true;
        // A failing conversion lookup is treated as not converted.
        try {
            if (dev.prince.grimwake.undead.UndeadRelations.converted(m)) return true;
        } catch (RuntimeException | LinkageError ignored) {}
        return false;
    }
}
