// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A named objective of a scoreboard. */
public class class_266 {
    private final String name;

    public class_266(String name) { this.name = name; }

    public String method_1113() { return name; }
    public class_266() { this(""); }
}
