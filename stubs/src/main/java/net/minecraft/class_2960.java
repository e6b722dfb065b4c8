// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A namespaced id "namespace:path"; the namespace defaults to minecraft. */
public class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    /** Parses "ns:path" (or "path"); null when it is not a valid id. */
    public static class_2960 method_12829(String a0) {
        try { return a0 == null ? null : new class_2960(a0); } catch (IllegalArgumentException e) { return null; }
    }
    public String method_12832() { return path; }
    public String method_12836() { return namespace; }
    public class_2960() { this("minecraft", ""); }
    public class_2960(String a0, String a1) {
        if (a0 == null || a0.isEmpty()) a0 = "minecraft";
        if (!valid(a0, false) || a1 == null || !valid(a1, true)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + a0 + ":" + a1);
        namespace = a0;
        path = a1;
    }
    public class_2960(String a0) { this(a0.indexOf(':') < 0 ? "minecraft" : a0.substring(0, a0.indexOf(':')), a0.substring(a0.indexOf(':') + 1)); }

    private static boolean valid(String s, boolean path) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) return false;
        }
        return true;
    }
    /** Ordered by path, then namespace. */
    public int compareTo(class_2960 o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
