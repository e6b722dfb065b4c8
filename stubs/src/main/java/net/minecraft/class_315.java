// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_315 {
    public class_5498 method_31044() { return class_5498.values().length > 0 ? class_5498.values()[0] : null; }
    public class_7172<Integer> method_41808() { return null; }
    public class_7172<Double> method_42453() { return null; }
    public class_7172<Double> method_42454() { return null; }
    public class_7172<class_4066> method_42475() { return null; }
    public class_7172<class_1659> method_42539() { return null; }
    public class_7172<Double> method_42546() { return null; }
    public class_7172<class_1306> method_42552() { return null; }
    public class_7172<Double> method_48580() { return null; }
    public class_7172<Double> method_48581() { return null; }
    public class_304 field_1832;
    public class_304[] field_1839;
    public boolean field_1842;
    public class_304 field_1849;
    public boolean field_1866;
    public class_304 field_1881;
    public class_304 field_1886;
    public class_304 field_1894;
    public class_304 field_1903;
    public class_304 field_1904;
    public class_304 field_1913;
    public class_315() {}
}
