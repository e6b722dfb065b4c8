/*
 * Covers both directions of the origin menu. The /grimwake menu command makes the server send a
 * sync packet, which opens the chooser on the snapshot it carries. Button presses and
 * GrimwakeClient.request send picks back, and the server's reply lands in
 * GrimwakeClient.snapshot.message(). One console and one player serve all four tests. That shared
 * state carries over, such as a confirmed character or the lich lock, so assertions check only
 * what the test itself set.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.Grimwake;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side of the origin menu: the server's sync opens the chooser, and a pick in it goes back to the server. */
class OriginMenuClientTest {
    /**
     * Static so the static start method can use it. All four tests share one world in it.
     */
    @TempDir static Path run;
    /**
     * Shared console. Its output, open screen and the player's stored character carry across
     * tests.
     */
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
    }

    /**
     * Does not close a screen already open. The chooser that the sync opens replaces it.
     */
    private static OriginScreen openMenu() {
        console.run("/grimwake menu");
        return assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
    }

    /**
     * Reads every widget's label. Any widget that is not a class_339 fails the cast.
     */
    private static List<String> labels(OriginScreen screen) {
        return screen.method_25396().stream().map(w -> ((class_339) w).method_25369().getString()).toList();
    }

    /** Presses the button whose label starts so, as a click on it does; the ticks let the server's request gate pass. */
    private static void press(OriginScreen screen, String label) {
        // Three ticks before each press, so the request that the press sends is not refused by the
        // server's request gate.
        for (int i = 0; i < 3; i++) console.tick();
        for (var w : screen.method_25396())
            if (((class_339) w).method_25369().getString().startsWith(label)) { ((class_4185) w).method_25306(); return; }
        // The failure lists every label, so a renamed or missing button shows at once.
        throw new AssertionError("no " + label + " in " + labels(screen));
    }

    @Test
    void menuCommandOpensTheChooserOnTheSyncedSnapshot() {
        OriginScreen screen = openMenu();
        // The newest output line must be the sync packet's log entry to Steve. So the command
        // reaches the client through that packet.
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[packet grimwake_reborn:sync -> Steve, "), console.lines.toString());
        assertEquals("Origins: Races & Bloodlines", screen.method_25440().getString());
        // Keeps only labels that start with a digit and a space: the three step headers, in order.
        assertEquals(List.of("1 ORIGIN", "2 RACE", "3 BLOODLINE"), labels(screen).stream().filter(l -> l.matches("\\d .*")).toList());
        // The wheel's cards are the snapshot's origins.
        assertTrue(GrimwakeClient.snapshot.catalog().origins().stream().anyMatch(o -> o.id().equals("hunter:hunter")));
        assertTrue(labels(screen).contains("Hunter"), labels(screen).toString());
    }

    @Test
    void pickReachesSelectAndItsConfirmationClosesTheChooser() {
        OriginScreen screen = openMenu();
        // Three steps, each a card and then NEXT: origin Hunter, race Human, bloodline Human. The
        // last NEXT sends the select request.
        press(screen, "Hunter");
        press(screen, "NEXT");
        press(screen, "Human");
        press(screen, "NEXT");
        press(screen, "Human");
        press(screen, "NEXT");
        // The reply comes back as the snapshot's message.
        assertEquals("Character confirmed and locked. Use an Origin Orb to choose again.", GrimwakeClient.snapshot.message());
        CharacterStore.Character character = CharacterStore.get(console.server).player(console.player.method_5667());
        assertEquals("hunter:hunter", character.origin);
        assertTrue(character.confirmed);
        // A confirmed pick closes the chooser, so no screen is left open.
        assertNull(console.minecraft.field_1755);
    }

    @Test
    void refusedPickComesBackAsTheMessageOfTheOpenChooser() {
        // Locks lich:lich before the request, so the server must refuse it.
        console.run("/grimwake lock \"lich:lich\" true");
        assertEquals("[chat] Origin availability updated.", console.lines.get(console.lines.size() - 1));
        OriginScreen screen = openMenu();
        // The request below bypasses press, so it runs the three gate ticks itself.
        for (int i = 0; i < 3; i++) console.tick();
        GrimwakeClient.request("select", "lich:lich", "human", false);
        assertEquals("This origin is locked by the server.", GrimwakeClient.snapshot.message());
        // A refusal keeps the same chooser open and only changes its message.
        assertSame(screen, console.minecraft.field_1755);
        // Checks only that lich was not stored, because an earlier test may already have set
        // another origin.
        assertNotEquals("lich:lich", CharacterStore.get(console.server).player(console.player.method_5667()).origin);
    }

    @Test
    void malformedSyncKeepsTheSnapshotAndTheChooser() {
        OriginScreen screen = openMenu();
        var before = GrimwakeClient.snapshot;
        class_2540 buf = PacketByteBufs.create();
        // A true flag followed by text that is not a catalog gives a sync that cannot be read.
        buf.writeBoolean(true);
        buf.method_10814("not a catalog");
        ServerPlayNetworking.send(console.player, Grimwake.SYNC, buf);
        // The unreadable sync must leave the old snapshot object and the open chooser exactly as
        // they were.
        assertSame(before, GrimwakeClient.snapshot);
        assertSame(screen, console.minecraft.field_1755);
    }
}
