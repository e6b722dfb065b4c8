package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.SummonCompanions;
import dev.prince.grimwake.geo.GeoSummon;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1439;
import net.minecraft.class_1496;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1569;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3989;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Ally detection and charm eligibility: whether an entity sides with a player, and whether
 * the player may charm it.
 */
public final class CthulhuAllies {
    /** Tag on fauna bonded to a player. */
    public static final String TAG_FAUNA = "gw.cth.fauna";

    /** Tag on a spirit. */
    public static final String TAG_SPIRIT = "gw.cth.spirit";
    /** Tag on a charmed mob. */
    public static final String TAG_CHARMED = "gw.cth.charmed";
    /** Tag on an entranced mob. */
    public static final String TAG_ENTRANCED = "gw.cth.entranced";
    /** Tag on a pet. */
    public static final String TAG_PET = "gw.cth.pet";

    private CthulhuAllies() {}

    /** Companion tags used by other features; a mob carrying one is never charmable. */
    private static final Set<String> COMPANION_TAGS = Set.of(
            "fr.pet", "ro.pet", "ro.steed", "sculk.hound", "sculk.bonded",
            "ss.leech", "ss.phantom", "hx.familiar", "hx.contract");

    /** Entity types that can never be charmed. */
    static final class_6862<class_1299<?>> IMMUNE =
            class_6862.method_40092(class_7924.field_41266,
                    new class_2960("cthulhu", "charm_immune"));

    /** Entity types treated as bosses, see isBoss. */
    static final class_6862<class_1299<?>> BOSSES =
            class_6862.method_40092(class_7924.field_41266,
                    new class_2960("cthulhu", "bosses"));
    /** Entity types counted as kin. */
    static final class_6862<class_1299<?>> KIN =
            class_6862.method_40092(class_7924.field_41266,
                    new class_2960("cthulhu", "kin"));

    /** Is e on p's side: p itself, a team mate, p's tamed animals, mounts, summons,
     *  companions, charmed mobs and bonded fauna. */
    public static boolean isAlly(class_3222 p, class_1297 e) {
        // A null player or null entity is never an ally.
        if (p == null || e == null) return false;
        // in the stranger test the caster is not counted as its own ally
        if (DomainView.strangerTest && e == p) return false;
        // A UUID match also counts an entity object other than p that carries p's UUID.
        if (e == p || e.method_5667().equals(p.method_5667())) return true;       // the caster
        // A player returns here, so it is an ally only through the team check and never through
        // the owner checks below.
        if (e instanceof class_1657 pl) return p.method_5722(pl);   // a player: team
        // UUID.equals(null) is false, so an owner id of null matches no one.
        if (e instanceof class_1321 t && p.method_5667().equals(t.method_6139())) return true;
        if (e instanceof class_1496 h && p.method_5667().equals(h.method_6139())) return true;
        if (e instanceof GeoSummon s && p.method_5667().equals(s.ownerUuid())) return true;
        // Summon, charm and fauna ownership are only checked for mobs of this type.
        if (e instanceof class_1308 m) {
            if (SummonCompanions.owner(m) == p) return true;
            if (CthulhuCharm.charmedBy(m, p.method_5667())) return true;
            if (CthulhuDomains.faunaOf(m, p.method_5667())) return true;
        }
        // The last test is the team check, for entities that match no ownership rule.
        return p.method_5722(e);
    }

    /** May p charm e. */
    public static boolean eligible(class_3222 p, class_1309 e) {
        if (e == null || !e.method_5805() || e.method_7325()) return false;
        if (e instanceof class_1657) return false;
        if (e instanceof class_1531 || e instanceof class_1510) return false;
        // The data-driven immunity tag applies to any entity type, not just the classes above.
        if (e.method_5864().method_20210(IMMUNE)) return false;
        if (e instanceof GeoSummon) return false;
        // a charm follower may be taken even if it currently counts as an ally or as owned
        boolean follower = CthulhuCharm.isCharmFollower(e);
        if (!follower && isAlly(p, e)) return false;
        // The fixed tags and every companion tag from other features block the charm, whoever set
        // them.
        Set<String> tags = e.method_5752();
        if (tags.contains(TAG_FAUNA) || tags.contains(TAG_PET)) return false;
        for (String t : tags) if (COMPANION_TAGS.contains(t)) return false;
        // villagers and wandering traders only if the config allows them
        if (!CthulhuConfig.charmVillagers) {
            if (e instanceof class_1646 || e instanceof class_3989) return false;
        }
        if (!follower && CthulhuCharm.owned(e)) return false;
        if (e instanceof class_1439 g && g.method_6496()) return false;
        if (e.method_16914() && !(e instanceof class_1569)) return false; // named non-monsters stay out
        // a mob bonded to an owner through SummonCompanions
        if (e instanceof class_1308 m
                && m instanceof SummonCompanions.Carrier c && c.grimwake$bond().owner != null)
            return false;
        // An entity gets here only if it passed every exclusion above.
        return true;
    }

    /** A boss: the wither, the ender dragon, anything tagged as a boss, or anything with at least 500 max health. */
    public static boolean isBoss(class_1309 e) {
        return e instanceof class_1528 || e instanceof class_1510
                || e.method_5864().method_20210(BOSSES)
                || e.method_6063() >= 500F;
    }

}
