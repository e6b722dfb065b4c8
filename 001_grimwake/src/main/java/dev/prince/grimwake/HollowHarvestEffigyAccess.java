/*
 * Declares an empty marker interface with no methods or constants.
 */
package dev.prince.grimwake;

public interface HollowHarvestEffigyAccess {}
