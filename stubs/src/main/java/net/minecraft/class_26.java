// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** A world's saved states: one per name, read from its .dat file the first time and written back on save. */
public class class_26 {
    private final File directory;
    private final Map<String, class_18> loaded = new HashMap<>();

    public class_26(File directory) { this.directory = directory; }

    /** Writes every dirty state to &lt;directory&gt;/&lt;name&gt;.dat. */
    public void method_125() {
        if (directory == null) return;
        directory.mkdirs();
        loaded.forEach((id, state) -> state.method_17919(file(id)));
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(java.util.function.Function<class_2487, T> a0, java.util.function.Supplier<T> a1, String a2) {
        T state = (T) loaded.get(a2);
        if (state == null) {
            state = read(a0, a2);
            if (state == null) state = a1.get();
            loaded.put(a2, state);
        }
        return state;
    }

    private <T extends class_18> T read(java.util.function.Function<class_2487, T> reader, String id) {
        if (directory == null || !file(id).isFile()) return null;
        try {
            return reader.apply(class_2507.method_30613(file(id)).method_10562("data"));
        } catch (java.io.IOException e) {
            System.err.println("Error loading saved data: " + id + ": " + e);
            return null;
        }
    }

    private File file(String id) { return new File(directory, id + ".dat"); }

    public class_26() { this(null); }
}
