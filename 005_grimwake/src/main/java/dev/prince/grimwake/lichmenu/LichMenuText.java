package dev.prince.grimwake.lichmenu;

/**
 * Pixel width measurement for Minecraft's default font.
 */
public final class LichMenuText {

    private LichMenuText() {}

    /** Pixel advance of one character: unlisted characters are 6, those from U+2000 up are 9. */
    public static int advance(char c) {
        return switch (c) {
            case ' ', '"', '(', ')', '*', 't', 'I', '[', ']' -> 4;
            case '<', '>', 'f', 'k', '{', '}' -> 5;
            case 'i', '|', '\'', '·' -> 2;
            case '`', 'l' -> 3;
            case '!', ',', '.', ':', ';'  -> 2;
            case '@', '~' -> 7;
            default -> c >= 0x2000 ? 9 : 6; // wide symbols
        };
    }

    /** Width of {@code s} in pixels, times {@code scale}. */
    public static float width(String s, float scale) {
        int px = 0;
        for (int i = 0; i < s.length(); i++) px += advance(s.charAt(i));
        // Each advance includes a one-pixel gap, so the last one is dropped: "Hi" is 6 + 2 - 1 = 7
        // px at scale 1, and an empty string is 0.
        return Math.max(0, px - 1) * scale; // no trailing gap after the last character
    }

    public static final float LINE = 9f;

    public static float height(float scale) { return 8f * scale; }

    /** {@code s} held to {@code maxWidth} px, cut back and ended with "..." if it won't fit. */
    public static String cut(String s, float maxWidth, float scale) {
        if (width(s, scale) <= maxWidth) return s;
        while (s.length() > 1 && width(s + "...", scale) > maxWidth) s = s.substring(0, s.length() - 1);
        // The loop always keeps one character, so a very small maxWidth can still give a result
        // wider than it. strip removes spaces left in front of the "...".
        return s.strip() + "...";
    }
}
