/*
 * Mod entry point whose initialization only calls OriginCommands.init.
 */
package dev.prince.grimwake;

import net.fabricmc.api.ModInitializer;

public final class CommandGate implements ModInitializer {
    @Override
    public void onInitialize() {
        OriginCommands.init();
    }
}
