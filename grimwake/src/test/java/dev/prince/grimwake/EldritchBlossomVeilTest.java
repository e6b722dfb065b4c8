/*
 * Starts the console with true as its first argument, builds an Eldritch character by hand in both
 * CharacterStore and EldritchStore, and sends the origin's INPUT packet through the client
 * networking API. Action 5 is answered by the blossom's message and a drop in blood; action 1 is
 * refused while field_10164 is at the player's block and accepted once field_10124 is put back
 * there. Each key waits on ticks, so the action bar lines are read only after the packet has been
 * processed.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The Eldritch keys: the Hemovorous Blossom where the aim ends, and the veil entered from open ground, not from lava. */
class EldritchBlossomVeilTest {
    @TempDir Path run;

    @Test
    void blossomSpendsIchorAndTheVeilOpens() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        EldritchOrigin.setModsForTests(true, null);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = EldritchOrigin.ID;
        c.confirmed = true;
        c.eldritchKey = true;
        // Blood starts at exactly 100 so the blossom's cost can be read off: the later assertion
        // of 72 means one use spent 28.
        EldritchStore.get(console.server).player(p.method_5667()).blood = 100;
        p.method_5808(0.5, 64, 0.5, 0, 45);

        key(console, 5);
        assertTrue(console.lines.contains("[action bar] The blossom drinks only from living enemies. Lured prey bleed twice as hard. Roots last six seconds."), console.lines.toString());
        assertEquals(72, EldritchStore.get(console.server).player(p.method_5667()).blood);
        // Not from lava: the veil is entered only from an open, safe space.
        p.method_51469().method_8501(new class_2338(0, 64, 0), class_2246.field_10164.method_9564());
        key(console, 1);
        assertTrue(console.lines.contains("[action bar] Enter the veil from an open, safe space."), console.lines.toString());
        // Putting field_10124 back at the same block is the only change between the refused
        // attempt and the accepted one.
        p.method_51469().method_8501(new class_2338(0, 64, 0), class_2246.field_10124.method_9564());
        key(console, 1);
        assertTrue(console.lines.contains("[action bar] Veil open. Jump rises; crouch descends. Your sight contracts."), console.lines.toString());
    }

    /**
     * Five ticks run before each packet and one after it, so the earlier key's effects settle and
     * the new packet has been handled by the time the caller reads console.lines.
     */
    private static void key(Console console, int action) {
        for (int i = 0; i < 5; i++) console.tick();
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(action);
        ClientPlayNetworking.send(EldritchOrigin.INPUT, buf);
        console.tick();
    }
}
