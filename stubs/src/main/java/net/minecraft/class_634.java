// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_634 {
    public class_640 method_2871(java.util.UUID a0) { return null; }
    public com.mojang.authlib.GameProfile method_2879() { return null; }
    public java.util.Collection<class_640> method_2880() { return new java.util.ArrayList<>(); }
    public void method_45730(String a0) { }
    public class_634() {}
}
