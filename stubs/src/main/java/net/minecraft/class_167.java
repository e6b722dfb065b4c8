// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_167 {
    public Iterable<String> method_731() { return java.util.List.of(); }
    public Iterable<String> method_734() { return java.util.List.of(); }
    public class_178 method_737(String a0) { return null; }
    public boolean method_740() { return false; }
    public class_167() {}
}
