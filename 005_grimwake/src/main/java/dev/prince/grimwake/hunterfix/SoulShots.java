package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.HunterRain;
import dev.prince.grimwake.HunterWebArrows;
import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;
import dev.prince.grimwake.blacksmith.BlacksmithSoulShots;

import java.util.Locale;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1560;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Soul Shots: a projectile fired by a player holding a soul-bound shooter or magic item
 * carries half of that item's soul damage as a tag ({@code grimwake.soul_half:<value>}),
 * which is added to the damage when the projectile hits.
 */
public final class SoulShots {

    private SoulShots() {
    }

    public static final String TAG = "grimwake.soul_half:";

    public static volatile boolean DEBUG = false;
    public static volatile float lastBefore;
    public static volatile float lastExtra;

    private static final class_6862<class_1792> WANDS = class_6862
            .method_40092(class_7924.field_41197,
                    new class_2960("c", "wands"));
    private static final class_6862<class_1792> STAFFS = class_6862
            .method_40092(class_7924.field_41197,
                    new class_2960("c", "staffs"));

    /**
     * Entity-load hook: stamps a freshly fired projectile with the shooter's held soul bonus.
     */
    public static void onLoad(class_1297 entity, class_3218 world) {
        // Projectiles with field_6012 above 2 are never stamped.
        if (!(entity instanceof class_1676 proj) || entity.field_6012 > 2) return;
        for (String t : entity.method_5752())
            if (t.startsWith(TAG)) return; // already stamped
        if (!(proj.method_24921() instanceof class_3222 p)) return;
        // Web arrows and arrows at near rest never carry the bonus.
        if (HunterWebArrows.isWeb(entity)) return;
        if (proj instanceof class_1665
                && proj.method_18798().method_1027() < 0.01) return;
        double bonus = bonus(p.method_6047());
        // method_6079 is tried only when method_6047 gives nothing; the two bonuses never add.
        if (bonus <= 0) bonus = bonus(p.method_6079());
        if (bonus <= 0) return;
        // Arrows scale with launch speed (a quarter up to full); other projectiles get it all.
        double factor = 1.0;
        if (proj instanceof class_1665)
            factor = Math.max(0.25, Math.min(1.0, proj.method_18798().method_1033() / 3.0));
        // E.g. bonus 6 at factor 0.5 is stored as "1.50".
        double half = bonus * 0.5 * factor;
        // Bonuses at or below 0.005 produce no tag at all.
        if (half <= 0.005) return;
        // Locale.ROOT keeps a dot as decimal separator, so Float.parseFloat in carried can read it
        // back.
        entity.method_5780(TAG + String.format(Locale.ROOT, "%.2f", half));
    }

    /**
     * The bonus a projectile carries, or 0 when it has none.
     */
    public static float carried(class_1297 direct) {
        if (direct == null) return 0f;
        // Only the first TAG tag counts. A malformed one gives 0 rather than falling through to a
        // later one.
        for (String t : direct.method_5752()) {
            if (!t.startsWith(TAG)) continue;
            try {
                float v = Float.parseFloat(t.substring(TAG.length()));
                return Float.isFinite(v) && v > 0 ? v : 0f;
            } catch (NumberFormatException ignored) {
                return 0f;
            }
        }
        return 0f;
    }

    /**
     * Adds a projectile's carried bonus to the damage it deals.
     */
    public static float onDamage(class_1297 target, class_1282 source, float amount) {
        if (amount <= 0 || source == null
                || target.method_37908().field_9236) return amount;
        class_1297 direct = source.method_5526();
        // When direct is the same as method_5529, there is no separate projectile, so no bonus is
        // added.
        if (direct == null || direct == source.method_5529()) return amount;
        if (direct instanceof class_1676
                && source.method_5529() instanceof class_3222 p
                && target instanceof class_1309 victim
                && victim != p && summoning(p)) {
            // This happens whether or not the projectile carries a bonus.
            p.method_6114(victim);
        }
        float extra = carried(direct);
        float out = extra > 0 ? amount + extra : amount;
        if (extra > 0) {
            // With no bonus, lastBefore and lastExtra keep the values from the previous bonus hit.
            lastBefore = amount;
            lastExtra = extra;
        }
        debug("damage@head", target, source, amount, out);
        return out;
    }

    /**
     * When DEBUG is on, logs damage values for targets carrying an {@code hf.} tag.
     */
    public static void debug(String where, class_1297 target, class_1282 source,
                             float before, float after) {
        if (!DEBUG || target == null) return;
        boolean tagged = false;
        for (String t : target.method_5752())
            if (t.startsWith("hf.")) tagged = true;
        if (!tagged) return;
        class_1297 d = source == null ? null : source.method_5526();
        HunterFix.LOG.info("[hf-debug] {} {} hp {} by {} {} amount {} -> {}",
                where, target.method_5752(),
                target instanceof class_1309 l ? l.method_6032() : -1f,
                d == null ? "none"
                        : class_7923.field_41177
                                .method_10221(d.method_5864()),
                d == null ? "" : d.method_5752(), before, after);
    }

    /**
     * Magic items: the c:wands and c:staffs tags, or an item id that looks like one.
     */
    public static boolean magic(class_1799 s) {
        // Tags first, then a match on the item id path, e.g. "fire_orb" or "rod_of_x".
        if (s.method_31573(WANDS) || s.method_31573(STAFFS)) return true;
        String path = class_7923.field_41178
                .method_10221(s.method_7909()).method_12832();
        return path.contains("wand") || path.contains("staff")
                || path.contains("scepter") || path.contains("sceptre")
                || path.endsWith("_orb") || path.contains("spellbook")
                || path.contains("tome") || path.contains("rod_of");
    }

    static double bonus(class_1799 s) {
        // No GrimwakeSoul tag means 0 before the ledger is consulted.
        if (s == null || s.method_7960() || s.method_7941("GrimwakeSoul") == null) return 0;
        // Only shooters and magic items pass the bonus on.
        if (!BlacksmithSoulShots.shooter(s) && !magic(s)) return 0;
        try {
            // Ledger failures count as no bonus.
            return BlacksmithSoulLedger.damage(s);
        } catch (RuntimeException | LinkageError ignored) {
            return 0;
        }
    }

    static boolean summoning(class_3222 p) {
        try {
            // True when any soul with mode > 0 names this player as holder; errors count as not
            // summoning.
            for (var soul : BlacksmithSoulLedger.get(p.method_5682()).all())
                if (soul.mode > 0 && p.method_5667().equals(soul.holder)) return true;
            return false;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean webCatches(class_1282 source) {
        class_1297 direct = source == null ? null : source.method_5526();
        return direct instanceof class_1665 arrow
                && HunterWebArrows.isWeb(arrow)
                && arrow.method_24921() instanceof class_3222 p
                && HunterRain.eligible(p);
    }

    public static boolean held(class_1560 e) {
        return !e.method_37908().field_9236
                && HunterWebArrows.stacks(e) > 0;
    }
}
