/*
 * Starting a client run must leave a builtin item renderer registered for the Bestiary's creature
 * item.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start joins the Bestiary's creature renderer to the creature item. */
class CthulhuClientStartTest {
    @TempDir Path run;

    @Test
    void clientStartRegistersTheCreatureRenderer() throws Exception {
        // The check needs only start(); no player joins.
        new Console(true, run, line -> {}).start();
        assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(CthulhuBestiary.CREATURE));
    }
}
