/*
 * Draws the slot machine item in world space from the "hh_slot" compound on its stack and
 * registers the client hooks it needs. render reads spin, win and song timing from that compound
 * and maps a 480 by 292 design grid onto one block. It draws the deck through a sheared matrix and
 * round parts through an unsheared one, which gets leaned centres. The geometry helpers turn
 * shapes into groups of four vertices in a solid buffer, a second art buffer and, only while the
 * neon texture passed validation, a glow buffer. Reel symbols are then laid out by strip and drawn
 * as item icons or as cached mobs. textureValid and the mob caches are shared state, reset by
 * resource reload, disconnect or a change of world.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestSign;
import dev.prince.grimwake.HollowHarvestSignStyle;
import dev.prince.grimwake.HollowHarvestSlots;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

/** Draws the slot machine item and registers its client hooks. */
public final class HollowHarvestSlotMachineClient implements ClientModInitializer {
    /**
     * Both custom layers sample this image, and every glow quad reads fixed UVs from it, which is
     * why validate checks it before any glow is drawn.
     */
    static final class_2960 TEXTURE = new class_2960("grimwake_reborn", "textures/hollow_harvest/slot_neon.png");
    private static final int FULL = 0x00F000F0;
    /**
     * 1,048,576 bytes is 1 MiB; validate reads one byte past this so a larger file is detected
     * without reading all of it.
     */
    private static final int MAX_PNG_BYTES = 1_048_576;
    /** UV rectangles inside slot_neon.png (80×32). */
    private static final float DOT_U0 = 0.01F;
    /**
     * On the 80 px wide image the dot strip spans x 0.8 to 31.2 px, the beam strip 32.8 to 63.2
     * px, and WHITE_U/WHITE_V pick the single point (72, 16). These fractions only match that
     * layout, so validate rejects any other image size.
     */
    private static final float DOT_U1 = 0.39F;
    private static final float BEAM_U0 = 0.41F;
    private static final float BEAM_U1 = 0.79F;
    private static final float WHITE_U = 0.9F;
    private static final float WHITE_V = 0.5F;

    /** Depth, bottom to top. */
    private static final float Z_DECK = 0.50F;   // base depth of the deck pens
    /**
     * render leaves the z axis unscaled, so these are depths in block units, and after the facing
     * flip a larger value sits nearer the camera.
     */
    private static final float Z_SHAPE = 0.52F;  // reel windows and platter well
    private static final float Z_ICON = 0.60F;   // reel items and creatures
    private static final float Z_MASK = 0.70F;   // gutters above and below the reels
    private static final float Z_CORE = 0.76F;   // platter ring, tonearm, progress arc
    private static final float Z_GLOW = 0.82F;   // glow layer

    /**
     * Half of ICON is 17, the margin strip adds to each window's reach and the gutters add to
     * their half-width; SPACING is the distance between neighbouring symbol centres on a reel.
     */
    private static final float ICON = 34F;
    private static final float SPACING = 52F;
    private static final float CREATURE = 40F;

    /**
     * Written by the reload listener and read on every draw; volatile so render sees the latest
     * validation result.
     */
    private static volatile boolean textureValid;
    /**
     * Counts draws that get past the early returns in render; read only through drawsForTests.
     */
    private static long draws;

    /**
     * Registers render as the built-in renderer for the machine item, then a reload listener and a
     * disconnect hook that both empty the mob caches.
     */
    @Override
    public void onInitializeClient() {
        BuiltinItemRendererRegistry.INSTANCE.register(
            HollowHarvestSlots.machineItem(), HollowHarvestSlotMachineClient::render);
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
            new SimpleSynchronousResourceReloadListener() {
                public class_2960 getFabricId() { return new class_2960("grimwake_reborn", "hollow_slot_neon"); }
                public void method_14491(class_3300 manager) {
                    // Validation runs on every reload, so a fixed texture turns glow back on and a
                    // broken one turns it off; clearing FAILED also lets failed creature types be
                    // tried again.
                    textureValid = validate(manager);
                    // Mobs hold worlds; drop them on reload.
                    CREATURES.clear(); FAILED.clear();
                }
            });
        // Leaving a server drops cached mobs and failure marks so nothing built for the old world
        // survives into the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            CREATURES.clear(); FAILED.clear();
        });

        HollowHarvestSignClient.init();
    }

    /**
     * Returns true only when the texture exists, fits under MAX_PNG_BYTES, decodes, and is exactly
     * 80×32; any exception on that path yields false.
     */
    private static boolean validate(class_3300 manager) {
        try (InputStream in = manager.method_14486(TEXTURE).orElseThrow().method_14482()) {
            // Reading MAX_PNG_BYTES + 1 bytes is enough to tell a file of exactly 1 MiB (allowed)
            // from a bigger one (rejected).
            byte[] bytes = in.readNBytes(MAX_PNG_BYTES + 1);
            if (bytes.length > MAX_PNG_BYTES) throw new IllegalArgumentException("Oversized slot neon texture");
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
                // The decoded image is closed by the inner try-with-resources, whether this check
                // passes or throws.
                if (image.method_4307() != 80 || image.method_4323() != 32) {
                    throw new IllegalArgumentException("Slot neon texture must be 80x32");
                }
            }
            return true;
        } catch (Exception error) {
            // A failure only disables glow; the rest of the machine still draws.
            LoggerFactory.getLogger("HollowHarvestSlots").warn("Slot machine glow texture unavailable; drawing it without glow until resource reload", error);
            return false;
        }
    }

    /**
     * Holds the two custom layers, built lazily on first use; extending class_1921 lets the
     * builder calls below name its inherited static members unqualified.
     */
    private static final class Layers extends class_1921 {
        static class_1921 solid, glow;
        private Layers() { super("hollow_slot_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {}); }
        /**
         * Both layers bind TEXTURE and use the same vertex format and 8192 buffer size; solid
         * carries the fills, chalk-free shapes and the record.
         */
        static class_1921 solid() {
            if (solid == null) solid = class_1921.method_24049("hollow_slot_solid", class_290.field_1580, class_293.class_5596.field_27382, 8192, false, true,
                    class_1921.class_4688.method_23598().method_34578(field_29414)
                        .method_34577(new class_4668.class_4683(TEXTURE, true, false))
                        .method_23615(field_21370).method_23603(field_21345).method_23616(field_21349).method_23617(false));
            return solid;
        }
        static class_1921 glow() {
            // Same as solid except for the two states passed to method_23615 and method_23616,
            // which is what sets glow quads apart from fills.
            if (glow == null) glow = class_1921.method_24049("hollow_slot_glow", class_290.field_1580, class_293.class_5596.field_27382, 8192, false, true,
                    class_1921.class_4688.method_23598().method_34578(field_29414)
                        .method_34577(new class_4668.class_4683(TEXTURE, true, false))
                        .method_23615(field_21366).method_23603(field_21345).method_23616(field_21350).method_23617(false));
            return glow;
        }
    }

    /**
     * Bundles a vertex consumer, position and normal matrices, and the depth every vertex gets;
     * at() returns a copy sharing the buffer and matrices with only the depth changed.
     */
    private record Pen(class_4588 buf, Matrix4f m, Matrix3f n, float z) {
        Pen at(float depth) { return new Pen(buf, m, n, depth); }
    }

    /**
     * Push and pop bracket the whole draw, so the caller's matrix stack is unchanged on return;
     * every early return happens before the push.
     */
    private static void render(class_1799 stack, class_811 mode, class_4587 matrices,
                               class_4597 providers, int light, int overlay) {
        // Guards against being handed a different stack; only the machine item's tag layout is
        // understood here.
        if (!stack.method_31574(HollowHarvestSlots.machineItem())) return;
        class_310 client = class_310.method_1551();
        // Without a world there is no clock to animate from and no world in which to create reel
        // mobs.
        if (client.field_1687 == null) return;
        // A missing compound becomes an empty one, so every read below falls back to 0 or an empty
        // string and the machine draws idle with theme 0.
        class_2487 n = stack.method_7941("hh_slot");
        if (n == null) n = new class_2487();

        int theme = n.method_10550("theme");
        int[] neon = HollowHarvestSignStyle.palette(theme).neon();
        // now is a fractional tick count on the same clock as the stored start, songStart and
        // songEnd, so the subtractions below give elapsed ticks.
        float now = client.field_1687.method_8510() + client.method_1488();
        // A spin counts only if start is stored as tag type 4 and is not negative; otherwise t is
        // set to 9999 so the reels read as long settled.
        boolean spun = n.method_10573("start", 4) && n.method_10537("start") >= 0L;
        float t = spun ? now - n.method_10537("start") : 9999F;
        int result = n.method_10550("result");
        // landed turns true 2 ticks after the third reel's stop; win then holds for the following
        // 52 ticks, from STOPS[2] + 2 up to STOPS[2] + 54.
        boolean landed = t >= HollowHarvestSlots.STOPS[2] + 2;
        boolean win = spun && landed
            && t < HollowHarvestSlots.STOPS[2] + 54;
        boolean strobe = win && (int) (t / 4F) % 2 == 0;   // toggles every 4 ticks
        boolean jackpot = HollowHarvestSlots.jackpot(result);
        // A song is playing only while its id is set and now is before songEnd; done is the
        // fraction elapsed, with the divisor held at 1 or more so equal start and end times cannot
        // divide by zero. Example: songStart 1000, songEnd 1400, now 1100 gives 0.25.
        boolean playing = !n.method_10558("playing").isEmpty() && now < n.method_10537("songEnd");
        float done = playing
            ? (now - n.method_10537("songStart"))
              / Math.max(1F, n.method_10537("songEnd") - n.method_10537("songStart")) : 0F;

        matrices.method_22903();
        // If the +Z face points away, translating by (1,0,1) and scaling by (-1,1,-1) maps (x,y,z)
        // to (1-x, y, 1-z), a half turn about the block's vertical centre line, so the face always
        // drawn on +Z turns toward the camera.
        if (!cameraOnPlusZ(matrices)) {
            matrices.method_46416(1F, 0F, 1F);
            matrices.method_22905(-1F, 1F, -1F);
        }
        matrices.method_46416(0F, 1F, 0F);
        // 480 x 292 design units across one block, y pointing down
        matrices.method_22905(1F / 480F, -1F / 292F, 1F);
        float W = 480F, H = 292F;
        // The shear sends x to (1 - L/W)·x - (L/H)·y + L. At the top (y 0), x 0 and 480 land on 26
        // and 480; at the bottom (y 292) they land on 0 and 454.
        float L = 26F;
        // shear so the deck's top edge sits L units right of its bottom edge
        Matrix4f m = new Matrix4f(matrices.method_23760().method_23761())
            .mul(new Matrix4f().m00(1F - L / W).m10(-L / H).m30(L));
        Matrix3f nm = matrices.method_23760().method_23762();
        int t1 = neon[3], t2 = neon[4], t3 = neon[5];
        int seam = neon[2];
        // jackpot: rotate the three window colours every 4 ticks
        if (jackpot && win) {
            // shift cycles 0, 1, 2 every 4 ticks; at shift 1 the windows take (t2, t3, t1), at 2
            // they take (t3, t1, t2).
            int shift = (int) (t / 4F) % 3;
            int[] c = {t1, t2, t3};
            t1 = c[shift]; t2 = c[(shift + 1) % 3]; t3 = c[(shift + 2) % 3];
        }
        float boost = strobe ? 1.45F : 1.0F;
        float[] p = HollowHarvestSlots.PLATTER;
        // the spin chip lights for the first 8 ticks of a spin
        boolean pressed = spun && t < 8F;

        // th is the same palette neon was taken from; its named colours feed the shapes, while
        // neon supplies the seam and window tints by index.
        HollowHarvestSignStyle.Palette th = HollowHarvestSignStyle.palette(theme);
        int chalk = th.chalk(), bone = th.bone(), gold = th.gold();

        // Computed once per draw so the frame fill, the chalk frame and the sparks all follow the
        // same jittered seam.
        float[] seamLine = seam(now, playing);
        class_4588 solid = providers.getBuffer(Layers.solid());
        Pen deck = new Pen(solid, m, nm, Z_DECK);
        // flat uses the unsheared matrix, so circles, the tonearm and the record stay round
        // instead of skewing; their positions get the lean from leanX instead.
        Pen flat = new Pen(solid, new Matrix4f(matrices.method_23760().method_23761()), nm, Z_DECK);
        float[] pc = {HollowHarvestSlots.leanX(p[0], p[1]), p[1], p[2]}; // platter centre with the lean applied

        // frame and bar fills
        HollowHarvestSignClient.slotFrameFills(solid, m, nm, theme, seamLine);
        HollowHarvestSignClient.slotBarFills(solid, m, nm, theme);
        Pen shape = deck.at(Z_SHAPE); // reel windows

        // Each window is filled as a fan around the centre of its slanted shape: the top edge's
        // midpoint is r[0] + r[2]/2 and the bottom's is r[4] further left, so the centre sits
        // r[4]/2 left of the top midpoint.
        for (float[] r : HollowHarvestSlots.REEL) {
            fan(shape, rounded(window(r), 7F),
                r[0] + r[2] / 2F - r[4] / 2F, r[1] + r[3] / 2F, th.window(), th.window(), WINDOW_ALPHA);
        }
        // platter well
        disk(flat.at(Z_SHAPE), pc[0], pc[1], pc[2], th.window(), WINDOW_ALPHA);
        // record stacks its parts between depths 0.53 and 0.56, above the well at Z_SHAPE and
        // below the icons at Z_ICON.
        record(flat, n, now, playing, pc);
        // gutters above and below each reel hide the symbols scrolling out of view
        Pen mask = deck.at(Z_MASK);
        // Gutters sit at Z_MASK, above the icons at Z_ICON, so symbols that strip places up to 17
        // units beyond a window edge are covered where they leave it.
        for (float[] r : HollowHarvestSlots.REEL) {
            // The half-width of 17 + r[4] + 6 covers half an icon, the window's full slant and 6
            // units to spare.
            float cx = r[0] + r[2] / 2F, half = 17F + r[4] + 6F;
            // The lower gutter stops at y 216 at most, and the upper one starts at y 4 at least.
            float low = Math.min(r[1] + r[3] + 40F, 216F);
            quadGrad(mask, new float[]{cx - half, Math.max(4F, r[1] - 40F), cx + half, Math.max(4F, r[1] - 40F),
                    cx + half, r[1], cx - half, r[1]}, th.slate(), th.charcoal(), 0F, 212F, 255);
            quadGrad(mask, new float[]{cx - half, r[1] + r[3], cx + half, r[1] + r[3], cx + half, low, cx - half, low},
                th.slate(), th.charcoal(), 0F, 212F, 255);
        }
        Pen flatCore = flat.at(Z_CORE);
        // The chalk ring traces the platter's outer radius, with the record itself drawn 8 units
        // inside it.
        ringSolid(flatCore, pc[0], pc[1], pc[2], 1.6F, chalk);
        // arm returns unleaned points; leaning them here lets the pivot disk use arm[0], arm[1]
        // directly.
        float[] arm = leaned(arm(n, now));
        tubeCore(flatCore, arm, false, 1.8F, bone);
        // tonearm pivot
        disk(flatCore, arm[0], arm[1], 4.5F, gold, 255);
        // song progress ring
        if (playing) arcCore(flatCore, pc[0], pc[1], pc[2] + 7F, done, 2F, chalk);

        // The rounded window outlines are rebuilt here because the chalk frame and the jackpot
        // glow both need all three at once.
        float[][] windows = new float[3][];
        for (int i = 0; i < 3; i++)
            windows[i] = rounded(window(HollowHarvestSlots.REEL[i]), 7F);
        float[] spin = HollowHarvestSlots.SPIN_CHIP;
        // Chalk strokes go to a separate buffer keyed by LOOK.art(), apart from the solid layer
        // and TEXTURE.
        class_4588 art = providers.getBuffer(class_1921.method_23028(HollowHarvestSignStyle.LOOK.art()));
        // The claim chip is passed only when the stored claim is above 0; null leaves it out.
        HollowHarvestSignClient.slotFrameChalk(art, m, theme, seamLine, windows,
            HollowHarvestSlots.PAYLINE, spin, pressed,
            n.method_10550("claim") > 0 ? HollowHarvestSlots.CLAIM_CHIP : null);
        HollowHarvestSignClient.slotBarChalk(art, m, flat.m(), theme);
        // The whole glow pass is skipped while the texture is invalid, since every glow quad
        // samples fixed UVs from it.
        if (textureValid) {
            Pen glow = new Pen(providers.getBuffer(Layers.glow()), m, nm, Z_GLOW);
            Pen flatGlow = new Pen(glow.buf(), flat.m(), nm, Z_GLOW);
            // The payline glows at 1.4 during the strobe's on phase and 0.4 during its off phase,
            // only inside the win window.
            if (win) {
                glowLine(glow, HollowHarvestSlots.PAYLINE, false, chalk, strobe ? 1.4F : 0.4F);
            }
            // Window glow on a jackpot uses the rotated t1..t3, so the colours chase around the
            // three windows.
            if (jackpot && win) for (int i = 0; i < 3; i++)
                glowLine(glow, windows[i], true, i == 0 ? t1 : i == 1 ? t2 : t3, strobe ? 1F : 0.3F);
            // Sparks and the progress glow appear only while a song plays, and reuse the jittered
            // seam and the same arc radius as the solid ring.
            if (playing) {
                sparks(glow, seamLine, now, chalk);
                glowArc(flatGlow, pc[0], pc[1], pc[2] + 7F, done, chalk, 0.6F);
            }
            // When idle the spin chip pulses between 0.15 and 0.35 strength, with a period of 2π /
            // 0.15, about 42 ticks; for the first 8 ticks of a spin it holds at 1.1.
            glowLine(glow, spin, true, chalk, pressed ? 1.1F : 0.25F + 0.1F * (float) Math.sin(now * 0.15F));
            // The dot is centred vertically on the tab row, and its x is leaned with leanX because
            // flatGlow carries no shear.
            float lightY = (HollowHarvestSlots.TAB_ROW[0] + HollowHarvestSlots.TAB_ROW[1]) / 2F;
            dot(flatGlow, HollowHarvestSlots.leanX(HollowHarvestSign.tabX0(7) + 27F, lightY),
                lightY, 60F, chalk, 0.08F);
        }

        // Symbols from all three reels are collected first and drawn after every shape, each
        // through its own matrix push.
        ArrayList<Symbol> symbols = new ArrayList<>();
        for (int i = 0; i < 3; i++) strip(n, i, t, spun, symbols);
        // Icons and mobs are drawn through matrices, not the sheared m, so each symbol's x is
        // leaned by hand.
        for (Symbol s : symbols) {
            float x = HollowHarvestSlots.leanX(s.x, s.y);
            // A mob that cannot be built or drawn makes creature return false, and the payline
            // item is drawn in its place.
            if (s.creature != null && creature(client, s.creature, matrices,
                    providers, x, s.y, s.pop, now)) continue;
            icon(client, s.stack, matrices, providers, x, s.y, ICON, overlay);
        }

        // Matches the push before the facing check.
        matrices.method_22909();
        draws++;
    }

    /**
     * A reel entry in design units; by default it is full size, with an empty stack and no
     * creature.
     */
    private static final class Symbol {
        float x, y, pop = 1F;
        class_1799 stack = class_1799.field_8037;
        String creature;
    }

    /**
     * s is the reel's scroll in symbol steps, with 0 meaning the result sits on the payline.
     * Before the stop it eases from travel (7, 10, 13 for reels 0 to 2) down to 0 as (1 -
     * t/stop)², then dips to -0.12 at stop + 4 and returns to 0 at stop + 8.
     */
    private static void strip(class_2487 n, int reel, float t, boolean spun,
                              List<Symbol> out) {
        float[] r = HollowHarvestSlots.REEL[reel];
        float stop = HollowHarvestSlots.STOPS[reel];
        // Later reels travel farther; each eases out, then settles with a small bounce.
        float travel = 7 + 3 * reel;
        // Clamping t at 0 keeps u at most 1, so a start time just ahead of now cannot push s past
        // travel.
        float u = 1F - Math.max(0F, t) / stop;
        float s = !spun || t >= stop + 8F ? 0F
            : t < stop ? travel * u * u
            : -0.12F * (float) Math.sin(Math.PI * (t - stop) / 8.0);
        // cy is the window's vertical centre, which is where the payline symbol (k == 0) lands
        // once s reaches 0.
        float cx = r[0] + r[2] / 2F, cy = r[1] + r[3] / 2F;
        // reach lets a symbol's centre go up to 17 units, half an icon, past a window edge before
        // it is dropped; the gutters hide the overhang.
        float reach = r[3] / 2F + 17F;
        // Tag type 10 reads the list of compounds, one saved stack per reel; a short or missing
        // list falls back to field_8693.
        class_2499 reels = n.method_10554("reels", 10);
        String creature = n.method_10558("creature");
        // Only offsets within two symbols of s are tried. Example: s 7.5 tries k 5 to 10, and k 7
        // and 8 sit 26 units either side of the centre.
        for (int k = (int) Math.floor(s) - 2; k <= (int) Math.ceil(s) + 2; k++) {
            // Positive offsets move the symbol up, because sym.y subtracts the offset and y points
            // down.
            float offset = (s - k) * SPACING;
            if (Math.abs(offset) >= reach) continue;
            Symbol sym = new Symbol();
            sym.y = cy - offset;
            // Shifts x along the window's slant. window() reads r as x, y, width, height, slant,
            // so a symbol at the middle moves left by r[4] / 2 and one at the bottom edge by r[4].
            sym.x = cx - r[4] * (sym.y - r[1]) / r[3];
            // The payline item comes from the reel list only after a spin; otherwise field_8693 is
            // shown. Other rows take FILLERS[(3k + 5·reel) mod 10]; for example k -1 on reel 2
            // gives 7.
            if (k == 0 && spun) {
                sym.stack = reel < reels.size() ? class_1799.method_7915(reels.method_10602(reel)) : new class_1799(class_1802.field_8693);
                // The creature appears only once this reel has stopped, and pop rises from 0 to 1
                // over 7 ticks, which drives the grow-in in creature.
                if (!creature.isEmpty() && t >= stop) {
                    sym.creature = creature;
                    sym.pop = Math.min(1F, (t - stop) / 7F);
                }
            } else if (k == 0) sym.stack = new class_1799(class_1802.field_8693);
            else sym.stack = FILLERS[Math.floorMod(k * 3 + reel * 5, FILLERS.length)];
            out.add(sym);
        }
    }
    /**
     * Corners run clockwise from top-left. Example: r {100, 40, 80, 120, 10} gives (100,40),
     * (180,40), (170,160), (90,160).
     */
    private static float[] window(float[] r) {
        return new float[]{r[0], r[1], r[0] + r[2], r[1], r[0] + r[2] - r[4], r[1] + r[3], r[0] - r[4], r[1] + r[3]};
    }

    // filler symbols for reel positions other than the payline
    private static final class_1799[] FILLERS = {new class_1799(class_1802.field_8477),
        new class_1799(class_1802.field_8687), new class_1799(class_1802.field_8695),
        new class_1799(class_1802.field_8693), new class_1799(class_1802.field_8620),
        new class_1799(class_1802.field_8463), new class_1799(class_1802.field_8137),
        new class_1799(class_1802.field_8287), new class_1799(class_1802.field_8288),
        new class_1799(class_1802.field_8725)};

    // Label colours for vanilla discs; other discs get a hue from their id's hash.
    private static final Map<String, Integer> LABELS = Map.ofEntries(
        Map.entry("music_disc_13", 0xE8C94A), Map.entry("music_disc_cat", 0x58C23B),
        Map.entry("music_disc_blocks", 0xD9602B), Map.entry("music_disc_chirp", 0xC4322B),
        Map.entry("music_disc_far", 0x8BD14A), Map.entry("music_disc_mall", 0x7B5BD6),
        Map.entry("music_disc_mellohi", 0xD670C9), Map.entry("music_disc_stal", 0x3A3A3A),
        Map.entry("music_disc_strad", 0xF0F0F0), Map.entry("music_disc_ward", 0x2E8B4A),
        Map.entry("music_disc_11", 0x2B2B2B), Map.entry("music_disc_wait", 0x4A86D9),
        Map.entry("music_disc_otherside", 0x3FA8C9), Map.entry("music_disc_5", 0x5FA8A0),
        Map.entry("music_disc_pigstep", 0xC2563A), Map.entry("music_disc_relic", 0x3DB3A8));

    static final int DECK_ALPHA = 255;
    static final int BAR_ALPHA = 206;

    static final int CHIP_ALPHA = 160;

    static final int WINDOW_ALPHA = 255;

    /**
     * A fixed colour is used only for ids in the minecraft namespace; other discs, even ones with
     * a matching path, are hashed.
     */
    private static int labelColour(class_1799 disc) {
        class_2960 id = class_7923.field_41178.method_10221(disc.method_7909());
        Integer known = "minecraft".equals(id.method_12836()) ? LABELS.get(id.method_12832()) : null;
        if (known != null) return known;
        // floorMod keeps a negative hashCode in 0..359, so the same id always gets the same hue.
        float hue = Math.floorMod(id.toString().hashCode(), 360) / 360F;
        // HSBtoRGB fills the top byte with alpha, so the mask keeps the plain 24-bit colour the
        // vertex helpers expect.
        return Color.HSBtoRGB(hue, 0.65F, 0.85F) & 0xFFFFFF;
    }

    /**
     * p is the leaned platter centre and radius; the disc is drawn 8 units inside that radius.
     */
    private static void record(Pen pen, class_2487 n, float now,
                               boolean playing, float[] p) {
        // While a song plays the spinning disc shows the playing id; otherwise the stored disc is
        // shown and stays still.
        class_1799 disc = item(playing ? n.method_10558("playing") : n.method_10558("disc"));
        // At 10 degrees per tick the disc makes one turn every 36 ticks.
        float cx = p[0], cy = p[1], r = p[2] - 8F;
        float turn = playing ? now * 10F : 0F;        // 10 degrees per tick
        // Each part gets its own slightly higher depth, so grooves, label, spindle and sheen lie
        // over the vinyl regardless of draw order.
        Pen vinyl = pen.at(0.53F);
        Pen grooves = pen.at(0.53999996F);
        Pen top = pen.at(0.54999995F);
        // With no disc only faint grooves are drawn, every 4 units from 0.4r out to r, and nothing
        // turns.
        if (disc.method_7960()) {
            for (float g = r * 0.4F; g <= r; g += 4F) ringSolid(grooves, cx, cy, g, 0.7F, 0x241F21);
            return;
        }
        disk(vinyl, cx, cy, r, 0x0E0B0C, DECK_ALPHA);
        for (float g = r * 0.42F; g <= r - 1F; g += 3.2F)
            ringSolid(grooves, cx, cy, g, 0.6F, 0x2A2427);
        // The label fills the inner 0.34r, with an edge ring kept at 60 percent of the label's
        // brightness.
        int label = labelColour(disc);
        disk(top, cx, cy, r * 0.34F, label, DECK_ALPHA);
        ringSolid(top, cx, cy, r * 0.34F, 0.9F, darker(label, 0.6F));
        // The spindle and the rotation stripe share depth 0.56, the highest in the record.
        disk(pen.at(0.56F), cx, cy, 1.8F, 0x0D0A11, DECK_ALPHA); // spindle
        // a stripe on the label shows the rotation
        double a = Math.toRadians(turn);
        // The stripe runs from 0.12r to 0.30r along the current angle and is 55 percent of the way
        // to white, so it reads against the label.
        float lx = (float) Math.cos(a), ly = (float) Math.sin(a);
        segment(pen.at(0.56F), cx + lx * r * 0.12F, cy + ly * r * 0.12F,
            cx + lx * r * 0.30F, cy + ly * r * 0.30F, 2.2F, mix(label, 0xFFFFFF, 0.55F), DECK_ALPHA);
        // two faint sheen wedges turning with the disc
        for (int i = 0; i < 2; i++) wedge(pen.at(0.555F), cx, cy, r * 0.42F, r - 1F,
            turn + i * 180 + 35F, 22F, 0xFFF4E8, 18);
    }

    /**
     * Returns an empty stack when the id is empty, does not parse, or names no registered item;
     * record then shows the empty platter.
     */
    private static class_1799 item(String id) {
        class_2960 key = class_2960.method_12829(id == null ? "" : id);
        return key != null && !id.isEmpty() && class_7923.field_41178.method_10250(key)
            ? new class_1799(class_7923.field_41178.method_10223(key)) : class_1799.field_8037;
    }

    /**
     * Splits the angular span into 6 quads between radii r0 and r1; record uses 22° wide wedges.
     */
    private static void wedge(Pen pen, float cx, float cy, float r0, float r1,
                              float startDeg, float spanDeg, int rgb, int alpha) {
        int steps = 6;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.toRadians(startDeg + spanDeg * i / steps);
            double a1 = Math.toRadians(startDeg + spanDeg * (i + 1) / steps);
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            poly(pen, new float[]{cx + c0 * r0, cy + s0 * r0, cx + c0 * r1, cy + s0 * r1,
                cx + c1 * r1, cy + s1 * r1, cx + c1 * r0, cy + s1 * r0}, rgb, alpha);
        }
    }

    /**
     * Returns pivot, elbow and needle as six unleaned floats.
     */
    private static float[] arm(class_2487 n, float now) {
        float swing = 0F;
        if (!n.method_10558("playing").isEmpty()) {
            // The needle swings in over the first 15 ticks of a song and out over the last 15.
            // Example: 5 ticks after songStart, with the end still far off, swing is 1/3.
            float in = (now - n.method_10537("songStart")) / 15F;
            float out = (n.method_10537("songEnd") - now) / 15F;
            swing = Math.max(0F, Math.min(1F, Math.min(in, out)));
        }
        float[] a = HollowHarvestSlots.ARM;
        // The elbow is fixed relative to the pivot; only the needle end moves, from (ex + 8, ey +
        // 36) at rest to (ex - 26, ey + 26) over the disc.
        float ex = a[0] - 4F, ey = a[1] + 44F; // elbow
        // pivot, elbow, needle; the needle swings in over the disc while a song plays
        return new float[]{a[0], a[1], ex, ey,
            lerp(ex + 8F, ex - 26F, swing),
            lerp(ey + 36F, ey + 26F, swing)};
    }

    /**
     * Returns the stored seam unchanged when no song plays; otherwise it builds a jittered copy of
     * the polyline.
     */
    private static float[] seam(float now, boolean playing) {
        float[] base = HollowHarvestSlots.SEAM;
        if (!playing) return base;
        ArrayList<Float> out = new ArrayList<>();
        // The seed changes every 2 ticks, so all frames in one two-tick step draw the same zigzag
        // and it jumps at a steady rate.
        Random rng = new Random((long) (now / 2F) * 31L + 7L);
        for (int i = 0; i + 3 < base.length; i += 2) {
            float x0 = base[i], y0 = base[i + 1], x1 = base[i + 2], y1 = base[i + 3];
            float dx = x1 - x0, dy = y1 - y0;
            float len = (float) Math.hypot(dx, dy);
            float nx = -dy / len, ny = dx / len;
            // Each segment gets one point per 16 units, at least 2. Example: a 50 unit segment
            // gets points at 0, 1/3 and 2/3 of its length, each pushed up to 3.5 units along its
            // normal.
            int parts = Math.max(2, (int) (len / 16F));
            for (int k = 0; k < parts; k++) {
                float f = (float) k / parts;
                // The first point of each segment is not jittered, so the zigzag still passes
                // through every stored corner.
                float j = k == 0 ? 0F : (rng.nextFloat() - 0.5F) * 7F;
                out.add(x0 + dx * f + nx * j);
                out.add(y0 + dy * f + ny * j);
            }
        }
        // The loop stops short of the final corner, so it is added here unjittered to close the
        // line at its true end.
        out.add(base[base.length - 2]);
        out.add(base[base.length - 1]);
        float[] line = new float[out.size()];
        for (int i = 0; i < line.length; i++) line[i] = out.get(i);
        return line;
    }
    /**
     * Puts 5 glow dots at random points along the line, scattered up to 7 units each way, on the
     * same two-tick rhythm as seam but from its own seed.
     */
    private static void sparks(Pen pen, float[] line, float now, int color) {
        Random rng = new Random((long) (now / 2F) * 131L + 3L);
        for (int i = 0; i < 5; i++) {
            // Picks the first point of a random segment; line.length / 2 - 1 is the segment count,
            // so seg + 3 stays in bounds.
            int seg = rng.nextInt(line.length / 2 - 1) * 2;
            float f = rng.nextFloat();
            float x = line[seg] + (line[seg + 2] - line[seg]) * f;
            float y = line[seg + 1] + (line[seg + 3] - line[seg + 1]) * f;
            dot(pen, x + (rng.nextFloat() - 0.5F) * 14F, y + (rng.nextFloat() - 0.5F) * 14F,
                6F + rng.nextFloat() * 8F, color, 0.8F);
        }
    }
    private static float flicker(float now) {
        int beat = (int) (now / 3F);
        int phase = Math.floorMod(beat * 1103515245 + 12345, 97);
        return phase < 3
            ? 0.25F
            : phase < 5
            ? 0.7F : 1.0F;
    }

    // glass gradient: slightly lighter at the top, darker at the bottom
    static int glassTop(int rgb) { return mix(rgb, 0xFFFFFF, 0.11F); }
    static int glassBottom(int rgb) { return darker(rgb, 0.82F); }

    private static void deck(Pen pen, int left, int right) {
        float[] s = HollowHarvestSlots.SEAM;
        float W = 480F, H = 212F;
        float[] pedestal = {0F, 0F, s[0], s[1], s[2], s[3], s[4], s[5], s[6], H, 0F, H};
        float[] corners = new float[]{14F, 0, 0, 0, 0, 0};
        fanGrad(pen, rounded(pedestal, corners), 150F, 106F, glassTop(left), glassBottom(left), 0F, H, DECK_ALPHA);
        fanGrad(pen, rounded(new float[]{s[0], s[1], W, 0F, W, H, s[6], H, s[4], s[5], s[2], s[3]},
            new float[]{0, 14F, 0, 0, 0, 0}), 410F, 70F,
            glassTop(right), glassBottom(right), 0F, H, DECK_ALPHA);
    }

    private static void bar(Pen pen, int[] neon) {
        float W = 480F, top = 216F, bottom = 292F;
        int c = darker(neon[1], 0.8F);
        fanGrad(pen, rounded(new float[]{0, top, W, top, W, bottom, 0, bottom}, new float[]{0, 0, 14F, 14F}),
            W / 2F, (top + bottom) / 2F, glassTop(c), glassBottom(c), top, bottom, BAR_ALPHA);
    }

    static void rim(Pen pen, float[] q) {
        float in = 5F;
        segment(pen, q[0] + in, q[1] + 1.3F, q[2] - in, q[3] + 1.3F, 1F, 0xFFFFFF, 72);
        segment(pen, q[6] + in, q[7] - 1.3F, q[4] - in, q[5] - 1.3F, 1.2F, 0x000000, 70);
    }

    /**
     * The blend factor is clamped to 0..1, so points outside y0..y1 take the end colours.
     */
    static int grad(int top, int bottom, float y0, float y1, float y) {
        return mix(top, bottom, Math.max(0F, Math.min(1F, (y - y0) / (y1 - y0))));
    }

    /**
     * Same fan as fan, but every vertex is coloured by its own y through grad, and the centre by
     * cy.
     */
    private static void fanGrad(Pen pen, float[] pts, float cx, float cy, int top, int bottom,
                                float y0, float y1, int alpha) {
        int n = pts.length / 2;
        int mid = grad(top, bottom, y0, y1, cy);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            int a = grad(top, bottom, y0, y1, pts[i * 2 + 1]), b = grad(top, bottom, y0, y1, pts[j * 2 + 1]);
            // Each triangle is sent as four vertices with the last one repeated, matching the
            // four-vertex groups that poly and the other helpers emit.
            vertex(pen, cx, cy, pen.z(), mid, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[i * 2], pts[i * 2 + 1], pen.z(), a, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[j * 2], pts[j * 2 + 1], pen.z(), b, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[j * 2], pts[j * 2 + 1], pen.z(), b, alpha, WHITE_U, WHITE_V);
        }
    }

    /**
     * Draws one four-point shape with each corner coloured by its own y.
     */
    private static void quadGrad(Pen pen, float[] q, int top, int bottom, float y0, float y1, int alpha) {
        for (int i = 0; i < 4; i++)
            vertex(pen, q[i * 2], q[i * 2 + 1], pen.z(), grad(top, bottom, y0, y1, q[i * 2 + 1]), alpha, WHITE_U, WHITE_V);
    }

    static void sheen(Pen pen, float now) {
        float H = 212F;
        float drift = (float) Math.sin(now * 0.02F)
            * 10F;
        for (float[] band : new float[][]{{120F + drift, 44F, 0.07F},
            {176F + drift, 12F, 0.06F},
            {400F + drift, 28F, 0.04F}}) {
            // each band runs diagonally from the top of the deck to its bottom
            beam(pen, band[0], 0, band[0] - 90F, H, band[1], 0xFFFFFF, band[2]);
        }
    }

    // ---- geometry primitives ----

    /** Rounds every corner of the polygon with the same radius. */
    private static float[] rounded(float[] poly, float r) {
        float[] radii = new float[poly.length / 2];
        Arrays.fill(radii, r);
        return rounded(poly, radii);
    }

    /**
     * Replaces each corner with radius above 0 by 7 points on a quadratic curve, so a quad with
     * all four corners rounded becomes 28 points.
     */
    private static float[] rounded(float[] poly, float[] radii) {
        int n = poly.length / 2;
        ArrayList<Float> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float vx = poly[i * 2], vy = poly[i * 2 + 1], r = radii[i];
            // A corner with radius 0 or below is kept as a single sharp point.
            if (r <= 0F) { out.add(vx); out.add(vy); continue; }
            int a = (i + n - 1) % n, b = (i + 1) % n;
            float ax = poly[a * 2] - vx, ay = poly[a * 2 + 1] - vy;
            float bx = poly[b * 2] - vx, by = poly[b * 2 + 1] - vy;
            float la = (float) Math.hypot(ax, ay), lb = (float) Math.hypot(bx, by);
            // The radius is held to half the shorter neighbouring edge, so the two curves on one
            // edge can meet but never cross.
            float rr = Math.min(r, Math.min(la, lb) / 2F);
            float sx = vx + ax / la * rr, sy = vy + ay / la * rr;
            float ex = vx + bx / lb * rr, ey = vy + by / lb * rr;
            // quadratic Bézier from the incoming to the outgoing edge, the corner as control point
            for (int s = 0; s <= 6; s++) {
                float t = s / 6F, u = 1F - t;
                out.add(u * u * sx + 2F * u * t * vx + t * t * ex);
                out.add(u * u * sy + 2F * u * t * vy + t * t * ey);
            }
        }
        float[] pts = new float[out.size()];
        for (int i = 0; i < pts.length; i++) pts[i] = out.get(i);
        return pts;
    }

    /**
     * Fills a polygon as triangles from (cx, cy) to each edge, with one colour at the centre and
     * another on the rim.
     */
    private static void fan(Pen pen, float[] pts, float cx, float cy, int centre, int rim, int alpha) {
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            vertex(pen, cx, cy, pen.z(), centre, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[i * 2], pts[i * 2 + 1], pen.z(), rim, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[j * 2], pts[j * 2 + 1], pen.z(), rim, alpha, WHITE_U, WHITE_V);
            vertex(pen, pts[j * 2], pts[j * 2 + 1], pen.z(), rim, alpha, WHITE_U, WHITE_V);
        }
    }

    /**
     * Leans each x by the point's own y; y values are copied unchanged.
     */
    private static float[] leaned(float[] pts) {
        float[] out = pts.clone();
        for (int i = 0; i + 1 < out.length; i += 2) out[i] = HollowHarvestSlots.leanX(pts[i], pts[i + 1]);
        return out;
    }

    /**
     * Every vertex gets the pen's matrices, a normal of (0, 0, 1), the FULL light value and
     * class_4608.field_21444 as overlay.
     */
    private static void vertex(Pen pen, float x, float y, float z, int rgb, int alpha, float u, float v) {
        pen.buf().method_22918(pen.m(), x, y, z)
            .method_1336(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
            .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(FULL)
            .method_23763(pen.n(), 0F, 0F, 1F).method_1344();
    }

    /**
     * Emits four corners with the white UV point, so only vertex colour shows.
     */
    private static void poly(Pen pen, float[] q, int rgb, int alpha) {
        for (int i = 0; i < 4; i++)
            vertex(pen, q[i * 2], q[i * 2 + 1], pen.z(), rgb, alpha, WHITE_U, WHITE_V);
    }

    /**
     * 48 rim steps taken two at a time give 24 quads, each made of the centre and three
     * consecutive rim points.
     */
    private static void disk(Pen pen, float cx, float cy, float r, int rgb, int alpha) {
        int steps = 48;
        for (int i = 0; i < steps; i += 2) {
            double a0 = Math.PI * 2 * i / steps, a1 = Math.PI * 2 * (i + 1) / steps, a2 = Math.PI * 2 * (i + 2) / steps;
            poly(pen, new float[]{cx, cy, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0),
                cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1),
                cx + r * (float) Math.cos(a2), cy + r * (float) Math.sin(a2)}, rgb, alpha);
        }
    }

    /**
     * Builds a rectangle of the given width centred on the line, offsetting both ends by half the
     * width along the normal.
     */
    private static void segment(Pen pen, float x0, float y0, float x1, float y1,
                                float width, int rgb, int alpha) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        // A length below 0.001 would leave the normal undefined, so such segments are skipped.
        if (len < 0.001F) return;
        float nx = -dy / len * width / 2F, ny = dx / len * width / 2F;
        poly(pen, new float[]{x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny}, rgb, alpha);
    }

    private static void outline(Pen pen, float[] q, float width, int rgb) {
        int n = q.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            segment(pen, q[i * 2], q[i * 2 + 1], q[j * 2], q[j * 2 + 1], width, rgb, DECK_ALPHA);
        }
    }

    /**
     * The colour is 45 percent of the way to white. Square caps of the same width on every point
     * fill the gaps at joints between segments.
     */
    private static void tubeCore(Pen pen, float[] line, boolean closed, float width, int rgb) {
        int core = mix(rgb, 0xFFFFFF, 0.45F);
        int count = line.length / 2;
        for (int i = 0; i < (closed ? count : count - 1); i++) {
            int j = (i + 1) % count;
            segment(pen, line[i * 2], line[i * 2 + 1], line[j * 2], line[j * 2 + 1], width, core, DECK_ALPHA);
        }
        for (int i = 0; i < count; i++) {
            float h = width / 2F;
            poly(pen, new float[]{line[i * 2] - h, line[i * 2 + 1] - h, line[i * 2] + h, line[i * 2 + 1] - h,
                line[i * 2] + h, line[i * 2 + 1] + h, line[i * 2] - h, line[i * 2 + 1] + h}, core, DECK_ALPHA);
        }
    }

    /**
     * Approximates the circle with 64 straight segments.
     */
    private static void ringSolid(Pen pen, float cx, float cy, float r, float width, int rgb) {
        int steps = 64;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2 * i / steps, a1 = Math.PI * 2 * (i + 1) / steps;
            segment(pen, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0),
                cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), width, rgb, DECK_ALPHA);
        }
    }

    private static void ringCore(Pen pen, float cx, float cy, float r, float width, int rgb) {
        ringSolid(pen, cx, cy, r, width, mix(rgb, 0xFFFFFF, 0.45F));
    }

    /**
     * Starts at angle -π/2, which is the top because y points down. At least one segment is drawn
     * even at done 0, and done is capped at 1. Example: done 0.25 draws 16 of 64 segments.
     */
    private static void arcCore(Pen pen, float cx, float cy, float r, float done,
                                float width, int rgb) {
        int steps = Math.max(1, (int) (64F * Math.min(1F, done)));
        int core = mix(rgb, 0xFFFFFF, 0.45F);
        for (int i = 0; i < steps; i++) {
            double a0 = -Math.PI / 2 + Math.PI * 2 * i / 64.0;
            double a1 = -Math.PI / 2 + Math.PI * 2 * (i + 1) / 64.0;
            segment(pen, cx + r * (float) Math.cos(a0), cy + r * (float) Math.sin(a0),
                cx + r * (float) Math.cos(a1), cy + r * (float) Math.sin(a1), width, core, DECK_ALPHA);
        }
    }

    // ---- glow primitives sampling slot_neon.png ----

    private static void beam(Pen pen, float x0, float y0, float x1, float y1,
                             float width, int rgb, float strength) {
        // Strength is baked into the vertex colour through scale while alpha stays 255, so
        // brightness alone sets how strong the glow is.
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 0.001F) return;
        float nx = -dy / len * width / 2F, ny = dx / len * width / 2F;
        int c = scale(rgb, strength);
        vertex(pen, x0 + nx, y0 + ny, pen.z(), c, 255, BEAM_U0, 0F);
        vertex(pen, x1 + nx, y1 + ny, pen.z(), c, 255, BEAM_U1, 0F);
        vertex(pen, x1 - nx, y1 - ny, pen.z(), c, 255, BEAM_U1, 1F);
        vertex(pen, x0 - nx, y0 - ny, pen.z(), c, 255, BEAM_U0, 1F);
    }

    /**
     * The square spans the full dot strip, both in width and from v 0 to 1.
     */
    private static void dot(Pen pen, float x, float y, float size, int rgb, float strength) {
        int c = scale(rgb, strength);
        float h = size / 2F;
        vertex(pen, x - h, y - h, pen.z(), c, 255, DOT_U0, 0F);
        vertex(pen, x + h, y - h, pen.z(), c, 255, DOT_U1, 0F);
        vertex(pen, x + h, y + h, pen.z(), c, 255, DOT_U1, 1F);
        vertex(pen, x - h, y + h, pen.z(), c, 255, DOT_U0, 1F);
    }

    /**
     * Segments shorter than 4 units, such as the 7-point runs from rounded, are gathered into a
     * run and replaced by one 8-unit dot at the run's middle point. Each long segment gets a
     * 7-unit beam at 0.42 strength and an 18-unit halo at 0.12, with a small dot at the joint
     * between two long segments.
     */
    private static void glowLine(Pen pen, float[] line, boolean closed, int rgb, float strength) {
        int count = line.length / 2;
        int segs = closed ? count : count - 1;
        // run holds the first index of the current run of short segments, or -1 when no run is
        // open.
        int run = -1;
        boolean lastLong = false;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % count;
            float x0 = line[i * 2], y0 = line[i * 2 + 1], x1 = line[j * 2], y1 = line[j * 2 + 1];
            // runs of short segments (rounded corners) collapse into one dot
            if (Math.hypot(x1 - x0, y1 - y0) < 4.0) {
                if (run < 0) run = i;
                lastLong = false;
                continue;
            }
            // Example: short segments 3 to 8 followed by long segment 9 put the dot at point (3 +
            // 10) / 2 = 6.
            if (run >= 0) {
                int mid = (run + i + 1) / 2 % count;
                dot(pen, line[mid * 2], line[mid * 2 + 1], 8F, rgb,
                    0.28F * strength);
                run = -1;
            } else if (lastLong) dot(pen, x0, y0, 7F, rgb,
                0.22F * strength);
            beam(pen, x0, y0, x1, y1, 7F, rgb,
                0.42F * strength);
            beam(pen, x0, y0, x1, y1, 18F, rgb,
                0.12F * strength);
            lastLong = true;
        }
        // A run still open at the end, such as a closing rounded corner, gets its dot here.
        if (run >= 0) {
            int mid = (run + segs) / 2 % count;
            dot(pen, line[mid * 2], line[mid * 2 + 1], 8F, rgb,
                0.28F * strength);
        }
    }

    private static void glowRing(Pen pen, float cx, float cy, float r, int rgb, float strength) {
        float[] line = new float[64 * 2];
        for (int i = 0; i < 64; i++) {
            double a = Math.PI * 2 * i / 64.0;
            line[i * 2] = cx + r * (float) Math.cos(a);
            line[i * 2 + 1] = cy + r * (float) Math.sin(a);
        }
        glowLine(pen, line, true, rgb, strength * 0.8F);
    }

    /**
     * Builds steps + 1 points on the same 64-step circle as arcCore, so the glow ends where the
     * solid arc ends.
     */
    private static void glowArc(Pen pen, float cx, float cy, float r, float done,
                                int rgb, float strength) {
        int steps = Math.max(1, (int) (64F * Math.min(1F, done)));
        float[] line = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double a = -Math.PI / 2 + Math.PI * 2 * i / 64.0;
            line[i * 2] = cx + r * (float) Math.cos(a);
            line[i * 2 + 1] = cy + r * (float) Math.sin(a);
        }
        glowLine(pen, line, false, rgb, strength);
    }

    private static void icon(class_310 client, class_1799 stack, class_4587 matrices, class_4597 providers,
                             float x, float y, float size, int overlay) {
        // Skips empty stacks, and skips the machine item itself so a reel holding it does not draw
        // the machine inside itself.
        if (stack.method_7960() || stack.method_31574(HollowHarvestSlots.machineItem())) return;
        matrices.method_22903();
        matrices.method_46416(x, y, Z_ICON);
        // The negative y scale undoes the design grid's downward y so icons are upright, and z is
        // flattened to 0.06.
        matrices.method_22905(size, -size, 0.06F);
        client.method_1480().method_23178(stack, class_811.field_4317, 0x00F000F0, overlay, matrices, providers, client.field_1687, 0);
        matrices.method_22909();
    }

    /**
     * Caches one built mob per type, with its bounding box centre, the 1/extent scale and its
     * horizontal extent.
     */
    private record Creature(class_1308 mob, float cx, float cy, float cz, float size, float depth) {}
    private static final Map<class_2960, Creature> CREATURES = new HashMap<>();
    private static final Set<class_2960> FAILED = new HashSet<>();
    /**
     * The world the cached mobs were created in; compared by identity on every creature draw.
     */
    private static class_638 creatureWorld;

    /** Base yaw of reel creatures; they sway around it. */
    private static final float CREATURE_YAW = -28F;
    /**
     * Returns true only when the mob was drawn; false tells render to draw the item icon instead.
     */
    private static boolean creature(class_310 client, String type, class_4587 matrices,
                                    class_4597 providers, float x, float y,
                                    float pop, float now) {
        class_2960 id = class_2960.method_12829(type);
        // Types that failed once stay in FAILED and are not retried until a reload or disconnect
        // clears it.
        if (id == null || !class_7923.field_41177.method_10250(id) || FAILED.contains(id)) return false;
        // Mobs hold worlds; a new world drops the cached ones.
        if (creatureWorld != client.field_1687) { CREATURES.clear(); creatureWorld = client.field_1687; }
        // Records whether a push is still open, so the catch can pop it and keep the matrix stack
        // balanced.
        boolean pushed = false;
        try {
            Creature made = CREATURES.get(id);
            if (made == null) {
                // The mob is created in the current world; a non-mob entity is turned into a
                // failure so the type is marked and skipped later.
                class_1297 e = ((class_1299) class_7923.field_41177.method_10223(id))
                    .method_5883(client.field_1687);
                if (!(e instanceof class_1308 mob)) throw new IllegalArgumentException("not a mob");
                class_897<? super class_1308> renderer = client.method_1561().method_3953(mob);
                Bounds bounds = new Bounds();
                // Draws the mob once with an identity matrix stack and a provider that returns
                // bounds for every layer, so the emitted positions reach Bounds in model space.
                renderer.method_3936(mob, 0F, 0F, new class_4587(), layer -> bounds, FULL);
                made = bounds.fit(mob);
                CREATURES.put(id, made);
            }
            class_897<? super class_1308> renderer = client.method_1561().method_3953(made.mob());
            // Grows from 0.55 at pop 0, rises slightly above full size (about 1.011 at pop 0.5),
            // and settles at 1 when pop reaches 1.
            float grow = pop < 1F ? 0.55F + 0.45F * (1F + 2.2F * (float) Math.pow(pop - 1F, 3)
                + 1.2F * (float) Math.pow(pop - 1F, 2)) : 1F;
            // made.size maps the model's largest extent to 1, so a fully grown mob's largest side
            // spans 42 design units. Example: a box 0.9 wide and 1.8 tall gets 1/1.8.
            float size = 42F * made.size() * grow;
            // The z scale is size × 4.4 / 480 / 0.02, about 0.458 × size; for size 42 that is
            // 19.25.
            float depth = size * 4.4F / 480F / 0.02F;
            matrices.method_22903();
            pushed = true;
            // Moves the centre forward by half the recorded horizontal extent at that z scale.
            matrices.method_46416(x, y, Z_ICON + made.depth() * depth / 2F);
            matrices.method_22905(size, -size, depth);
            // Sways 32 degrees either side of CREATURE_YAW on a sine of now × 0.04.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(
                CREATURE_YAW + (float) Math.sin(now * 0.04F) * 32F));
            // Recentring on the box centre makes the rotation and scale above act around the
            // model's middle.
            matrices.method_46416(-made.cx(), -made.cy(), -made.cz());
            renderer.method_3936(made.mob(), 0F, 0F, matrices, providers, FULL);
            matrices.method_22909();
            pushed = false;
            return true;
        } catch (RuntimeException | LinkageError error) {
            // If the failure came after the push, the pop keeps the caller's stack balanced.
            if (pushed) matrices.method_22909();
            // Marking the type failed and dropping any cached mob means later frames go straight
            // to the icon without retrying.
            FAILED.add(id); CREATURES.remove(id);
            LoggerFactory.getLogger("HollowHarvestSlots")
                .warn("Showing the icon for creature {} on the reel: {}", id, error.toString());
            return false;
        }
    }

    /** Vertex consumer that only records a model's bounding box. */
    private static final class Bounds implements class_4588 {
        /**
         * The bounds start at ±infinity so the first position sets them; fit rejects a box that
         * never received one.
         */
        private double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        private double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        private int vertices;

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            // More than 100000 vertices, or a position that is not finite, aborts the measurement,
            // and creature treats that as a failure.
            if (++vertices > 100000
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalStateException("model bounds out of budget");
            }
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            return this;
        }

        /**
         * size is 1 over the largest of the two horizontal extents and the height; a value that is
         * not finite, is zero or below, or exceeds 1000 (every extent under 0.001) is rejected.
         */
        Creature fit(class_1308 mob) {
            double across = Math.max(maxX - minX, maxZ - minZ);
            double size = 1D / Math.max(across, maxY - minY);
            if (vertices == 0 || !Double.isFinite(size) || size <= 0D || size > 1000D) {
                throw new IllegalStateException("no model geometry");
            }
            return new Creature(mob, (float) ((minX + maxX) / 2D), (float) ((minY + maxY) / 2D),
                (float) ((minZ + maxZ) / 2D), (float) size, (float) across);
        }

        /**
         * Colour, texture, overlay, light and normal data are ignored; only positions matter for
         * the box.
         */
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    }

    // ---- palette & transform maths ----
    // true when the +Z face of the block points toward the camera
    private static boolean cameraOnPlusZ(class_4587 matrices) {
        // Transforms the block centre and the centre of its +Z face into view space.
        Matrix4f m = matrices.method_23760().method_23761();
        Vector4f c = m.transform(new Vector4f(0.5F, 0.5F, 0.5F, 1F));
        Vector4f f = m.transform(new Vector4f(0.5F, 0.5F, 1F, 1F));
        // With the camera at the view-space origin, -c points from the centre toward the camera; a
        // positive dot product with the face direction means the face points toward it.
        return (f.x - c.x) * -c.x + (f.y - c.y) * -c.y + (f.z - c.z) * -c.z > 0F;
    }
    private static float lerp(float a, float b, float f) { return a + (b - a) * f; }

    /**
     * Blends each channel separately and truncates. Example: mix(0x000000, 0xFFFFFF, 0.45) gives
     * 114 per channel, 0x727272.
     */
    private static int mix(int a, int b, float f) {
        return (int) lerp(a >> 16 & 255, b >> 16 & 255, f) << 16
            | (int) lerp(a >> 8 & 255, b >> 8 & 255, f) << 8
            | (int) lerp(a & 255, b & 255, f);
    }

    /**
     * Keeps fraction f of each channel; darker(0xC8C8C8, 0.6) gives 120 per channel.
     */
    private static int darker(int rgb, float f) { return mix(rgb, 0, 1F - f); }

    /**
     * f is clamped to 0..1.5 and each channel to 255. Example: 0xC08040 at 1.4 gives 255, 179, 89.
     */
    private static int scale(int rgb, float f) {
        f = Math.max(0F, Math.min(1.5F, f));
        return Math.min(255, (int) ((rgb >> 16 & 255) * f)) << 16
            | Math.min(255, (int) ((rgb >> 8 & 255) * f)) << 8
            | Math.min(255, (int) ((rgb & 255) * f));
    }

    /**
     * Lets tests check that draws happened and what texture validation decided.
     */
    public static long drawsForTests() { return draws; }

    public static boolean textureValidForTests() { return textureValid; }
}
