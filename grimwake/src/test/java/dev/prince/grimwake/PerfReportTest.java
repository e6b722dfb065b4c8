/*
 * Sends a client perf request after twenty ticks of a server with one joined player, then checks
 * the report the client received: positive tick and mod timings, one player, no arts, one entity,
 * and a top list naming only the player.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.client.Performance;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The anti-lag report: a client's perf request, answered from ServerTiming and the player's world. */
class PerfReportTest {
    @TempDir Path run;

    @Test
    void perfRequestSendsTheTimingsAndWorldReport() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 0);
        for (int i = 0; i < 20; i++) console.tick();

        // The request holds three strings and a boolean in that order, the action first. This
        // matches the action, the two empty fields and the false that the rescue test passes to
        // GrimwakeClient.request.
        class_2540 request = PacketByteBufs.create();
        request.method_10814("perf");
        request.method_10814("");
        request.method_10814("");
        request.writeBoolean(false);
        ClientPlayNetworking.send(Grimwake.REQUEST, request);

        // The report is read right after send, with no tick in between, so the test depends on the
        // answer having already arrived.
        Performance.ServerReport report = Performance.server;
        assertTrue(report.mspt() > 0 && report.grimwakeMs() > 0, report.toString());
        assertEquals(1, report.players());
        assertEquals(0, report.arts());
        assertEquals(1, report.entities());
        assertEquals(List.of("player 1"), report.top());
    }
}
