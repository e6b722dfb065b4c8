// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An NBT string (type 8). */
public class class_2519 implements class_2520 {
    private final String value;

    /** The SNBT form of a string: quoted, with backslashes and the quote escaped. */
    public static String method_10706(String a0) {
        StringBuilder b = new StringBuilder(" ");
        char quote = 0;
        for (char c : a0.toCharArray()) {
            if (c == '\\') b.append("\\\\");
            else if (c == '"' || c == '\'') {
                if (quote == 0) quote = c == '"' ? '\'' : '"';
                if (quote == c) b.append('\\');
                b.append(c);
            } else b.append(c);
        }
        if (quote == 0) quote = '"';
        b.setCharAt(0, quote);
        return b.append(quote).toString();
    }
    public static class_2519 method_23256(String a0) { return new class_2519(a0); }
    public class_2519() { this(""); }
    private class_2519(String value) { this.value = java.util.Objects.requireNonNull(value, "Null string not allowed"); }

    @Override public byte method_10711() { return 8; }
    @Override public String method_10714() { return value; }
    @Override public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return method_10706(value); }
}
