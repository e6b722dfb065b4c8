// Stand-in for building and running the mod here: a plain replacement of LambDynamicLights, not its code.
package dev.lambdaurora.lambdynlights.api.behavior;

/** The custom light sources in the world. */
public interface DynamicLightBehaviorManager {
    void add(DynamicLightBehavior behavior);

    boolean remove(DynamicLightBehavior behavior);
}
