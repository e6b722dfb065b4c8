// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The game's armour materials, each with the name its armour is known by. */
public enum class_1740 implements class_1741 {
    field_21977("netherite"), field_7887("chainmail"), field_7889("diamond"), field_7890("turtle"), field_7892("iron"),
    field_7895("gold"), field_7897("leather");
    private final String name;
    class_1740(String name) { this.name = name; }
    @Override public String method_7694() { return name; }
}
