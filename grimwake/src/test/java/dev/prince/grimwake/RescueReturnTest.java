/*
 * Sends the Anti-Lag screen's requests through GrimwakeClient in order. Rescue is refused until
 * the origin is paused; after that it moves the player from a platform at 200, 70, 200 to spawn.
 * Return then brings the player back once, and a second return finds nothing saved. Finally the
 * Lich rescue command, run from below the world, lands on the spawn column as well.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.client.GrimwakeClient;
import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Anti-Lag screen's rescue and return requests, to the top of world spawn and back, and the lich's rescue from the void. */
class RescueReturnTest {
    @TempDir Path run;

    @Test
    void rescueMovesToSpawnAndReturnBringsBack() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        // Two 3 by 3 platforms are placed: one under spawn at y 63 and one at y 70 under the saved
        // spot, so both the rescue target and the return target stand on ground.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
            p.method_51469().method_8501(new class_2338(200 + x, 70, 200 + z), class_2246.field_10009.method_9564());
        }
        p.method_5808(200.5, 71, 200.5, 0, 0);

        assertEquals("Pause your origin first.", request(console, "rescue"));
        assertEquals("Race effects paused; Origins powers stay active.", request(console, "pause"));
        assertEquals("Moved to world spawn. Return is available when the saved location is safe and loaded.", request(console, "rescue"));
        // Position 0, 64, 0 is the first free block above the spawn platform at y 63.
        assertEquals(new class_2338(0, 64, 0), p.method_24515());
        // The return succeeds only because the platform at y 70 gives the saved spot 200, 71, 200
        // ground beneath it.
        assertEquals("Returned. Your origin is still paused.", request(console, "return"));
        assertEquals(new class_2338(200, 71, 200), p.method_24515());
        assertEquals("No return point is saved.", request(console, "return"));

        // The lich's rescue from below the world lands on top of the spawn column too.
        p.method_5808(50.5, -100, 50.5, 0, 0);
        console.run("/grimwake lich rescue");
        assertEquals(new class_2338(0, 64, 0), p.method_24515());
    }

    private static String request(Console console, String action) {
        // Three server ticks run before each request, and the answer is read from the client
        // snapshot right after sending, with no tick in between.
        for (int i = 0; i < 3; i++) console.tick();
        GrimwakeClient.request(action, "", "", false);
        return GrimwakeClient.snapshot.message();
    }
}
