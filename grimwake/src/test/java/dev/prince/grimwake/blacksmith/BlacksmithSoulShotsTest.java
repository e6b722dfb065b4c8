/*
 * Checks that a soul sealed into a crossbow reaches the shots it looses. A hunter subdues and
 * captures a zombie, then seals its soul into a held crossbow. The crossbow then throws an
 * off-hand sword, and the weapon must carry the soul tag, half the quote's bonus as carried value,
 * and a third of it added to base damage. The same player is then switched to Hollow Harvest and
 * draws the summoned Cinder Bow with the sealed crossbow in the off hand, and the arrow must show
 * the same tag and bonus shares. shot() picks the first live projectile, so the thrown weapon is
 * discarded before the bow is fired.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.HollowHarvestArmory;
import dev.prince.grimwake.HollowHarvestOrigin;
import dev.prince.grimwake.HollowHarvestStore;
import dev.prince.grimwake.HunterSubdue;
import dev.prince.grimwake.HunterWeaponAmmo;
import dev.prince.grimwake.HunterWebArrows;
import dev.prince.grimwake.hunterfix.SoulShots;
import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Soul shots: the mod's shots loosed with a bow sealed with a captured beast's soul carry a third of its bonus, and half of it as a tag. */
class BlacksmithSoulShotsTest {
    @TempDir Path run;

    @Test
    void aSealedCrossbowsBonusReachesTheThrownHunterWeaponAndTheCinderBowsArrow() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        assertTrue(Grimwake.select(p, "hunter:hunter", "human", false).startsWith("Character confirmed"));
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1309 zombie = (class_1309) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0.5, 64, 5.5, 0, 0);
        p.method_51469().method_8649(zombie);
        // MAX web hits, passed with no projectile, subdue the zombie so the capture command below
        // can take it.
        for (int i = 0; i < HunterWebArrows.MAX; i++) HunterWebArrows.hit(null, p, zombie);
        console.run("/grimwake_hunter_subdue capture");
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8399));
        // The quote is for the first captured token, priced for the crossbow held in the main
        // hand.
        BlacksmithSoulLedger.Quote quote = BlacksmithSoulLedger.quote(p, HunterSubdue.list(p).get(0).token());
        // If sealing fails, the quote's denial text is shown as the assertion message.
        assertTrue(BlacksmithSoulLedger.seal(p, quote).endsWith("soul is sealed in this weapon."), quote.denial());
        class_1799 crossbow = p.method_6047();

        // The crossbow, loaded with the one-handed sword held in the off hand, throws it at 3.15.
        p.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8371));
        assertTrue(HunterWeaponAmmo.load(p, crossbow));
        assertTrue(HunterWeaponAmmo.fireCrossbow(p, crossbow));
        class_1665 weapon = shot(p);
        assertTrue(weapon.method_5752().contains(BlacksmithSoulShots.TAG), weapon.method_5752().toString());
        // The carried value is half the quote's bonus, checked within 0.2.
        assertEquals(quote.damageBonus() * 0.5, SoulShots.carried(weapon), 0.2);
        // The base damage is 2.0 plus exactly a third of the bonus. For example, a bonus of 6
        // gives 2.0 + 2.0 = 4.0.
        assertEquals(2.0 + quote.damageBonus() / 3.0, weapon.method_7448(), 1e-9);
        // The thrown weapon is discarded so the next shot() finds the bow's arrow instead.
        weapon.method_31472();

        // As a Hollow Harvest, the sealed crossbow in the off hand, the Cinder Bow fully drawn in the main hand.
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        // The origin is changed directly on the record, capped, and marked awakened in the Hollow
        // Harvest store, so the armory summon can run.
        c.origin = HollowHarvestOrigin.ID;
        console.run("/grimwake cap origin " + HollowHarvestOrigin.ID + " -1");
        HollowHarvestStore.get(console.server).player(p.method_5667()).awakened = true;
        p.method_6122(class_1268.field_5810, crossbow);
        // The main hand is emptied before the summon so the bow lands there, leaving the crossbow
        // in the off hand.
        p.method_6122(class_1268.field_5808, class_1799.field_8037);
        HollowHarvestArmory.summon(p, 5);
        class_1799 bow = p.method_6047();
        // Sixteen of field_8107 in slot 20 serve as the bow's ammunition.
        p.method_31548().method_5447(20, new class_1799(class_1802.field_8107, 16));
        // The last argument is the bow's use time less 20, the 20 ticks of drawing that make the
        // bow fully drawn when released.
        bow.method_7909().method_7840(bow, p.method_37908(), p, bow.method_7935() - 20);
        class_1665 arrow = shot(p);
        assertTrue(arrow.method_5752().contains(BlacksmithSoulShots.TAG), arrow.method_5752().toString());
        assertEquals(quote.damageBonus() * 0.5, SoulShots.carried(arrow), 0.2);
        // The arrow's base is 2.25, and the same third of the bonus is added to it.
        assertEquals(2.25 + quote.damageBonus() / 3.0, arrow.method_7448(), 1e-9);
    }

    /**
     * Returns the first projectile in the world that has not been removed, or fails the test if
     * there is none.
     */
    private static class_1665 shot(class_3222 p) {
        for (class_1297 e : p.method_51469().method_27909()) if (e instanceof class_1665 a && !a.method_31481()) return a;
        throw new AssertionError("no shot");
    }
}
