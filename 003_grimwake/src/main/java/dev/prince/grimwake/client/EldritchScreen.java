/*
 * Draws an animated radial menu in which two sets of glass shards move together over JAW_MS.
 * Thirteen icon buttons on a diamond grid then fade in over FADE_MS, and they accept clicks only
 * once fully opaque. method_25426 computes the layout values cx, cy, unit, size and scale, which
 * slot placement, the shard transform and Slot drawing all share. Each button sends an action
 * number through EldritchClient.request, shows a timed notice, or changes the theme index that
 * picks colours from THEMES and is saved to a config file. Closing takes two steps: method_25419
 * only records the time, and method_25393 calls the superclass close once CLOSE_MS has passed,
 * while render moves the shards apart again.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class EldritchScreen extends class_437 {
    /**
     * These are timings in milliseconds of the class_156.method_658 clock: the shards closing in,
     * the icon fade-in that starts after JAW_MS, and the closing animation.
     */
    private static final long JAW_MS = 720;
    private static final long FADE_MS = 320;
    private static final long CLOSE_MS = 280;
    /**
     * These are offsets in multiples of unit for each slot index, forming a 13-cell diamond with
     * index 6 at the centre; slot() reads its cell by index, so indices must stay below 13.
     */
    private static final int[][] GRID = {{0, -2}, {-1, -1}, {0, -1}, {1, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0}, {-1, 1}, {0, 1}, {1, 1}, {0, 2}};
    /**
     * Each row is one theme: [0] is the outline, gauge and dot colour, [1] the shard fill and [2]
     * the highlight edge and notice text, all as RGB without alpha. Row order matches THEME_NAMES
     * and the modulo 3 used when reading or cycling.
     */
    private static final int[][] THEMES = {{0xC34B9B, 0x534263, 0xDCC5DD}, {0x387F88, 0x244858, 0xB9DCDA}, {0x60538D, 0x323347, 0xCDC8E2}};
    private static final String[] THEME_NAMES = {"Eldritch glass", "Deep sea", "Midnight abyss"};
    /**
     * Shard outlines are given in a source space that shard() recentres on (540, 710) and divides
     * by 4. Points run in order around each edge, and shard() gives the first two and last two
     * points special treatment; every entry here has at least four points.
     */
    private static final int[][][] UPPER = {
            {{448, 98}, {525, 144}, {484, 181}, {431, 158}},
            {{611, 103}, {642, 120}, {667, 114}, {693, 169}, {669, 190}, {611, 146}},
            {{679, 179}, {731, 185}, {814, 227}, {809, 262}, {710, 231}},
            {{814, 336}, {812, 295}, {905, 257}, {935, 307}, {879, 350}},
            {{54, 503}, {106, 418}, {168, 430}, {158, 555}, {111, 615}},
            {{160, 260}, {286, 289}, {290, 393}, {254, 551}, {177, 424}},
            {{264, 240}, {311, 161}, {416, 229}, {398, 376}, {322, 332}},
            {{430, 167}, {482, 151}, {529, 185}, {508, 265}, {481, 334}, {418, 239}},
            {{560, 174}, {610, 144}, {670, 191}, {650, 272}, {601, 334}, {553, 228}},
            {{660, 235}, {711, 192}, {765, 205}, {813, 263}, {777, 351}, {730, 410}, {687, 325}},
            {{818, 336}, {950, 288}, {960, 405}, {916, 454}, {892, 548}, {845, 422}},
            {{966, 416}, {1032, 500}, {1004, 557}, {973, 618}, {943, 517}}
    };
    /**
     * These use the same format as UPPER, but these shards move downward instead of upward as
     * spread grows.
     */
    private static final int[][][] LOWER = {
            {{126, 738}, {167, 804}, {164, 895}, {124, 873}, {88, 822}},
            {{175, 839}, {213, 808}, {248, 886}, {235, 957}, {188, 966}},
            {{190, 850}, {238, 887}, {242, 962}, {202, 1038}, {161, 931}, {165, 886}},
            {{308, 902}, {340, 987}, {308, 1081}, {300, 1174}, {230, 1102}, {219, 1003}},
            {{397, 1040}, {449, 1094}, {436, 1212}, {414, 1307}, {358, 1195}, {346, 1138}},
            {{479, 1118}, {536, 1150}, {563, 1234}, {554, 1327}, {482, 1297}, {436, 1215}},
            {{588, 1153}, {641, 1134}, {683, 1169}, {679, 1241}, {620, 1315}, {582, 1242}},
            {{730, 1049}, {788, 1067}, {776, 1162}, {720, 1271}, {669, 1219}, {680, 1111}},
            {{878, 839}, {925, 896}, {918, 969}, {836, 1109}, {821, 1118}, {804, 985}},
            {{966, 739}, {1002, 825}, {970, 892}, {921, 852}, {926, 801}}
    };
    private final List<Slot> slots = new ArrayList<>();
    /**
     * This holds the clock value at construction, and progress() measures the opening animation
     * from it.
     */
    private long opened = class_156.method_658();
    /**
     * The value is -1 while open; otherwise it holds the clock value when closing began, which
     * switches render, iconAlpha and method_25393 into closing mode.
     */
    private long closing = -1;
    private int theme = readTheme();
    /**
     * These layout values are set in method_25426 and stay zero until it runs.
     */
    private int cx;
    private int cy;
    private int unit;
    private int size;
    private double scale;
    private String notice = "";
    /**
     * The notice is drawn only while the clock is below this value.
     */
    private long noticeUntil;

    public EldritchScreen() { super(class_2561.method_43470("The Mouth Beneath")); }

    @Override
    public boolean method_25421() { return false; }

    @Override
    protected void method_25426() {
        // Scale fits a 330 by 380 layout into the screen minus margins and is clamped to
        // 0.35..1.15. Example: 854 by 240 gives min((240-36)/380, (854-24)/330) = 0.537, so unit =
        // (int)(34*0.537) = 18 and size = max(12, 16) = 16.
        scale = Math.max(0.35, Math.min(1.15, Math.min((double) (field_22790 - 36) / 380, (double) (field_22789 - 24) / 330)));
        cx = field_22789 / 2;
        cy = field_22790 / 2 - 7;
        unit = (int) (34 * scale);
        size = Math.max(12, (int) (31 * scale));
        // The list is cleared before re-adding, so a repeated call does not duplicate slots. Each
        // slot() call also registers its button through method_37063.
        slots.clear();
        // The action number is what cast() sends, and Slot uses it to choose alternate labels (1,
        // 2) and cooldowns (3 lash, 4 choir, 5 bloom); 0 means the slot sends no request.
        slot(0, "SIREN'S CHOIR", class_1802.field_8864, 4, "18 ichor · 12s", () -> cast(4));
        slot(1, "ENTER THE VEIL", class_1802.field_37525, 1, "Toggle phase · safe reform", () -> cast(1));
        slot(2, "PELAGIC FORM", class_1802.field_8233, 2, "Toggle swimming / underwater walking", () -> cast(2));
        slot(3, "TENDRIL LASH", class_1802.field_8547, 3, "12 ichor · 5s", () -> cast(3));
        slot(4, "LAND BREATH", class_1802.field_8634, 0, "Water restores your thirty-minute reserve", () -> inform("Water restores the full land-breath reserve."));
        slot(5, "ICHOR", class_1802.field_38746, 0, "Blood reserve · harvest with Blood Blossom", () -> inform("Blood Blossom harvests ichor from eligible prey."));
        slot(6, "THE MOUTH BENEATH", class_1802.field_8449, 0, "Primary: Lash · Secondary: this menu", () -> inform("Primary: Lash · Ctrl + Secondary: toggle swimming."));
        slot(7, "BLOOD BLOSSOM", class_1802.field_28652, 5, "28 ichor · 20s", () -> cast(5));
        // Adding one and taking modulo 3 wraps theme 2 back to 0.
        slot(8, "CYCLE GLASS THEME", class_1802.field_27063, 0, "Appearance only · saved on this client", () -> setTheme((theme + 1) % 3));
        slot(9, "DEEP SEA", class_1802.field_8207, 0, "Cool, muted ocean glass", () -> setTheme(1));
        slot(10, "MIDNIGHT ABYSS", class_1802.field_8434, 0, "Dark spectral blue-purple glass", () -> setTheme(2));
        slot(11, "ELDRITCH GLASS", class_1802.field_8790, 0, "Muted magenta and violet glass", () -> setTheme(0));
        slot(12, "CLOSE", class_1802.field_8137, 0, "Escape also closes the jaws", this::method_25419);
    }

    /**
     * The grid cell becomes the button's top-left pixel: the centre plus the offset times unit,
     * minus half of size, with the whole grid raised by 8*scale. At scale 1 (unit 34, size 31),
     * cell {1,-1} gives x = cx+34-15 and y = cy-8-34-15.
     */
    private void slot(int index, String label, class_1792 icon, int action, String hint, Runnable run) {
        int[] cell = GRID[index];
        slots.add(method_37063(new Slot(cx + cell[0] * unit - size / 2, cy - (int) (8 * scale) + cell[1] * unit - size / 2, label, icon, action, hint, run)));
    }

    /**
     * This re-reads label() into each button's message, which is otherwise set only at
     * construction. The veil and form buttons therefore show the current state only after this
     * call; tooltips call label() directly.
     */
    public void refresh() { for (Slot slot : slots) slot.method_25355(class_2561.method_43470(slot.label())); }

    private void cast(int action) { EldritchClient.request(action); }

    /**
     * A later call replaces both the text and the 4000 ms timer.
     */
    private void inform(String text) { notice = text; noticeUntil = class_156.method_658() + 4_000; }

    /**
     * floorMod keeps any stored integer in 0..2, so -1 becomes 2 and 7 becomes 1. A missing file
     * or a non-number falls back to theme 0.
     */
    private static int readTheme() {
        try {
            return Math.floorMod(Integer.parseInt(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("grimwake-eldritch-ui.txt")).trim()), 3);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void setTheme(int value) {
        // The theme is assigned before writing, so a failed write still applies it to this screen
        // and only shows a notice.
        theme = value;
        try { Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("grimwake-eldritch-ui.txt"), Integer.toString(theme)); }
        catch (Exception error) { inform("Theme changed for this session; could not save preference."); }
    }

    @Override
    public void method_25419() { if (closing < 0) closing = class_156.method_658(); }

    @Override
    public void method_25393() { if (closing >= 0 && class_156.method_658() - closing >= CLOSE_MS) super.method_25419(); }

    /**
     * This returns the opening fraction, clamped to 0..1; 360 ms after opening it gives 0.5.
     */
    private double progress(long now) { return Math.max(0, Math.min(1, (now - opened) / (double) JAW_MS)); }

    /**
     * While opening, icons stay hidden for JAW_MS and then fade in linearly, so at 880 ms the
     * result is (880-720)/320 = 0.5. While closing, they fade out over 100 ms, which is well
     * before the shards finish at CLOSE_MS.
     */
    private float iconAlpha(long now) {
        if (closing >= 0) return (float) Math.max(0, 1 - ((now - closing) / 100.0));
        return (float) Math.max(0, Math.min(1, (now - opened - JAW_MS) / (double) FADE_MS));
    }

    /**
     * This is smoothstep easing on 0..1: 0.5 stays 0.5, and 0.25 becomes 0.0625*2.5 = 0.15625.
     */
    private static double smooth(double value) { return value * value * (3 - 2 * value); }

    @Override
    public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        long now = class_156.method_658();
        // spread is 1 when the shards are fully apart and 0 when closed. Opening eases it from 1
        // to 0, and closing overrides it to ease from 0 back to 1.
        double spread = 1 - smooth(progress(now));
        if (closing >= 0) spread = smooth(Math.min(1, (now - closing) / (double) CLOSE_MS));
        draw.method_25294(0, 0, field_22789, field_22790, 0x6603070B);
        // Shard coordinates are centred on the origin, so the pose is moved to the centre and
        // scaled, then popped after the shards are drawn.
        draw.method_51448().method_22903();
        draw.method_51448().method_46416(cx, cy, 0);
        draw.method_51448().method_22905((float) scale, (float) scale, 1);
        // The built-in polygon shards are drawn only when EldritchGlassRenderer.draw returns
        // false.
        if (!EldritchGlassRenderer.draw(draw, spread, theme)) {
            for (int i = 0; i < UPPER.length; i++) shard(draw, UPPER[i], true, i, spread);
            for (int i = 0; i < LOWER.length; i++) shard(draw, LOWER[i], false, i, spread);
        }
        draw.method_51448().method_22909();
        float alpha = iconAlpha(now);
        // Buttons become active only when not closing and nearly fully faded in, so clicks during
        // either animation are ignored.
        for (Slot slot : slots) slot.field_22763 = closing < 0 && alpha >= 0.99f;
        // At zero alpha the buttons, gauge, tooltip and notice are all skipped.
        if (alpha <= 0) return;
        super.method_25394(draw, mouseX, mouseY, delta);
        // Five gauge segments sit below the grid, and segment i lights when i*20 < blood. Blood 45
        // lights segments 0 to 2, and a null state counts as 0.
        int y = cy + (int) (84 * scale);
        int w = (int) (46 * scale);
        int edge = THEMES[theme][0];
        EldritchClient.State state = EldritchClient.local();
        int blood = state == null ? 0 : state.blood();
        draw.method_25294(cx - w / 2 - 2, y - 2, cx + w / 2 + 2, y + 8, argb(alpha, 0.7f, edge));
        draw.method_25294(cx - w / 2, y, cx + w / 2, y + 6, argb(alpha, 0.6f, 0x100D18));
        for (int i = 0; i < 5; i++) draw.method_25294(cx - w / 2 + i * w / 5 + 1, y + 1, cx - w / 2 + (i + 1) * w / 5 - 1, y + 5, argb(alpha, i * 20 < blood ? 0.9f : 0.2f, edge));
        // One dot per theme is drawn 9 pixels apart around cx, and the current theme's dot is
        // fully opaque.
        for (int i = 0; i < 3; i++) {
            int x = cx + (i - 1) * 9;
            draw.method_25294(x - 2, y + 14, x + 2, y + 18, argb(alpha, i == theme ? 1f : 0.35f, THEMES[i][0]));
        }
        // The break shows only one tooltip when one slot is hovered and another is focused.
        for (Slot slot : slots) if (slot.method_49606() || slot.method_25370()) {
            draw.method_51434(field_22793, List.of(class_2561.method_43470(slot.label()), class_2561.method_43470(slot.hint), class_2561.method_43470(THEME_NAMES[theme])), mouseX, mouseY);
            break;
        }
        if (now < noticeUntil) draw.method_25300(field_22793, field_22793.method_27523(notice, field_22789 - 24), cx, field_22790 - 14, THEMES[theme][2]);
    }

    /**
     * The alpha byte is 255*alpha*opacity truncated, so alpha 1 with opacity 0.6 gives 153. Any
     * top byte of rgb is discarded.
     */
    private static int argb(float alpha, float opacity, int rgb) { return (((int) (255 * alpha * opacity)) << 24) | (rgb & 0xFFFFFF); }

    /**
     * Source points are shifted by (540, 710) and divided by 4. Upper shards then move up and
     * lower shards down by up to 24 units, and sideways by up to 6 depending on whether the first
     * point lies left of x=540. For example, (448, 98) becomes (-23, -153) at spread 0 and (-29,
     * -177) at spread 1.
     */
    private void shard(class_332 draw, int[][] raw, boolean upper, int index, double spread) {
        float[][] points = new float[raw.length][2];
        float moveY = (float) ((upper ? -1 : 1) * spread * 24);
        float moveX = (float) (((raw[0][0] < 540) ? -1 : 1) * spread * 6);
        for (int i = 0; i < raw.length; i++) {
            points[i][0] = (raw[i][0] - 540) / 4f + moveX;
            points[i][1] = (raw[i][1] - 710) / 4f + moveY;
        }
        // Layer order matters: the base fill comes first, then a dark triangle, a light band
        // between the first and last edges, an extra triangle on every third shard, and finally
        // the outlines on top.
        polygon(draw, points, 0x44000000 | THEMES[theme][1]);
        float[] first = points[0]; float[] second = points[1]; float[] penultimate = points[points.length - 2]; float[] last = points[points.length - 1];
        polygon(draw, new float[][] {first, second, penultimate}, 0x22201C29);
        polygon(draw, new float[][] {mix(first, second, 0.20f), mix(first, second, 0.36f), mix(last, penultimate, 0.64f), mix(last, penultimate, 0.46f)}, 0x345D4A68);
        if (index % 3 == 0) polygon(draw, new float[][] {mix(first, second, 0.70f), second, mix(second, penultimate, 0.65f)}, 0x263B2948);
        // The modulo joins the last point back to the first to close the outline.
        for (int i = 0; i < points.length; i++) line(draw, points[i], points[(i + 1) % points.length], 0xED000000 | THEMES[theme][0]);
        line(draw, first, second, 0x9C000000 | THEMES[theme][2]);
    }

    /**
     * This interpolates linearly, so t = 0.5 gives the midpoint.
     */
    private static float[] mix(float[] from, float[] to, float t) { return new float[] {from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t}; }

    /**
     * The polygon is fan-triangulated from point 0, giving triangles (0,1,2), (0,2,3) and so on,
     * so n points make n-2 triangles. Culling is off so either winding shows, and cull and blend
     * states are restored afterwards.
     */
    private static void polygon(class_332 draw, float[][] points, int color) {
        draw.method_51452(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        class_287 buffer = class_289.method_1348().method_1349(); buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        Matrix4f matrix = draw.method_51448().method_23760().method_23761();
        for (int i = 1; i < points.length - 1; i++) for (int index : new int[] {0, i, i + 1})
            buffer.method_22918(matrix, points[index][0], points[index][1], 0).method_39415(color).method_1344();
        class_286.method_43433(buffer.method_1326()); RenderSystem.enableCull(); RenderSystem.disableBlend();
    }

    private static void line(class_332 draw, float[] from, float[] to, int color) {
        // Each step covers one pixel of the longer axis, so (0,0) to (5,2) gives n=5 and plots 6
        // pixels. Math.max(1, …) avoids dividing by zero when both ends coincide.
        int n = Math.max(1, (int) Math.max(Math.abs(from[0] - to[0]), Math.abs(from[1] - to[1])));
        for (int i = 0; i <= n; i++) {
            int x = Math.round(from[0] + (to[0] - from[0]) * i / n), y = Math.round(from[1] + (to[1] - from[1]) * i / n);
            draw.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * The button reads size, scale, theme and iconAlpha from the enclosing screen, so it must be
     * built after the layout is computed. It starts inactive until render enables it.
     */
    private final class Slot extends class_4185 {
        private final String base, hint; private final class_1792 item; private final int action;
        Slot(int x, int y, String label, class_1792 item, int action, String hint, Runnable run) {
            super(x, y, size, size, class_2561.method_43470(label), button -> run.run(), class_4185.field_40754);
            base = label; this.item = item; this.action = action; this.hint = hint; field_22763 = false;
        }

        /**
         * A null state keeps the base label.
         */
        String label() {
            EldritchClient.State s = EldritchClient.local();
            return action == 1 && s != null && s.phase() ? "CLOSE THE VEIL" : action == 2 && s != null && s.swim() ? "BENTHIC FORM" : base;
        }

        @Override public void method_48579(class_332 draw, int mouseX, int mouseY, float delta) {
            float alpha = iconAlpha(class_156.method_658());
            int x = method_46426(), y = method_46427();
            // The frame of the centre item is always gold, and other frames turn gold only when
            // active and hovered or focused.
            int edge = item == class_1802.field_8449 || (field_22763 && (method_49606() || method_25370())) ? 0xCEBE70 : THEMES[theme][0];
            draw.method_25294(x, y, x + size, y + size, argb(alpha, 0.32f, 0x070611));
            draw.method_49601(x, y, size, size, argb(alpha, 0.85f, edge));
            if (size > 19) draw.method_49601(x + 1, y + 1, size - 2, size - 2, argb(alpha, 0.25f, edge));
            draw.method_51448().method_22903();
            // This centres the scaled 16-pixel item inside the square.
            draw.method_51448().method_22904(x + (size - 16.0 * scale) / 2, y + (size - 16.0 * scale) / 2, 0);
            draw.method_51448().method_22905((float) scale, (float) scale, 1);
            draw.method_51452(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1, 1, 1, alpha);
            // The finally block resets the shader colour and pops the pose even if item drawing
            // throws, so later drawing is not left tinted or shifted.
            try { draw.method_51427(new class_1799(item), 0, 0); draw.method_51452(); }
            finally { RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.disableBlend(); draw.method_51448().method_22909(); }
            EldritchClient.State s = EldritchClient.local();
            // The cooldown is divided by 20 rounding up, so 21 shows 2, 20 shows 1, and 0 shows
            // nothing.
            int cd = s == null ? 0 : action == 3 ? s.lash() : action == 4 ? s.choir() : action == 5 ? s.bloom() : 0;
            if (cd > 0) draw.method_25303(field_22793, Integer.toString((cd + 19) / 20), x + size - 10, y + size - 9, argb(alpha, 1, 0xE4C3D4));
        }
    }
}
