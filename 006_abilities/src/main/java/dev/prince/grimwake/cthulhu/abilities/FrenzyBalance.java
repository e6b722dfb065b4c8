/*
 * Runs the Piranha Frenzy cast and computes bite damage. cast returns an empty string on success,
 * or else the message to show, checking in order: config, cooldown, aim, server cap and cost. On
 * success it summons a new school or sends the existing one at the aimed foe, then writes the
 * cooldown to both stores and sends state to the player.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/** Piranha Frenzy: summons the school, or sends an existing school at the aimed foe. */
public final class FrenzyBalance {
    public static String cast(class_3222 player) {
        if (!CthulhuConfig.enabled) return "THE TIDE IS STILL";
        CthulhuStore.P data = AbyssEconomy.data(player);
        long now = player.method_5682().method_30002().method_8510();
        // Remaining ticks round up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2s.
        if (data.piranhaReady > now) return "FRENZY RESTS: " + ((data.piranhaReady - now + 19) / 20) + "s";
        double scale = CthulhuScale.v(player);
        class_1309 aim = CthAim.target(player, 24 * CthulhuScale.rad(scale)
            * CthulhuAbilities.growth(player, 1, 2));
        // charm means the player already has fish; then an aimed foe is required and the cast
        // costs 20 instead of 35.
        boolean charm = !CthPiranhas.of(player.method_5667()).isEmpty();
        if (charm && aim == null) return "Aim at a foe to command a 3.5 second Frenzy.";
        // The cap of 64 is checked only when summoning a new school.
        if (!charm && CthPiranhas.total() >= 64) return "TOO MANY ELDRITCH PIRANHAS ON THIS SERVER";
        int cost = charm ? 20 : 35;
        if (!AbyssEconomy.spend(player, cost)) return "NEEDS " + cost + " ABYSS OR SPARE HEALTH (1 HP MUST REMAIN)";
        // A fresh summon is also sent at the aim when there is one; spending comes first, so a
        // failed payment leaves nothing summoned.
        if (!charm) CthPiranhas.summon(player, CthPiranhas.fishFor(scale, data.level(1, 3)));
        if (aim != null) CthPiranhas.sendAt(player, aim);
        // Cooldown is 100 ticks, or 170 when the school was sent at a foe; the same length goes
        // into CthStore's ready map, counted from CthulhuAbilities.now.
        data.piranhaReady = now + (aim == null ? 100 : 170);
        CthulhuStore.get(player.method_5682()).method_80();
        CthStore world = CthStore.get(player.method_5682());
        CthStore.P identity = world.p(player);
        identity.ready.put("piranha_frenzy", CthulhuAbilities.now(player.method_5682()) + (aim == null ? 100 : 170));
        identity.uses.merge("piranha_frenzy", 1, Integer::sum);
        world.method_80();
        CthulhuAbilities.sendState(player);
        return "";
    }

    /** Bite damage from the player's power level, scale and growth. */
    public static double activeDamage(class_3222 player, class_1309 ignored) {
        return FractureCombat.damage(CthPower.level(player), CthulhuScale.dmg(CthulhuScale.v(player)),
            CthulhuAbilities.growth(player, 1, 4));
    }
}
