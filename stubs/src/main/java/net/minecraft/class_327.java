// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_327 {
    /** Every glyph of the stand-in's font is 6 pixels wide (5 and a gap) and 9 high. */
    private static final int GLYPH = 6;
    public final int field_2000 = 9;
    public int method_1727(String a0) { return a0 == null ? 0 : a0.length() * GLYPH; }
    /** Breaks the text at spaces into lines no wider than the width (a longer word is cut). */
    public java.util.List<class_5481> method_1728(class_5348 a0, int a1) {
        java.util.List<class_5481> lines = new java.util.ArrayList<>();
        int max = Math.max(1, a1 / GLYPH);
        for (String paragraph : string(a0).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(new Line(line.toString())); line.setLength(0); }
                    lines.add(new Line(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(new Line(line.toString())); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }
    /** Draws nothing here; returns the x after the text as the game does. */
    public int method_27521(String a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, class_4597 a6, class_327.class_6415 a7, int a8, int a9) { return (int) a1 + method_1727(a0) + (a4 ? 1 : 0); }
    public String method_27523(String a0, int a1) { return a0.substring(0, Math.min(a0.length(), Math.max(0, a1) / GLYPH)); }
    public int method_27525(class_5348 a0) { return method_1727(string(a0)); }
    public int method_30882(class_2561 a0, float a1, float a2, int a3, boolean a4, org.joml.Matrix4f a5, class_4597 a6, class_327.class_6415 a7, int a8, int a9) { return method_27521(a0.getString(), a1, a2, a3, a4, a5, a6, a7, a8, a9); }
    private static String string(class_5348 text) {
        if (text instanceof class_2561 t) return t.getString();
        StringBuilder out = new StringBuilder();
        text.method_27658((style, part) -> { out.append(part); return java.util.Optional.empty(); }, class_2583.field_24360);
        return out.toString();
    }
    /** One wrapped line. */
    private record Line(String text) implements class_5481 {}
    public class_327() {}
    public enum class_6415 {
        field_33993;
    }
}
