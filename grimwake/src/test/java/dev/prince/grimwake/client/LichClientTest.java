/*
 * Runs the Lich commands and the Darkness Rain from a client console. One console and one joined
 * player, p, are shared by both tests. The tests read the console output and a client renderer
 * counter.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_269;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lich's commands and the Darkness Rain, from a client console as single player runs them. */
class LichClientTest {
    @TempDir static Path run;
    static Console console;
    /**
     * Shared by both tests. Its name is the score holder for li.theme.
     */
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        p = console.join("Steve", 4);
    }

    @Test
    void carriersRunsUnderTheLichRootAndItsHelpListsIt() {
        // The reply must begin with the shoulder spirits status. On failure, the message shows the
        // whole output.
        console.run("/lich carriers");
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[chat] Your two shoulder spirits are ON"),
            console.lines.toString());
        console.run("/lich help");
        // The help line must match exactly, including its two-space indent and the double spaces
        // before the text.
        assertTrue(console.lines.contains("[chat]   /lich carriers  your shoulder spirits: on, off or their shape"),
            console.lines.toString());
    }

    @Test
    void darknessRainShowsTheServersThemeOnTheClient() {
        class_269 board = console.server.method_3845();
        // Sets p's li.theme to 3 on the server's board before the rain starts, so the rain carries
        // that theme.
        board.method_1180(p.method_5820(), board.method_1168("li.theme", null, null, null)).method_1128(3);
        console.run("/grimwake lich rain");
        // The action bar line appears as soon as the command runs.
        assertEquals("[action bar] Her blades gather overhead.", console.lines.get(console.lines.size() - 1));
        // After twelve ticks the client's renderer must hold theme 3, the value set on the server.
        console.run("tick 12");
        assertEquals(3, LichRainRenderer.themeForTests());
    }
}
