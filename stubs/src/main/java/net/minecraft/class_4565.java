// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The command storage: one compound per id, empty until set. */
public class class_4565 {
    private final java.util.Map<class_2960, class_2487> storage = new java.util.LinkedHashMap<>();

    public java.util.stream.Stream<class_2960> method_22542() { return java.util.List.copyOf(storage.keySet()).stream(); }
    public class_2487 method_22546(class_2960 a0) { class_2487 nbt = storage.get(a0); return nbt == null ? new class_2487() : nbt; }
    public void method_22547(class_2960 a0, class_2487 a1) { storage.put(a0, a1); }
    public class_4565() {}
}
