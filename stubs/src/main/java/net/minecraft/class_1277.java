// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A simple inventory: its slots, as many as it was made with, and the listeners it tells when it changes. */
public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks;
    private final java.util.List<class_1265> listeners = new java.util.ArrayList<>();
    public void method_5489(class_1265 a0) { listeners.add(a0); }
    public int method_5439() { return stacks.size(); }
    public class_1799 method_5438(int a0) { return stacks.get(a0); }
    /** Takes the slot's stack out, leaving the slot empty. */
    public class_1799 method_5441(int a0) { class_1799 stack = stacks.get(a0); stacks.set(a0, class_1799.field_8037); return stack; }
    public void method_5447(int a0, class_1799 a1) { stacks.set(a0, a1); method_5431(); }
    public void method_5431() { for (class_1265 listener : listeners) listener.method_5453(this); }
    public class_1277() { this(0); }
    public class_1277(int a0) { stacks = class_2371.method_10213(a0, class_1799.field_8037); }
    /** Holds the given stacks, one a slot. */
    public class_1277(class_1799... a0) {
        this(a0.length);
        for (int i = 0; i < a0.length; i++) stacks.set(i, a0[i]);
    }
}
