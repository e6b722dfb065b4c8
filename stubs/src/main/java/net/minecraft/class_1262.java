// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1262 {
    /** Writes each non-empty stack, with its index under Slot, to a list under Items; gives the compound. */
    public static class_2487 method_5426(class_2487 a0, class_2371 a1) {
        class_2499 items = new class_2499();
        for (int i = 0; i < a1.size(); i++) {
            class_1799 stack = (class_1799) a1.get(i);
            if (stack.method_7960()) continue;
            class_2487 entry = new class_2487();
            entry.method_10567("Slot", (byte) i);
            items.add(stack.method_7953(entry));
        }
        a0.method_10566("Items", items);
        return a0;
    }
    /** Reads the stacks under Items back into their slots; entries outside the list are skipped. */
    @SuppressWarnings("unchecked")
    public static void method_5429(class_2487 a0, class_2371 a1) {
        class_2499 items = a0.method_10554("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            class_2487 entry = items.method_10602(i);
            int slot = entry.method_10571("Slot") & 255;
            if (slot < a1.size()) a1.set(slot, class_1799.method_7915(entry));
        }
    }
    public class_1262() {}
}
