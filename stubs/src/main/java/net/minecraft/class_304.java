// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_304 {
    private String translationKey = "";
    private String field_1659 = "";
    /** The bound key's code; -1 is unbound. */
    private int code = -1;
    private boolean pressed;
    /** Presses not yet taken by {@link #method_1436}. */
    private int timesPressed;
    public boolean method_1415() { return code == -1; }
    public String method_1423() { return field_1659; }
    public String method_1431() { return translationKey; }
    public boolean method_1434() { return pressed; }
    /** Takes one waiting press, if any. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
    public class_2561 method_16007() { return method_1415() ? class_2561.method_43471("key.keyboard.unknown") : class_2561.method_43470(keyName(code)); }
    public void method_23481(boolean a0) { pressed = a0; }
    /** The host's keyboard: the key goes down and up once, leaving one press to be taken. */
    public void press() { timesPressed++; }
    public class_304() {}
    public class_304(String a0, class_3675.class_307 a1, int a2, String a3) { translationKey = a0; code = a2; field_1659 = a3; }
    public class_304(String a0, int a1, String a2) { translationKey = a0; code = a1; field_1659 = a2; }
    private static String keyName(int code) {
        return code >= 32 && code < 127 ? String.valueOf((char) code) : "key " + code;
    }
}
