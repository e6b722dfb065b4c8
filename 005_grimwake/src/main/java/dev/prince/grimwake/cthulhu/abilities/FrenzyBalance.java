/*
 * Casts the piranha frenzy: when the player already has fish it commands them at an aimed foe, and
 * otherwise it summons new fish, attacking the aimed foe if there is one. cast() checks the config
 * flag, the cooldown and the server-wide fish cap, spends abyss, acts, then records the cooldown
 * both on the abyss data and on the ability store. It returns an empty string on success and a
 * message otherwise. activeDamage() reuses FractureCombat.damage().
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/** Frenzy casting (summon or command) with its cost and cooldown, plus the flat bite damage. */
public final class FrenzyBalance {
    public static final int COOLDOWN_TICKS = 500;
    public static final int SUMMON_ONLY_TICKS = 100;
    public static String cast(class_3222 p) {
        if (!CthulhuConfig.enabled) return "THE TIDE IS STILL"; CthulhuStore.P d = AbyssEconomy.data(p);
        // Remaining seconds round up: 21 ticks left gives (21 + 19) / 20 = 2s.
        long now = p.method_5682().method_30002().method_8510(); if (d.piranhaReady > now) return "FRENZY RESTS: " + (d.piranhaReady-now+19)/20 + "s";
        double v = CthulhuScale.v(p); double radius = (24D * CthulhuScale.rad(v)) * CthulhuAbilities.growth(p, 1, 2);
        class_1309 target = CthAim.target(p, radius); boolean existing = !CthPiranhas.of(p.method_5667()).isEmpty();
        // Commanding existing fish requires a target, and this check comes before any cost is
        // paid.
        if (existing && target == null) return "Aim at a foe to command a 20 second Frenzy.";
        if (!existing && CthPiranhas.total() >= 64) return "TOO MANY ELDRITCH PIRANHAS ON THIS SERVER";
        // Command costs 20 and summon 35; a failed spend returns before anything changes.
        int cost = existing ? 20 : 35; if (!AbyssEconomy.spend(p, cost)) return "NEEDS " + cost + " ABYSS OR SPARE HEALTH (1 HP MUST REMAIN)";
        if (!existing) CthPiranhas.summon(p, CthPiranhas.fishFor(v, d.level(1,3)));
        if (target != null) { CthPiranhas.sendAt(p, target); FrenzySwirl.start(p, target); }
        // Summoning without a target rests 100 ticks, while any cast with a target rests 500.
        int cooldown = target == null ? SUMMON_ONLY_TICKS : COOLDOWN_TICKS; d.piranhaReady = now + cooldown;
        CthulhuStore.get(p.method_5682()).method_80();
        // A second ready time is stored in CthulhuAbilities.now() time under "piranha_frenzy",
        // along with a use count.
        CthStore s = CthStore.get(p.method_5682()); CthStore.P q = s.p(p); q.ready.put("piranha_frenzy", CthulhuAbilities.now(p.method_5682())+cooldown);
        q.uses.merge("piranha_frenzy", 1, Integer::sum); s.method_80(); CthulhuAbilities.sendState(p); return "";
    }
    public static double activeDamage(class_3222 p, class_1309 t) { return FractureCombat.damage(CthPower.level(p), CthulhuScale.dmg(CthulhuScale.v(p)), CthulhuAbilities.growth(p,1,4)); }
}
