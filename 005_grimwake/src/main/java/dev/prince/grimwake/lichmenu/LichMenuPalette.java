package dev.prince.grimwake.lichmenu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The palette data of the Lich grimoire: fifteen colour roles per form, the
 * phase table, the Death Knights defaults, and the form names from the lang file.
 */
public final class LichMenuPalette {
    public static final int TITLE = 0, SUB = 1, NUM = 2, CHALK = 3, MODE = 4, ACCENT = 5, DIM = 6,
            WHITE = 7, RED = 8, SILVER = 9, GLOW = 10, PLATE = 11, FIRE = 12;

    private LichMenuPalette() {}

    /** Number of grimoire forms; li.theme wraps over them. */
    public static final int MODES = 6;
    public static int count() { return MODES; }
    /**
     * floorMod keeps negatives in range. -1 gives 5 and 7 gives 1.
     */
    public static int mode(int liTheme) { return Math.floorMod(liTheme, MODES); }

    /** One key per form. */
    public static final String[] MODE_KEY = {"lich", "sinner", "frost", "plague", "blood", "void"};

    /** Form names and lines, read lazily from the mod's English lang file. */
    private static JsonObject LANG;

    /**
     * Read once. A missing file or a parse failure leaves an empty object, which is never retried,
     * so every lookup falls back.
     */
    private static JsonObject lang() {
        if (LANG == null) {
            JsonObject json = new JsonObject();
            try (InputStream in = LichMenuPalette.class
                    .getResourceAsStream("/assets/grimwake_lichmenu/lang/en_us.json")) {
                if (in != null) {
                    json = JsonParser
                            .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                }
            } catch (Exception e) {
                LichMenu.LOG.warn("The Lich grimoire's form names could not be read ({})", e.toString());
            }
            LANG = json;
        }
        return LANG;
    }

    static String key(int mode, String what) {
        // The mode is wrapped. Mode 7 with "name" gives grimwake_lichmenu.form.1.name.
        return "grimwake_lichmenu.form." + Math.floorMod(mode, MODES) + "." + what;
    }

    private static String tr(String k, String fb) {
        JsonObject json = lang();
        return json.has(k) ? json.get(k).getAsString() : fb;
    }

    /**
     * Without a lang entry, mode 7 shows "FORM 1".
     */
    public static String name(int mode) { return tr(key(mode, "name"), "FORM " + Math.floorMod(mode, MODES)); }
    public static String line(int mode) { return tr(key(mode, "line"), ""); }

    public static final float[] PHASE = {0.32f, 0.18f, 0.74f, 0.60f, 0.50f, 0.06f};

    /** The Death Knights form per grimoire mode until she claims one:
     *  0 unholy / 1 blood / 2 frost. */
    public static final int[] DK_DEFAULT = {0, 1, 2, 0, 1, 2};
    /**
     * Indexed by form 0..2, matching ATTR's order.
     */
    public static final String[] DK_NAME = {"UNHOLY POWER", "BLOOD POWER", "FROST POWER"};

    /** The fifteen colour roles per grimoire mode, as hex RGB. */
    private static final String[][] ROLES = {
            {"e8fff6", "6ee1b9", "3fd2c8", "6a3ae0", "260c58", "06110f", "030908", "f2cc6a", "b2f0da", "1a3a52", // lich
             "6EE1B9", "C2366E", "f2cc6a", "9ff5d8", "6a3ae0"},
            {"f0ffe0", "86f04e", "4ee070", "2f9a34", "3c1266", "0a1409", "050a04", "c060f0", "cbf5ae", "24481a", // sinner
             "78F046", "B43CE0", "c060f0", "a8ff6a", "3c1266"},
            {"f2f8ff", "a9c6ee", "86a6e0", "5060c8", "1e2458", "090c14", "05060b", "d8c8a0", "d6e0ee", "3a4252", // frost
             "8EB8F0", "D89A48", "d8c8a0", "d2e6ff", "5060c8"},
            {"fbffd6", "d2e23e", "a8c82c", "7a8a14", "3c2408", "0f1006", "080803", "e0782c", "e8f2a0", "3a3a10", // plague
             "CDE13C", "6A3AC8", "e0782c", "e6f070", "7a8a14"},
            {"fff0c8", "ff5638", "ff2a2a", "b8160e", "4a0806", "150707", "0b0303", "ffb43c", "ffb4a4", "3a0e0a", // blood
             "E0181C", "1EC8C0", "ffb43c", "ff8a3c", "b8160e"},
            {"fbeaff", "b878ff", "ff5cc8", "7a2ae0", "34085a", "100818", "08040c", "ff7aa8", "e6ccff", "4a1660", // void
             "A050FF", "C8F040", "ff7aa8", "e08aff", "7a2ae0"}
    };
    private static final int R_CORE = 0, R_BASE = 1, R_GLOW = 3, R_SHADOW = 5, R_DEEP = 6,
            R_ACC = 7, R_TEXT = 8, R_INK = 10, R_COMP = 11, R_SIGIL = 12, R_FIRE = 13, R_AURA = 14;

    /**
     * Rows mix upper and lower case hex, and base-16 parsing accepts both.
     */
    private static int hx(int mode, int role) { return Integer.parseInt(ROLES[mode][role], 16); }

    /** Linear mix of two RGB colours, the fraction clamped to 0..1. */
    public static int mix(int from, int to, float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        // Each channel is interpolated separately and truncated. mix(0x000000, 0xFFFFFF, 0.5)
        // gives 0x7F7F7F. Bits above the low 24 are dropped.
        int r = (int) (((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * fraction);
        int g = (int) (((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * fraction);
        int b = (int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * fraction);
        return (r << 16) | (g << 8) | b;
    }

    /** The resolved colours the renderer paints with, indexed by TITLE..PLATE etc.:
     *  li.theme picks the form's role table; an even theme uses the form's own
     *  colours, an odd theme the ink variant. */
    public static int[] of(int liTheme, int theme) {
        int m = Math.floorMod(liTheme, MODES);
        int core = hx(m, R_CORE), base = hx(m, R_BASE), acc = hx(m, R_ACC);
        int text = hx(m, R_TEXT), ink = hx(m, R_INK), fire = hx(m, R_FIRE), aura = hx(m, R_AURA),
                sig = hx(m, R_SIGIL), comp = hx(m, R_COMP);
        int grey = mix(hx(m, R_SHADOW), hx(m, R_DEEP), 0.3f);
        // Only the low bit of theme matters. Any odd value, negative included, picks the ink
        // variant.
        if ((theme & 1) == 0)
            return new int[] {base, acc, mix(core, text, 0.45f), text, 0xE7CB7C,
                    grey, mix(base, core, 0.58f), hx(m, R_GLOW), fire, aura, sig, comp};
        // The ink variant takes its colours from the ink role, white mixes and fixed greys. Only
        // fire, sigil and comp stay per form.
        return new int[] {ink, ink, 0xF2F0EC,
                mix(ink, 0xFFFFFF, 0.35f), mix(ink, 0xFFFFFF, 0.28f), 0x0A0A0A, 0xECEAE6, 0x605E5C,
                fire, ink, sig, comp};
    }
}
