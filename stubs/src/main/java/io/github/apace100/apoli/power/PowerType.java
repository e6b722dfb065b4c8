// Stand-in for building and running the mod here: a plain replacement of Apoli, not its code.
package io.github.apace100.apoli.power;

/** A registered kind of power. */
public class PowerType<T extends Power> {
}
