/*
 * Draws a sign item as a leaning page of filled shapes, chalk-textured strokes, glow and item
 * icons, all read from the "hh_sign" tag on the stack. Startup registers the item renderer, a
 * resource reload hook that checks the art texture, a disconnect hook that empties the layout
 * cache, and a motion toggle reachable from a server packet and a client command and saved to a
 * properties file. Each render looks up or parses a cached Layout, sets up a 480-by-292 sign
 * coordinate space facing the camera, then draws fills, chalk art, glow and icons in that order.
 * Every drawing helper writes through shared static pen state (buffer, matrix, normal matrix,
 * depth z), so a caller must set mat and z before calling one. The public slot methods reuse these
 * helpers for the slot machine by loading its matrices into the same statics.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestSign;
import dev.prince.grimwake.HollowHarvestSignStyle;
import dev.prince.grimwake.HollowHarvestSlots;
import dev.prince.grimwake.OriginCommands;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_765;
import net.minecraft.class_811;
import net.minecraft.class_8150;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

public final class HollowHarvestSignClient implements ClientModInitializer {
    /**
     * Light values handed to item rendering: icons flagged dim get SHADE, all others FULL, and
     * every fill and art vertex is also written with FULL.
     */
    private static final int FULL = 15_728_880, SHADE = class_765.method_23687(5, 5);
    /**
     * DOT_U0..DOT_U1 is the horizontal texture range sampled by dot(); WU and WV name the single
     * texel used by every solid fill, so those quads take their colour from the vertex colour
     * alone.
     */
    private static final float DOT_U0 = 0.01F, DOT_U1 = 0.39F, BEAM_U0 = 0.41F, BEAM_U1 = 0.79F, WU = 0.9F, WV = 0.5F;
    /**
     * Depths of each layer in block units; the sign scale leaves z untouched, and the board is
     * flipped to face the camera, so a larger value always lies in front of a smaller one.
     */
    private static final float Z_DECK = 0.5F, Z_CARD = 0.52F, Z_ICON = 0.6F, Z_MASK = 0.7F, Z_CORE = 0.76F, Z_GLOW = 0.82F;
    /**
     * W and H are the sign width and height in sign units; DH is the height of the deck area, and
     * the bottom bar fills the rows from 216 down to H.
     */
    private static final float W = 480F, H = 292F, DH = 212F;
    /**
     * ICON is the drawn size of a reel item and SPACING the distance between reel rows, both in
     * sign units.
     */
    private static final float LEAN = 26F, ICON = 34F, SPACING = 52F, CREATURE = 40F;
    /**
     * Guards init so a second call registers nothing twice.
     */
    private static boolean initialized;
    /**
     * Set by the reload listener and read by render, the slot methods and the test accessor;
     * volatile makes the latest result visible to whichever thread reads it.
     */
    private static volatile boolean artValid;
    /**
     * Counts render calls that reached the end of drawing; only read through drawsForTests.
     */
    private static long draws;

    public void onInitializeClient() { init(); }

    /**
     * Safe to call more than once: the flag is checked and set before any registration happens.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // The renderer is bound to the sign item; render still checks the stack itself before
        // drawing.
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestSign.item(), HollowHarvestSignClient::render);
        // Layouts come from tags sent by a server, so leaving a server drops them instead of
        // keeping them for the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearCache());
        // After each reload of client resources the art is checked again and the cached layouts
        // are dropped.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
            new SimpleSynchronousResourceReloadListener() {
                public class_2960 getFabricId() { return new class_2960("grimwake_reborn", "hollow_sign_art"); }
                public void method_14491(class_3300 manager) { artValid = validate(manager); clearCache(); }
            });
        // Options load before the packet receiver and command exist, so the first toggle flips the
        // saved value rather than the default.
        loadOptions();
        // The server's /hollow sign motion asks for the same toggle as the client command below.
        ClientPlayNetworking.registerGlobalReceiver(OriginCommands.HOLLOW_SIGN, (client, handler, buf, sender) ->
            client.execute(() -> client.field_1724.method_7353(toggleMotion(), false)));
        try {
            // A LinkageError here means the client command API is absent. The properties file and
            // the server's /hollow sign motion are then the ways to change motion.
            ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommandManager.literal("hollowsign")
                    .then(ClientCommandManager.literal("motion").executes(context -> {
                        ((FabricClientCommandSource) context.getSource()).sendFeedback(toggleMotion());
                        // A result of 1 reports one successful run of the command.
                        return 1;
                    }))));
        } catch (LinkageError | RuntimeException error) {
            // The log names the options file path so the user can find where to set motion by
            // hand.
            LoggerFactory.getLogger("HollowHarvestSign").info(
                "No client commands; set motion in {}", OPTIONS);
        }
    }

    /** A bad or oversized art asset turns the chalk passes off instead of failing the render. */
    private static boolean validate(class_3300 manager) {
        // A missing resource makes orElseThrow throw, which lands in the catch below and marks the
        // art invalid.
        try (InputStream in = manager.method_14486(HollowHarvestSignStyle.LOOK.art())
                .orElseThrow().method_14482()) {
            // Reading one byte past the 2 MiB limit tells a file of exactly 2 MiB apart from a
            // larger one without reading the rest.
            byte[] bytes = in.readNBytes(2 * 1024 * 1024 + 1);
            if (bytes.length > 2 * 1024 * 1024) throw new IllegalArgumentException("Oversized sign art");
            // The decoded image is closed by try-with-resources as soon as its size has been
            // checked; only its dimensions are needed here.
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
                if (image.method_4307() != 512 || image.method_4323() != 512)
                    throw new IllegalArgumentException("Sign art must be 512x512");
            }
            // Every path to true has read, decoded and size-checked the image; any exception along
            // the way leads to false.
            return true;
        } catch (Exception error) {
            LoggerFactory.getLogger("HollowHarvestSign").warn(
                "Hollow sign art unavailable; drawing the pages without chalk until resource reload", error);
            return false;
        }
    }

    /**
     * Lives in the loader's config directory; loadOptions reads it once at startup and saveOptions
     * rewrites it on every toggle.
     */
    private static final Path OPTIONS = FabricLoader.getInstance()
        .getConfigDir().resolve("grimwake-hollow-sign.properties");
    /**
     * The user's motion choice; motion() also requires the effects level to be above zero before
     * motion is used.
     */
    private static boolean motion = true;
    /**
     * Number of slots in the layout cache used by layout().
     */
    private static final int CACHE = 4;
    /**
     * Only the text "false", ignoring case and surrounding spaces, turns motion off: "FALSE "
     * gives off, "no" or "0" gives on. A missing or unreadable file leaves motion on.
     */
    private static void loadOptions() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(OPTIONS)) {
            p.load(in);
            motion = !"false".equalsIgnoreCase(p.getProperty("motion", "true").trim());
        } catch (Exception ignored) { motion = true; }
    }
    /** Flips motion, saves it and returns the feedback line. */
    private static class_2561 toggleMotion() {
        // Both the server packet and the client command reach this, so each flips the same value
        // and saves it.
        motion = !motion;
        saveOptions();
        return class_2561.method_43470("Hollow sign motion: " + (motion ? "on" : "off"));
    }
    private static void saveOptions() {
        // Only the motion key is written, so the file is replaced with that single setting.
        Properties p = new Properties();
        p.setProperty("motion", String.valueOf(motion));
        try {
            // The parent directory is created first so the write does not fail on a fresh install;
            // failures are ignored, leaving the toggle in effect for this session only.
            Files.createDirectories(OPTIONS.getParent());
            try (OutputStream out = Files.newOutputStream(OPTIONS)) {
                p.store(out, "Hollow sign pages: motion=true lets the runes glow in a slow wave and embers rise (/hollowsign motion toggles it)");
            }
        } catch (Exception ignored) {}
    }
    /**
     * Motion needs both the saved option and an effects level above zero reported by Performance.
     */
    public static boolean motion() { return motion && Performance.effects() > 0; }

    /** Render layers for the solid fills, the art, and the two glow passes, created lazily. */
    private static final class Layers extends class_1921 {
        /**
         * The instance constructor only satisfies the superclass; the static getters below are
         * what the drawing code uses.
         */
        private Layers() { super("hollow_sign_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {}); }
        /**
         * Null until the matching getter runs for the first time.
         */
        static class_1921 solid, glow, artGlow;
        /**
         * Layer for the deck, card, chip and bar fills plus glow dots; it samples GLOW_TEXTURE, so
         * fills use the fixed WU/WV texel and dots use the DOT range.
         */
        static class_1921 solid() {
            if (solid == null) solid = class_1921.method_24049("hollow_sign_solid",
                class_290.field_1580, class_293.class_5596.field_27382, 1 << 13, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29414)
                    .method_34577(new class_4668.class_4683(HollowHarvestSignStyle.GLOW_TEXTURE, true, false))
                    .method_23615(field_21370).method_23603(field_21345)
                    .method_23616(field_21349).method_23617(false));
            return solid;
        }
        /**
         * The plain art layer samples the validated art texture; sprites, strokes and slabs all
         * draw through it.
         */
        static class_1921 art() {
            return class_1921.method_23028(HollowHarvestSignStyle.LOOK.art());
        }
        /**
         * Shares GLOW_TEXTURE with the solid layer but is built with different blend and write
         * state, and is used for the glow pass at Z_GLOW.
         */
        static class_1921 glow() {
            if (glow == null) glow = class_1921.method_24049("hollow_sign_glow",
                class_290.field_1580, class_293.class_5596.field_27382, 1 << 13, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29414)
                    .method_34577(new class_4668.class_4683(HollowHarvestSignStyle.GLOW_TEXTURE, true, false))
                    .method_23615(field_21366).method_23603(field_21345)
                    .method_23616(field_21350).method_23617(false));
            return glow;
        }
        /** Same texture and UVs as the plain art, so the glowing copy lands exactly on it. */
        static class_1921 artGlow() {
            if (artGlow == null) artGlow = class_1921.method_24049("hollow_sign_art_glow",
                class_290.field_1580, class_293.class_5596.field_27382, 1 << 12, false, true,
                class_1921.class_4688.method_23598().method_34578(field_29414)
                    .method_34577(new class_4668.class_4683(HollowHarvestSignStyle.LOOK.art(), false, false))
                    .method_23615(field_21366).method_23603(field_21345)
                    .method_23616(field_21350).method_23617(false));
            return artGlow;
        }
    }

    /** Everything drawn from one sign tag, parsed once and cached by identity, then by equality. */
    private static final class Layout {
        /**
         * theme picks the palette, tab is the lit tab index (0 to 8 gets the tab glow), and a
         * split above zero divides the deck into two halves along a seam.
         */
        int theme, tab; float split;
        /**
         * deckB and seam stay null for an unsplit page; render and calm test seam for null before
         * using it.
         */
        float[] deckA, deckB, seam;
        /**
         * Cards: centre x, y, width, height and flags, where bit 1 marks selected, 2 dim, 4 card
         * back and 8 scan lines.
         */
        int cards; float[] cx, cy, cw, ch; int[] cf;
        /**
         * Rounded outlines built in parse for each card: the body, inner glass rule, selection
         * ring and hover ring.
         */
        float[][] frame, glass, sel, hov;
        /**
         * Chips: corner coordinates, colour code and flags (0x10 lit, 2 dim); kRaw holds the
         * four-corner polygon from HollowHarvestSign.chip.
         */
        int chips; float[] kx0, ky0, kx1, ky1; int[] kc, kf;
        float[][] kRaw;
        /**
         * Bars: left x, centre y, width, height, fixed value, colour, notch count, flags, duration
         * and end tick; a duration above zero makes the value count down from the end tick.
         */
        int bars; float[] bx, by, bw, bh, bv; int[] bc, bn, bf, bd; long[] be;
        float[][] track;
        /**
         * Tubes: point lists in sign units with colour and flags (0x20 dashed, 0x40 closed, 0x80
         * drawn sheared).
         */
        int tubes; float[][] tp; int[] tc, tf;
        /**
         * Icons: stack, centre, size, ring radius, and the dim and main flags that decide light
         * level and the chalk ring.
         */
        int icons; class_1799[] is; float[] ix, iy, isz, ir; boolean[] idim, imain;
        /**
         * Countdown rings: centre, radius, colour, duration and end tick; the duration is forced
         * to at least 1.
         */
        int rings; float[] rx, ry, rr; int[] rc, rd; long[] re;
        /**
         * Dots: centre, radius, colour and a lit flag choosing a glowing sprite over a grey
         * circle.
         */
        int dots; float[] dx, dy, dr; int[] dc; boolean[] dl;
        /**
         * Hit rectangles: bounds, kind and index; render treats kind 1 as a card, 2 a chip, 3 a
         * reel, 4 a tab and 5 a nav chip.
         */
        int hits; float[] hx0, hy0, hx1, hy1; int[] hk, hi;
        /**
         * Beams use gx0, gx1, gy and gc; runes use ux, uy, us (size), ut (shape index) and uph
         * (wave phase).
         */
        int beams, runes; float[] gx0, gx1, gy, ux, uy, us, uph; int[] gc, ut;
        /**
         * Text rectangles as x0, y0, x1, y1 groups that runes must keep clear of; empty until
         * parse fills it.
         */
        float[] texts = new float[0];
        /**
         * Reel item strip, the index it stops on, the spin mode and the tick the spin started.
         */
        class_1799[] reel = new class_1799[0]; int reelTo, reelMode; long reelStart;
    }
    /**
     * KEYS[i] and VALUES[i] form one cache entry; next is the slot the next miss overwrites.
     */
    private static final class_2487[] KEYS = new class_2487[CACHE];
    private static final Layout[] VALUES = new Layout[CACHE];
    private static int next;
    /**
     * Empties every entry; next keeps its value, which only affects which slot is overwritten
     * first.
     */
    private static void clearCache() { Arrays.fill(KEYS, null); Arrays.fill(VALUES, null); }
    /**
     * The identity loop is cheap and hits when the same tag object comes back each frame. A tag
     * that is equal but a new object hits the second loop, which stores the new object so later
     * frames take the identity path. A miss parses and overwrites slot next, cycling 0, 1, 2, 3,
     * so the fifth distinct tag replaces the first one stored.
     */
    private static Layout layout(class_2487 n) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i] == n) return VALUES[i];
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i] != null && KEYS[i].equals(n)) { KEYS[i] = n; return VALUES[i]; }
        Layout l = parse(n);
        KEYS[next] = n; VALUES[next] = l; next = (next + 1) % KEYS.length;
        return l;
    }

    /**
     * Reads every list as compound entries (type 10) and builds all derived outlines here, so
     * render never allocates for geometry.
     */
    private static Layout parse(class_2487 n) {
        Layout l = new Layout();
        l.theme = n.method_10550("theme"); l.tab = n.method_10550("tab"); l.split = n.method_10583("split");
        if (l.split > 0) {
            // The seam returned here has at least seven values: three points as x, y pairs and a
            // final x that meets the deck bottom at DH.
            float[] s = HollowHarvestSign.seam(l.split);
            l.seam = s;
            // Left deck: top-left corner, along the seam to the bottom, then back to the
            // bottom-left; only the top-left corner gets the 14-unit radius.
            l.deckA = rounded(new float[] { 0, 0, s[0], s[1], s[2], s[3], s[4], s[5], s[6], DH, 0, DH }, new float[] { 14, 0, 0, 0, 0, 0 });
            // Right deck walks the same seam in reverse so the two halves share the edge exactly;
            // only its top-right corner is rounded.
            l.deckB = rounded(new float[] { s[0], s[1], W, 0, W, DH, s[6], DH, s[4], s[5], s[2], s[3] }, new float[] { 0, 14, 0, 0, 0, 0 });
        } else l.deckA = rounded(new float[] { 0, 0, W, 0, W, DH, 0, DH }, new float[] { 14, 14, 0, 0 });
        class_2499 cards = n.method_10554("cards", 10); int c = l.cards = cards.size();
        l.cx = new float[c]; l.cy = new float[c]; l.cw = new float[c]; l.ch = new float[c]; l.cf = new int[c];
        l.frame = new float[c][]; l.glass = new float[c][]; l.sel = new float[c][]; l.hov = new float[c][];
        for (int i = 0; i < c; i++) {
            class_2487 e = cards.method_10602(i);
            float x = l.cx[i] = e.method_10583("x"), y = l.cy[i] = e.method_10583("y"), w = l.cw[i] = e.method_10583("w"), h = l.ch[i] = e.method_10583("h");
            l.cf[i] = e.method_10550("f");
            // Corner radius is 8% and the glass inset 6% of the shorter side. For a 60 by 90 card:
            // r = 4.8, margin = 3.6, glass 52.8 by 82.8 with radius 2.88, selection ring 65 by 95
            // with radius 6.8, hover ring 67 by 97 with radius 7.8.
            float r = Math.min(w, h) * 0.08F, margin = Math.min(w, h) * 0.06F;
            l.frame[i] = rounded(box(x, y, w, h), r);
            l.glass[i] = rounded(box(x, y, w - 2 * margin, h - 2 * margin), r * 0.6F);
            l.sel[i] = rounded(box(x, y, w + 5, h + 5), r + 2);
            l.hov[i] = rounded(box(x, y, w + 7, h + 7), r + 3);
        }
        class_2499 chips = n.method_10554("chips", 10); int k = l.chips = chips.size();
        l.kx0 = new float[k]; l.ky0 = new float[k]; l.kx1 = new float[k]; l.ky1 = new float[k]; l.kc = new int[k]; l.kf = new int[k];
        l.kRaw = new float[k][];
        for (int i = 0; i < k; i++) {
            class_2487 e = chips.method_10602(i);
            l.kx0[i] = e.method_10583("x0"); l.ky0[i] = e.method_10583("y0"); l.kx1[i] = e.method_10583("x1"); l.ky1[i] = e.method_10583("y1");
            l.kc[i] = e.method_10550("c"); l.kf[i] = e.method_10550("f");
            // The chip polygon is made here once; chipFill, chipChalk and the hover chevrons all
            // read kRaw.
            l.kRaw[i] = HollowHarvestSign.chip(l.kx0[i], l.ky0[i], l.kx1[i], l.ky1[i]);
        }
        class_2499 bars = n.method_10554("bars", 10); int b = l.bars = bars.size();
        l.bx = new float[b]; l.by = new float[b]; l.bw = new float[b]; l.bh = new float[b]; l.bv = new float[b];
        l.bc = new int[b]; l.bn = new int[b]; l.bf = new int[b]; l.bd = new int[b]; l.be = new long[b]; l.track = new float[b][];
        for (int i = 0; i < b; i++) {
            class_2487 e = bars.method_10602(i);
            l.bx[i] = e.method_10583("x"); l.by[i] = e.method_10583("y"); l.bw[i] = e.method_10583("w"); l.bh[i] = e.method_10583("h");
            l.bv[i] = e.method_10583("v"); l.bc[i] = e.method_10550("c"); l.bn[i] = e.method_10550("n"); l.bf[i] = e.method_10550("f");
            l.be[i] = e.method_10537("e"); l.bd[i] = e.method_10550("d");
            // bx is the left edge, so the track is centred at bx + w/2, padded 1 unit each side,
            // and rounded by half its height for pill ends. For w = 100, h = 6: a 102 by 8 track
            // with radius 4.
            l.track[i] = rounded(box(l.bx[i] + l.bw[i] / 2, l.by[i], l.bw[i] + 2, l.bh[i] + 2), (l.bh[i] + 2) / 2);
        }
        class_2499 tubes = n.method_10554("tubes", 10); int t = l.tubes = tubes.size();
        l.tp = new float[t][]; l.tc = new int[t]; l.tf = new int[t];
        for (int i = 0; i < t; i++) {
            class_2487 e = tubes.method_10602(i);
            int[] p = e.method_10561("p"); float[] f = new float[p.length];
            // Points arrive as integers in quarter units: a stored 610 becomes 152.5.
            for (int j = 0; j < p.length; j++) f[j] = p[j] / 4F;
            l.tp[i] = f; l.tc[i] = e.method_10550("c"); l.tf[i] = e.method_10550("f");
        }
        class_2499 icons = n.method_10554("icons", 10); int ic = l.icons = icons.size();
        l.is = new class_1799[ic]; l.ix = new float[ic]; l.iy = new float[ic]; l.isz = new float[ic]; l.ir = new float[ic];
        l.idim = new boolean[ic]; l.imain = new boolean[ic];
        for (int i = 0; i < ic; i++) {
            class_2487 e = icons.method_10602(i);
            // Each stack passes through safe(), so a tag cannot make a sign draw a sign or a
            // machine inside itself.
            l.is[i] = safe(class_1799.method_7915(e.method_10562("i")));
            l.ix[i] = e.method_10583("x"); l.iy[i] = e.method_10583("y"); l.isz[i] = e.method_10583("s");
            l.idim[i] = e.method_10577("d"); l.imain[i] = e.method_10577("m"); l.ir[i] = e.method_10583("r");
        }
        class_2499 rings = n.method_10554("rings", 10); int r = l.rings = rings.size();
        l.rx = new float[r]; l.ry = new float[r]; l.rr = new float[r]; l.rc = new int[r]; l.rd = new int[r]; l.re = new long[r];
        for (int i = 0; i < r; i++) {
            class_2487 e = rings.method_10602(i);
            l.rx[i] = e.method_10583("x"); l.ry[i] = e.method_10583("y"); l.rr[i] = e.method_10583("r");
            // Keeping the duration at least 1 lets render divide by it when sizing the remaining
            // arc.
            l.rc[i] = e.method_10550("c"); l.re[i] = e.method_10537("e"); l.rd[i] = Math.max(1, e.method_10550("d"));
        }
        class_2499 dots = n.method_10554("dots", 10); int d = l.dots = dots.size();
        l.dx = new float[d]; l.dy = new float[d]; l.dr = new float[d]; l.dc = new int[d]; l.dl = new boolean[d];
        for (int i = 0; i < d; i++) {
            class_2487 e = dots.method_10602(i);
            l.dx[i] = e.method_10583("x"); l.dy[i] = e.method_10583("y"); l.dr[i] = e.method_10583("r"); l.dc[i] = e.method_10550("c"); l.dl[i] = e.method_10577("l");
        }
        class_2499 hits = n.method_10554("hits", 10); int h = l.hits = hits.size();
        l.hx0 = new float[h]; l.hy0 = new float[h]; l.hx1 = new float[h]; l.hy1 = new float[h]; l.hk = new int[h]; l.hi = new int[h];
        for (int i = 0; i < h; i++) {
            class_2487 e = hits.method_10602(i);
            l.hx0[i] = e.method_10583("x0"); l.hy0[i] = e.method_10583("y0"); l.hx1[i] = e.method_10583("x1"); l.hy1[i] = e.method_10583("y1");
            l.hk[i] = e.method_10550("k"); l.hi[i] = e.method_10550("i");
        }
        class_2499 beams = n.method_10554("beams", 10); int g = l.beams = beams.size();
        l.gx0 = new float[g]; l.gx1 = new float[g]; l.gy = new float[g]; l.gc = new int[g];
        for (int i = 0; i < g; i++) {
            class_2487 e = beams.method_10602(i);
            l.gx0[i] = e.method_10583("x0"); l.gx1[i] = e.method_10583("x1");
            l.gy[i] = e.method_10583("y"); l.gc[i] = e.method_10550("c");
        }
        int[] rects = n.method_10561("texts");
        l.texts = new float[rects.length];
        // Text rectangles use the same quarter-unit integers as tube points.
        for (int i = 0; i < rects.length; i++) l.texts[i] = rects[i] / 4F;
        class_2487 reel = n.method_10562("reel");
        class_2499 items = reel.method_10554("i", 10);
        l.reel = new class_1799[items.size()];
        for (int i = 0; i < l.reel.length; i++) l.reel[i] = safe(class_1799.method_7915(items.method_10602(i)));
        // reelTo picks the item shown on the centre row once the spin settles; reelMode picks the
        // spin style in reelIcons.
        l.reelTo = reel.method_10550("to"); l.reelMode = reel.method_10550("m"); l.reelStart = reel.method_10537("t");
        // Runes come last because calm() tests them against every element parsed above.
        runes(l);
        return l;
    }

    /** Background runes, seeded from the tab and split so a page always gets the same scatter. */
    private static void runes(Layout l) {
        // Seed example: tab 2 with no split gives 2 * 97 + 13 = 207; with split 330.5 the float is
        // cut to 330 before multiplying, adding 2310 for 2517.
        Random rng = new Random(l.tab * 97L + 13L + (l.split > 0 ? (long) l.split * 7 : 0));
        ArrayList<float[]> xs = new ArrayList<>();
        // The grid is 11 rows (y = 12, 31, ..., 202) by 23 columns (x = 8, 29, ..., 470), giving
        // 253 candidate positions before filtering.
        for (float y = 12; y < DH - 6; y += 19)
            for (float x = 8; x < W; x += 21) {
                // Each candidate moves up to 4 units vertically and 5 horizontally, then leanX
                // shifts it to follow the leaning deck.
                float ry = y + (rng.nextFloat() - 0.5F) * 8;
                float lx = HollowHarvestSlots.leanX(x + (rng.nextFloat() - 0.5F) * 10, ry);
                // Shape index 0 to 15 into RUNE, size 5 to 7.5 units, wave phase 0 to 1.
                int type = rng.nextInt(16);
                float size = 5 + rng.nextFloat() * 2.5F, phase = rng.nextFloat();
                // Every roll is drawn before the keep test, so the sequence never depends on the layout.
                boolean keep = rng.nextFloat() > 0.32F;
                if (keep && inSign(lx, ry, 9) && calm(l, lx, ry, 7))
                    xs.add(new float[] { lx, ry, size, type, phase });
            }
        int n = l.runes = xs.size(); l.ux = new float[n]; l.uy = new float[n]; l.us = new float[n]; l.ut = new int[n]; l.uph = new float[n];
        for (int i = 0; i < n; i++) { float[] u = xs.get(i); l.ux[i] = u[0]; l.uy[i] = u[1]; l.us[i] = u[2]; l.ut[i] = (int) u[3]; l.uph[i] = u[4]; }
    }

    /** Inside the leaning deck, at least {@code pad} from its edges. */
    private static boolean inSign(float x, float y, float pad) {
        // Edges are leaned at the point's own height, so the allowed x range moves with y just as
        // the deck outline does.
        return y > pad && y < DH - pad && x > HollowHarvestSlots.leanX(pad, y)
            && x < HollowHarvestSlots.leanX(W - pad, y);
    }

    /**
     * Corners may come in either order thanks to min and max; a point exactly pad away counts as
     * clear.
     */
    private static boolean near(float x, float y, float x0, float y0, float x1, float y1, float pad) {
        return x > Math.min(x0, x1) - pad && x < Math.max(x0, x1) + pad
            && y > Math.min(y0, y1) - pad && y < Math.max(y0, y1) + pad;
    }

    /** Whether a rune at this point stays clear of text and every drawn element. */
    private static boolean calm(Layout l, float x, float y, float pad) {
        // Stepping by four reads one rectangle per group and ignores a trailing partial group.
        for (int i = 0; i + 3 < l.texts.length; i += 4)
            if (near(x, y, l.texts[i], l.texts[i + 1], l.texts[i + 2], l.texts[i + 3], pad)) return false;
        // Cards get 4 extra units of clearance beyond pad.
        for (int i = 0; i < l.cards; i++)
            if (near(x, y, l.cx[i] - l.cw[i] / 2, l.cy[i] - l.ch[i] / 2,
                    l.cx[i] + l.cw[i] / 2, l.cy[i] + l.ch[i] / 2, pad + 4)) return false;
        for (int i = 0; i < l.chips; i++) {
            float my = (l.ky0[i] + l.ky1[i]) / 2;
            // The box takes the chip's left edge leaned at its bottom row and its right edge plus
            // 6 leaned at its top row, so the sheared chip fits inside.
            if (near(x, y, HollowHarvestSlots.leanX(l.kx0[i], l.ky1[i]), l.ky0[i],
                    HollowHarvestSlots.leanX(l.kx1[i] + 6, l.ky0[i]), l.ky1[i], pad + 2)) return false;
        }
        // by is the bar's centre, so its box spans half the height above and below.
        for (int i = 0; i < l.bars; i++)
            if (near(x, y, l.bx[i], l.by[i] - l.bh[i] / 2, l.bx[i] + l.bw[i], l.by[i] + l.bh[i] / 2, pad + 2)) return false;
        for (int i = 0; i < l.icons; i++) {
            // Main icons keep runes out to 0.75 of their size on each side, other icons to 0.6.
            float s = l.isz[i] * (l.imain[i] ? 0.75F : 0.6F);
            if (near(x, y, l.ix[i] - s, l.iy[i] - s, l.ix[i] + s, l.iy[i] + s, pad)) return false;
        }
        for (int i = 0; i < l.rings; i++)
            if (near(x, y, l.rx[i] - l.rr[i], l.ry[i] - l.rr[i], l.rx[i] + l.rr[i], l.ry[i] + l.rr[i], pad)) return false;
        for (int i = 0; i < l.dots; i++)
            if (near(x, y, l.dx[i] - l.dr[i], l.dy[i] - l.dr[i], l.dx[i] + l.dr[i], l.dy[i] + l.dr[i], pad)) return false;
        // Beams are lines, so a band of 12 units above and below them is kept clear.
        for (int i = 0; i < l.beams; i++)
            if (near(x, y, HollowHarvestSlots.leanX(l.gx0[i], l.gy[i]), l.gy[i] - 12,
                    HollowHarvestSlots.leanX(l.gx1[i], l.gy[i]), l.gy[i] + 12, pad)) return false;
        // Tubes are tested by their bounding box, leaned when the tube is drawn sheared.
        for (int i = 0; i < l.tubes; i++) {
            float[] p = l.tp[i]; boolean sheared = (l.tf[i] & 0x80) != 0;
            // Starting bounds are inverted, so a tube with no points leaves x0 > x1 and the test
            // below skips it.
            float x0 = 1e9F, y0 = 1e9F, x1 = -1e9F, y1 = -1e9F;
            for (int j = 0; j + 1 < p.length; j += 2) {
                float px = sheared ? HollowHarvestSlots.leanX(p[j], p[j + 1]) : p[j];
                x0 = Math.min(x0, px); x1 = Math.max(x1, px);
                y0 = Math.min(y0, p[j + 1]); y1 = Math.max(y1, p[j + 1]);
            }
            if (x0 <= x1 && near(x, y, x0, y0, x1, y1, pad)) return false;
        }
        if (l.seam != null) // The seam is stroked over whatever is under it.
            for (int j = 0; j + 3 < l.seam.length; j += 2)
                if (nearSegment(x, y,
                        HollowHarvestSlots.leanX(l.seam[j], l.seam[j + 1]), l.seam[j + 1],
                        HollowHarvestSlots.leanX(l.seam[j + 2], l.seam[j + 3]), l.seam[j + 3], pad + 3)) return false;
        if (l.reel.length > 0) // Spinning reels sweep their whole column.
            for (float[] r : HollowHarvestSlots.REEL) {
                // Only x is compared for reels, so every rune in a reel's column is rejected at
                // any height; the half-width is 17 plus the window slant plus 10.
                float cx = HollowHarvestSlots.leanX(r[0] + r[2] / 2, r[1] + r[3] / 2);
                float half = 17 + r[4] + 10;
                if (Math.abs(x - cx) < half + pad) return false;
            }
        return true;
    }

    /**
     * Projects the point onto the segment, clamps to its ends and compares squared distance.
     * Segment (0,0) to (10,0), point (5,3), pad 4: t = 0.5, distance squared 9 < 16, so near. A
     * segment shorter than about 0.01 is treated as its start point.
     */
    private static boolean nearSegment(float x, float y, float x0, float y0, float x1, float y1, float pad) {
        float dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
        float t = len2 < 1e-4F ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / len2));
        float px = x0 + dx * t - x, py = y0 + dy * t - y;
        return px * px + py * py < pad * pad;
    }

    /** Sign and machine items are never drawn inside a sign. */
    private static class_1799 safe(class_1799 s) {
        // Anything else passes through unchanged; a sign or machine item becomes the empty stack,
        // which icon() skips.
        return !s.method_31574(HollowHarvestSign.item()) && !s.method_31574(HollowHarvestSlots.machineItem()) ? s : class_1799.field_8037;
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left around the centre (y grows
     * downward), the order rounded() and the chip helpers expect.
     */
    private static float[] box(float x, float y, float w, float h) {
        return new float[] { x - w / 2, y - h / 2, x + w / 2, y - h / 2, x + w / 2, y + h / 2, x - w / 2, y + h / 2 };
    }

    /** Leans the deck: x shrinks by 26/480 and shifts by 26 units at the top edge. */
    private static final Matrix4f SHEAR = new Matrix4f()
        .m00(0.9458333F).m10(-0.0890411F).m30(26.0F), SHEARED = new Matrix4f(), FLAT = new Matrix4f(), VIEW = new Matrix4f(), INV = new Matrix4f();
    /** Reused scratch vectors so rendering does not allocate. */
    private static final Vector4f P = new Vector4f(), Q = new Vector4f();

    /**
     * Leaves without drawing for a stack of another item, when there is no world, or when the
     * stack has no sign tag; all three checks come before the matrix push, so push and pop stay
     * paired.
     */
    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
        if (!stack.method_31574(HollowHarvestSign.item())) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_2487 n = stack.method_7941("hh_sign");
        if (n == null) return;
        // The same tag object from frame to frame hits the cache's identity check, so parsing
        // normally happens once per tag.
        Layout l = layout(n);
        HollowHarvestSignStyle.Palette th = HollowHarvestSignStyle.palette(l.theme);
        // Time used for countdowns and motion, in the same units as the stored end ticks of bars
        // and rings.
        float now = client.field_1687.method_8510() + client.method_1488();

        // Popped at the end; every transform below, including the flip, stays inside this push.
        matrices.method_22903();
        // Mirror the board when the camera is behind it, so the drawing always faces the viewer.
        if (!cameraOnPlusZ(matrices)) { matrices.method_46416(1, 0, 1); matrices.method_22905(-1, 1, -1); }
        // Sign units: 480 wide, 292 tall, y pointing down.
        matrices.method_46416(0, 1, 0);
        // After moving up 1 block, y is negated and scaled, so sign (0, 0) lands at the block's
        // top-left and (240, 146) at its centre (0.5, 0.5).
        matrices.method_22905(1 / 480F, -1 / 292F, 1);

        // FLAT holds the pose after scaling and SHEARED adds the lean on top; both are shared
        // statics that hovered() and the helpers read, so they must be set before either runs.
        FLAT.set(matrices.method_23760().method_23761());
        SHEARED.set(FLAT).mul(SHEAR);
        Matrix3f nm = matrices.method_23760().method_23762();
        // hk is the hit kind and hi its index, 0 and -1 when nothing is under the crosshair; the
        // per-element hover checks compare both.
        int hover = hovered(client, l);
        int hk = hover < 0 ? 0 : l.hk[hover], hi = hover < 0 ? -1 : l.hi[hover];
        boolean reels = l.reel.length > 0;

        // --- Solid fills ---
        pen(providers.getBuffer(Layers.solid()), SHEARED, nm, Z_DECK);
        decks(l.deckA, l.deckB, l.split, th);
        barFill(th);
        barChipFills(th, l.tab, hk, hi);
        // Each reel window resets z to Z_CARD because masks() leaves it at Z_MASK.
        if (reels) for (int i = 0; i < 3; i++) {
            float[] r = HollowHarvestSlots.REEL[i];
            z = Z_CARD;
            // The fan centre moves left by half the slant because the window's bottom edge is
            // shifted by r[4].
            fan(REEL_ROUND[i], r[0] + r[2] / 2 - r[4] / 2, r[1] + r[3] / 2, th.window(), th.window(), 0xFF);
            masks(r, th);
        }
        if (l.seam != null) {
            // A wide dark line under the seam, drawn before the chalk seam stroke that sits above
            // it.
            z = 0.504F;
            polyline(l.seam, false, 5, mix(th.slate(), 0, 0.6F));
        }
        z = 0.504F;
        // The inner border is dashed 9 on, 5 off, in a colour between charcoal and grey.
        dashedSolid(INNER_BORDER, true, 0.55F, mix(th.charcoal(), th.grey2(), 0.55F), 9, 5);
        for (int i = 0; i < l.chips; i++) chipFill(l, i, th, hk == 2 && hi == i);
        // Chips stay sheared; cards and bars switch to the flat matrix from here.
        mat = FLAT;
        for (int i = 0; i < l.cards; i++) cardFill(l, i, th);
        for (int i = 0; i < l.bars; i++) barFill(l, i, th, now);

        // --- Chalk art, only when the art texture validated ---
        if (artValid) {
            // art() points the art buffer at the art layer; sprites, strokes and slabs from here
            // go to it, while mat changes below only pick sheared or flat placement.
            art(providers.getBuffer(Layers.art()), SHEARED, 0.506F);
            frameChalk(l.seam, th);
            for (int i = 0; i < l.beams; i++) {
                z = 0.508F;
                // Beams are drawn 9.5 units below their stored y.
                strip2(l.gx0[i], l.gy[i] + 9.5F, l.gx1[i], l.gy[i] + 9.5F, 2, color(l.gc[i], th), i);
            }
            barChipChalk(th, l.tab, hk, hi);
            for (int i = 0; i < l.chips; i++) chipChalk(l, i, th, hk == 2 && hi == i, now);
            if (reels) for (int i = 0; i < 3; i++) {
                boolean aimed = hk == 3 && hi == i;
                z = Z_CORE;
                // A reel outline under the crosshair becomes thicker and bone-coloured; the others
                // use their reel colour code.
                strip(REEL_ROUND[i], true, aimed ? 1.8F : 1.3F, aimed ? th.bone() : color(reelCode(i), th), i * 9 + 2);
            }
            for (int i = 0; i < l.tubes; i++) {
                // Flag 0x80 chooses the sheared matrix for a tube, matching the sheared box calm()
                // used when placing runes.
                mat = (l.tf[i] & 0x80) != 0 ? SHEARED : FLAT;
                tube(l.tp[i], l.tf[i], color(l.tc[i], th), th, i);
            }
            mat = FLAT;
            z = 0.506F;
            for (int i = 0; i < l.runes; i++) {
                float s = l.us[i];
                // Runes are drawn at 1.45 times their stored size in the palette grey.
                sprite(l.ux[i], l.uy[i], s * 1.45F, s * 1.45F, HollowHarvestSignStyle.RUNE[l.ut[i]], th.grey(), false);
            }
            for (int i = 0; i < l.cards; i++) cardChalk(l, i, th, hk == 1 && hi == i);
            for (int i = 0; i < l.icons; i++) iconRing(l, i, th);
            for (int i = 0; i < l.bars; i++) barChalk(l, i, th, now);
            // Countdown rings: a faint full circle under the remaining arc.
            for (int i = 0; i < l.rings; i++) {
                // An expired ring draws nothing. Otherwise the coloured arc covers left / rd of a
                // turn, capped at a whole turn: with rd = 200 and 50 ticks left it spans a
                // quarter.
                float left = l.re[i] - now;
                if (left <= 0) continue;
                z = Z_CORE;
                arcStrip(l.rx[i], l.ry[i], l.rr[i], 0, 1, 0.8F, th.grey(), i);
                z = 0.764F;
                arcStrip(l.rx[i], l.ry[i], l.rr[i], 0, Math.min(1, left / l.rd[i]), 2, color(l.rc[i], th), i + 5);
            }
            z = 0.77F;
            for (int i = 0; i < l.dots; i++) {
                // Lit dots get a coloured sprite 2.3 times the radius; unlit ones a thin grey
                // circle at 0.8 of the radius.
                if (l.dl[i]) sprite(l.dx[i], l.dy[i], l.dr[i] * 2.3F, l.dr[i] * 2.3F, HollowHarvestSignStyle.DOT, color(l.dc[i], th), false);
                else arcStrip(l.dx[i], l.dy[i], l.dr[i] * 0.8F, 0, 1, 0.7F, th.grey2(), i);
            }
        }
        // --- Glow pass ---
        if (HollowHarvestSlotMachineClient.textureValidForTests()) {
            // The glow pen replaces the solid one; helpers such as cardLight change z and put it
            // back to Z_GLOW afterwards.
            pen(providers.getBuffer(Layers.glow()), FLAT, nm, Z_GLOW);
            boolean moving = motion();
            float sec = now / 20F;
            for (int i = 0; i < l.cards; i++) cardLight(l, i, th);
            // Glow only goes behind main, undimmed icons whose ring radius test matches the one in
            // iconRing, so glow and chalk ring appear together.
            for (int i = 0; i < l.icons; i++) if (l.imain[i] && !l.idim[i] && !(l.ir[i] <= 0)) {
                float r = Math.min(l.isz[i] * 0.66F, l.ir[i] - 1.5F);
                if (r >= l.isz[i] * 0.48F) dot(l.ix[i], l.iy[i], r * 2.7F, th.chalk(), 0.22F);
            }
            for (int i = 0; i < l.dots; i++) if (l.dl[i]) dot(l.dx[i], l.dy[i], l.dr[i] * 5.2F, color(l.dc[i], th), 0.3F);
            // A soft glow under the selected tab, pulsing when motion is on.
            if (l.tab >= 0 && l.tab < 9) {
                // The glow sits on the vertical middle of the tab row, 27 units in from the tab's
                // left edge, leaned to match the deck.
                float y = (HollowHarvestSlots.TAB_ROW[0] + HollowHarvestSlots.TAB_ROW[1]) / 2;
                float x = HollowHarvestSlots.leanX(HollowHarvestSign.tabX0(l.tab) + 27, y);
                // Strength 0.08 when still; with motion it swings between 0.03 and 0.13, once
                // every π seconds.
                dot(x, y, 60, th.chalk(), 0.08F + (moving ? 0.05F * (float) Math.sin(sec * 2F) : 0));
            }
            if (moving) {
                embers(sec, th);
                int shown = 0;
                // At most 24 soft dots, only where the wave is above 0.3.
                for (int i = 0; i < l.runes && shown < 24; i++) {
                    float a = wave(l, i, sec);
                    if (a > 0.3F) { dot(l.ux[i], l.uy[i], 16, th.chalk(), 0.1F * a); shown++; }
                }
            }
            // The runes themselves light up along the same wave, at most 24 at a time.
            if (moving && artValid) {
                art(providers.getBuffer(Layers.artGlow()), FLAT, Z_GLOW);
                // The glow art layer needs overlay and normal on each vertex, so av() writes them
                // while this is set; it is cleared again before icons are drawn.
                artNormals = true;
                int shown = 0;
                for (int i = 0; i < l.runes && shown < 24; i++) {
                    float a = wave(l, i, sec);
                    // Runes whose wave is almost zero are skipped and not counted toward the 24.
                    if (a < 0.05F) continue;
                    float s = l.us[i];
                    sprite(l.ux[i], l.uy[i], s * 1.45F, s * 1.45F,
                        HollowHarvestSignStyle.RUNE[l.ut[i]], scale(th.chalk(), 0.6F * a), false);
                    shown++;
                }
                artNormals = false;
            }
        }
        // --- Item icons ---
        for (int i = 0; i < l.icons; i++)
            icon(client, l.is[i], matrices, providers, l.ix[i], l.iy[i], l.isz[i], overlay, l.idim[i]);
        // Icons and reel items are pushed through the item renderer with matrices directly, not
        // through the pen statics.
        if (reels) reelIcons(l, client, matrices, providers, overlay, now);

        matrices.method_22909();
        // Reached only after the matching pop.
        draws++;
    }

    /** A slow diagonal wave over the runes, offset per rune by its phase. */
    private static float wave(Layout l, int i, float sec) {
        // Negative parts of the sine are clamped to zero, so each rune is dark half the time. The
        // wave repeats about every 7.85 seconds, and a rune 100 units further right lags by 2
        // radians.
        return Math.max(0, (float) Math.sin(sec * 0.8F - l.ux[i] * 0.02F + l.uph[i] * 2));
    }

    /** Ten embers rising up the page, fading in and out over their climb. */
    private static void embers(float sec, HollowHarvestSignStyle.Palette th) {
        for (int i = 0; i < 10; i++) {
            // Each ember climbs once about every 14.3 seconds, and the ten are spread a tenth of a
            // cycle apart.
            float ph = (sec * 0.07F + i * 0.1F) % 1;
            // Embers rise from y = 208 to y = 48; halfway (ph = 0.5) they are at y = 128 and fully
            // bright, since sin(0.5π) = 1.
            float y = 208 - ph * 160;
            float x = HollowHarvestSlots.leanX(24 + i * 46 + (float) Math.sin(sec * 0.6F + i * 2) * 9, y);
            float a = (float) Math.sin(ph * Math.PI);
            // A wide ember-coloured halo plus a small core mixed 40% toward white.
            dot(x, y, 6.4F, th.ember(), 0.35F * a);
            dot(x, y, 1.6F, mix(th.ember(), 0xFFFFFF, 0.4F), 0.9F * a);
        }
    }

    /** Index of the hit rectangle under the crosshair, or -1. */
    private static int hovered(class_310 client, Layout l) {
        // Runs only when the layout has hit rectangles, a player exists and the crosshair rests on
        // an entity that is a class_8150.
        if (l.hits != 0 && client.field_1724 != null
            && client.field_1765 instanceof class_3966 hit
            && hit.method_17782() instanceof class_8150 box
        ) {
            class_4184 camera = client.field_1773.method_19418();
            class_243 pos = camera.method_19326();
            class_238 b = box.method_5829();
            class_243 eye = client.field_1724.method_33571();
            // Bring the box centre and the eye into sign coordinates and cut the ray with the plane z=0.5.
            VIEW.rotationX((float) Math.toRadians(camera.method_19329()))
                .rotateY((float) Math.toRadians(camera.method_19330() + 180));
            INV.set(FLAT).invert();
            P.set((float) ((b.field_1323 + b.field_1320) / 2 - pos.field_1352), (float) ((b.field_1322 + b.field_1325) / 2 - pos.field_1351),
                (float) ((b.field_1321 + b.field_1324) / 2 - pos.field_1350), 1);
            VIEW.transform(P); INV.transform(P);
            Q.set((float) (eye.field_1352 - pos.field_1352), (float) (eye.field_1351 - pos.field_1351), (float) (eye.field_1350 - pos.field_1350), 1);
            VIEW.transform(Q); INV.transform(Q);
            // The ray runs from the eye (Q) toward the box centre (P); a ray almost parallel to
            // the board or a non-finite result gives no hover.
            float dz = P.z - Q.z;
            if (!Float.isFinite(dz) || Math.abs(dz) < 1e-4) return -1;
            float t = (0.5F - Q.z) / dz;
            // t = 1 puts the board plane at the box centre; hits before 0.95 or past 4 of that
            // distance are ignored.
            if (t < 0.95F || t > 4) return -1;
            float x = Q.x + (P.x - Q.x) * t, y = Q.y + (P.y - Q.y) * t;
            // The crossing point must land inside the 480 by 292 sign.
            if (!Float.isFinite(x) || x < 0 || x > W || y < 0 || y > H) return -1;
            // The first rectangle that contains the point wins, so earlier entries take priority
            // where they overlap.
            for (int i = 0; i < l.hits; i++)
                if (x >= l.hx0[i] && x <= l.hx1[i] && y >= l.hy0[i] && y <= l.hy1[i]) return i;
        }
        return -1;
    }

    // Fixed outlines, built once.
    private static final float[][] TAB_RAW = new float[9][], NAV_RAW = new float[HollowHarvestSign.NAV.length][],
        REEL_RAW = new float[3][], REEL_ROUND = new float[3][];
    /**
     * Outer border inset 2 with radius 13 and inner border inset 5 with radius 10, both spanning
     * the whole sign.
     */
    private static final float[] BORDER = rounded(new float[] { 2, 2, W - 2, 2, W - 2, H - 2, 2, H - 2 }, 13);
    private static final float[] INNER_BORDER = rounded(new float[] { 5, 5, W - 5, 5, W - 5, H - 5, 5, H - 5 }, 10);
    /**
     * The chalk line between deck and bar, two units below the deck bottom.
     */
    private static final float[] SEPARATOR = new float[] { 6, DH + 2, W - 6, DH + 2 };
    /**
     * The bottom bar from y = 216 to the sign bottom, with only its two bottom corners rounded by
     * 14.
     */
    private static final float[] BAR_SHAPE = rounded(new float[] { 0, 216, W, 216, W, H, 0, H }, new float[] { 0, 0, 14, 14 });
    /** The slot machine's two decks, split along its fixed seam. */
    private static final float[] SLOT_DECK_A = rounded(new float[] { 0, 0, HollowHarvestSlots.SEAM[0], HollowHarvestSlots.SEAM[1],
        HollowHarvestSlots.SEAM[2], HollowHarvestSlots.SEAM[3], HollowHarvestSlots.SEAM[4], HollowHarvestSlots.SEAM[5],
        HollowHarvestSlots.SEAM[6], DH, 0, DH }, new float[] { 14, 0, 0, 0, 0, 0 });
    /**
     * Built like the split decks in parse, but with the slot machine's fixed seam, so the slot
     * frame uses the same shapes as a split page.
     */
    private static final float[] SLOT_DECK_B = rounded(new float[] { HollowHarvestSlots.SEAM[0], HollowHarvestSlots.SEAM[1],
        W, 0, W, DH, HollowHarvestSlots.SEAM[6], DH, HollowHarvestSlots.SEAM[4], HollowHarvestSlots.SEAM[5],
        HollowHarvestSlots.SEAM[2], HollowHarvestSlots.SEAM[3] }, new float[] { 0, 14, 0, 0, 0, 0 });
    static {
        // Runs after the array fields above exist and fills the tab, nav and reel outlines once
        // for every render.
        float[] row = HollowHarvestSlots.TAB_ROW, nav = HollowHarvestSlots.NAV_ROW;
        for (int g = 0; g < 9; g++) TAB_RAW[g] = HollowHarvestSign.chip(
            HollowHarvestSign.tabX0(g), row[0], HollowHarvestSign.tabX1(g), row[1]);
        for (int i = 0; i < HollowHarvestSign.NAV.length; i++) {
            float[] x = HollowHarvestSign.NAV[i];
            NAV_RAW[i] = HollowHarvestSign.chip(x[0], nav[0], x[1], nav[1]);
        }
        for (int i = 0; i < 3; i++) {
            float[] r = HollowHarvestSlots.REEL[i];
            // Reel data is x, y, width, height, slant; the bottom edge moves left by the slant.
            // For {100, 40, 60, 120, 8}: corners (100,40), (160,40), (152,160), (92,160).
            REEL_RAW[i] = new float[] { r[0], r[1], r[0] + r[2], r[1], r[0] + r[2] - r[4], r[1] + r[3], r[0] - r[4], r[1] + r[3] };
            REEL_ROUND[i] = rounded(REEL_RAW[i], 7);
        }
    }

    /** The deck gradient, as one piece or as two decks either side of the split. */
    private static void decks(float[] deckA, float[] deckB, float split, HollowHarvestSignStyle.Palette th) {
        // Two decks share the same slate-to-charcoal gradient over 0..DH, so their colours match
        // across the seam; the right deck's fan centre sits 82 units right of the split.
        z = Z_DECK;
        if (deckB != null) {
            fanGrad(deckA, 150, 106, th.slate(), th.charcoal(), 0, DH, 0xFF);
            fanGrad(deckB, split + 82, 70, th.slate2(), th.charcoal(), 0, DH, 0xFF);
        } else fanGrad(deckA, 240, 106, th.slate(), th.charcoal(), 0, DH, 0xFF);
    }

    /** The bottom bar's background. */
    private static void barFill(HollowHarvestSignStyle.Palette th) {
        z = Z_DECK;
        // Both centre and edge colours are the bar colour, so the fan yields a flat fill.
        fan(BAR_SHAPE, 240, 254, th.bar(), th.bar(), 0xFF);
    }

    /** Border, bar separator with its ticks, and the seam, in chalk. */
    private static void frameChalk(float[] seam, HollowHarvestSignStyle.Palette th) {
        z = 0.508F;
        strip(BORDER, true, 1.8F, th.chalk(), 5);
        strip(SEPARATOR, false, 1.5F, th.chalk(), 12);
        // Small ticks hang from the separator every 26 units, x = 22 through 464, eighteen in all.
        for (float x = 22; x < W - 10; x += 26) strip2(x, 211.5F, x + 1.6F, 216.5F, 0.8F, th.grey2(), (int) x);
        if (seam != null) {
            z = 0.51F;
            strip(seam, false, 2.4F, th.chalk(), 11);
        }
    }

    /** Tab and nav chip backgrounds; the selected tab is filled in chalk. */
    private static void barChipFills(HollowHarvestSignStyle.Palette th, int lit, int hoverKind, int hoverIndex) {
        // The lit tab fills with chalk kept at 82% brightness; nav chips with an empty id are
        // plates in the plate colour.
        float[] row = HollowHarvestSlots.TAB_ROW, nav = HollowHarvestSlots.NAV_ROW;
        z = Z_CARD;
        for (int g = 0; g < 9; g++) quadPoly(TAB_RAW[g],
            g == lit ? darker(th.chalk(), 0.82F) : th.chipBg());
        for (int i = 0; i < HollowHarvestSign.NAV.length; i++) {
            boolean plate = HollowHarvestSign.NAV_IDS[i].isEmpty();
            quadPoly(NAV_RAW[i], plate ? th.plate() : th.chipBg());
        }
    }

    /** Tab and nav chip outlines and the tab sigils. */
    private static void barChipChalk(HollowHarvestSignStyle.Palette th, int lit, int hoverKind, int hoverIndex) {
        float[] row = HollowHarvestSlots.TAB_ROW, nav = HollowHarvestSlots.NAV_ROW;
        float ty = (row[0] + row[1]) / 2, ny = (nav[0] + nav[1]) / 2;
        // Each tab sets its own matrix and z because chipLook draws sheared while the sigil is
        // placed flat with the lean applied by leanX.
        for (int g = 0; g < 9; g++) {
            boolean aimed = hoverKind == 4 && hoverIndex == g;
            mat = SHEARED; z = Z_CARD;
            chipLook(TAB_RAW[g], th.chalk(), g == lit, false, aimed, false, th, g * 11 + 3);
            mat = FLAT; z = 0.54999995F;
            float x = HollowHarvestSlots.leanX(HollowHarvestSign.tabX0(g) + 10 + 3, ty);
            float s = 14.5F;
            // The sigil is coloured for the lit tab first, then for hover, and otherwise idle.
            sprite(x, ty, s, s, HollowHarvestSignStyle.SIGIL[g], g == lit ? th.onLit() : aimed ? th.bone() : th.tabIdle(), false);
        }
        mat = SHEARED;
        for (int i = 0; i < HollowHarvestSign.NAV.length; i++) {
            if (HollowHarvestSign.NAV_IDS[i].isEmpty()) continue; // plate only
            boolean aimed = hoverKind == 5 && hoverIndex == i;
            // Nav index 1 is the close chip; it uses the close colour at full brightness under the
            // crosshair and 72% otherwise, while other nav chips use neon colour 4.
            boolean close = i == 1;
            int col = close ? (aimed ? th.close() : darker(th.close(), 0.72F)) : th.neon()[4];
            z = Z_CARD;
            chipLook(NAV_RAW[i], col, false, false, aimed, false, th, i * 17 + 5);
        }
    }

    /**
     * Copying the caller's matrix into SHEARED keeps helpers that switch to SHEARED on the slot
     * machine's placement. Tab 7 is always lit and nothing is hovered.
     */
    public static void slotBarFills(class_4588 solid, Matrix4f sheared, Matrix3f normal, int theme) {
        pen(solid, sheared, normal, Z_CARD);
        SHEARED.set(sheared);
        barFill(HollowHarvestSignStyle.palette(theme));
        barChipFills(HollowHarvestSignStyle.palette(theme), 7, 0, -1);
    }

    /**
     * Does nothing when the art failed to load; FLAT is loaded as well because the tab sigils
     * switch to it.
     */
    public static void slotBarChalk(class_4588 art, Matrix4f sheared, Matrix4f flat, int theme) {
        if (!artValid) return;
        art(art, sheared, Z_CARD);
        SHEARED.set(sheared);
        FLAT.set(flat);
        barChipChalk(HollowHarvestSignStyle.palette(theme), 7, 0, -1);
    }

    public static void slotFrameFills(class_4588 solid, Matrix4f sheared, Matrix3f normal, int theme, float[] seam) {
        HollowHarvestSignStyle.Palette th = HollowHarvestSignStyle.palette(theme);
        pen(solid, sheared, normal, Z_DECK);
        // A split of 330 puts the right deck's gradient centre at x = 412.
        decks(SLOT_DECK_A, SLOT_DECK_B, 330, th);
        z = 0.504F;
        polyline(seam, false, 5, mix(th.slate(), 0, 0.6F));
        dashedSolid(INNER_BORDER, true, 0.55F, mix(th.charcoal(), th.grey2(), 0.55F), 9, 5);
    }

    /**
     * Windows take the reel colours by index, the spin chip is drawn lit with its solid fill and
     * shows pressed as dim, and a claim chip is added in gold only when given.
     */
    public static void slotFrameChalk(class_4588 art, Matrix4f sheared,
        int theme, float[] seam, float[][] windows, float[] payline, float[] spin, boolean pressed, float[] claim
    ) {
        if (!artValid) return;
        HollowHarvestSignStyle.Palette th = HollowHarvestSignStyle.palette(theme);
        art(art, sheared, 0.506F);
        frameChalk(seam, th);
        z = 0.508F;
        strip2(18, 26.5F, 218, 26.5F, 2, th.chalk(), 3);
        z = Z_CORE;
        for (int i = 0; i < windows.length; i++)
            strip(windows[i], true, 1.3F, color(reelCode(i), th), i * 9 + 2);
        strip(payline, false, 1.3F, th.chalk(), 44);
        z = 0.52599996F;
        chipLook(spin, th.chalk(), true, pressed, false, true, th, 77);
        if (claim != null) chipLook(claim, th.gold(), false, false, false, true, th, 78);
    }

    /**
     * The deck colour at height y, e.g. for matching other drawing to the page; y = 106 gives the
     * halfway mix of slate and charcoal, and values outside 0..DH clamp to the end colours.
     */
    public static int deckAt(int theme, float y) {
        HollowHarvestSignStyle.Palette th = HollowHarvestSignStyle.palette(theme);
        return grad(th.slate(), th.charcoal(), 0, DH, y);
    }

    // Card body gradient and the thin inner glass rule.
    private static void cardFill(Layout l, int i, HollowHarvestSignStyle.Palette th) {
        // The card back colour wins over dim, and dim over the plain card.
        int f = l.cf[i];
        boolean dim = (f & 2) != 0, back = (f & 4) != 0;
        float x = l.cx[i], y = l.cy[i], h = l.ch[i];
        int body = back ? th.cardBack() : dim ? th.cardDim() : th.card();
        z = Z_CARD;
        // The body runs from 5% toward white at the top edge to 72% brightness at the bottom.
        fanGrad(l.frame[i], x, y, mix(body, 0xFFFFFF, 0.05F), darker(body, 0.72F), y - h / 2, y + h / 2, 0xFF);
        z = 0.524F;
        // The glass rule is a thin line mixed 40% toward grey.
        polyline(l.glass[i], true, 0.5F, mix(body, th.grey2(), 0.4F));
    }

    private static void cardChalk(Layout l, int i, HollowHarvestSignStyle.Palette th, boolean aimed) {
        int f = l.cf[i];
        boolean dim = (f & 2) != 0, back = (f & 4) != 0;
        float x = l.cx[i], y = l.cy[i], w = l.cw[i], h = l.ch[i];
        // Corner brackets; the stroke width scales with the card.
        float x0 = x - w / 2 + 1.6F, x1 = x + w / 2 - 1.6F, y0 = y - h / 2 + 1.6F, y1 = y + h / 2 - 1.6F;
        // Bracket arms reach 16% of the side, capped at 9 units.
        float gx = Math.min(w * 0.16F, 9), gy = Math.min(h * 0.16F, 9);
        // Stroke width is w / 48 held between 1 and 1.7; a 60-wide card gets 1.25.
        float lw = Math.max(1, Math.min(1.7F, w / 48));
        int col = back ? th.grey() : dim ? darker(th.chalk(), 0.5F) : th.chalk();
        // The seed comes from the card's position, so each card keeps the same stroke texture
        // variants every frame.
        int seed = (int) (x * 7 + y * 13);
        z = 0.532F;
        strip3(x0, y - gy, x0, y0, x - gx, y0, lw, col, seed);
        strip3(x + gx, y0, x1, y0, x1, y - gy, lw, col, seed + 1);
        strip3(x1, y + gy, x1, y1, x + gx, y1, lw, col, seed + 2);
        strip3(x - gx, y1, x0, y1, x0, y + gy, lw, col, seed + 3);
        // Centre ticks on the top and bottom edges of taller cards.
        if (h > 40) {
            strip2(x, y0 - 1.8F, x, y0 + 1.8F, 0.8F, th.grey2(), seed + 9);
            strip2(x, y1 - 1.8F, x, y1 + 1.8F, 0.8F, th.grey2(), seed + 10);
        }
        // Card backs large enough show the seed-eye emblem.
        if (back && h >= 80) {
            float s = Math.min(w, h) * 0.64F;
            sprite(x, y - h * 0.15F, s, s, HollowHarvestSignStyle.SEED_EYE, th.grey2(), false);
        }
        // Hover: outline with chevrons at both sides; otherwise a selection ring.
        z = Z_CORE;
        // Hover takes precedence: a selected card under the crosshair shows the hover outline, not
        // the selection ring.
        if (aimed) {
            strip(l.hov[i], true, 1.1F, th.bone(), seed + 41);
            chevron(x - w / 2 - 6.5F, y, 2.6F, false, th.bone());
            chevron(x + w / 2 + 6.5F, y, 2.6F, true, th.bone());
        } else if ((f & 1) != 0) strip(l.sel[i], true, 2.3F, mix(th.chalk(), 0xFFFFFF, 0.12F), seed + 51);
    }

    /** Faint horizontal scan lines across the glass of cards flagged with bit 8. */
    private static void cardLight(Layout l, int i, HollowHarvestSignStyle.Palette th) {
        // Only cards with flag bit 8 get scan lines.
        if ((l.cf[i] & 8) == 0) return;
        float x = l.cx[i], y = l.cy[i], w = l.cw[i], h = l.ch[i];
        float m = Math.min(w, h) * 0.06F, gx = x - w / 2 + m, gy = y - h / 2 + m;
        int line = scale(th.grey2(), 0.12F);
        z = 0.528F;
        for (float yy = gy + 2; yy < y + h / 2 - m - 1; yy += 3)
            rect(gx, yy, x + w / 2 - m, yy + 0.45F, line, 0xFF);
        // Restored because the glow pass goes on drawing at Z_GLOW after this.
        z = Z_GLOW;
    }

    /** A chalk ring with four diagonal ticks around main icons that have room for it. */
    private static void iconRing(Layout l, int i, HollowHarvestSignStyle.Palette th) {
        if (!l.imain[i] || l.ir[i] <= 0) return;
        // The ring radius is 0.66 of the icon size or 1.5 inside the stored radius, whichever is
        // less, and it is dropped when below 0.48 of the size. Size 32 with radius 20 gives r =
        // 18.5, at least 15.36, so it is drawn.
        float s = l.isz[i], r = Math.min(s * 0.66F, l.ir[i] - 1.5F);
        if (r < s * 0.48F) return;
        float x = l.ix[i], y = l.iy[i];
        float size = 2 * r / 0.8125F;
        int seed = (int) (x * 5);
        z = 0.54999995F;
        // The low bit of the seed picks one of two ring sprites, fixed per icon position.
        sprite(x, y, size, size, HollowHarvestSignStyle.RING[seed & 1], l.idim[i] ? th.grey() : th.chalk(), false);
        for (int q = 0; q < 4; q++) {
            // Four ticks at 45, 135, 225 and 315 degrees, running from 1.5 inside the ring to 2.5
            // outside it.
            double a = q * Math.PI / 2 + Math.PI / 4;
            float c = (float) Math.cos(a), sn = (float) Math.sin(a);
            strip2(x + c * (r - 1.5F), y + sn * (r - 1.5F),
                x + c * (r + 2.5F), y + sn * (r + 2.5F), 0.8F, th.grey2(), seed + 9 + q);
        }
    }

    private static void chipFill(Layout l, int i, HollowHarvestSignStyle.Palette th, boolean aimed) {
        int col = color(l.kc[i], th); int f = l.kf[i];
        boolean lit = (f & 0x10) != 0, dim = (f & 2) != 0;
        z = Z_CARD;
        // A lit chip fills with its colour at 82% brightness (halved first when dim); an unlit one
        // uses the chip background.
        quadPoly(l.kRaw[i], lit ? darker(dim ? darker(col, .5F) : col, .82F) : th.chipBg());
    }

    private static void chipChalk(Layout l, int i, HollowHarvestSignStyle.Palette th, boolean aimed, float now) {
        int f = l.kf[i];
        mat = SHEARED; z = Z_CARD;
        // The seed comes from the chip's corner so its stroke texture stays fixed between frames.
        chipLook(l.kRaw[i], color(l.kc[i], th), (f & 0x10) != 0, (f & 2) != 0, aimed, false, th, (int) (l.kx0[i] * 3 + l.ky0[i]));
    }

    /** Shared chip look: a slab fill when lit, an outline otherwise, chevrons on hover. */
    private static void chipLook(float[] p, int col, boolean lit, boolean dim, boolean aimed,
        boolean fill, HollowHarvestSignStyle.Palette th, int seed
    ) {
        // The caller's z is saved and put back at the end, and each part sits at its own small
        // offset: fill +0.002, slab +0.006, outline +0.012, chevrons +0.014.
        float zz = z;
        if (lit) {
            int c = dim ? darker(col, .5F) : col;
            z = zz + 0.006F; slab(p, c);
            z = zz + 0.012F; strip(p, true, 0.7F, darker(col, .6F), seed + 1);
        } else {
            z = zz + 0.012F;
            // Unlit outlines are bone and thicker when aimed, darkened when dim, and otherwise the
            // colour mixed 45% toward grey.
            strip(p, true, aimed ? 1.4F : 0.9F, aimed ? th.bone() : dim ? darker(col, .4F) : mix(col, th.grey(), .45F), seed);
        }
        if (fill) { z = zz + 0.002F; sprite4(p, HollowHarvestSignStyle.SOLID,
            lit ? darker(dim ? darker(col, .5F) : col, .82F) : th.chipBg()); }
        if (aimed) {
            // Chevrons sit 4.5 units outside the midpoints of the left and right edges, at the
            // average height of the top-left and bottom-right corners.
            float my = (p[1] + p[5]) / 2;
            z = zz + 0.014F;
            chevronSheared((p[0] + p[6]) / 2 - 4.5F, my, 2.2F, false, th.bone());
            chevronSheared((p[2] + p[4]) / 2 + 4.5F, my, 2.2F, true, th.bone());
        }
        z = zz;
    }

    private static float barValue(Layout l, int i, float now) {
        float v = l.bv[i];
        // With a duration, the value is the share of time left: end 1200, now 1100, duration 400
        // gives 0.25, held between 0 and 1.
        if (l.bd[i] > 0) v = Math.max(0, Math.min(1, (l.be[i] - now) / l.bd[i]));
        return v;
    }

    /** Track, filled part and notches of a bar. */
    private static void barFill(Layout l, int i, HollowHarvestSignStyle.Palette th, float now) {
        float x = l.bx[i], y = l.by[i], w = l.bw[i], h = l.bh[i], v = barValue(l, i, now);
        int col = color(l.bc[i], th); if ((l.bf[i] & 2) != 0) col = darker(col, 0.5F);
        z = 0.53599995F;
        fan(l.track[i], x + w / 2, y, th.track(), th.track(), 0xFF);
        if (v > 0) {
            z = 0.53999996F;
            // The fill is never narrower than the bar's height: w = 100, h = 6, v = 0.02 gives a
            // 6-wide fill, not 2.
            float fw = Math.max(Math.min(h, w), w * v);
            rect(x, y - h / 2 + 0.3F, x + fw, y + h / 2 - 0.3F, darker(col, 0.82F), 0xFF);
        }
        int notches = l.bn[i];
        // n notches split the bar into n equal parts with n - 1 black dividers; 0 or 1 draws none.
        if (notches > 1) {
            z = 0.54999995F;
            for (int k = 1; k < notches; k++) {
                float nx = x + w * k / notches;
                rect(nx - 0.35F, y - h / 2, nx + 0.35F, y + h / 2, 0, 0xFF);
            }
        }
    }

    /** Track outline and the chalk slab over the filled part. */
    private static void barChalk(Layout l, int i, HollowHarvestSignStyle.Palette th, float now) {
        float x = l.bx[i], y = l.by[i], w = l.bw[i], h = l.bh[i], v = barValue(l, i, now);
        int col = color(l.bc[i], th); if ((l.bf[i] & 2) != 0) col = darker(col, 0.5F);
        z = 0.538F;
        strip(l.track[i], true, 0.6F, th.grey(), (int) x + 3);
        if (v > 0) {
            z = 0.54399997F;
            // Uses the same minimum width as barFill so the chalk slab covers the filled part
            // exactly.
            float fw = Math.max(Math.min(h, w), w * v);
            slabRect(x, y - h / 2 + 0.3F, x + fw, y + h / 2 - 0.3F, col);
        }
    }

    /**
     * Reels 0, 1 and 2 use colour codes 3, 4 and 5; any higher index also gets 5.
     */
    private static int reelCode(int i) { return i == 0 ? 3 : i == 1 ? 4 : 5; }

    private static void tube(float[] p, int flags, int col, HollowHarvestSignStyle.Palette th, int seed) {
        z = Z_CORE;
        // A dashed tube is 5 on, 3.5 off, and closed when 0x40 is also set.
        if ((flags & 0x20) != 0) dashedStrip(p, (flags & 0x40) != 0, 1.1F, col, 5, 3.5F, seed);
        else if (p.length == 4 && p[1] == 152) { // straight line at y=152 gets cross ticks
            strip(p, false, 1.6F, col, 77);
            for (float x = p[0] + 12; x < p[2]; x += 24) strip2(x, p[1] + 1.5F, x - 1.5F, p[1] + 4.5F, 0.8F, th.grey2(), (int) x);
        } else if ((flags & 0x40) != 0) strip(p, true, 1.5F, col, 33); // closed
        else strip(p, false, 1.3F, col, 44);
    }

    /** Deck-coloured masks above and below a reel window, hiding icons scrolled out of it. */
    private static void masks(float[] r, HollowHarvestSignStyle.Palette th) {
        // Masks reach 40 units above and below the window, clamped to y 4 and 216, and are 6 units
        // wider per side than the window's slanted reach.
        float cx = r[0] + r[2] / 2, half = 17 + r[4] + 6;
        float low = Math.min(r[1] + r[3] + 40, 216);
        z = Z_MASK;
        // Masks sample the deck gradient at their own heights so they blend into the deck, and sit
        // at Z_MASK, in front of the icons at 0.6.
        quadGradY(cx - half, Math.max(4, r[1] - 40), cx + half, r[1], th.slate(), th.charcoal(), 0, DH, 0xFF);
        quadGradY(cx - half, r[1] + r[3], cx + half, low, th.slate(), th.charcoal(), 0, DH, 0xFF);
    }

    /** The reel items, scrolled by the current spin offset; rows outside the window's reach are skipped. */
    private static void reelIcons(Layout l, class_310 client, class_4587 matrices, class_4597 providers,
        int overlay, float now
    ) {
        int count = l.reel.length;
        // t is the time since the spin started; before the start it is negative and treated as 0
        // when the spin offset is computed.
        float t = now - l.reelStart;
        for (int i = 0; i < 3; i++) {
            float[] r = HollowHarvestSlots.REEL[i];
            // Mode 1 rolls one row forward, mode 2 one row back, mode 3 a long spin of 7, 8 or 9
            // rows by reel, and any other mode stands still.
            float travel = l.reelMode == 1 ? 1 : l.reelMode == 2 ? -1 : l.reelMode == 3 ? 7 + 3 * i : 0;
            float stop = l.reelMode == 3 ? 18 + 8 * i : 5 + 3 * i; // staggered stops per reel
            float s;
            // The offset eases out quadratically to 0 at stop, then dips 0.12 of a row the other
            // way for 8 ticks. Mode 3, reel 0, t = 9: u = 0.5, s = 7 * 0.25 = 1.75 rows.
            if (travel == 0 || t >= stop + 8) s = 0;
            else if (t < stop) { float u = 1 - Math.max(0, t) / stop; s = travel * u * u; }
            else s = -Math.signum(travel) * 0.12F * (float) Math.sin(Math.PI * (t - stop) / 8); // overshoot, settle
            float cx = r[0] + r[2] / 2, cy = r[1] + r[3] / 2, reach = r[3] / 2 + 17;
            // Only rows within two of the offset are tried, and those further than half the window
            // plus 17 from the centre are skipped.
            for (int k = (int) Math.floor(Math.min(s, 0)) - 2; k <= (int) Math.ceil(Math.max(s, 0)) + 2; k++) {
                float offset = (s - k) * SPACING;
                if (Math.abs(offset) >= reach) continue;
                float y = cy - offset;
                float x = cx - r[4] * (y - r[1]) / r[3]; // follow the slanted reel window
                // Row k shows item reelTo - k, wrapped: with 5 items, reelTo 1 and k = 3,
                // floorMod(-2, 5) gives item 3.
                icon(client, l.reel[Math.floorMod(l.reelTo - k, count)], matrices, providers, HollowHarvestSlots.leanX(x, y), y, ICON, overlay, false);
            }
        }
    }

    private static void icon(class_310 client, class_1799 stack, class_4587 matrices, class_4597 providers, float x, float y, float size, int overlay, boolean dim) {
        // Empty stacks, including those emptied by safe(), draw nothing.
        if (stack.method_7960()) return;
        matrices.method_22903();
        matrices.method_46416(x, y, 0.6F);
        // Negative y undoes the sign's flipped y so items stand upright, and the small z scale
        // keeps them thin against the board.
        matrices.method_22905(size, -size, 0.06F);
        client.method_1480().method_23178(stack, class_811.field_4317, dim ? SHADE : FULL, overlay, matrices, providers, client.field_1687, 0);
        matrices.method_22909();
    }

    private static int color(int code, HollowHarvestSignStyle.Palette th) {
        // Codes 0 to 7 index the palette's neon colours; 8, 9 and 10 are chalk, close and ink;
        // anything else, negatives included, is grey.
        return code >= 0 && code < 8 ? th.neon()[code] : switch (code) {
            case 8 -> th.chalk();
            case 9 -> th.close();
            case 10 -> th.ink();
            default -> th.grey();
        };
    }

    // ---- helpers ----

    private static class_4588 buf, artBuf; private static Matrix4f mat; private static Matrix3f nrm; private static float z; private static boolean artNormals;
    /**
     * Sets the buffer, matrix, normal matrix and depth that vertex() and every fill helper write
     * with.
     */
    private static void pen(class_4588 b, Matrix4f m, Matrix3f n, float depth) { buf = b; mat = m; nrm = n; z = depth; }
    /**
     * Points art drawing at a buffer and clears artNormals, so the glow pass must set it again
     * after calling this.
     */
    private static void art(class_4588 b, Matrix4f m, float depth) { artBuf = b; mat = m; z = depth; artNormals = false; }
    /**
     * Splits the packed 0xRRGGBB colour into channels and writes a fixed overlay, FULL light and a
     * normal along +Z taken through nrm.
     */
    private static void vertex(float x, float y, int rgb, int alpha, float u, float v) {
        buf.method_22918(mat, x, y, z).method_1336(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
            .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(FULL).method_23763(nrm, 0, 0, 1).method_1344();
    }
    /** Art vertices; the glow copy of the art also needs overlay and normal. */
    private static void av(float x, float y, int rgb, float u, float v) {
        // Both branches write the same position, colour, texture and light; only the glow copy
        // adds overlay and normal.
        if (artNormals) artBuf.method_22918(mat, x, y, z).method_1336(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255)
            .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(FULL).method_23763(nrm, 0, 0, 1).method_1344();
        else artBuf.method_22918(mat, x, y, z).method_1336(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255)
            .method_22913(u, v).method_22916(FULL).method_1344();
    }

    private static void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int rgb, int alpha) {
        // All four vertices sample the same texel, so the quad shows only its vertex colour.
        vertex(x0, y0, rgb, alpha, WU, WV); vertex(x1, y1, rgb, alpha, WU, WV);
        vertex(x2, y2, rgb, alpha, WU, WV); vertex(x3, y3, rgb, alpha, WU, WV);
    }
    /** Four corners in polygon order; sheared chips are not rectangles. */
    private static void quadPoly(float[] p, int rgb) { quad(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], rgb, 0xFF); }
    private static void rect(float x0, float y0, float x1, float y1, int rgb, int alpha) { quad(x0, y0, x1, y0, x1, y1, x0, y1, rgb, alpha); }

    /** A rectangle with a vertical gradient sampled from the range y0..y1. */
    private static void quadGradY(float x0, float ya, float x1, float yb, int top, int bottom, float y0, float y1, int alpha) {
        // Colours are sampled at the quad's own top and bottom from the 0..DH range: a quad from y
        // 20 to 40 gets the gradient at those two heights.
        int a = grad(top, bottom, y0, y1, ya), b = grad(top, bottom, y0, y1, yb);
        vertex(x0, ya, a, alpha, WU, WV); vertex(x1, ya, a, alpha, WU, WV);
        vertex(x1, yb, b, alpha, WU, WV); vertex(x0, yb, b, alpha, WU, WV);
    }

    /** Fills a polygon as a fan of degenerate quads around a centre point. */
    private static void fan(float[] pts, float cx, float cy, int centre, int edge, int alpha) {
        // Each triangle from the centre to one edge is sent as a quad whose last vertex repeats
        // the third, because these layers draw quads. The result is correct only for shapes that
        // every centre-to-edge line stays inside.
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            vertex(cx, cy, centre, alpha, WU, WV);
            vertex(pts[i * 2], pts[i * 2 + 1], edge, alpha, WU, WV);
            vertex(pts[j * 2], pts[j * 2 + 1], edge, alpha, WU, WV);
            vertex(pts[j * 2], pts[j * 2 + 1], edge, alpha, WU, WV);
        }
    }

    /** Same fan, with each vertex coloured by its height in the gradient. */
    private static void fanGrad(float[] pts, float cx, float cy, int top, int bottom, float y0, float y1, int alpha) {
        // The centre gets the gradient colour at cy, each outline point at its own height.
        int n = pts.length / 2, mid = grad(top, bottom, y0, y1, cy);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            int a = grad(top, bottom, y0, y1, pts[i * 2 + 1]), b = grad(top, bottom, y0, y1, pts[j * 2 + 1]);
            vertex(cx, cy, mid, alpha, WU, WV);
            vertex(pts[i * 2], pts[i * 2 + 1], a, alpha, WU, WV);
            vertex(pts[j * 2], pts[j * 2 + 1], b, alpha, WU, WV);
            vertex(pts[j * 2], pts[j * 2 + 1], b, alpha, WU, WV);
        }
    }

    private static void segment(float x0, float y0, float x1, float y1, float width, int rgb, int alpha) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 0.001F) return;
        // The normal offset is half the width on each side, so the quad is exactly width wide;
        // segments shorter than 0.001 are skipped.
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        quad(x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny, rgb, alpha);
    }

    private static void polyline(float[] q, boolean closed, float width, int rgb) {
        int n = q.length / 2;
        for (int i = 0; i < (closed ? n : n - 1); i++) { int j = (i + 1) % n; segment(q[i * 2], q[i * 2 + 1], q[j * 2], q[j * 2 + 1], width, rgb, 0xFF); }
        // A square the stroke's width is placed on every point so corners between segments show no
        // gaps.
        float h = width / 2; // square caps fill the joints
        for (int i = 0; i < n; i++) rect(q[i * 2] - h, q[i * 2 + 1] - h, q[i * 2] + h, q[i * 2 + 1] + h, rgb, 0xFF);
    }

    private static void dashedSolid(float[] line, boolean closed, float width, int rgb, float on, float off) {
        // walked carries the dash phase from one edge to the next so dashes run on around corners.
        int count = line.length / 2; float period = on + off, walked = 0;
        for (int i = 0; i < (closed ? count : count - 1); i++) {
            int j = (i + 1) % count;
            float x0 = line[i * 2], y0 = line[i * 2 + 1], x1 = line[j * 2], y1 = line[j * 2 + 1];
            float len = (float) Math.hypot(x1 - x0, y1 - y0); if (len < 0.001F) continue;
            // Starting at -(walked % period) continues a dash cut by the last corner: period 14,
            // walked 20 gives d = -6, so the edge opens with the remaining 3 units of a 9-unit
            // dash.
            for (float d = -(walked % period); d < len; d += period) {
                float a = Math.max(0, d), b = Math.min(len, d + on);
                if (b > a) segment(x0 + (x1 - x0) * a / len, y0 + (y1 - y0) * a / len, x0 + (x1 - x0) * b / len, y0 + (y1 - y0) * b / len, width, rgb, 0xFF);
            }
            walked += len;
        }
    }

    /** One art sprite centred on (x, y); {@code mirror} flips it horizontally. */
    private static void sprite(float x, float y, float w, float h, HollowHarvestSignStyle.Sprite s, int rgb, boolean mirror) {
        // Mirroring swaps the two horizontal texture coordinates, which flips the sprite without
        // moving it.
        float u0 = mirror ? s.u1() : s.u0(), u1 = mirror ? s.u0() : s.u1();
        float hw = w / 2, hh = h / 2;
        av(x - hw, y - hh, rgb, u0, s.v0()); av(x + hw, y - hh, rgb, u1, s.v0());
        av(x + hw, y + hh, rgb, u1, s.v1()); av(x - hw, y + hh, rgb, u0, s.v1());
    }

    /** One art sprite stretched over a four-corner polygon. */
    private static void sprite4(float[] p, HollowHarvestSignStyle.Sprite s, int rgb) {
        // Corners follow the top-left, top-right, bottom-right, bottom-left order from box() and
        // chip outlines.
        av(p[0], p[1], rgb, s.u0(), s.v0()); av(p[2], p[3], rgb, s.u1(), s.v0());
        av(p[4], p[5], rgb, s.u1(), s.v1()); av(p[6], p[7], rgb, s.u0(), s.v1());
    }

    private static void chevron(float x, float y, float s, boolean left, int rgb) {
        sprite(x, y, s * 2, s * 2, HollowHarvestSignStyle.CHEVRON, rgb, left);
    }

    private static void chevronSheared(float x, float y, float s, boolean left, int rgb) {
        sprite(x, y, s * 2, s * 2, HollowHarvestSignStyle.CHEVRON, rgb, left);
    }

    /** Tiles the slab texture over a quad in cells of about 22 units. */
    private static void slab(float[] p, int rgb) {
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.SLAB;
        float len = (float) Math.hypot(p[2] - p[0], p[3] - p[1]), tall = (float) Math.hypot(p[6] - p[0], p[7] - p[1]);
        // Cell counts are the side lengths over 22, rounded, at least 1: a 50-unit side gets 2
        // cells, a 10-unit one 1.
        int nx = Math.max(1, Math.round(len / 22)), ny = Math.max(1, Math.round(tall / 22));
        for (int a = 0; a < nx; a++) for (int b = 0; b < ny; b++) {
            float s0 = a / (float) nx, s1 = (a + 1) / (float) nx, t0 = b / (float) ny, t1 = (b + 1) / (float) ny;
            // Every cell shows the whole slab sprite, placed by bilinear interpolation so tiles
            // follow a sheared chip's slant.
            av(bil(p, 0, s0, t0), bil(p, 1, s0, t0), rgb, s.u0(), s.v0());
            av(bil(p, 0, s1, t0), bil(p, 1, s1, t0), rgb, s.u1(), s.v0());
            av(bil(p, 0, s1, t1), bil(p, 1, s1, t1), rgb, s.u1(), s.v1());
            av(bil(p, 0, s0, t1), bil(p, 1, s0, t1), rgb, s.u0(), s.v1());
        }
    }

    private static float bil(float[] p, int k, float s, float t) {
        // k = 0 gives x and k = 1 gives y; s runs along the top and bottom edges and t from top to
        // bottom.
        float top = p[k] + (p[2 + k] - p[k]) * s, bottom = p[6 + k] + (p[4 + k] - p[6 + k]) * s;
        return top + (bottom - top) * t;
    }

    private static void slabRect(float x0, float y0, float x1, float y1, int rgb) {
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.SLAB;
        int nx = Math.max(1, Math.round((x1 - x0) / 22));
        float step = (x1 - x0) / nx;
        // Thin rectangles take only the top part of the sprite: a height of 5.4 uses 0.245 of its
        // height, so the texture is not squashed.
        float vv = Math.min(1, (y1 - y0) / 22), v1 = s.v0() + (s.v1() - s.v0()) * vv;
        for (int a = 0; a < nx; a++) {
            float a0 = x0 + step * a, a1 = a0 + step;
            av(a0, y0, rgb, s.u0(), s.v0()); av(a1, y0, rgb, s.u1(), s.v0());
            av(a1, y1, rgb, s.u1(), v1); av(a0, y1, rgb, s.u0(), v1);
        }
    }

    private static void strip(float[] line, boolean closed, float width, int rgb, int seed) {
        // The low two bits of the seed pick one of four stroke textures, and the start phase is
        // (seed * 13) mod 72; seed 5 gives texture 1 and phase 65.
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.STROKE[seed & 3];
        int count = line.length / 2;
        float walked = (seed * 13) % 72F;
        for (int i = 0; i < (closed ? count : count - 1); i++) {
            int j = (i + 1) % count;
            // Each segment starts where the last one stopped in the texture, so a closed outline
            // runs on around corners.
            walked = stripSegment(line[i * 2], line[i * 2 + 1], line[j * 2], line[j * 2 + 1], width, rgb, s, walked);
        }
    }

    private static void strip2(float x0, float y0, float x1, float y1, float width, int rgb, int seed) {
        stripSegment(x0, y0, x1, y1, width, rgb, HollowHarvestSignStyle.STROKE[seed & 3],
            ((seed * 13) % 72F));
    }

    private static void strip3(float x0, float y0, float x1, float y1, float x2, float y2, float width, int rgb, int seed) {
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.STROKE[seed & 3];
        // The second arm continues from the first one's end phase, making a bracket read as one
        // stroke.
        float w = stripSegment(x0, y0, x1, y1, width, rgb, s, (seed * 13) % 72F);
        stripSegment(x1, y1, x2, y2, width, rgb, s, w);
    }

    /** Draws one textured stroke segment, splitting it at the 72-unit texture period,
     *  and returns the walked distance at the segment's end for the next one. */
    private static float stripSegment(float x0, float y0, float x1, float y1, float width, int rgb,
        HollowHarvestSignStyle.Sprite s, float walked
    ) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 0.001F) return walked;
        float ux = dx / len, uy = dy / len, nx = -uy * width / 2, ny = ux * width / 2;
        float L = 72F;
        // Ends overhang in proportion to the width, at most half the segment.
        float ext = width * 0.4F, a = -Math.min(ext, len * 0.5F), end = len + Math.min(ext, len * 0.5F);
        while (a < end) {
            // The phase is wrapped into 0..72 even if walked is negative.
            float pos = walked % L; if (pos < 0) pos += L;
            float piece = Math.min(end - a, L - pos); // never cross the texture seam
            // When the phase lands on the seam through rounding, a tiny step moves past it;
            // without this the loop would not advance.
            if (piece < 0.001F) { walked += 0.001F; a += 0.001F; continue; }
            float u0 = s.u0() + (s.u1() - s.u0()) * pos / L;
            float u1 = s.u0() + (s.u1() - s.u0()) * (pos + piece) / L;
            // Positions are measured from x0, y0 along the segment, starting before it and ending
            // past it by the overhang.
            float ax = x0 + ux * a, ay = y0 + uy * a, bx = x0 + ux * (a + piece), by = y0 + uy * (a + piece);
            av(ax + nx, ay + ny, rgb, u0, s.v0()); av(bx + nx, by + ny, rgb, u1, s.v0());
            av(bx - nx, by - ny, rgb, u1, s.v1()); av(ax - nx, ay - ny, rgb, u0, s.v1());
            a += piece; walked += piece;
        }
        // The overhang beyond the end is taken off so the next segment starts from this one's
        // length plus its leading overhang: length 10, width 2 gives overhang 0.8 each end, and
        // walked rises by 10.8.
        return walked - (end - len);
    }

    private static void dashedStrip(float[] line, boolean closed, float width, int rgb, float on, float off, int seed) {
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.STROKE[seed & 3];
        int count = line.length / 2; float period = on + off, walked = 0;
        for (int i = 0; i < (closed ? count : count - 1); i++) {
            int j = (i + 1) % count;
            float x0 = line[i * 2], y0 = line[i * 2 + 1], x1 = line[j * 2], y1 = line[j * 2 + 1];
            float len = (float) Math.hypot(x1 - x0, y1 - y0); if (len < 0.001F) continue;
            for (float d = -(walked % period); d < len; d += period) {
                float a = Math.max(0, d), b = Math.min(len, d + on);
                // Dashes shorter than 0.2 units are dropped; each dash's texture phase is its
                // distance along the line.
                if (b - a > 0.2F) stripSegment(x0 + (x1 - x0) * a / len, y0 + (y1 - y0) * a / len, x0 + (x1 - x0) * b / len, y0 + (y1 - y0) * b / len, width, rgb, s, walked + a);
            }
            walked += len;
        }
    }

    /** Arc from the top, clockwise, as the fractions {@code from}..{@code to} of a full turn. */
    private static void arcStrip(float cx, float cy, float r, float from, float to, float width, int rgb, int seed) {
        HollowHarvestSignStyle.Sprite s = HollowHarvestSignStyle.STROKE[seed & 3];
        // Full-circle steps are 1.6 times the radius, at least 8: radius 10 gives 16, and an arc
        // to 0.25 uses 4 of them.
        int steps = Math.max(8, (int) (r * 1.6F)); float walked = (seed * 13) % 72F;
        int shown = Math.max(1, (int) Math.ceil(steps * (to - from)));
        for (int i = 0; i < shown; i++) {
            // Angles start at -π/2 and rise; with y pointing down that is the top of the circle
            // and clockwise.
            double a0 = -Math.PI / 2 + 2 * Math.PI * (from + (to - from) * i / shown);
            double a1 = -Math.PI / 2 + 2 * Math.PI * (from + (to - from) * (i + 1) / shown);
            walked = stripSegment(cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0),
                cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), width, rgb, s, walked);
        }
    }

    private static void dot(float x, float y, float size, int rgb, float strength) {
        // Strength scales the colour, not the alpha, so brightness carries the glow while alpha
        // stays 255.
        int c = scale(rgb, strength); float h = size / 2;
        vertex(x - h, y - h, c, 0xFF, DOT_U0, 0); vertex(x + h, y - h, c, 0xFF, DOT_U1, 0);
        vertex(x + h, y + h, c, 0xFF, DOT_U1, 1); vertex(x - h, y + h, c, 0xFF, DOT_U0, 1);
    }

    private static float[] rounded(float[] poly, float r) {
        // Gives every corner the same radius.
        float[] radii = new float[poly.length / 2]; Arrays.fill(radii, r);
        return rounded(poly, radii);
    }

    /** Rounds each corner with a quadratic arc of up to its radius, limited to half the
     *  shorter adjacent edge; a radius of zero or less leaves the corner sharp. */
    private static float[] rounded(float[] poly, float[] radii) {
        // A rounded corner becomes seven points from the start of the curve to its end. For a
        // 100-unit square with radius 14 each corner runs from 14 units before the corner to 14
        // after it.
        int n = poly.length / 2; ArrayList<Float> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float vx = poly[i * 2], vy = poly[i * 2 + 1], r = radii[i];
            if (r <= 0) { out.add(vx); out.add(vy); continue; }
            int a = (i + n - 1) % n, b = (i + 1) % n;
            float ax = poly[a * 2] - vx, ay = poly[a * 2 + 1] - vy, bx = poly[b * 2] - vx, by = poly[b * 2 + 1] - vy;
            float la = (float) Math.hypot(ax, ay), lb = (float) Math.hypot(bx, by);
            // The radius is capped at half the shorter adjacent edge, so curves on neighbouring
            // corners never overlap.
            float rr = Math.min(r, Math.min(la, lb) / 2);
            if (rr <= 0.001F) { out.add(vx); out.add(vy); continue; }
            float sx = vx + ax / la * rr, sy = vy + ay / la * rr, ex = vx + bx / lb * rr, ey = vy + by / lb * rr;
            for (int s = 0; s <= 6; s++) {
                float t = s / 6F, u = 1 - t; // corner vertex is the control point
                out.add(u * u * sx + 2 * u * t * vx + t * t * ex);
                out.add(u * u * sy + 2 * u * t * vy + t * t * ey);
            }
        }
        float[] pts = new float[out.size()]; for (int i = 0; i < pts.length; i++) pts[i] = out.get(i);
        return pts;
    }

    private static int grad(int top, int bottom, float y0, float y1, float y) {
        // The gradient fraction is clamped to 0..1, so heights outside y0..y1 get the end colours.
        return mix(top, bottom, Math.max(0, Math.min(1, (y - y0) / (y1 - y0))));
    }

    private static float lerp(float a, float b, float f) { return a + (b - a) * f; }
    private static int mix(int a, int b, float f) {
        // Each channel is blended and cut to an integer: mixing 0x000000 with 0xFFFFFF at 0.5
        // gives 0x7F7F7F.
        return (int) lerp(a >> 16 & 255, b >> 16 & 255, f) << 16 | (int) lerp(a >> 8 & 255, b >> 8 & 255, f) << 8 | (int) lerp(a & 255, b & 255, f);
    }
    /**
     * f is the share kept: darker(c, 0.82) keeps 82% of each channel.
     */
    private static int darker(int rgb, float f) { return mix(rgb, 0, 1 - f); }

    private static int scale(int rgb, float f) {
        // The factor is held to 0..1.5 and each channel capped at 255, so brightening saturates
        // rather than spilling into the next channel.
        f = Math.max(0, Math.min(1.5F, f));
        return Math.min(255, (int) ((rgb >> 16 & 255) * f)) << 16 | Math.min(255, (int) ((rgb >> 8 & 255) * f)) << 8
            | Math.min(255, (int) ((rgb & 255) * f));
    }

    /** Whether the camera looks at the block's +Z face. */
    private static boolean cameraOnPlusZ(class_4587 matrices) {
        Matrix4f m = matrices.method_23760().method_23761();
        // P is the block centre and Q a point half a block toward +Z, both in camera space, where
        // the camera sits at the origin.
        m.transform(P.set(0.5F, 0.5F, 0.5F, 1.0F));
        m.transform(Q.set(0.5F, 0.5F, 1.0F, 1.0F));
        // A positive dot product of the +Z direction with the direction from the centre to the
        // camera means the camera is on the +Z side.
        return (Q.x - P.x) * -P.x + (Q.y - P.y) * -P.y + (Q.z - P.z) * -P.z > 0;
    }

    /**
     * Test accessors for the draw count, the art check result and the effective motion setting.
     */
    public static long drawsForTests() { return draws; }
    public static boolean artValidForTests() { return artValid; }
    public static boolean motionForTests() { return motion(); }
}
