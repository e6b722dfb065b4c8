/*
 * Gets the renderer registered for the Gluttony page item in a console started with true. It
 * renders a page twice into a buffer that records each vertex colour as a packed RGB int. A page
 * with no gl_sign data draws nothing. Once the sign holds theme 3 and one card, the render must
 * give four slate vertices for the deck, then four cardGlass vertices for the card, in that order.
 */
package dev.prince.grimwake.gluttonysign.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.prince.grimwake.gluttonysign.GluttonySign;
import dev.prince.grimwake.gluttonysign.GluttonySignStyle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Gluttony page item's renderer, registered by the client start, draws the panel its gl_sign carries. */
class GluttonySignClientTest {
    @TempDir Path run;

    @Test
    void pageRendererDrawsTheCardsOfItsGlSignInTheThemesPalette() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        BuiltinItemRendererRegistry.DynamicItemRenderer renderer = BuiltinItemRendererRegistry.INSTANCE.get(GluttonySign.item());
        assertNotNull(renderer);
        // The vertex colours the game's buffer receives.
        List<Integer> colors = new ArrayList<>();
        class_4588 buffer = new class_4588() {
            // Packs the colour as r<<16 | g<<8 | b and drops alpha; for example, 10, 20, 30 gives
            // 0x0A141E. The palette values compared below must match in that RGB form.
            public class_4588 method_1336(int r, int g, int b, int a) { colors.add(r << 16 | g << 8 | b); return this; }
        };
        class_1799 page = new class_1799(GluttonySign.item());
        renderer.render(page, class_811.field_4319, new class_4587(), layer -> buffer, 0xF000F0, 0);
        // A bare page has no sign data yet, so nothing reaches the buffer.
        assertEquals(List.of(), colors);

        class_2487 sign = page.method_7911(GluttonySign.NBT), card = new class_2487();
        sign.method_10569("theme", 3);
        card.method_10548("x", 120); card.method_10548("y", 90); card.method_10548("w", 60); card.method_10548("h", 40);
        class_2499 cards = new class_2499();
        cards.add(card);
        sign.method_10566("cards", cards);
        renderer.render(page, class_811.field_4319, new class_4587(), layer -> buffer, 0xF000F0, 0);
        // The deck, then the card, each a quad in the colours of theme 3.
        GluttonySignStyle.Palette palette = GluttonySignStyle.palette(3);
        assertEquals(List.of(palette.slate(), palette.slate(), palette.slate(), palette.slate(),
                palette.cardGlass(), palette.cardGlass(), palette.cardGlass(), palette.cardGlass()), colors);
        assertEquals(1, GluttonySignClient.drawsForTests());
    }
}
