// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A text colour: an RGB value, with the formatting's name when it is one of the chat colours. */
public class class_5251 {
    private final int rgb;
    private final String name;

    public int method_27716() { return rgb; }
    public static class_5251 method_27717(int a0) { return new class_5251(a0 & 0xFFFFFF, null); }
    public class_5251() { this(0, null); }
    class_5251(int rgb, String name) { this.rgb = rgb; this.name = name; }

    /** The JSON form: the colour's name, or #RRGGBB. */
    String name() { return name != null ? name : String.format("#%06X", rgb); }

    /** Reads the JSON form; null when it is neither a chat colour nor #RRGGBB. */
    static class_5251 parse(String s) {
        if (s.startsWith("#")) {
            try { return method_27717(Integer.parseInt(s.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        for (class_124 f : class_124.values()) if (f.name.equals(s) && f.method_532() != null) return new class_5251(f.method_532(), f.name);
        return null;
    }
    @Override public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return name(); }
}
