/*
 * Joins a hunter named Alex and a Hollow Harvest named Steve, both with characters confirmed by
 * hand, lays a field_10009 floor at y 63 from x -4 to 4 and z -1 to 12, and sends Hollow Harvest
 * input packets from Steve through Wire.toServer. Action 1 is sent first, before dread is raised
 * to 100; then actions 11, 2, 4 and 13 are each checked by the action bar line they produce. Alex
 * stands four blocks ahead on z, the player in view when the trade is offered.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hollow Harvest's aimed rites: the Decoy Scarecrow and the Lantern Sentry on the ground in sight, Moon Step to the eye, and a tarot trade offered to the player in view. */
class HollowHarvestAimTest {
    @TempDir Path run;

    @Test
    void scarecrowAndSentryOnAimedGroundMoonStepAndTradeToThePlayerInView() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Admin", 4);
        // The cap command runs from Admin before any Hollow Harvest character exists, as
        // HollowHarvestTest does for this side origin.
        console.run("/grimwake cap origin hollow_harvest:hollow_harvest -1");
        class_3222 other = console.join("Alex", 0);
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character a = CharacterStore.get(console.server).player(other.method_5667());
        a.origin = "hunter:hunter";
        a.confirmed = true;
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = HollowHarvestOrigin.ID;
        c.confirmed = true;
        // Action 1 goes out before dread is set; in HollowHarvestTest the same action awakens the
        // origin.
        input(console, p, 1);
        HollowHarvestStore.get(console.server).player(p.method_5667()).dread = 100;
        for (int x = -4; x <= 4; x++) for (int z = -1; z <= 12; z++) p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        p.method_5808(0.5, 64, 0.5, 0, 25);
        other.method_5808(0.5, 64, 4.5, 180, 0);

        input(console, p, 11);
        assertTrue(console.lines.contains("[action bar] A Decoy Scarecrow stands for 25 seconds. Five hits and it bursts into grave stakes. Invoke it again to swap."),
            console.lines.toString());
        // The Lantern Sentry's seed lands on the ground looked at and roots; Moon Step then reaches the eye.
        p.method_5808(0.5, 64, 0.5, 90, 30);
        input(console, p, 2);
        assertTrue(console.lines.contains("[action bar] A pumpkin seed arcs out; your Lantern Sentry takes root in a moment."), console.lines.toString());
        // Forty ticks give the seed time to land and root before the planted message is looked
        // for.
        for (int i = 0; i < 40; i++) console.tick();
        assertTrue(console.lines.contains("[action bar] Lantern Sentry planted. Its lure is awake."), console.lines.toString());
        input(console, p, 4);
        assertTrue(console.lines.contains("[action bar] Moon Step: a storm of seeds carries you to the eye."), console.lines.toString());
        // Steve is turned back toward Alex before action 13, so Alex is the player in view when
        // the tarot is offered.
        p.method_5808(0.5, 64, 0.5, 0, 0);
        input(console, p, 13);
        assertTrue(console.lines.contains("[action bar] Tarot offered to Alex. They must choose and consent."), console.lines.toString());
    }

    /**
     * Four ticks before each packet cover the origin's three-tick input spacing noted in
     * HollowHarvestTest, and one tick after lets it be handled.
     */
    private static void input(Console console, class_3222 p, int action) {
        for (int i = 0; i < 4; i++) console.tick();
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(action);
        Wire.toServer(p, HollowHarvestOrigin.INPUT, buf);
        console.tick();
    }
}
