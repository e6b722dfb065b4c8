// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** Data a world keeps under a name; it is written out when marked dirty and the world saves. */
public class class_18 {
    private boolean dirty;

    public class_2487 method_75(class_2487 a0) { return a0; }
    public void method_80() { method_78(true); }
    public void method_78(boolean a0) { dirty = a0; }
    public boolean method_79() { return dirty; }

    /** Writes {data: method_75, DataVersion} compressed to the file and clears the dirty mark. */
    public void method_17919(java.io.File a0) {
        if (!dirty) return;
        class_2487 nbt = new class_2487();
        nbt.method_10566("data", method_75(new class_2487()));
        nbt.method_10569("DataVersion", 3465);
        try {
            class_2507.method_30614(nbt, a0);
        } catch (java.io.IOException e) {
            System.err.println("Could not save data " + a0 + ": " + e);
        }
        dirty = false;
    }

    public class_18() {}
}
