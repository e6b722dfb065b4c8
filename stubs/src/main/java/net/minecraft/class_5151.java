// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5151 {
    default class_1304 method_7685() { return class_1304.values().length > 0 ? class_1304.values()[0] : null; }
}
