// Stand-in for building and running the mod here: a plain replacement of Apoli, not its code.
package io.github.apace100.apoli.power;

/** A power holding a whole number. */
public class VariableIntPower extends Power {
    public int getValue() {
        return 0;
    }
}
