// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The look of a text: colour, bold/italic/underline, events, insertion and font; unset values are null. */
public class class_2583 {
    public static class_2583 field_24360 = new class_2583();

    class_5251 color;
    Boolean bold, italic, underlined;
    class_2558 clickEvent;
    class_2568 hoverEvent;
    String insertion;
    class_2960 font;

    public class_2583() {}

    private class_2583 copy() {
        class_2583 s = new class_2583();
        s.color = color; s.bold = bold; s.italic = italic; s.underlined = underlined;
        s.clickEvent = clickEvent; s.hoverEvent = hoverEvent; s.insertion = insertion; s.font = font;
        return s;
    }
    public class_2583 method_10949(class_2568 a0) { class_2583 s = copy(); s.hoverEvent = a0; return s; }
    public class_2583 method_10958(class_2558 a0) { class_2583 s = copy(); s.clickEvent = a0; return s; }
    public class_5251 method_10973() { return color; }
    public class_2583 method_10975(String a0) { class_2583 s = copy(); s.insertion = a0; return s; }
    public class_2583 method_10978(Boolean a0) { class_2583 s = copy(); s.italic = a0; return s; }
    public class_2583 method_10982(Boolean a0) { class_2583 s = copy(); s.bold = a0; return s; }
    public class_2583 method_27703(class_5251 a0) { class_2583 s = copy(); s.color = a0; return s; }
    public class_2583 method_27704(class_2960 a0) { class_2583 s = copy(); s.font = a0; return s; }
    public class_2960 method_27708() { return font; }
    public class_2583 method_30938(Boolean a0) { class_2583 s = copy(); s.underlined = a0; return s; }
    public class_2583 method_36139(int a0) { return method_27703(class_5251.method_27717(a0)); }

    /** This style with a formatting applied: a colour sets the colour, a format its flag. */
    class_2583 formatted(class_124 a0) {
        if (a0.method_532() != null) return method_27703(new class_5251(a0.method_532(), a0.name));
        return a0 == class_124.field_1067 ? method_10982(true) : method_10978(true);
    }
    /** Values unset here taken from the parent. */
    class_2583 withParent(class_2583 p) {
        class_2583 s = copy();
        if (s.color == null) s.color = p.color;
        if (s.bold == null) s.bold = p.bold;
        if (s.italic == null) s.italic = p.italic;
        if (s.underlined == null) s.underlined = p.underlined;
        if (s.clickEvent == null) s.clickEvent = p.clickEvent;
        if (s.hoverEvent == null) s.hoverEvent = p.hoverEvent;
        if (s.insertion == null) s.insertion = p.insertion;
        if (s.font == null) s.font = p.font;
        return s;
    }
}
