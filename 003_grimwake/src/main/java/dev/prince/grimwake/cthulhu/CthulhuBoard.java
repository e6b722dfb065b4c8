package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.cthulhu.abilities.CthPower;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;

import java.util.Locale;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Board strings for the Doorway: shown values, point spending, slot choice and status lines.
 */
public final class CthulhuBoard {
    private CthulhuBoard() {}

    /** Header line for each tide's tab. */
    public static final String[] DETAIL = {
        "THE DROWNED MOON \u00b7 80 ABYSS",
        "PIRANHA FRENZY \u00b7 35 ABYSS \u00b7 FEEDING FRENZY HEALS YOU",
        "BUBBLE \u00b7 DROWN \u00b7 WARP \u00b7 WELL \u00b7 ROAR",
    };

    /** Doorway page subtitles. */
    public static final String[] SUBTITLE = {"THE DROWNED DOORWAY \u00b7 TRIANGULAR DOORWAY", "THE DROWNED DOORWAY \u00b7 ARTS", "THE DROWNED DOORWAY \u00b7 DESTINATIONS", "THE DROWNED DOORWAY \u00b7 LEVEL & GROWTH"};

    /** The value (tide,axis) gives at the player's current level. */
    public static String value(class_3222 p, int tide, int axis) {
        int lvl = CthulhuStore.get(p.method_5682()).p(p).level(tide, axis);
        return valueAt(p, tide, axis, lvl);
    }

    /** The value (tide,axis) gives at level lvl, clamped to 0..10, as display text. */
    public static String valueAt(class_3222 p, int tide, int axis, int lvl) {
        // Out-of-range levels are shown as their bound, so level 12 shows the level-10 value.
        lvl = Math.max(0, Math.min(10, lvl));
        double v = CthulhuScale.v(p);
        double rad = CthulhuScale.rad(v), dur = CthulhuScale.dur(v), chm = CthulhuScale.chm(v);
        CthulhuScale.drn(v);
        double g = CthulhuScale.growth(lvl);
        String s;
        // Each case key is tide * 10 + axis, so tide 1 axis 3 is case 13. Keys stay unique only
        // while axis is under 10. Unmatched pairs show "".
        switch (tide * 10 + axis) {
            // The value is floored at 32 and capped at moonReach. If moonReach is below 32, 32 is
            // shown.
            case 0 -> s = Integer.toString((int) Math.max(32, Math.min(CthulhuConfig.moonReach, CthulhuConfig.moonReach * rad * g)));               // THE DROWNED moon reach (blocks)
            case 1 -> s = Integer.toString((int) Math.round(Math.min(CthulhuConfig.domeHardMax, CthulhuConfig.domeStart * rad * g)));  // dome
            // With dur 1.0 and g 1.5 this shows 60s.
            case 2 -> s = Math.round(40.0 * dur * g) + "s";                     // moon duration
            case 3 -> s = String.format(Locale.ROOT, "x%.2f", chm * g);    // charm chance
            case 4 -> s = String.format(Locale.ROOT, "%.1f%%", 4.0 * CthulhuScale.dmg(v) * g);     // eater heal
            case 5 -> s = Math.round(150.0 * CthulhuScale.shorten(lvl)) + "s";   // moon cooldown
            case 10 -> s = Math.round(100.0 * CthPiranhas.overCapRatio(lvl)) + "%";            // heal cap share
            case 11 -> s = String.format(Locale.ROOT, "%.1f/s",
                               5.0 * CthulhuScale.dmg(v) * g * CthPiranhas.capFactor(CthulhuStore.get(p.method_5682()).p(p).level(1, 0))); // feeding frenzy heal per second
            case 12 -> s = Math.round(24.0 * rad * g) + "m";                     // piranha frenzy reach
            case 13 -> s = Integer.toString(CthPiranhas.fishFor(v, lvl));                    // piranha frenzy count
            case 14 -> s = String.format(Locale.ROOT, "%.1f", 1.5 * CthulhuScale.dmg(v) * g * CthPower.power(p)); // piranha bite damage
            // Without a def, or with a def whose cooldown is not positive, the fallback of 30
            // seconds is scaled instead.
            case 15 -> s = Math.round(countermeasuresSeconds("piranha_frenzy", 30) * CthulhuScale.shorten(lvl)) + "s";   // piranha frenzy cooldown
            case 20 -> s = Math.round(8.0 * rad * g) + "m";                     // roar radius
            case 21 -> s = Math.round(20.0 * dur * g) + "s";                     // bubble duration
            case 22 -> s = String.format(Locale.ROOT, "x%.2f", g);     // bubble pull
            case 23 -> s = Long.toString(Math.round(24.0 * CthulhuScale.dmg(v) * g * CthPower.power(p)));               // roar damage
            case 24 -> s = Math.round(50.0 * chm * g) + "%";                     // bubble charm chance
            case 25 -> s = Math.round(countermeasuresSeconds("pressure_bubble", 35)
                               * CthulhuScale.shorten(lvl)) + "s";               // bubble cooldown
            default -> s = "";
        }
        return s;
    }

    /** An art's cooldown in seconds read off its def, or fallback if it has none. */
    private static long countermeasuresSeconds(String key, long fallback) {
        CthulhuAbilities.Def d = CthulhuAbilities.def(key);
        // Def cooldowns are in ticks. For example, 700 ticks round to 35 seconds.
        return d != null && d.cooldown() > 0 ? Math.round(d.cooldown() / 20.0) : fallback;
    }

    /** "A" or "B" if art sits in that slot and no ability is bound to the slot's key, else "". */
    public static String phase1Slot(class_3222 p, int art) {
        CthulhuStore.P g = CthulhuStore.get(p.method_5682()).p(p);
        // Slot A is checked first.
        if (g.slotA == art && CthulhuAbilities.bound(p, true).isEmpty()) return "A";
        if (g.slotB == art && CthulhuAbilities.bound(p, false).isEmpty()) return "B";
        return "";
    }

    /** No axis is retired at present. */
    public static boolean retired(int tide, int axis) { return false; }

    /** What raises each stat, one line per axis, per tide. */
    public static final String[][] AXIS_NOTE = {
        {"HOW FAR THE DROWNED MOON CAN BE RAISED", "THE SIZE OF ITS DOME", "HOW LONG THE MOON STAYS UP", "CHARM CHANCE OF THE MOON AND THE GAZE", "HEALING FOR EVERY CREATURE THE MOON EATS", "THE MOON'S COOLDOWN"},
        {"FEEDING FRENZY HEALS MORE (SOFT CAP +8%, SHARE HEALED BEYOND IT +2% A LEVEL, UP TO 35%)", "HOW MUCH FEEDING FRENZY HEALS A SECOND", "HOW FAR PIRANHA FRENZY SENDS THE SCHOOL", "HOW MANY PIRANHAS SWIM WITH YOU (+1 EVERY 3 LEVELS)", "DAMAGE OF EVERY PIRANHA BITE, AFTER POWER", "PIRANHA FRENZY COOLDOWN"},
        {"RADIUS OF ROAR (SHOWN), WARP AND WELL \u00b7 RANGE OF BUBBLE AND DROWN", "DURATION OF BUBBLE (SHOWN) AND WELL", "HOW HARD THE BUBBLE PULLS", "DAMAGE OF ROAR (SHOWN), DROWN AND WELL, AFTER POWER", "CHARM CHANCE OF THE BUBBLE", "COOLDOWN OF EVERY DEEP ART (BUBBLE SHOWN)"},
    };

    /** The note for (tide,axis), or "" if out of range. */
    public static String axisNote(int tide, int axis) {
        // These bounds match the 3 by 6 shape of AXIS_NOTE.
        return tide >= 0 && tide < 3 && axis >= 0 && axis < 6 ? AXIS_NOTE[tide][axis] : "";
    }

    /** The figure shown for (tide,axis), with the next level's value when next is set. */
    public static String shown(class_3222 p, int tide, int axis, int level, boolean next) {
        if (retired(tide, axis)) return "RETIRED";
        String now = value(p, tide, axis);
        if (!next) return now;
        // Level 10 is the top of the valueAt clamp, so there is no next value to preview.
        if (level >= 10) return now + "  MAX";
        return now + " \u2192 " + valueAt(p, tide, axis, level + 1);
    }

    /** The cost line shown for buying (tide,axis). */
    public static String costLine(class_3222 p, int tide, int axis) {
        return retired(tide, axis)
                ? "\nNO EFFECT NOW \u00b7 NO POINT SPENT"
                : "\nCOST 1 POINT \u00b7 " + points(p) + " LEFT";
    }

    /** Spend a point into (tide,axis). */
    public static String buy(class_3222 p, int tide, int axis) {
        // Out-of-range pairs are rejected before any lookup into growth or AXES.
        if (tide < 0 || tide > 2 || axis < 0 || axis > 5) return "Growth unavailable.";
        if (retired(tide, axis)) return CthulhuScale.AXES[tide][axis] + " is retired: nothing uses it any more. No point spent.";
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P gg = store.p(p);
        // Both refusals return before the point is taken, so a point is spent only when the level
        // actually rises.
        if (gg.growth[tide][axis] >= 10) return CthulhuScale.AXES[tide][axis] + " is already level 10. No point spent.";
        if (gg.points <= 0) return "No Growth points. One comes with every 200 kills or 50 meals of the moon.";
        gg.points--;
        gg.growth[tide][axis]++;
        store.method_80();
        return CthulhuScale.TIDES[tide] + " " + CthulhuScale.AXES[tide][axis] + " is now level "
                + gg.growth[tide][axis] + " (" + value(p, tide, axis) + "). " + gg.points + " points left.";
    }

    /** 0..1 fill of the moon's recovery; full while the moon is up, capped below 80 abyss. */
    public static float moonPhase(class_3222 p) {
        MinecraftServer server = p.method_5682();
        CthulhuStore.P gg = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        // An active domain shows a full bar before any recovery or abyss rule applies.
        if (CthulhuDomains.of(p) != null) return 1F;
        // The recovery length in ticks has a floor of 20. For example, with shorten 0.5 it is
        // 1500.
        double total = Math.max(20, 3000.0 * CthulhuScale.shorten(gg.level(0, 5)));
        // The fill is the share of recovery already done. With 750 of 1500 ticks left it is 0.5.
        float f = gg.moonReady > now ? (float) Math.max(0, Math.min(1, 1 - (gg.moonReady - now) / total)) : 1F;
        // Below 80 abyss the bar stops at 0.45, so it never looks ready.
        if (gg.abyss < 80) f = Math.min(f, 0.45F);
        // The floor of 0.08 keeps the bar from ever showing as empty.
        return Math.max(0.08F, f);
    }

    /** The player's devouring level and progress toward the next one. */
    public record Level(int level, double power, double cap, int devoured,
            int perLevel, int toNext, boolean max, float progress) {}
    /** Meals carried into the next level. */
    public static int levelProgress(class_3222 p) {
        return CthPower.progress(p)[0];
    }
    public static Level levelOf(class_3222 p) {
        int lv = CthPower.level(p),
                eaten = CthPower.devoured(p),
                per = Math.max(1, CthPower.devouredPerLevel);
        // At level 10 or above, toNext is 0 and progress is a full 1.
        boolean top = lv >= 10;
        return new Level(lv, CthPower.power(p),
                CthPower.capFrac(p), eaten, per,
                top ? 0 : per - levelProgress(p), top, top ? 1F : (float) levelProgress(p) / per);
    }

    public static int level(class_3222 p, int tide, int axis) {
        return CthulhuStore.get(p.method_5682()).p(p).level(tide, axis);
    }
    public static int points(class_3222 p) { return CthulhuStore.get(p.method_5682()).p(p).points; }
    public static int tide(class_3222 p) { return CthulhuStore.get(p.method_5682()).p(p).tide; }
    public static void tide(class_3222 p, int t) {
        CthulhuStore s = CthulhuStore.get(p.method_5682());
        // The tide is clamped to 0..2, the range the board tables cover.
        s.p(p).tide = Math.max(0, Math.min(2, t));
        s.method_80();
    }

    /**
     * Put art in slot A or B. Arts 1, 3 and 4 with an ability def are bound to a key instead.
     */
    public static String equip(class_3222 p, int art, boolean b) {
        CthulhuStore s = CthulhuStore.get(p.method_5682());
        CthulhuStore.P g = s.p(p);
        // Arts 1, 3 and 4 fall through to a slot when they have no ability def.
        if (art == 3 || art == 1 || art == 4) {
            CthulhuAbilities.Def past = CthulhuAbilities.byArt(art);
            if (past != null) return bind(p, past.id(), b);
        }
        // This clears the key of the slot being filled. Otherwise phase1Slot would show nothing
        // for that slot.
        CthulhuAbilities.unbind(p, !b);
        if (b) g.slotB = art; else g.slotA = art;
        // both slots may not hold the same art
        if (g.slotA == g.slotB) { if (b) g.slotA = art == 4 ? 2 : 4; else g.slotB = art == 4 ? 2 : 4; }
        s.method_80();
        CthulhuOrigin.sendState(p);
        return CthulhuStore.ART_NAMES[art] + " is on " + (b ? "Ternary" : "Primary");
    }

    /** Binds the ability aid to a key; passive abilities cannot be bound. */
    public static String bind(class_3222 p, String aid, boolean b) {
        CthulhuAbilities.Def d = CthulhuAbilities.def(aid);
        if (d == null) return "Unknown art.";
        if (d.kind() == CthulhuAbilities.Kind.RULE) {
            return d.name() + " is passive: it works by itself, there is no key to put it on.";
        }
        // !b selects the key of the chosen slot, in line with bound(p, true) being slot A's key.
        String r = CthulhuAbilities.bind(p, aid, !b);
        // one home per art
        if (CthulhuAbilities.bound(p, b).equals(aid))
            CthulhuAbilities.unbind(p, b);
        // An empty result from bind means the binding took. Any other text is passed on as the
        // reply.
        return r.isEmpty() ? d.name() + " is on " + (b ? "Ternary" : "Primary") : r;
    }

    /** One compact status line for the moon, abyss and mercy timers. */
    public static String status(class_3222 p, long lockLeftTicks, long travelLeftTicks) {
        MinecraftServer server = p.method_5682();
        CthulhuStore.P gg = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        CthulhuDomain d = CthulhuDomains.of(p);
        long mercyLeft = gg.mercyReady - now;
        String abyss = "ABYSS " + gg.abyss + " / 800"
                + " \u00b7 " + (mercyLeft > 0 ? "MERCY " + ((mercyLeft + 19) / 20) + "s" : "MERCY READY");
        // The first state that applies wins, in this order: moon up, combat lock, recovery, too
        // little abyss, ready.
        if (d != null) return "MOON UP " + ((d.remaining() + 19) / 20) + "s \u00b7 DOME " + (int) Math.round(d.radius);
        if (lockLeftTicks > 0) return "LOCKED \u00b7 IN COMBAT " + ((lockLeftTicks + 19) / 20) + "s";
        if (gg.moonReady > now) return "RECOVERING " + ((gg.moonReady - now + 19) / 20) + "s \u00b7 " + abyss;
        if (gg.abyss < 80) return "NEEDS 80 ABYSS \u00b7 " + abyss;
        return "MOON READY \u00b7 " + abyss;
    }
}
