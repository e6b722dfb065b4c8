package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hunter menu's pick: with no menu of the player's in reach, the pick is a miss. */
class HunterMenuPickTest {
    @TempDir Path run;

    @Test
    void pickWithNoMenuInReachIsAMiss() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Steve", 2);
        class_269 board = console.server.method_3845();
        class_266 tmp = board.method_1168("ht.tmp", class_274.field_1468, class_2561.method_43470("ht.tmp"), class_274.class_275.field_1472);
        // A choice left over from an earlier pick.
        board.method_1180("#choice", tmp).method_1128(2472);

        console.run("/grimwake_hunter_menu pick");
        assertEquals(0, board.method_1180("#picked", tmp).method_1126());
    }
}
