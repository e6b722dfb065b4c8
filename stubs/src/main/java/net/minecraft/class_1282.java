// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1282 {
    private class_1297 direct, attacker;
    private class_6880<class_8110> type;
    public class_1297 method_5526() { return direct; }
    public class_1297 method_5529() { return attacker; }
    /** In the tag when its damage type is. */
    public boolean method_48789(class_6862 a0) { return type != null && type.method_40220(a0); }
    /** The damage type: its entry's value. */
    public class_8110 method_48792() { return type == null ? null : type.comp_349(); }
    public class_6880<class_8110> method_48793() { return type; }
    /** Of the type when its damage type entry is registered under that key. */
    public boolean method_49708(class_5321 a0) { return type != null && type.method_40225(a0); }
    public class_1282() {}
    public class_1282(class_6880<class_8110> a0, class_1297 a1) { type = a0; direct = attacker = a1; }
    public class_1282(class_6880<class_8110> a0, class_1297 a1, class_1297 a2) { type = a0; direct = a1; attacker = a2; }
}
