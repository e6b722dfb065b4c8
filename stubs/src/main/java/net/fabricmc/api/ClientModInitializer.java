// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
