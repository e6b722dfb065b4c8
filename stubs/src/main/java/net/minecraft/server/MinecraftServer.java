// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft.server;

import net.minecraft.*;

public class MinecraftServer extends class_1255<Runnable> implements class_2165 {
    public boolean method_3723(boolean a0, boolean a1, boolean a2) { return false; }
    public net.minecraft.class_2170 method_3734() { return null; }
    public Iterable<class_3218> method_3738() { return null; }
    public net.minecraft.class_2168 method_3739() { return null; }
    public net.minecraft.class_2991 method_3740() { return null; }
    public java.io.File method_3758(String a0) { return null; }
    public net.minecraft.class_3324 method_3760() { return null; }
    public net.minecraft.class_1863 method_3772() { return null; }
    public int method_3780() { return 0; }
    public net.minecraft.class_3312 method_3793() { return null; }
    public boolean method_3816() { return false; }
    public net.minecraft.class_2995 method_3845() { return null; }
    public net.minecraft.class_3218 method_3847(net.minecraft.class_5321 a0) { return null; }
    public net.minecraft.class_2989 method_3851() { return null; }
    public boolean method_3852() { return false; }
    public net.minecraft.class_60 method_3857() { return null; }
    public boolean method_19466(com.mojang.authlib.GameProfile a0) { return false; }
    public net.minecraft.class_4565 method_22827() { return null; }
    public java.nio.file.Path method_27050(net.minecraft.class_5218 a0) { return null; }
    public net.minecraft.class_3218 method_30002() { return null; }
    public net.minecraft.class_5455.class_6890 method_30611() { return null; }
    public net.minecraft.class_3300 method_34864() { return null; }
    public com.mojang.authlib.GameProfile method_43824() { return null; }
    public MinecraftServer() {}
}
