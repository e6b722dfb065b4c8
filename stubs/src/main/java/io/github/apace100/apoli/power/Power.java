// Stand-in for building and running the mod here: a plain replacement of Apoli, not its code.
package io.github.apace100.apoli.power;

/** A power held by an entity. */
public class Power {
    public boolean isActive() {
        return false;
    }
}
