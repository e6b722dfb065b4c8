package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.HollowHarvestArmory;
import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5272;
import net.minecraft.class_746;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client draws the Cinder Bow as the game pulls a bow: its model's pull follows the ticks of the draw. */
class HollowHarvestArmoryClientTest {
    @TempDir Path run;

    @Test
    void cinderBowModelPullFollowsTheDraw() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        class_746 self = console.minecraft.field_1724;
        class_1792 item = HollowHarvestArmory.weaponItem(5);
        class_1799 bow = new class_1799(item);
        self.method_6122(class_1268.field_5808, bow);
        self.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8107, 16));
        // The client's use of the bow starts the draw.
        item.method_7836(console.minecraft.field_1687, self, class_1268.field_5808);
        for (int i = 0; i < 10; i++) console.tick();
        assertEquals(1f, class_5272.method_27878(item, new class_2960("pulling")).call(bow, console.minecraft.field_1687, self, 0));
        // 10 ticks: f = 0.5, (0.25 + 1) / 3.
        assertEquals(1.25f / 3, class_5272.method_27878(item, new class_2960("pull")).call(bow, console.minecraft.field_1687, self, 0), 1e-6);
    }
}
