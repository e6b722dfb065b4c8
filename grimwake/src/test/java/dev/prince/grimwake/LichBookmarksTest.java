package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lich's bookmarks: bind only on supported ground, recall beside a saved spot that got blocked; the sculk doorway's bookmark on the same ground. */
class LichBookmarksTest {
    @TempDir Path run;

    @Test
    void bindOnGroundAndRecallAroundAnObstruction() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "lich:lich";
        c.confirmed = true;
        p.method_5808(10.5, 64, 10.5, 0, 0);
        assertEquals("Stand at a safe, supported location before binding.", LichBookmarks.bind(p, 0));

        for (int x = 8; x <= 12; x++) for (int z = 8; z <= 12; z++) p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        assertEquals("Bookmark 1 bound. Recall is free; unbinding starts its one-hour cooldown.", LichBookmarks.bind(p, 0));

        // A block now stands where the bookmark was saved: the recall lands on the next free spot around it.
        p.method_51469().method_8501(new class_2338(10, 64, 10), class_2246.field_10009.method_9564());
        p.method_5808(100.5, 64, 100.5, 0, 0);
        assertEquals("Recalled bookmark 1. No health, experience or resource fee.", LichBookmarks.travel(p, 0));
        assertEquals(new class_2338(10, 65, 10), p.method_24515());

        // The sculk doorway's Overworld bookmark takes the same safe-ground check.
        c.origin = "royal_origins:sculk_initiate";
        assertEquals("Overworld bookmarked · 10, 65, 10. Select Overworld / Phantom, then walk through.", SculkDoorways.bookmarkOverworld(p));
    }
}
