// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_8109 {
    /** A source of the damage type under the key, the entity as both its direct source and its attacker. */
    public class_1282 method_48796(class_5321 a0, class_1297 a1) { return new class_1282(type(a0), a1); }
    /** A source of the damage type under the key, with its direct source and its attacker. */
    public class_1282 method_48797(class_5321 a0, class_1297 a1, class_1297 a2) { return new class_1282(type(a0), a1, a2); }
    public class_1282 method_48800(class_1297 a0, class_1309 a1) { return new class_1282(null, a0, a1); }
    /** The player's attack: the damage type registered as the player attack, the player as its source. */
    public class_1282 method_48802(class_1657 a0) { return new class_1282(type(class_8111.field_42320), a0); }
    /** An arrow's hit: the arrow damage type, the arrow as its direct source and its shooter as the attacker. */
    public class_1282 method_48811(class_1297 a0, class_1297 a1) { return method_48797(class_8111.field_42321, a0, a1); }
    public class_1282 method_48812(class_1309 a0) { return new class_1282(null, a0); }
    public class_1282 method_48815(class_1297 a0, class_1297 a1) { return new class_1282(null, a0, a1); }
    public class_1282 method_48824() { return new class_1282(null, null); }
    public class_1282 method_48831() { return new class_1282(null, null); }
    public class_8109() {}

    /** The registered damage type entry under the key, from the stand-in's registries that hold the game's damage types;
        a key with no damage type throws, as the game's lookup does. */
    private static class_6880<class_8110> type(class_5321<class_8110> key) {
        return class_5455.STAND_IN.<class_8110>method_30530(class_7924.field_42534).method_40290(key);
    }
}
