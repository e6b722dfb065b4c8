// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * A text that can be changed: its content (a literal string, a translation key with fallback and
 * arguments, or a keybind name), its style and the texts appended after it.
 */
public class class_5250 implements class_2561 {
    final char kind; // 'l' literal, 't' translatable, 'k' keybind
    final String text;
    final String fallback;
    final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final java.util.List<class_2561> siblings = new java.util.ArrayList<>();

    class_5250(char kind, String text, String fallback, Object[] args) {
        this.kind = kind; this.text = text; this.fallback = fallback; this.args = args;
    }
    public class_5250() { this('l', "", null, new Object[0]); }

    public class_5250 method_10852(class_2561 a0) { siblings.add(a0); return this; }
    public class_5250 method_10862(class_2583 a0) { style = a0; return this; }
    public class_5250 method_27692(class_124 a0) { style = style.formatted(a0); return this; }
    public class_5250 method_27693(String a0) { return method_10852(class_2561.method_43470(a0)); }
    public class_5250 method_27694(java.util.function.UnaryOperator<class_2583> a0) { style = a0.apply(style); return this; }
    public class_5250 method_27695(class_124... a0) { for (class_124 f : a0) method_27692(f); return this; }

    @Override public java.util.List<class_2561> method_10855() { return siblings; }
    @Override public class_2583 method_10866() { return style; }
    @Override public class_5250 method_27662() { return new class_5250(kind, text, fallback, args); }
    @Override public class_5250 method_27661() {
        class_5250 t = method_27662().method_10862(style);
        t.siblings.addAll(siblings);
        return t;
    }
    @Override public String getString() {
        StringBuilder b = new StringBuilder(content());
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    /** This text's own string: the literal, or the translation (its fallback, else its key) with the arguments filled in. */
    String content() {
        if (kind != 't') return text;
        String pattern = fallback != null ? fallback : text;
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { b.append(c); continue; }
            int j = i + 1, index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1; i = j + 1;
            } else if (pattern.charAt(i + 1) == 's') { index = next++; i++; }
            else if (pattern.charAt(i + 1) == '%') { b.append('%'); i++; continue; }
            else { b.append(c); continue; }
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            b.append(arg instanceof class_2561 t ? t.getString() : String.valueOf(arg));
        }
        return b.toString();
    }

    @Override public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> a0, class_2583 a1) { return visit(a0::accept, a1); }

    /** Visits this text and its siblings, each part with its style merged over the parent's, until a visitor answers. */
    <T> java.util.Optional<T> visit(java.util.function.BiFunction<class_2583, String, java.util.Optional<T>> visitor, class_2583 parent) {
        class_2583 s = style.withParent(parent);
        String own = content();
        if (!own.isEmpty()) {
            java.util.Optional<T> r = visitor.apply(s, own);
            if (r.isPresent()) return r;
        }
        for (class_2561 sibling : siblings) {
            java.util.Optional<T> r = sibling instanceof class_5250 m ? m.visit(visitor, s) : visitor.apply(s, sibling.getString());
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }
}
