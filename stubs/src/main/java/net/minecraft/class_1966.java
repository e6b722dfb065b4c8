// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A biome source: the biomes it places. */
public class class_1966 {
    private final java.util.Set<class_6880<class_1959>> biomes;
    public java.util.Set<class_6880<class_1959>> method_28443() { return biomes; }
    public class_1966() { this(java.util.Set.of()); }
    public class_1966(java.util.Set<class_6880<class_1959>> biomes) { this.biomes = biomes; }
}
