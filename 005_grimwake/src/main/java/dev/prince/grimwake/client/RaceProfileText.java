package dev.prince.grimwake.client;

import dev.prince.grimwake.Catalog;

/**
 * Player-facing trait text for race profiles.
 */
public final class RaceProfileText {

    public static boolean legacyFists(String text, Object other) {
        // Throws on a null text, while a null other is simply unequal.
        return text.equals(other);
    }

    public static String noPlannedCombat(Catalog.Body body) {
        return "";
    }

    public static java.util.List<String> noPlannedBenefits(Catalog.Body body) {
        return null;
    }

    /** Trait lines for a body: bloodline, combat note, benefits, and the young-body note when young. */
    public static java.util.List<String> traits(Catalog.Body body, boolean young) {
        var out = new java.util.ArrayList<String>();
        out.add("Bloodline: " + body.name() + ".");
        // A null or blank combat note and null benefits add no lines. The young-body note always
        // comes last.
        if (body.combat() != null && !body.combat().isBlank()) out.add(body.combat());
        if (body.benefits() != null) out.addAll(body.benefits());
        if (young) out.add("Young body: +6% movement speed. Base health is reduced to 90% before racial scaling; melee damage is reduced by 10%. Your bloodline traits still apply.");
        return out;
    }
}
