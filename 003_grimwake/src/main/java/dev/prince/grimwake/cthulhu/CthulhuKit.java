package dev.prince.grimwake.cthulhu;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1676;
import net.minecraft.class_1685;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_1839;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * The eldritch equipment kit: spear and shield detection, the wearer's passives, the
 * damage boost and the domain's sounds.
 */
public final class CthulhuKit {
    private CthulhuKit() {}

    /**
     * The modifier UUID must stay fixed, because it is how passives() finds the +2 armor bonus
     * later to test for it and remove it.
     */
    private static final java.util.UUID SHIELD = java.util.UUID.fromString("c7a11d00-0000-4000-8000-0000000d5e1d");

    public static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(class_7924.field_41197,
            new class_2960("cthulhu", "spear_weapons"));
    public static final class_6862<class_1792> SHIELDS = class_6862.method_40092(class_7924.field_41197,
            new class_2960("c", "shields"));
    /** Id path fragments that mark an item or projectile as a spear. */
    private static final String[] KEYS = {"spear", "lance", "halberd", "pike", "trident", "harpoon", "glaive",
            "javelin"};
    /** Per-item spear verdicts, kept until {@link #forget()}. */
    private static final Map<class_1792, Boolean> SPEARS = new ConcurrentHashMap<>();
    public static long boostsForTests;

    public static void init() {}

    public static boolean isSpear(class_1799 s) {
        if (s == null || s.method_7960()) return false;
        class_1792 it = s.method_7909();
        // Verdicts are cached per item, so tag changes take effect only after forget().
        Boolean known = SPEARS.get(it);
        if (known != null) return known;
        boolean spear = it instanceof class_1835 || s.method_31573(SPEAR_TAG)
                || pathMatches(class_7923.field_41178.method_10221(it).method_12832());
        SPEARS.put(it, spear);
        return spear;
    }

    public static boolean pathMatches(String path) {
        for (String k : KEYS) {
            // Substring match: any path that contains a key anywhere counts.
            if (path.contains(k)) return true;
        }
        return false;
    }

    public static boolean isShield(class_1799 s) {
        // An item also counts as a shield when its use action is the blocking action, whatever its
        // class or tags.
        return s != null && !s.method_7960() && (s.method_7909() instanceof class_1819
                || s.method_7976() == class_1839.field_8949 || s.method_31573(SHIELDS));
    }

    public static void forget() {
        SPEARS.clear();
    }

    /** Applies or clears the eldritch passives: +2 armor while a shield is held, water
     *  grace while wet, and a standing short effect while active. */
    static void passives(class_3222 p, boolean on) {
        var armor = p.method_5996(class_5134.field_23724);
        // When the kit is off, shield is false, so the armor bonus is always removed.
        boolean shield = on && (isShield(p.method_6047()) || isShield(p.method_6079()));
        if (armor != null) {
            var mod = armor.method_6199(SHIELD);
            // The bonus is added only when absent and removed only when present, so it never
            // stacks or throws on a duplicate UUID.
            if (shield && mod == null) {
                armor.method_26835(new class_1322(
                        SHIELD, "Eldritch shield", 2.0, class_1322.class_1323.field_6328));
            } else if (!shield && mod != null) {
                armor.method_6200(SHIELD);
            }
        }
        if (!on) {
            dropGrace(p);
            return;
        }
        boolean wet = p.method_5799() || p.method_5869() || CthulhuDomains.insideAny(p);
        if (wet) {
            // Short and re-applied every call, so it lapses soon after the player dries off.
            p.method_6092(new class_1293(class_1294.field_5900, 60, 0, true, false, false));
            GRACE.add(p.method_5667());
        } else {
            dropGrace(p);
        }
        // 260 ticks, about 13 seconds, is refreshed on every active call, so it lapses soon after
        // the passives stop being applied.
        p.method_6092(new class_1293(class_1294.field_5925, 260, 0, true, false, false));
    }

    /** Players whose water grace came from here, so only that grace is ever removed. */
    private static final Set<UUID> GRACE = ConcurrentHashMap.newKeySet();

    private static void dropGrace(class_3222 p) {
        if (GRACE.remove(p.method_5667()) && p.method_6059(class_1294.field_5900))
            p.method_6016(class_1294.field_5900);
    }

    /** +20% damage for an active eldritch player's melee spear hits, thrown tridents and
     *  projectiles whose entity type path names a spear. Anything else passes unchanged. */
    public static float boost(float amount, class_1282 src) {
        // Non-finite, zero or negative amounts pass through unchanged.
        if (!Float.isFinite(amount) || amount <= 0f || src == null)
            return amount;
        if (!(src.method_5529() instanceof class_3222 p)
                || !CthulhuOrigin.active(p))
            return amount;
        class_1297 direct = src.method_5526();
        if (direct == p) { // the player attacked in person: only a spear qualifies
            if (!isSpear(p.method_6047())) return amount;
            boostsForTests++;
            return up(amount);
        }
        // Any thrown trident qualifies, whatever item the player is holding.
        if (direct instanceof class_1685 t) { // a trident they threw
            boostsForTests++;
            return up(amount);
        }
        // A projectile qualifies by its entity type path, for example a path containing "javelin".
        if (direct instanceof class_1676 pr
                && pathMatches(class_7923.field_41177.method_10221(pr.method_5864()).method_12832())) {
            boostsForTests++;
            return up(amount);
        }
        return amount;
    }

    /** amount*1.2 guarded to a finite result: a finite input too large for the multiplier
     *  would otherwise yield +Inf. */
    static float up(float amount) {
        float r = amount * 1.2f;
        // For example, 10 becomes 12, and a product that overflows to infinity returns the
        // original amount.
        return Float.isFinite(r) ? r : amount;
    }

    public static void sound(class_3218 w, class_243 at,
                             class_3414 e, float volume, float pitch) {
        w.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume, pitch);
    }

    static void moonRose(CthulhuDomain d) {
        sound(d.world, d.center, class_3417.field_38068, 1.6f, 0.6f);
        sound(d.world, d.center, class_3417.field_38060, 0.5f, 0.5f);
        sound(d.world, d.center, class_3417.field_14714, 0.8f, 0.4f);
    }

    static void scare(CthulhuDomain d) {
        sound(d.world, d.moon(), class_3417.field_38830, 0.55f, 1.8f);
        sound(d.world, d.moon(), class_3417.field_38060, 0.8f, 0.4f);
    }

    static void ate(CthulhuDomain d) {
        sound(d.world, d.moon(), class_3417.field_14590, 1.6f, 0.55f);
        sound(d.world, d.moon(), class_3417.field_37364, 1.1f, 0.75f);
        sound(d.world, d.moon(), class_3417.field_14714, 0.7f, 0.45f);
    }

    static void charmed(class_3218 w, class_243 at) {
        sound(w, at, class_3417.field_28081, 0.9f, 0.6f);
        sound(w, at, class_3417.field_14918, 0.6f, 0.5f);
    }

    /** Quiet idle sounds at random spots around the domain's player, one kind per second. */
    static void ambient(CthulhuDomain d) {
        var p = d.player;
        if (p == null) return;
        class_5819 r = p.method_6051();
        // The offset is ±5 blocks on x and z, and from −1.2 to +4.8 on y.
        class_243 at = p.method_19538().method_1031((r.method_43058() - 0.5) * 10,
                (r.method_43058() - 0.2) * 6, (r.method_43058() - 0.5) * 10);
        // Cycles through six one-second slots, repeating every 120 ticks. Slots 1 and 5 stay
        // silent.
        switch ((d.age / 20) % 6) {
            case 0:
                sound(d.world, at, class_3417.field_15028, 0.22f, 0.8f);
                break;
            case 2:
                sound(d.world, at, class_3417.field_14563, 0.25f, 0.5f + r.method_43057() * 0.2f);
                break;
            case 3:
                sound(d.world, at, class_3417.field_15068, 0.25f, 0.7f);
                break;
            case 4:
                sound(d.world, at, class_3417.field_14714, 0.18f, 0.4f);
                break;
            default: break;
        }
    }

}
