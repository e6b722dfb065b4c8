/*
 * Tests Hunter's Arrowfall over a test server console. A joined player is made a confirmed hunter
 * and placed looking slightly downward. The test sends the weapon-art input once with no ground in
 * sight and expects the refusal message. It then lays a floor and sends the input again, expecting
 * the art to mark the ground.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hunter's weapon arts: Arrowfall on the ground looked at, refused when the aim finds no ground. */
class ArrowfallTest {
    @TempDir Path run;

    @Test
    void arrowfallMarksTheGroundInSight() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // Yaw 0 faces +z and pitch 10 looks down: from an eye height near 65.6, the look drops
        // about 2.6 blocks to y=63 within roughly 15 blocks, inside the floor laid below.
        p.method_5808(0.5, 64, 0.5, 0, 10);

        art(console, 0);
        assertTrue(console.lines.contains("[action bar] Aim at a visible, solid ground surface within 32 blocks."), console.lines.toString());
        // Lays a 13 by 21 layer at y=63, from x -6 to 6 and z 0 to 20, under the line of sight.
        for (int x = -6; x <= 6; x++) for (int z = 0; z <= 20; z++) p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        art(console, 0);
        assertTrue(console.lines.contains("[action bar] Arrowfall marked. Three waves incoming."), console.lines.toString());
    }

    /**
     * Ticks the server five times, then sends the art slot as a single byte on CombatArts.INPUT;
     * slot 0 is the one that answers with Arrowfall here.
     */
    private static void art(Console console, int slot) {
        for (int i = 0; i < 5; i++) console.tick();
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(slot);
        ClientPlayNetworking.send(CombatArts.INPUT, buf);
    }
}
