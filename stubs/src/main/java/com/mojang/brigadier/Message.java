// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier;

/** A text shown to the user, such as an error. */
public interface Message {
    String getString();
}
