package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1531;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lich's divination: the atlas reads the structure families of the world's biomes, and a survey check records its tag's state. */
class LichDivinationTest {
    @TempDir Path run;

    @Test
    void atlasReadsAndSurveyCheckRecords() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "lich:lich";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);

        // No structure is registered here, so the reading finds no family and ends on its first turn.
        console.run("/lichatlas start");
        assertEquals("[chat] Divination reads 0 structure families from 0 mods in this dimension, the nearest of each within 2,000 blocks."
            + " The page updates when the reading is done.", console.lines.get(console.lines.size() - 1));
        console.run("tick 4");
        assertTrue(console.lines.contains("[chat] Divination complete: 0 sites in 0 mods within 2,000 blocks. Open the Divination page to read them."),
            console.lines.toString());
        // Back from the first page wraps to the last one, where the first row is picked.
        console.run("/lichatlas page -1");
        score(console.server.method_3845(), "#choice", "li.tmp", LichDivinationAtlas.CHOICE);
        console.run("/lichatlas select");
        assertTrue(console.lines.stream().noneMatch(line -> line.contains("unexpected error")), console.lines.toString());

        // A survey of the player's own, at one of its stands: the first reading's tag is not registered.
        class_269 board = console.server.method_3845();
        score(board, "Steve", "li.sstate", 1);
        score(board, "Steve", "li.id", 7);
        score(board, "#survey", "li.tmp", 7);
        class_1531 stand = new class_1531(class_1299.field_6131, p.method_51469());
        stand.method_5808(3.5, 64, 0.5, 0, 0);
        stand.method_5780("li.survey");
        p.method_51469().method_8649(stand);
        score(board, stand.method_5820(), "li.owner", 7);
        console.run("/lichdivination begin");
        console.run("/lichdivination marker");
        score(board, "Steve", "li.scan", 1);
        console.run("/lichdivination check lich:farsight_v");
        class_2487 record = console.server.method_22827().method_22546(new class_2960("lich", "survey22")).method_10554("readings", 10).method_10602(0);
        assertEquals("lich:farsight_v", record.method_10558("tag"));
        assertEquals("unregistered", record.method_10558("status"));
    }

    private static void score(class_269 board, String holder, String name, int value) {
        var objective = board.method_1170(name);
        if (objective == null) objective = board.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
        board.method_1180(holder, objective).method_1128(value);
    }
}
