// Stand-in for building and running the mod here: a plain replacement of LambDynamicLights, not its code.
package dev.lambdaurora.lambdynlights.api;

/** The entry point LambDynamicLights calls on mods that add lights. */
public interface DynamicLightsInitializer {
    void onInitializeDynamicLights();

    void onInitializeDynamicLights(DynamicLightsContext context);
}
