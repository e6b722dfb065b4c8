package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The rune hub: eight shard windows, their colour themes, and the per-player queries behind them
 * (cooldowns, slot bindings, window states).
 */
public final class CthulhuMenu {
    private CthulhuMenu() {}

    /**
     * One shard window. {@code x}/{@code y} place the window on the menu face; {@code w}/{@code h}
     * size its hot zone.
     */
    public record Art(String id, String key, String name, String tide, String desc,
                      String cost, String cd, String range, String icon, int art, boolean passive,
                      double x, double y, float w, float h) {
        /** The rune-button name for this art's window well. */
        public String button() { return "art-" + id; }
        /** The shard model for this window. */
        public String model() { return "grimwake_reborn:fx/cthulhu_shard_" + id; }
        /** Every shard is drawable. */
        public boolean ready() { return true; }
        /** Only arts with an ability key that are not passive can be put on a slot. */
        public boolean bindable() { return !key.isEmpty() && !passive; }
    }

    /**
     * Tide 1 gives SHOAL and 0 gives MOON; every other value, negatives included, gives DEEP.
     */
    private static String tideName(int tide) {
        return tide == 1 ? "SHOAL" : tide == 0 ? "MOON" : "DEEP";
    }

    /**
     * A window driven by an existing ability (numbers come straight from there); without one it
     * becomes the Drowned Moon window.
     */
    private static Art window(String id, String key, String fallbackName, double x, double y, float w, float h) {
        // An empty key skips the lookup. A key that def() does not know also ends up here, and
        // both get the fixed Drowned Moon numbers under fallbackName.
        final var def = key.isEmpty() ? null : CthulhuAbilities.def(key);
        if (def == null) {
            return new Art(id, key, fallbackName, "MOON",
                "The Drowned Moon: a dark dome and a hungry moon above you. It is on Secondary, no art to equip.",
                "80 ABYSS", "150 s", "500 m", "minecraft:ender_eye", 0, false, x, y, w, h);
        }
        final String cost = def.cost() > 0 ? def.cost() + " ABYSS" : "FREE";
        // Cooldowns are held in ticks and shown in whole seconds, so 150 ticks shows as 8 s
        // because 7.5 rounds up.
        final String cd = def.cooldown() > 0 ? Math.round(def.cooldown() / 20.0) + " s" : "-";
        final String range = def.range() > 0 ? def.range() + " m" : "-";
        // Only RULE-kind abilities count as passive, and a passive art can never be bound to a
        // slot.
        return new Art(id, key, def.name().toUpperCase(Locale.ROOT), tideName(def.tide()),
            def.desc().replace(" It replaces the Abyssal Drain.", ""), cost, cd, range,
            def.icon(), def.art(), def.kind() == CthulhuAbilities.Kind.RULE, x, y, w, h);
    }

    /** The eight shard windows of the hub. */
    public static final List<Art> ARTS = List.of(
        window("drain", "piranha_frenzy", "PIRANHA FRENZY", -1.95, 0.54, 0.29F, 0.45F),
        window("piranha", "feeding_frenzy", "FEEDING", -1.35, -0.075, 0.26F, 0.4F),
        window("roar", "hadal_roar", "ROAR", -1.95, -0.69, 0.27F, 0.4F),
        window("moon", "", "MOON", 1.35, 0.95, 0.30F, 0.42F),
        window("bubble", "pressure_bubble", "BUBBLE", 1.95, 0.54, 0.27F, 0.42F),
        window("drown", "drown", "DROWN", 1.35, 0.13, 0.26F, 0.4F),
        window("warp", "warp_tide", "WARP", 1.95, -0.28, 0.29F, 0.4F),
        window("well", "pressure_well", "WELL", 1.35, -0.69, 0.27F, 0.37F));

    /**
     * Returns null for an unknown id, so callers must check the result.
     */
    public static Art art(String id) {
        for (Art a : ARTS) if (a.id().equals(id)) return a;
        return null;
    }

    public static Art byButton(String buttonId) {
        for (Art a : ARTS) if (a.button().equals(buttonId)) return a;
        return null;
    }

    // -- the colours --------------------------------------------------------------------------
    //
    // The player record's "theme" index picks one entry from each table below.

    public static final String[] THEME_NAMES = {
        "Abyss Teal", "Tidal Cyan", "Seafoam", "Hadal Blue", "Pearl",
        "Amethyst", "Venom", "Abyssal Crimson", "Midnight Orchid", "Ember Dusk"};
    /**
     * RIM_NAMES, THEME_NAMES, RIM and SOFT are indexed by the same theme as BODY. Each table needs
     * at least NUM_THEMES entries.
     */
    public static final String[] RIM_NAMES = {
        "sea green", "aqua", "pale mint", "sky blue", "pearl white", "violet",
        "acid green", "wine red", "orchid", "ember"};
    public static final int[] BODY = {
        0x40D67A, 0x3FCBF5, 0x41D9B3, 0x4067FF, 0x9DB8C8,
        0x8C33E8, 0x75D62F, 0xD12A43, 0xE031C3, 0xF09B3A};
    public static final int[] RIM = {
        0x58ED91, 0x5CE8F5, 0xB3F2DB, 0x7A96FF, 0xEAF6FF,
        0xBC7AFF, 0x94F54E, 0xFF6B81, 0xFF80EA, 0xFFB35C};
    /** The text / debt core colour per theme. */
    public static final int[] SOFT = {
        0xC0F8D5, 0xC1F6FB, 0xE2FAF1, 0xCCD7FF, 0xF7FCFF,
        0xE6CCFF, 0xD6FBBC, 0xFFC7CF, 0xFFCFF7, 0xFFE2C1};
    /**
     * There are 10 themes, numbered 0..9.
     */
    public static final int NUM_THEMES = BODY.length;

    public static int theme(class_3222 user) {
        // A stored index outside 0..9 is clamped rather than thrown on, so -3 reads as 0 and 42
        // reads as 9.
        return Math.max(0, Math.min(NUM_THEMES - 1,
            CthulhuStore.get(user.method_5682()).p(user).theme));
    }

    /** ARGB of the theme's body colour. */
    public static int bodyTint(class_3222 user) {
        // The tables hold RGB only, so alpha is forced fully opaque here.
        return 0xFF000000 | BODY[theme(user)];
    }

    /** ARGB of the theme's rim colour. */
    public static int rimTint(class_3222 user) {
        return 0xFF000000 | RIM[theme(user)];
    }

    /** 0xRRGGBB of the theme's soft colour. */
    public static int softTint(class_3222 user) {
        return SOFT[theme(user)];
    }

    /** 0xRRGGBB: the rim colour lerped {@code white} toward pure white. */
    public static int tone(class_3222 user, float white) {
        return mix(RIM[theme(user)], 0xFFFFFF, white);
    }

    /** 0xRRGGBB: channel lerp between two plain 0xRRGGBB colours, t in 0..1. */
    public static int mix(int from, int to, float t) {
        // t should stay in 0..1. Outside it a channel can leave 0..255 and spill into its
        // neighbour. mix(0x000000, 0xFFFFFF, 0.5f) gives 0x808080, because 127.5 rounds to 128.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int c = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | c;
    }

    /**
     * The water grade for a theme: a deep sea blue nudged 22% toward the theme's body colour.
     * Returns 0xRRGGBB.
     */
    public static int waterGrade(int theme) {
        // The theme is clamped the same way as theme(). For theme 0, 0x050E1E moved 22% toward
        // 0x40D67A gives 0x123A32 (18, 58, 50).
        return mix(0x050E1E, BODY[Math.max(0, Math.min(NUM_THEMES - 1, theme))], 0.22F);
    }

    /** 0..1 relative luminance of 0xRRGGBB (sRGB channels, linearised gamma). */
    public static double luminance(int rgb) {
        double r = lin((rgb >> 16) & 0xFF);
        double g = lin((rgb >> 8) & 0xFF);
        double b = lin(rgb & 0xFF);
        // These are the sRGB/Rec. 709 luminance weights, so green dominates the result.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double lin(int v) {
        double c = v / 255.0;
        // This is the inverse sRGB transfer curve: linear below 0.04045 and a 2.4 power above it.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * The first mix of {@code rgb} toward white, in steps of 1/20, whose relative luminance
     * reaches 0.19; pure white if none does.
     */
    public static int swatch(int rgb) {
        // The loop runs 21 steps. Step 0 tests the colour itself and step 20 tests pure white.
        // Alpha bits are masked off, so an ARGB input works too.
        for (int i = 0; i <= 20; i++) {
            int m = mix(rgb & 0xFFFFFF, 0xFFFFFF, i / 20f);
            if (luminance(m) >= 0.19) return m;
        }
        return 0xFFFFFF;
    }

    /** Advance to the next theme; returns the status line. */
    public static String cycleTheme(class_3222 user) {
        var store = CthulhuStore.get(user.method_5682());
        var rec = store.p(user);
        // The index is clamped before stepping so a bad stored value still lands inside the table.
        // 9 wraps to 0.
        rec.theme = (Math.max(0, Math.min(NUM_THEMES - 1, rec.theme)) + 1) % NUM_THEMES;
        store.method_80();
        // The names are built from the new index, after store.method_80() has run.
        return "THEME: " + THEME_NAMES[rec.theme].toUpperCase(Locale.ROOT)
            + " \u00b7 " + RIM_NAMES[rec.theme].toUpperCase(Locale.ROOT) + " RIM";
    }

    // -- cast gates ---------------------------------------------------------------------------

    /** Ticks remaining on a window's cooldown; 0 when ready or without a cooldown. */
    public static long cooldownTicks(class_3222 user, Art art) {
        MinecraftServer server = user.method_5682();
        var rec = CthulhuStore.get(server).p(user);
        long now = server.method_30002().method_8510();
        if (art.id().equals("moon"))
            return Math.max(0, (CthulhuDomains.of(user) != null ? 0 : rec.moonReady) - now);
        if (!art.key().isEmpty() && !art.passive())
            return Math.max(0L, CthulhuAbilities.cooldownLeft(user, art.key()));
        return 0L;
    }

    /** "A"/"B" if this art is the equipped slot's art, "" (an idle ring) if not. */
    public static String slotOf(class_3222 user, Art art) {
        // Unbindable arts never show a slot letter.
        if (!art.bindable()) return "";
        var rec = CthulhuStore.get(user.method_5682()).p(user);
        String boundA = CthulhuAbilities.bound(user, true);
        String boundB = CthulhuAbilities.bound(user, false);
        // A is checked before B, so an art bound to both slots shows A.
        if (boundA.equals(art.key())) return "A";
        if (boundB.equals(art.key())) return "B";
        // An empty binding falls back to the stored art id: 1 and 4 show as the piranhas, 3 as the roar.
        boolean piranhas = art.key().equals("piranha_frenzy");
        if (piranhas && boundA.isEmpty() && (rec.slotA == 4 || rec.slotA == 1)) return "A";
        if (piranhas && boundB.isEmpty() && (rec.slotB == 4 || rec.slotB == 1)) return "B";
        if (art.key().equals("hadal_roar")) {
            if (boundA.isEmpty() && rec.slotA == 3) return "A";
            if (boundB.isEmpty() && rec.slotB == 3) return "B";
        }
        return "";
    }

    /** The shader state for one window: "idle" | "hover" | "bound" | "sealed". */
    public static String state(class_3222 user, Art art, boolean hovered) {
        // Hover wins over bound.
        if (hovered) return "hover";
        if (!slotOf(user, art).isEmpty()) return "bound";
        return art.ready() ? "idle" : "sealed";
    }

    /** The notice line for an art that is not ready yet. */
    public static String sleeping(Art art) {
        return art.name() + " wakes in the next update";
    }

    /** A slot's art NAME for the slot button row (the bound ability wins over the raw art id). */
    public static String slotName(class_3222 user, boolean slotB) {
        var rec = CthulhuStore.get(user.method_5682()).p(user);
        // bound() takes true for slot A, hence the negation.
        String bound = CthulhuAbilities.bound(user, !slotB);
        if (!bound.isEmpty()) {
            var def = CthulhuAbilities.def(bound);
            if (def != null) return def.name();
        }
        int art = slotB ? rec.slotB : rec.slotA;
        if (art == 3) { // art id 3 is the hadal roar
            var def = CthulhuAbilities.def("hadal_roar");
            if (def != null) return def.name();
        }
        // Art id 0 and any id past the table give "empty".
        return art > 0 && art < CthulhuStore.ART_NAMES.length ? CthulhuStore.ART_NAMES[art] : "empty";
    }
}
