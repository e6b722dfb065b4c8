// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_304 {
    private String translationKey = "";
    private String field_1659 = "";
    /** The bound key's code; -1 is unbound. */
    private int code = -1;
    private boolean pressed;
    public boolean method_1415() { return code == -1; }
    public String method_1423() { return field_1659; }
    public String method_1431() { return translationKey; }
    public boolean method_1434() { return pressed; }
    /** The stand-in has no keyboard, so no press waits to be taken. */
    public boolean method_1436() { return false; }
    public class_2561 method_16007() { return method_1415() ? class_2561.method_43471("key.keyboard.unknown") : class_2561.method_43470(keyName(code)); }
    public void method_23481(boolean a0) { pressed = a0; }
    public class_304() {}
    public class_304(String a0, class_3675.class_307 a1, int a2, String a3) { translationKey = a0; code = a2; field_1659 = a3; }
    public class_304(String a0, int a1, String a2) { translationKey = a0; code = a1; field_1659 = a2; }
    private static String keyName(int code) {
        return code >= 32 && code < 127 ? String.valueOf((char) code) : "key " + code;
    }
}
