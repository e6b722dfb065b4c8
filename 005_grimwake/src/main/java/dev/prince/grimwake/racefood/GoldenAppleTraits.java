/*
 * Tries cheap checks first and returns true on the first hit. It looks at the current race form's
 * catalog race, then, only for server-side players, the stored character origin and each Origins
 * layer. A client-side player whose form doesn't match gets false without any origin lookup.
 */
package dev.prince.grimwake.racefood;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.RaceForms;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

/** Which players count as undead for golden apples: undead forms, the
 * basic_origins Vampire, and any origin whose id, name or archetype
 * carries the word "undead". */
public final class GoldenAppleTraits {
    private GoldenAppleTraits() {}

    /** Undead by form (skeleton/zombie/zombified piglin) or by origin. */
    public static boolean qualifies(class_1657 player) {
        RaceForms.Form form = RaceForms.current(player);
        if (form != null) {
            Catalog.Body body = Catalog.body(form.body());
            // The zombified_piglin test still sits behind body != null, so that form qualifies
            // only if the catalog knows its body; race names are compared exactly, unlike the
            // lower-cased origin checks.
            if (body != null && (body.race().equals("skeleton")
                    || body.race().equals("zombie")
                    || form.body().equals("zombified_piglin"))) return true;
        }
        if (player instanceof class_3222 sp) {
            if (qualifyingId(CharacterStore.get(sp.method_5682())
                    .player(sp.method_5667()).origin)) return true;
            for (Grimwake.LayerInfo layer : OriginsCompat.layers(sp)) {
                if (qualifyingId(layer.id()) || layer.origin().toLowerCase(
                        java.util.Locale.ROOT).contains("undead")) return true;
                var origin = Catalog.origin(layer.id());
                if (origin != null && origin.archetype() != null
                        && origin.archetype().toLowerCase(
                                java.util.Locale.ROOT).contains("undead")) return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive: "Mod:Undead_Lord" lowercases to "mod:undead_lord" and matches on the
     * substring, while the vampire id must match whole; a null id fails.
     */
    private static boolean qualifyingId(String id) {
        if (id == null) return false;
        String s = id.toLowerCase(java.util.Locale.ROOT);
        return s.equals("basic_origins:vampire") || s.contains("undead");
    }
}
