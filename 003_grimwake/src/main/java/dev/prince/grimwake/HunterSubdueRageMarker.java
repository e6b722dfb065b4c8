/*
 * Accessor pair for reading and setting a subdue-enraged flag on implementing objects.
 */
package dev.prince.grimwake;

public interface HunterSubdueRageMarker {
	boolean grimwake$subdueEnraged();
	void grimwake$subdueEnraged(boolean enraged);
}
