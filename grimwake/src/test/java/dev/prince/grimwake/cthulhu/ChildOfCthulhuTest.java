package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A Child of Cthulhu picked through the chooser: the Moon and the Charm, the board, the domain's snapshots, the frenzy. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChildOfCthulhuTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        p = console.join("Steve", 4);
        Chooser.pick(console, "Child of Cthulhu");
        assertEquals("cthulhu:child_of_cthulhu", CharacterStore.get(console.server).player(p.method_5667()).origin);
        console.run("/patron grant 1000");
    }

    private static String last() { return console.lines.get(console.lines.size() - 1); }

    private static int abyss() { return CthulhuStore.get(console.server).p(p).abyss; }

    @Test @Order(1)
    void moonAndCharmPayWhatTheAbyssLacksInHealth() {
        p.method_6033(14f);
        console.run("/eldritch admin abyss 0");
        console.run("/eldritch moon");
        assertEquals("[chat] NEEDS 200 ABYSS \u00b7 ABYSS 130/800", last());
        console.run("/eldritch admin abyss 100");
        console.run("/eldritch moon");
        assertNotNull(CthulhuDomains.of(p));
        assertEquals(0, abyss());
        assertEquals(4f, p.method_6032(), 1e-4);

        p.method_6033(14f);
        // An armour piece: the stand-in's item table holds none.
        p.method_6122(class_1268.field_5808, new class_1799(new class_1738()));
        console.run("/eldritch charm");
        assertTrue(console.lines.contains("[chat] Eldritch Charm I: spent 25 Abyss and 25% of the piece's durability. The next upgrade is 10 minutes away."),
            console.lines.toString());
        assertEquals(11.5f, p.method_6032(), 1e-4);
    }

    @Test @Order(2)
    void boardShowsTheMoonsOwnCost() throws Exception {
        console.run("/eldritch menu");
        for (int i = 0; i < 5; i++) console.tick();
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton("m4-c-growth-b").entities().get(0), null);
        // The caption's text, as its text display shows it.
        Field text = Piece.class.getDeclaredField("text");
        text.setAccessible(true);
        Piece caption = WorldMenus.get(p).piece("creature-caption");
        assertEquals("MOON \u00b7 THE DROWNED MOON \u00b7 200 ABYSS", ((class_2561) text.get(caption)).getString());
    }

    @Test @Order(3)
    void risenMoonTellsAPlayerWhoWalksInLater() {
        // Joining within reach of a moon is answered at once; a player who joins far off and walks in waits for the snapshots.
        class_3222 alex = console.join("Alex", 0);
        console.player = p;
        alex.method_5808(300, 64, 0, 0, 0);
        for (int i = 0; i < 20; i++) console.tick();
        Wire.SENT.clear();
        alex.method_5808(0, 64, 8, 0, 0);
        for (int i = 0; i < 20; i++) console.tick();
        assertTrue(Wire.SENT.stream().anyMatch(s -> s.player() == alex && s.channel().equals(CthulhuNet.DOMAIN)));
    }

    @Test @Order(4)
    void frenzyIsCastThroughFrenzyBalance() {
        console.run("/eldritch admin end");
        p.method_5808(0, 64, 0, 180, 0);
        p.method_6033(20f);
        console.run("/eldritch admin abyss 0");
        console.run("/eldritch piranha");
        assertEquals(8, CthPiranhas.countFor(p.method_5667()));
        assertEquals(16.5f, p.method_6032(), 1e-4);
        console.run("/eldritch piranha");
        assertEquals("[chat] FRENZY RESTS: 5s", last());
    }
}
