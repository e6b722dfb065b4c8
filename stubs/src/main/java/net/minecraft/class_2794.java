// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A chunk generator: it holds the biome source of its world. */
public class class_2794 {
    private final class_1966 biomeSource;
    public class_1966 method_12098() { return biomeSource; }
    /** Finding a structure is world generation, which the stand-in does not do: none is found. */
    public com.mojang.datafixers.util.Pair<class_2338, class_6880<class_3195>> method_12103(class_3218 a0, class_6885<class_3195> a1, class_2338 a2, int a3, boolean a4) { return null; }
    public class_2794() { this(new class_1966()); }
    public class_2794(class_1966 biomeSource) { this.biomeSource = biomeSource; }
}
