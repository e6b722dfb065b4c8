// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_5944 implements AutoCloseable {
    public class_284 method_34582(String a0) { return null; }
    public void close() {}
    public class_5944() {}
    public class_5944(class_5912 a0, String a1, class_293 a2) throws java.io.IOException {}
}
