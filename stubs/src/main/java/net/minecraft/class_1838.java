// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1838 {
    public class_1657 method_8036() { return null; }
    public class_2338 method_8037() { return null; }
    public class_2350 method_8038() { return class_2350.values().length > 0 ? class_2350.values()[0] : null; }
    public class_1799 method_8041() { return class_1799.field_8037; }
    public class_1937 method_8045() { return null; }
    public class_1268 method_20287() { return class_1268.values().length > 0 ? class_1268.values()[0] : null; }
    public class_1838() {}
}
