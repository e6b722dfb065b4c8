/*
 * Runs candle decay end to end on a server console. A lambda put under the royal_origins candle
 * key matches only players who carry the candle_born tag. Two players join, one is tagged, and the
 * server ticks. Then that player's cb.water score is raised to 1 and the server ticks again. The
 * test reads the first byte of each packet that Wire.SENT recorded on the CandleDecay channel.
 */
package dev.prince.grimwake.candledecay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_181;
import net.minecraft.class_2561;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_5341;
import net.minecraft.class_8488;
import net.minecraft.class_8490;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Candle decay from the console: the royal_origins candle predicate picks who decays, the scores how. */
class CandleDecayTest {
    /**
     * JUnit gives each run of the test a fresh directory, so no earlier world or config leaks in.
     */
    @TempDir Path run;

    @Test
    void candleBornPlayersAreSentUnlitThenDousedAndOthersStayLit() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        // The royal_origins data pack's predicate: candle-born players carry its tag.
        class_5341 candle = context -> context.method_296(class_181.field_1226).method_5752().contains("candle_born");
        // The lambda goes in before anyone joins, so it is already in place on the first tick that
        // decay runs.
        console.server.method_3857().put(new class_8488<>(class_8490.field_44496, new class_2960("royal_origins", "candle")), candle);
        class_3222 steve = console.join("Steve", 0);
        class_3222 alex = console.join("Alex", 0);
        // Only Steve gets the tag, so the lambda is true for him and false for Alex.
        steve.method_5780("candle_born");

        // The first five ticks give each player one packet, Steve 1 and Alex 0, in the order they
        // joined.
        console.run("tick 5");
        class_2995 board = console.server.method_3845();
        // This creates the cb.water objective and sets Steve's score to 1. The next five ticks
        // then send Steve 2.
        board.method_1180("Steve", board.method_1168("cb.water", class_274.field_1468, class_2561.method_43470("cb.water"),
                class_274.class_275.field_1472)).method_1128(1);
        console.run("tick 5");

        // The list must match exactly. Alex gets no packet in the second batch of ticks, so his
        // unchanged value is not sent again.
        assertEquals(List.of("Steve 1", "Alex 0", "Steve 2"), Wire.SENT.stream()
                .filter(s -> s.channel().equals(CandleDecay.PACKET))
                .map(s -> s.player().method_5820() + " " + s.bytes()[0]).toList());
        assertEquals(0, CandleDecay.stateForTests(alex));
    }
}
