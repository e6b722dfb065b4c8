/*
 * Sets up a hoarder with two stacks banked in the hoarder:work command storage and a container
 * item in inventory slot 0. It then exports once by command and once through the stash panel's
 * button. Either way the container must be placed at z 2 in front of the player, take the two
 * stacks in order, leave the bank list empty and be used up, which banked() checks.
 */
package dev.prince.grimwake.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exporting the stash: a carried container is placed two blocks ahead and takes the bank's stacks. */
class ContainerExportTest {
    @TempDir static Path run;
    static Console console;
    class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        // The hoarder pack's part: its functions run, and its init reports 1.
        console.server.method_3734().method_9235().register(LiteralArgumentBuilder.<class_2168>literal("function")
                .then(RequiredArgumentBuilder.<class_2168, String>argument("name", StringArgumentType.greedyString()).executes(ctx -> 1)));
    }

    /** A hoarder on a floor at x, facing south, carrying the container, with 10 iron ingots and 3 apples banked. */
    private void stash(String name, int x0, class_1792 container) {
        // Each test joins under its own name and builds at its own x (0 and 100), so the two
        // floors and placed containers stay apart in the shared world.
        p = console.join(name, 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hoarder:hoarder";
        c.confirmed = true;
        // A 7 by 7 floor at y 63 around x0 puts the player's feet at y 64 and keeps a floor under
        // the spot where the container is placed.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
            p.method_51469().method_8501(new class_2338(x0 + x, 63, z), class_2246.field_10009.method_9564());
        p.method_5808(x0 + 0.5, 64, 0.5, 0, 0);
        // Slot 0 is where banked() later expects the carried container to be gone.
        p.method_31548().method_5447(0, new class_1799(container));
        class_2499 items = new class_2499();
        // Each bank row holds the stack's tag under item and category 1, as row() builds it; the
        // 10-ingot row comes first, so it must end up in slot 0.
        items.add(row(new class_1799(class_1802.field_8620, 10)));
        items.add(row(new class_1799(class_1802.field_8279, 3)));
        class_2487 bank = new class_2487();
        bank.method_25927("owner", p.method_5667());
        bank.method_10566("items", items);
        class_2487 work = new class_2487();
        work.method_10566("bank", bank);
        // The whole compound replaces whatever hoarder:work held, so the bank holds just these two
        // rows when the export runs.
        console.server.method_22827().method_22547(new class_2960("hoarder", "work"), work);
    }

    @Test
    void exportCommandPlacesAChestTwoBlocksAheadWithTheBankStacks() {
        stash("Steve", 0, class_1802.field_8106);
        // One tick runs before the check, and the assert reads only the last console line.
        console.run("/grimwake_storage export 0");
        console.tick();
        assertEquals("[chat] Exported 2 stacks to your container. Overflow stays in your stash.", console.lines.get(console.lines.size() - 1));
        // The player stands at z 0.5 with yaw 0, so the chest must appear at z 2 on the player's
        // own y of 64.
        assertTrue(p.method_51469().method_8320(new class_2338(0, 64, 2)).method_27852(class_2246.field_10034));
        banked(new class_2338(0, 64, 2));
    }

    @Test
    void stashPanelExportPlacesTheShulkerBox() {
        stash("Alex", 100, class_1802.field_8545);
        console.run("/grimwake_storage open");
        // The panel's EXPORT button, right-clicked.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, UniversalStashMenu.buttonForTests(p, "export"), null);
        assertTrue(p.method_51469().method_8320(new class_2338(100, 64, 2)).method_27852(class_2246.field_10603));
        banked(new class_2338(100, 64, 2));
    }

    /** The container holds the two banked stacks, the bank is empty and the carried container is spent. */
    private void banked(class_2338 pos) {
        class_1263 box = (class_1263) p.method_51469().method_8321(pos);
        // The slot order follows the bank list: 10 of the first item in slot 0 and 3 in slot 1.
        assertEquals(10, box.method_5438(0).method_7947());
        assertTrue(box.method_5438(0).method_31574(class_1802.field_8620));
        assertEquals(3, box.method_5438(1).method_7947());
        // This reads the bank's items list back as compound tags (NBT type 10); an empty list
        // means every banked stack moved out.
        assertTrue(console.server.method_22827().method_22546(new class_2960("hoarder", "work")).method_10562("bank").method_10554("items", 10).isEmpty());
        // An empty slot 0 shows the carried container was used up in placing it.
        assertTrue(p.method_31548().method_5438(0).method_7960());
    }

    private static class_2487 row(class_1799 stack) {
        class_2487 row = new class_2487();
        row.method_10566("item", stack.method_7953(new class_2487()));
        row.method_10569("category", 1);
        return row;
    }
}
