// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_638 extends class_1937 {
    public Iterable<class_1297> method_18112() { return java.util.List.of(); }
    public float method_23783(float a0) { return 0f; }
    public java.util.List<class_742> method_18456() {
        java.util.List<class_742> players = new java.util.ArrayList<>();
        for (class_1297 e : entities()) if (e instanceof class_742 p) players.add(p);
        return players;
    }
    public class_638() {}
}
