// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The sixteen dye colours: id, name, texture colour and firework colour. */
public enum class_1767 implements class_3542 {
    field_7952(0, "white", 0xF9FFFE, 0xF0F0F0),
    field_7946(1, "orange", 0xF9801D, 0xEB8844),
    field_7958(2, "magenta", 0xC74EBD, 0xC354CD),
    field_7951(3, "light_blue", 0x3AB3DA, 0x6689D3),
    field_7947(4, "yellow", 0xFED83D, 0xDECF2A),
    field_7961(5, "lime", 0x80C71F, 0x41CD34),
    field_7954(6, "pink", 0xF38BAA, 0xD88198),
    field_7944(7, "gray", 0x474F52, 0x434343),
    field_7967(8, "light_gray", 0x9D9D97, 0xABABAB),
    field_7955(9, "cyan", 0x169C9C, 0x287697),
    field_7945(10, "purple", 0x8932B8, 0x7B2FBE),
    field_7966(11, "blue", 0x3C44AA, 0x253192),
    field_7957(12, "brown", 0x835432, 0x51301A),
    field_7942(13, "green", 0x5E7C16, 0x3B511A),
    field_7964(14, "red", 0xB02E26, 0xB3312C),
    field_7963(15, "black", 0x1D1D21, 0x1E1B1B);

    private final int id;
    private final String name;
    private final int color;
    private final int fireworkColor;

    class_1767(int id, String name, int color, int fireworkColor) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.fireworkColor = fireworkColor;
    }

    /** The texture colour as red, green and blue from 0 to 1. */
    public float[] method_7787() { return new float[] { (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f }; }
    public int method_7789() { return id; }
    public int method_7790() { return fireworkColor; }
    public String method_7792() { return name; }
    @Override public String method_15434() { return name; }
}
