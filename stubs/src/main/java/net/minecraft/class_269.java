// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_269 {
    public java.util.Collection<class_266> method_1151() { return null; }
    public void method_1155(String a0, class_266 a1) { }
    public class_268 method_1164(String a0) { return null; }
    public class_266 method_1165(String a0) { return null; }
    public class_266 method_1168(String a0, class_274 a1, class_2561 a2, class_274.class_275 a3) { return null; }
    public class_266 method_1170(String a0) { return null; }
    public class_267 method_1180(String a0, class_266 a1) { return null; }
    public boolean method_1183(String a0, class_266 a1) { return false; }
    public java.util.Collection<class_267> method_1184(class_266 a0) { return null; }
    public class_269() {}
}
