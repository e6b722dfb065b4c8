package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.Grimwake;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chooser's wheel order and its View Profile, as a player clicks through them. */
class OriginChooserClientTest {
    @TempDir static Path run;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
    }

    /** Presses the button whose label starts so; the ticks let the server's request gate pass. */
    private static void press(OriginScreen screen, String label) {
        for (int i = 0; i < 3; i++) console.tick();
        for (var w : screen.method_25396())
            if (((class_339) w).method_25369().getString().startsWith(label)) { ((class_4185) w).method_25306(); return; }
        throw new AssertionError("no " + label);
    }

    /** Two frames: the first asks the server for the origin's abilities, the second lays them out. */
    private static void frames(OriginScreen screen) {
        screen.method_25394(new class_332(), 0, 0, 0);
        console.tick();
        screen.method_25394(new class_332(), 0, 0, 0);
    }

    /** Opens the chooser afresh, closing one left open as the player would. */
    private static OriginScreen openMenu() {
        if (console.minecraft.field_1755 != null) console.minecraft.field_1755.method_25419();
        console.run("/grimwake menu");
        return assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
    }

    @Test
    void wheelPinsEldritchFirst() {
        OriginScreen screen = openMenu();
        var labels = screen.method_25396().stream().map(w -> ((class_339) w).method_25369().getString()).toList();
        // The catalog lists Hunter before Eldritch; the wheel turns that round.
        assertTrue(labels.indexOf("Eldritch") >= 0 && labels.indexOf("Eldritch") < labels.indexOf("Hunter"), labels.toString());
    }

    @Test
    void profileFoldsAnAbilityRowAndTheWholeOriginOnClicks() {
        // The server's answer for an origin with two abilities, as Origins gives it.
        class_2540 details = PacketByteBufs.create();
        details.method_10814("hunter:hunter");
        details.method_10814("{\"text\":\"A tracker of beasts and monsters.\"}");
        details.method_10804(2);
        for (String text : new String[] {"Tracker", "Follows tracks.", "Silver", "Hurts beasts."}) details.method_10814("{\"text\":\"" + text + "\"}");
        ServerPlayNetworking.send(console.player, Grimwake.DETAILS, details);
        OriginScreen screen = openMenu();
        press(screen, "Hunter");
        press(screen, "VIEW PROFILE");
        frames(screen);
        var rows = ProfileLayout.hitRegionsForTests(screen);
        // The first region is the origin's toggle, the next its first ability row.
        assertEquals(1, rows.get(0)[4]);
        int[] row = rows.get(1);
        assertEquals(0, row[4]);
        assertTrue(screen.method_25402(row[0] + 4, row[1] + 2, 0));
        assertEquals(1, ProfileLayout.collapsedForTests(screen));
        frames(screen);
        int[] header = ProfileLayout.hitRegionsForTests(screen).get(0);
        assertTrue(screen.method_25402(header[0] + 4, header[1] + 2, 0));
        assertEquals(2, ProfileLayout.collapsedForTests(screen));
    }
}
