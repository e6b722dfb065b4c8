/*
 * Opens two world-menu pages in a console started with true, then checks the GeckoLib model ids
 * their item displays carry. drawModels ticks the server and walks the player's open menu pieces.
 * For each model item it checks that the model, animation and texture files resolve in the
 * client's resources, and that rendering raises GeoDraw's draw count by one. The pouch page must
 * show only the pouch model, and the Eldritch board must show exactly eight shards and six other
 * fx models. Pressing the growth button must then bring in the level-bar model.
 */
package dev.prince.grimwake.geo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.geo.GeoKit;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.reanimgear.PouchStore;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Reanimator's pouch page and the Child of Cthulhu's doorway board draw their GeckoLib models from the shipped files. */
class PageModelsClientTest {
    @TempDir Path run;

    @Test
    void pouchAndDoorwayPagesFindTheirFilesAndDrawTheirModels() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        // Puts one entry, a stack with an empty compound, into Steve's pouch bag before the page
        // is opened.
        PouchStore.get(console.server).bag(p.method_5667()).items.add(new PouchStore.Entry(UUID.randomUUID(),
                new class_1799(class_1802.field_8371).method_7953(new class_2487()), "test", 0));
        console.run("/grimwake_reanimgear pouch");
        assertEquals(Set.of("grimwake_reborn:reanimator/gear_pouch"), drawModels(console, p));

        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = CthulhuOrigin.ID;
        c.confirmed = true;
        console.run("/eldritch menu");
        Set<String> board = drawModels(console, p);
        for (String art : new String[] {"drain", "piranha", "roar", "moon", "bubble", "drown", "warp", "well"})
            assertTrue(board.remove("grimwake_reborn:fx/cthulhu_shard_" + art), art);
        assertEquals(Set.of("grimwake_reborn:fx/cth_portal", "grimwake_reborn:fx/cth_portal_rays", "grimwake_reborn:fx/cth_portal_heart",
                "grimwake_reborn:fx/cth_portal_rim", "grimwake_reborn:fx/cth_sliver", "grimwake_reborn:fx/cthulhu_maw_sigil"), board);
        // The growth chip turns the board to the level bars.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
                WorldMenus.get(p).findButton("m4-c-growth-b").entities().get(0), null);
        assertTrue(drawModels(console, p).contains("grimwake_reborn:fx/cth_bar"));
    }

    /** Draws every geo model item of the open page as the game draws an item display; each one's files are found and it draws. */
    private static Set<String> drawModels(Console console, class_3222 p) {
        // Ticks three times first so the open page's pieces are in place when they are read.
        for (int i = 0; i < 3; i++) console.tick();
        BuiltinItemRendererRegistry.DynamicItemRenderer renderer = BuiltinItemRendererRegistry.INSTANCE.get(GeoKit.MODEL_ITEM);
        Set<String> models = new TreeSet<>();
        for (Piece piece : WorldMenus.get(p).pieces()) {
            // Only item display entities are checked; any other kind of piece is skipped.
            if (!(piece.entity() instanceof class_8113.class_8122 display)) continue;
            class_1799 stack = display.method_48900();
            if (stack.method_7909() != GeoKit.MODEL_ITEM) continue;
            // The model id is parsed from the stack's GeoModel string tag.
            class_2960 id = class_2960.method_12829(stack.method_7969().method_10558("GeoModel"));
            GeoModels.Asset asset = GeoModels.asset(id);
            for (class_2960 file : new class_2960[] {asset.model(), asset.animation(), asset.texture()})
                assertTrue(console.minecraft.method_1478().method_14486(file).isPresent(), file.toString());
            long before = GeoDraw.drawsForTests(id);
            // Renders into a buffer that ignores every vertex, since only the draw count is
            // checked.
            renderer.render(stack, class_811.field_4319, new class_4587(), layer -> new class_4588() {}, 0xF000F0, 0);
            assertEquals(before + 1, GeoDraw.drawsForTests(id), id.toString());
            models.add(id.toString());
        }
        // A sorted set of every model id drawn on the page.
        return models;
    }
}
