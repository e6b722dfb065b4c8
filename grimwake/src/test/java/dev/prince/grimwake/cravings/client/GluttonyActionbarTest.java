/*
 * Checks the mod's action bar hook against a client run. It builds a client command dispatcher the
 * way joining does and captures command replies in a list. It then turns the Gluttony HUD off,
 * feeds a styled message straight into the mixin's handler and reads the result from its callback.
 * The order of steps matters: the handler is expected to cancel the message only while the HUD
 * mode is off, and to read its numbers into GluttonyHud.state.
 */
package dev.prince.grimwake.cravings.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import dev.prince.grimwake.cravings.mixin.GluttonyActionbarMixin;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The HUD's action bar hook: after /gluttonyhud off the origin's stats bar is read and hidden; classic shows it again. */
class GluttonyActionbarTest {
    @TempDir Path run;

    @Test
    void offHidesTheStatsBarAndReadsItsGlyphClassicShowsIt() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        // The client's command dispatcher, as the game builds it on joining.
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Firing the registration event fills the dispatcher with every client command the mod
        // registers, so "gluttonyhud" can be parsed below.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        List<String> feedback = new ArrayList<>();
        // Feedback and errors go into the same list, so a command that fails shows up in the
        // equality assertion instead of passing silently.
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(class_2561 message) { feedback.add(message.getString()); }
            public void sendError(class_2561 message) { feedback.add(message.getString()); }
            public class_310 getClient() { return console.minecraft; }
            public class_746 getPlayer() { return console.minecraft.field_1724; }
        };
        dispatcher.execute("gluttonyhud off", source);
        assertEquals(List.of("Gluttony HUD: off (the old action bar stays hidden too)."), feedback);

        // The message mirrors the origin's bar: one glyph in the rykard:stats font, followed by
        // plain text carrying the bonus.
        class_2561 bar = class_2561.method_43470("\uE805").method_10862(class_2583.field_24360.method_27704(new class_2960("rykard", "stats")))
                .method_10852(class_2561.method_43470(" +1.5 BONUS HP"));
        assertTrue(setOverlayMessage(bar).isCancelled());
        // After cancelling, the handler has parsed the bar: bonus100 stores the "+1.5" of the text
        // as 150, which is hundredths.
        assertEquals(5, GluttonyHud.state.full);
        assertEquals(150, GluttonyHud.state.bonus100);

        dispatcher.execute("gluttonyhud classic", source);
        // Once the mode is back on classic, the same message is let through.
        assertFalse(setOverlayMessage(bar).isCancelled());
    }

    /** What the patched class_329.method_1758 does first: call the mixin's handler with its callback. */
    private static CallbackInfo setOverlayMessage(class_2561 message) throws Exception {
        // The handler is private to the mixin, so it is found by name and signature and opened
        // with setAccessible.
        Method handler = GluttonyActionbarMixin.class.getDeclaredMethod("grimwake$gluttonyActionbar", class_2561.class, boolean.class, CallbackInfo.class);
        handler.setAccessible(true);
        // The callback is built as cancellable; without that flag, a cancel from the handler would
        // throw rather than mark the callback.
        CallbackInfo ci = new CallbackInfo("method_1758", true);
        // An anonymous subclass is used so the mixin type can be instantiated as the receiver of
        // the reflective call.
        handler.invoke(new GluttonyActionbarMixin() {}, message, false, ci);
        return ci;
    }
}
