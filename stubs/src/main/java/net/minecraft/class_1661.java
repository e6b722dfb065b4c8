// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A player's items: main slots 0-35 (0-8 the hotbar), armor 36-39 (feet to head), the off hand 40. */
public class class_1661 implements class_1263, class_1275 {
    public class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    public int field_7545;
    public class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);

    @SuppressWarnings("unchecked")
    private java.util.List<class_1799> list(int slot) {
        return slot < 36 ? field_7547 : slot < 40 ? field_7548 : field_7544;
    }

    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int method_5439() { return 41; }
    public class_1799 method_5438(int a0) { return a0 < 0 || a0 >= 41 ? class_1799.field_8037 : list(a0).get(index(a0)); }
    public void method_5447(int a0, class_1799 a1) { list(a0).set(index(a0), a1); }

    public class_1799 method_5434(int a0, int a1) {
        class_1799 stack = method_5438(a0);
        return stack.method_7960() || a1 <= 0 ? class_1799.field_8037 : stack.method_7971(a1);
    }

    public class_1799 method_5441(int a0) {
        class_1799 stack = method_5438(a0);
        method_5447(a0, class_1799.field_8037);
        return stack;
    }

    public int method_18861(class_1792 a0) {
        int count = 0;
        for (int i = 0; i < 41; i++) if (method_5438(i).method_7909() == a0) count += method_5438(i).method_7947();
        return count;
    }

    /** The stack in the selected hotbar slot. */
    public class_1799 method_7391() { return method_5438(field_7545); }

    /** Takes the very stack out of the slot that holds it. */
    public void method_7378(class_1799 a0) {
        for (int i = 0; i < 41; i++) if (method_5438(i) == a0) method_5447(i, class_1799.field_8037);
    }

    /** Puts the stack into the first empty main slot; false when there is none. */
    public boolean method_7394(class_1799 a0) {
        if (a0.method_7960()) return false;
        for (int i = 0; i < 36; i++) {
            if (method_5438(i).method_7960()) {
                method_5447(i, a0.method_7972());
                a0.method_7939(0);
                return true;
            }
        }
        return false;
    }

    /** Puts the stack into the inventory; what does not fit is lost here, as there is no ground to drop it on. */
    public void method_7398(class_1799 a0) { method_7394(a0); }

    public class_1661() {}
}
