package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3222;
import net.minecraft.class_6335;
import net.minecraft.class_8150;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Beelzebub's menu pick with an anchor and no eye marker: the look from the player's eyes lands on the button in view. */
class BeelzebubMenuPickTest {
    @TempDir Path run;

    @Test
    void pickWithOnlyTheAnchorLandsOnTheTappedChoice() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        p.method_5808(0.5, 64, 0.5, 0, 0);
        // The menu's pack spawns the anchor at the player's feet and two buttons on the page ahead, and scores them.
        class_269 board = console.server.method_3845();
        score(board, "Steve", "ro.id", 5);
        score(board, "Steve", "ro.uigen", 2);
        class_6335 anchor = new class_6335(class_1299.field_33456, p.method_51469());
        anchor.method_5808(0.5, 64, 0.5, 0, 0);
        anchor.method_5780("ro.anchor");
        spawn(board, anchor, 0);
        spawn(board, button(p, 0.5), 3);
        spawn(board, button(p, 1.5), 7);
        score(board, "#choice", "ro.tmp", 0);

        console.run("/grimwake_beel_menu pick");
        assertEquals(3, board.method_1180("#choice", board.method_1170("ro.tmp")).method_1126());
    }

    /** A half-block button at eye height, 2.24 ahead of the player, at the given x. */
    private static class_8150 button(class_3222 p, double x) {
        class_8150 button = new class_8150(class_1299.field_42623, p.method_51469());
        class_2487 size = new class_2487();
        size.method_10548("width", 0.5f);
        size.method_10548("height", 0.5f);
        button.method_5651(size);
        button.method_5808(x, 64 + 1.62 - 0.25, 0.5 + 2.24, 0, 0);
        button.method_5780("ro.button");
        return button;
    }

    private static void spawn(class_269 board, class_1297 e, int choice) {
        e.method_37908().method_8649(e);
        score(board, e.method_5820(), "ro.owner", 5);
        score(board, e.method_5820(), "ro.uigen", 2);
        score(board, e.method_5820(), "ro.choice", choice);
    }

    private static void score(class_269 board, String holder, String name, int value) {
        var objective = board.method_1170(name);
        if (objective == null) objective = board.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
        board.method_1180(holder, objective).method_1128(value);
    }
}
