// Stand-in for building and running the mod here: a plain replacement of LambDynamicLights, not its code.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

/** What LambDynamicLights hands its initializers. */
public interface DynamicLightsContext {
    DynamicLightBehaviorManager dynamicLightBehaviorManager();
}
