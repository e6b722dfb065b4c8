/*
 * Exercises a Child of Cthulhu's arts on a server-only run with one static player, whose origin is
 * set directly in CharacterStore. Before each test the Abyss is reset to 300, so costs can be read
 * as drops from that figure. The tests share the world without a fixed order, so the pearl test
 * ends its arts and removes its zombies before it returns.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthBubble;
import dev.prince.grimwake.cthulhu.abilities.CthPiranha;
import dev.prince.grimwake.cthulhu.charm.Tidebound;
import java.nio.file.Path;
import java.util.Map;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Child of Cthulhu's arts from the key commands: Piranha Frenzy, the Eldritch Charm, a Tidebound throw, and the berserker's pearl. */
class CthulhuArtsTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
    }

    @BeforeEach
    void fillTheAbyss() {
        // Every test starts from 300 Abyss, whatever the one before it spent.
        console.run("/eldritch admin abyss 300");
    }

    @Test
    void piranhaFrenzyPaysAndSendsTheSchool() {
        console.run("/grimwake_cthulhu key primary");
        console.run("tick 5");
        int piranhas = 0;
        // The school is counted among the world's entities after five ticks; one cast yields 8
        // fish.
        for (class_1297 e : p.method_51469().method_27909()) if (e instanceof CthPiranha) piranhas++;
        assertEquals(8, piranhas);
        console.run("/eldritch abyss");
        String last = console.lines.get(console.lines.size() - 1);
        // 300 minus the Frenzy's 35 leaves 265.
        assertTrue(last.startsWith("[chat] Abyss 265 / 800"), last);
    }

    @Test
    void charmGoesOnTheShieldAndATideboundSwordComesBack() {
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8255));
        console.run("/grimwake_cthulhu key ternary");
        assertTrue(console.lines.contains("[chat] Eldritch Charm I: spent 25 Abyss and 25% of the piece's durability."
            + " The next upgrade is 10 minutes away."), console.lines.toString());
        // The held piece now carries Charm level 1.
        assertEquals(1, CthulhuEnchant.level(p.method_6047()));

        class_1799 sword = new class_1799(class_1802.field_8802);
        // A level-2 Tidebound sword is what the throw must hand back unchanged.
        class_1890.method_8214(Map.of(Tidebound.ENCHANT, 2), sword);
        p.method_6122(class_1268.field_5808, sword);
        p.method_5660(true);
        UseItemCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808);
        // Using the sword empties the hand and registers one throw for p.
        assertTrue(p.method_6047().method_7960());
        assertEquals(1, Tidebound.countOf(p.method_5667()));
        // A throw that never comes back is given back after GIVE_UP ticks.
        console.run("tick " + (Tidebound.GIVE_UP + 2));
        assertSame(class_1802.field_8802, p.method_6047().method_7909());
        // The sword comes back with its Tidebound level still 2.
        assertEquals(2, Tidebound.level(p.method_6047()));
    }

    @Test
    void berserkerTurnsTheCreatureBesideThePearlOnItsPrisonerOnlyWhileOn() {
        p.method_5808(100.5, 64, 100.5, 0, 0);
        // Both zombies stand side by side five blocks from p; the bubble is expected to hold the
        // first.
        class_1642 held = zombie(100.5, 105.5), neighbour = zombie(101.5, 105.5);
        console.run("/cthulhu berserker off");
        console.run("/cthulhu bubble");
        assertEquals(1, CthBubble.activeForTests());
        // After 41 ticks with berserker off, the neighbour has no target.
        console.run("tick 41");
        assertNull(neighbour.method_5968());
        console.run("/cthulhu berserker on");
        console.run("tick 41");
        // With berserker on, the neighbour's target is the zombie held in the bubble.
        assertSame(held, neighbour.method_5968());
        // The arts are ended and both zombies discarded, so the world is left clean for the other
        // tests of this class.
        console.run("/cthulhu admin endarts");
        held.method_31472();
        neighbour.method_31472();
    }

    private static class_1642 zombie(double x, double z) {
        // Each zombie gets its own entity type built from class_1642::new with a 0.6 by 1.95 box,
        // then is placed and spawned in p's world.
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        zombie.method_5808(x, 64, z, 0, 0);
        p.method_51469().method_8649(zombie);
        return zombie;
    }
}
