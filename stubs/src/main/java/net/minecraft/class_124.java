// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** Chat formatting: the colours (with their RGB value) and the bold/italic formats. */
public enum class_124 implements class_3542 {
    field_1077("dark_green", 0x00AA00), field_1062("dark_aqua", 0x00AAAA), field_1079("dark_red", 0xAA0000),
    field_1064("dark_purple", 0xAA00AA), field_1065("gold", 0xFFAA00), field_1080("gray", 0xAAAAAA),
    field_1063("dark_gray", 0x555555), field_1078("blue", 0x5555FF), field_1060("green", 0x55FF55),
    field_1075("aqua", 0x55FFFF), field_1061("red", 0xFF5555), field_1076("light_purple", 0xFF55FF),
    field_1054("yellow", 0xFFFF55), field_1068("white", 0xFFFFFF), field_1067("bold", null), field_1056("italic", null);

    final String name;
    private final Integer color;

    class_124(String name, Integer color) { this.name = name; this.color = color; }

    /** The RGB value of a colour; null for a format such as bold. */
    public Integer method_532() { return color; }
    @Override public String method_15434() { return name; }
}
