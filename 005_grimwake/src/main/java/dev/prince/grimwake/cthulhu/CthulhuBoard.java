package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.cthulhu.abilities.CthPower;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;
import dev.prince.grimwake.cthulhu.abilities.FractureCombat;

import java.util.Locale;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Text and actions for the Cthulhu board: axis readings, growth purchases,
 * art slots, moon charge and the status line.
 */
public final class CthulhuBoard {
    private CthulhuBoard() {}

    // Heading line per tide.
    public static final String[] DETAIL = {"THE DROWNED MOON \u00b7 " + CthulhuMoon.COST + " ABYSS",
            "PIRANHA FRENZY \u00b7 35 ABYSS \u00b7 FEEDING FRENZY HEALS YOU",
            "BUBBLE \u00b7 DROWN \u00b7 WARP \u00b7 WELL \u00b7 ROAR"};
    /** Subtitle per board page. */
    public static final String[] SUBTITLE = {"THE DROWNED DOORWAY \u00b7 TRIANGULAR DOORWAY",
            "THE DROWNED DOORWAY \u00b7 ARTS", "THE DROWNED DOORWAY \u00b7 DESTINATIONS",
            "THE DROWNED DOORWAY \u00b7 LEVEL & GROWTH"};

    // What an axis currently does, as readable text, at the player's own level.
    public static String value(class_3222 p, int tide, int axis) {
        // Reads the stored level; valueAt clamps it to 0..10.
        return valueAt(p, tide, axis, CthulhuStore.get(p.method_5682()).p(p).level(tide, axis));
    }

    /** The same reading at an arbitrary level, so placing a point can show
     *  "45s -> 50s" as a trade. */
    public static String valueAt(class_3222 p, int tide, int axis, int lvl) {
        // An axis that FractureCombat describes itself takes precedence.
        String fx = FractureCombat.axisValue(p, tide, axis, lvl);
        if (fx != null) return fx;
        // Levels outside 0..10 are clamped, so previews past 10 read as level 10.
        int g = Math.max(0, Math.min(10, lvl));
        double s = CthulhuScale.v(p), rad = CthulhuScale.rad(s), dur = CthulhuScale.dur(s),
               chm = CthulhuScale.chm(s);
        CthulhuScale.drn(s);
        double gr = CthulhuScale.growth(g);
        // Key is tide * 10 + axis: 0–5, 10–15 and 20–25 are used; anything else yields "".
        return switch (tide * 10 + axis) {
            // Tide 0: the drowned moon
            case 0 -> Integer.toString((int) Math.max(32, Math.min(CthulhuConfig.moonReach, CthulhuConfig.moonReach * rad * gr)));
            case 1 -> Integer.toString((int) Math.round(Math.min(CthulhuConfig.domeHardMax, CthulhuConfig.domeStart * rad * gr)));
            case 2 -> Math.round(40.0 * dur * gr) + "s";
            case 3 -> String.format(Locale.ROOT, "x%.2f", chm * gr);
            case 4 -> String.format(Locale.ROOT, "%.1f%%", 4.0 * CthulhuScale.dmg(s) * gr);
            case 5 -> Math.round(150.0 * CthulhuScale.shorten(g)) + "s";
            // Tide 1: piranha frenzy
            case 10 -> Math.round(100 * CthPiranhas.overCapRatio(g)) + "%";
            case 11 -> String.format(Locale.ROOT, "%.1f/s",
                    5.0 * CthulhuScale.dmg(s) * gr
                            * CthPiranhas.capFactor(CthulhuStore.get(p.method_5682()).p(p).level(1, 0)));
            case 12 -> Math.round(24.0 * rad * gr) + "m";
            case 13 -> Integer.toString(CthPiranhas.fishFor(s, g));
            case 14 -> String.format(Locale.ROOT, "%.1f", 1.5 * CthulhuScale.dmg(s) * gr * CthPower.power(p));
            case 15 -> Math.round(artSeconds("piranha_frenzy", 30) * CthulhuScale.shorten(g)) + "s";
            // Tide 2: the deep arts (bubble shown)
            case 20 -> Math.round(8.0 * rad * gr) + "m";
            case 21 -> Math.round(20.0 * dur * gr) + "s";
            case 22 -> String.format(Locale.ROOT, "x%.2f", gr);
            case 23 -> "" + Math.round(24.0 * CthulhuScale.dmg(s) * gr * CthPower.power(p));
            case 24 -> Math.round(50 * chm * gr) + "%";
            case 25 -> Math.round(artSeconds("pressure_bubble", 35) * CthulhuScale.shorten(g)) + "s";
            default -> "";
        };
    }

    /** The art's configured cooldown in seconds, or the fallback when it has none. */
    private static long artSeconds(String key, long fallback) {
        var d = CthulhuAbilities.def(key);
        // Cooldown is in ticks, rounded to seconds: 600 gives 30. The fallback covers a missing
        // definition or a cooldown of 0 or less.
        return d != null && d.cooldown() > 0 ? Math.round(d.cooldown() / 20.0) : fallback;
    }

    // The slot holding this art while no ability is bound to that key, else empty.
    public static String phase1Slot(class_3222 p, int art) {
        CthulhuStore.P s = CthulhuStore.get(p.method_5682()).p(p);
        // When both slots hold the art, "A" wins.
        if (s.slotA == art && CthulhuAbilities.bound(p, true).isEmpty()) return "A";
        if (s.slotB == art && CthulhuAbilities.bound(p, false).isEmpty()) return "B";
        return "";
    }

    // Retired axes take no point. None is retired at present.
    public static boolean retired(int tide, int axis) {
        return false;
    }

    // Plain-language meaning of every axis, by tide and axis.
    public static final String[][] AXIS_NOTE = {
            {"HOW FAR THE DROWNED MOON CAN BE RAISED",
                    "THE SIZE OF ITS DOME", "HOW LONG THE MOON STAYS UP", "CHARM CHANCE OF THE MOON AND THE GAZE",
                    "HEALING FOR EVERY CREATURE THE MOON EATS", "THE MOON'S COOLDOWN"},
            {"FEEDING FRENZY HEALS MORE (SOFT CAP +8%, SHARE HEALED BEYOND IT +2% A LEVEL, UP TO 35%)",
                    "HOW MUCH FEEDING FRENZY HEALS A SECOND", "HOW FAR PIRANHA FRENZY SENDS THE SCHOOL",
                    "HOW MANY PIRANHAS SWIM WITH YOU (+1 EVERY 3 LEVELS)",
                    "FLAT 5 DAMAGE x ABILITY LEVEL; EACH FISH BITES INDEPENDENTLY; COMMAND BITES FRACTURE ARMOR",
                    "FIXED 5 SECOND REST AFTER THE SCHOOL RECALLS"},
            {"RADIUS OF ROAR (SHOWN), WARP AND WELL \u00b7 RANGE OF BUBBLE AND DROWN",
                    "DURATION OF BUBBLE (SHOWN) AND WELL", "HOW HARD THE BUBBLE PULLS",
                    "DAMAGE OF ROAR (SHOWN), DROWN AND WELL, AFTER POWER",
                    "CHARM CHANCE OF THE BUBBLE", "COOLDOWN OF EVERY DEEP ART (BUBBLE SHOWN)"}};

    public static String axisNote(int tide, int axis) {
        // Out-of-range indices give "" instead of an array exception.
        return tide >= 0 && tide < 3 && axis >= 0 && axis < 6 ? AXIS_NOTE[tide][axis] : "";
    }

    /** The board text for one axis: the current reading alone, or the trade a
     *  point would make. */
    public static String shown(class_3222 p, int tide, int axis, int level, boolean next) {
        if (retired(tide, axis)) return "RETIRED";
        String cur = value(p, tide, axis);
        if (!next) return cur;
        // At level 10 or more no preview is computed; MAX is shown instead.
        return level >= 10 ? cur + "  MAX"
                : cur + " \u2192 " + valueAt(p, tide, axis, level + 1);
    }

    // The price line under a placement.
    public static String costLine(class_3222 p, int tide, int axis) {
        return retired(tide, axis) ? "\nNO EFFECT NOW \u00b7 NO POINT SPENT"
                : "\nCOST 1 POINT \u00b7 " + points(p) + " LEFT";
    }

    // Spend one growth point on an axis; a retired or maxed axis takes no point.
    public static String buy(class_3222 p, int tide, int axis) {
        // Checks run in this order, and a point is taken only after all of them pass.
        if (tide < 0 || tide > 2 || axis < 0 || axis > 5) return "Growth unavailable.";
        if (retired(tide, axis))
            return dev.prince.grimwake.cthulhu.CthulhuScale.AXES[tide][axis] + " is retired: nothing uses it any more. No point spent.";
        CthulhuStore st = CthulhuStore.get(p.method_5682());
        CthulhuStore.P s = st.p(p);
        if (s.growth[tide][axis] >= 10) return dev.prince.grimwake.cthulhu.CthulhuScale.AXES[tide][axis] + " is already level 10. No point spent.";
        if (s.points <= 0) return "No Growth points. One comes with every 200 kills or 50 meals of the moon.";
        s.points--;
        s.growth[tide][axis]++;
        // Reached only on the path that changed the store.
        st.method_80();
        return dev.prince.grimwake.cthulhu.CthulhuScale.TIDES[tide] + " " + dev.prince.grimwake.cthulhu.CthulhuScale.AXES[tide][axis]
                + " is now level " + s.growth[tide][axis] + " (" + value(p, tide, axis) + "). "
                + s.points + " points left.";
    }

    // The moon's charge: 1 while the moon is up or ready, otherwise the share of
    // its cooldown that has passed, never below 0.08.
    public static float moonPhase(class_3222 p) {
        MinecraftServer server = p.method_5682();
        CthulhuStore.P s = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        if (CthulhuDomains.of(p) != null) return 1f;
        // Full cooldown in ticks, at least 20. With shorten giving 1 it is 3000; 1500 ticks left
        // then fills to 0.5.
        double max = Math.max(20,
                3000.0 * dev.prince.grimwake.cthulhu.CthulhuScale.shorten(s.level(0, 5)));
        // A moonReady already past gives a value above 1, clamped to 1.
        float full = (float) Math.max(0, Math.min(1, 1.0 - (s.moonReady - now) / max));
        // Below the moon's cost the moon cannot be cast, so the fill is capped at 0.45.
        if (AbyssEconomy.available(p) < CthulhuMoon.COST) full = Math.min(full, 0.45f);
        return Math.max(0.08f, full);
    }

    // A reading of the player's power level, as kept by CthPower.
    public record Level(int level, double power, double cap, int devoured, int perLevel,
                        int toNext, boolean max, float progress) {}

    // Devoured count inside the current level.
    public static int levelProgress(class_3222 p) {
        return CthPower.progress(p)[0];
    }

    public static Level levelOf(class_3222 p) {
        int lv = CthPower.level(p);
        int devoured = CthPower.devoured(p);
        // At least 1, so the progress division never divides by zero.
        int per = Math.max(1, CthPower.devouredPerLevel);
        boolean max = lv >= 10;
        return new Level(lv, CthPower.power(p), CthPower.capFrac(p),
                devoured, per, max ? 0 : per - levelProgress(p), max,
                max ? 1f : (float) levelProgress(p) / per);
    }

    public static int level(class_3222 p, int tide, int axis) {
        return CthulhuStore.get(p.method_5682()).p(p).level(tide, axis);
    }

    public static int points(class_3222 p) {
        return CthulhuStore.get(p.method_5682()).p(p).points;
    }

    public static int tide(class_3222 p) {
        return CthulhuStore.get(p.method_5682()).p(p).tide;
    }
    public static void tide(class_3222 p, int tide) {
        CthulhuStore st = CthulhuStore.get(p.method_5682());
        // Tide is clamped to 0..2.
        st.p(p).tide = Math.max(0, Math.min(2, tide));
        st.method_80();
    }

    // Put an art on the primary or ternary key. Arts 1, 3 and 4 go through their
    // ability definition when one exists; otherwise the art number is stored in the
    // slot, and the other slot is moved off it if both would hold the same art.
    public static String equip(class_3222 p, int art, boolean slotB) {
        CthulhuStore st = CthulhuStore.get(p.method_5682());
        CthulhuStore.P s = st.p(p);
        // These arts take the bind path only when byArt finds a definition; otherwise they fall
        // through to the slot path.
        if (art == 3 || art == 1 || art == 4) {
            var def = CthulhuAbilities.byArt(art);
            if (def != null) return bind(p, def.id(), slotB);
        }
        // CthulhuAbilities takes true for the primary key, the opposite of slotB, so this clears
        // any ability on the key being set.
        CthulhuAbilities.unbind(p, !slotB);
        if (slotB) s.slotB = art; else s.slotA = art;
        if (s.slotA == s.slotB) {
            // The other slot is moved to art 4, or to 2 when the art is 4 itself, so the two slots
            // never hold the same art.
            if (slotB) s.slotA = (art == 4) ? 2 : 4;
            else       s.slotB = (art == 4) ? 2 : 4;
        }
        st.method_80();
        dev.prince.grimwake.cthulhu.CthulhuOrigin.sendState(p);
        return dev.prince.grimwake.cthulhu.CthulhuStore.ART_NAMES[art] + " is on " + (slotB ? "Ternary" : "Primary");
    }

    // Put an active ability on a key; passive rules are refused.
    public static String bind(class_3222 p, String artKey, boolean slotB) {
        CthulhuAbilities.Def def = CthulhuAbilities.def(artKey);
        if (def == null) return "Unknown art.";
        if (def.kind() == CthulhuAbilities.Kind.RULE)
            return def.name() + " is passive: it works by itself, there is no key to put it on.";
        // Binds with !slotB, the CthulhuAbilities key convention.
        String r = CthulhuAbilities.bind(p, artKey, !slotB);
        // bound(p, slotB) is the opposite key; it is cleared when it holds the same art.
        if (CthulhuAbilities.bound(p, slotB).equals(artKey)) CthulhuAbilities.unbind(p, slotB);
        return r.isEmpty() ? def.name() + " is on " + (slotB ? "Ternary" : "Primary") : r;
    }

    // The status line: moon up, combat lock, recovering, short of abyss, or ready,
    // with the abyss and mercy readout appended where it applies.
    public static String status(class_3222 p, long lockLeftTicks, long travelLeftTicks) {
        MinecraftServer server = p.method_5682();
        CthulhuStore.P s = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        var dome = CthulhuDomains.of(p);
        long mercyLeft = s.mercyReady - now;
        String abyssHud = "ABYSS " + s.abyss + " / 800"
                + " \u00b7 " + (mercyLeft > 0 ? "MERCY " + ((mercyLeft + 19) / 20) + "s" : "MERCY READY");
        // Priority: moon up, then combat lock, then recovery, then low abyss, then ready. The
        // abyss readout is added only to the last three.
        if (dome != null) return "MOON UP " + ((dome.remaining() + 19) / 20) + "s \u00b7 DOME " + (int) Math.round(dome.radius);
        if (lockLeftTicks > 0) return "LOCKED \u00b7 IN COMBAT " + ((lockLeftTicks + 19) / 20) + "s";
        if (s.moonReady > now) return "RECOVERING " + ((s.moonReady - now + 19) / 20) + "s \u00b7 " + abyssHud;
        if (AbyssEconomy.available(p) < CthulhuMoon.COST)
            return "NEEDS " + CthulhuMoon.COST + " ABYSS \u00b7 " + abyssHud;
        return "MOON READY \u00b7 " + abyssHud;
    }
}
