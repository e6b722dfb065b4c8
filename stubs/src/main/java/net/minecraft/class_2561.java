// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_2561 extends class_5348, com.mojang.brigadier.Message {
    default java.util.List<class_2561> method_10855() { return null; }
    default class_2583 method_10866() { return null; }
    default class_5250 method_27661() { return null; }
    default class_5250 method_27662() { return null; }
    default class_5481 method_30937() { return null; }
    static class_5250 method_43470(String a0) { return null; }
    static class_5250 method_43471(String a0) { return null; }
    static class_5250 method_43472(String a0) { return null; }
    static class_5250 method_43473() { return null; }
    static class_5250 method_48321(String a0, String a1) { return null; }
    static class_5250 method_48322(String a0, String a1, Object... a2) { return null; }
    default String getString() { return null; }
    public static class class_2562 {
        public static String method_10867(class_2561 a0) { return null; }
        public static class_5250 method_10877(String a0) { return null; }
        public class_2562() {}
    }
}
