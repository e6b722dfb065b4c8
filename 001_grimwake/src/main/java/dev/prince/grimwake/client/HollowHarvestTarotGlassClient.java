/*
 * Renders three tarot glass items as two-sided quads cut from one shared art sheet. `initialize`
 * registers `render` for the front, back and decoration items, and adds a reload listener that
 * re-checks the sheet, the switch texture and seven mascot images. The listener publishes its
 * results through volatile fields and one array swap, and `render` reads them on each draw. Stack
 * tags choose the region and the palette, and the palette is encoded into vertex alpha for the
 * custom layers. When the sheet fails to load, the card becomes a flat red quad. Counters and
 * getters expose which path was taken.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestTarotArtwork;
import dev.prince.grimwake.HollowHarvestTarotLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.slf4j.LoggerFactory;

/** Renders the tarot glass items from the packaged art, with a visible red fallback. */
public final class HollowHarvestTarotGlassClient {
    /** Card front, card back and decorations share one art sheet. */
    public static final class_2960 FRONT_TEXTURE = HollowHarvestGlassRenderer.ART;
    /**
     * Sprite that the red fallback samples; only a single texel of it is used, so its colour comes
     * from the vertex tint.
     */
    private static final class_2960 WHITE = new class_2960("minecraft", "block/white_concrete");

    /**
     * The four strings below are stack tag keys read through `value`, which clamps each to its own
     * upper bound.
     */
    private static final String REGION = "hh_tarot_region";
    private static final String PALETTE = "hh_tarot_palette";
    private static final String DECORATION = "hh_tarot_decoration";
    private static final String COUNTER_MASCOT = "hh_counter_mascot";

    /** Per region: [vertex][x, y, u, v]. */
    private static final float[][][] NORTH = new float[9][][];
    /**
     * Each of the nine entries of NORTH and SOUTH holds four vertices as {x, y, u, v}. x and y lie
     * in the unit card square, and u and v are normalized into the 1536x1024 sheet; they are
     * filled by the static block.
     */
    private static final float[][][] SOUTH = new float[9][][];
    /**
     * Switch quad for the north face; it holds full 0..1 texture coordinates with x flipped
     * against the south quad, so the image reads the same from both sides.
     */
    private static final float[][] SWITCH_NORTH = {
        {0f, 1f, 1f, 0f},
        {1f, 1f, 0f, 0f},
        {1f, 0f, 0f, 1f},
        {0f, 0f, 1f, 1f}};
    /**
     * South face of the switch quad; it is paired with normal +1 in `render`.
     */
    private static final float[][] SWITCH_SOUTH = {
        {1f, 1f, 1f, 0f},
        {0f, 1f, 0f, 0f},
        {0f, 0f, 0f, 1f},
        {1f, 0f, 1f, 1f}};
    /**
     * Upper bound on texture bytes; every validator reads one byte past it to detect larger files
     * without loading them whole.
     */
    private static final int MAX_PNG_BYTES = 8 * 1024 * 1024;
    /**
     * Packed light value passed to every vertex, so the glass ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /** Antler source dimensions and its measured neck anchor in source pixels. */
    private static final int ANTLER_WIDTH = 824;
    /**
     * `validateMascot` rejects an antler image unless it is exactly ANTLER_WIDTH by ANTLER_HEIGHT,
     * because the fixed placement in `mascotQuad` assumes this size.
     */
    private static final int ANTLER_HEIGHT = 1908;
    private static final float ANTLER_NECK_X = 392f;
    private static final float ANTLER_NECK_Y = 875f;
    /**
     * Atlas pixels per source pixel. Worked: 875 * 0.3419355 is about 299.19, and 70 - 299.19
     * gives the -229.19354 top used in `mascotQuad`, so the neck row lands on ANTLER_ANCHOR_Y.
     */
    private static final float ANTLER_PIXEL_SCALE = 0.3419355f;
    /** Atlas Y that the antler neck anchor maps to. */
    private static final float ANTLER_ANCHOR_Y = 70f;
    /** Depth of the antler mascot plane in front of the card. */
    private static final float ANTLER_PLANE_Z = 65.5f;

    /**
     * Guards `initialize` so that a second call registers nothing.
     */
    private static boolean initialized;
    /**
     * These flags are written by the reload listener and read by `render`. Until the first reload,
     * sourceValid is false, so the red quad is drawn.
     */
    private static volatile boolean sourceValid;
    private static volatile boolean switchSourceValid;
    /**
     * Draw counters are incremented with ++ on volatile fields, which is not atomic. They serve
     * only as test diagnostics.
     */
    private static volatile long switchDraws;
    /** index 0 = antler, 1-5 = counter mascots, 6 = flag. */
    private static volatile MascotSource[] mascotSources = emptyMascots();
    private static volatile long antlerDraws;
    private static volatile long catDraws;
    /**
     * One counter per counter-mascot variant 0..4, indexed by the variant actually drawn after any
     * switch to variant 0.
     */
    private static final long[] COUNTER_DRAWS = new long[5];
    /** Last drawn antler palette and counter mascot variant, -1 when not drawn. */
    private static volatile int lastAntlerTheme = -1;
    private static volatile int lastCounterMascot = -1;
    /**
     * Looked up lazily on the first fallback draw and cleared on each reload, so the next fallback
     * draw looks it up again.
     */
    private static class_1058 fallbackSprite;
    private static volatile long draws;
    private static volatile long frontDraws;
    private static volatile long backDraws;
    private static volatile long decorationDraws;
    private static volatile long reloads;
    private static volatile long textureFallbackDraws;
    private static volatile long shaderDraws;
    private static volatile long vanillaDraws;

    static {
        // Each call sets sheet rectangle bounds, a pivot and a rotation in degrees. Regions 0-2
        // are the three tilted cards rotated about their pivots. Regions 3-8 are the six
        // decoration areas with no rotation, reached as 3 plus the decoration tag.
        region(0, 160f, 315f, 525f, 916f, 335f, 610f, -6f);
        region(1, 542f, 315f, 903f, 895f, 715f, 610f, 0f);
        region(2, 929f, 317f, 1280f, 916f, 1096f, 610f, 6f);
        region(3, 480f, 0f, 972f, 320f, 0f, 0f, 0f);
        region(4, 20f, 482f, 211f, 856f, 0f, 0f, 0f);
        region(5, 1267f, 184f, 1536f, 954f, 0f, 0f, 0f);
        region(6, 440f, 904f, 564f, 998f, 0f, 0f, 0f);
        region(7, 566f, 907f, 869f, 989f, 0f, 0f, 0f);
        region(8, 877f, 905f, 994f, 998f, 0f, 0f, 0f);
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private HollowHarvestTarotGlassClient() {}

    /** Registers the item renderers and the resource reload listener once. */
    public static void initialize() {
        // A plain field check, so repeated calls return early once the first call has completed.
        if (initialized) return;
        HollowHarvestTarotGlassRenderLayer.initialize();
        HollowHarvestPumpkinSwitchesRenderLayer.initialize();
        HollowHarvestMascotRenderLayer.initialize();
        HollowHarvestDiceClient.initialize();
        // The same `render` handles all three items and tells them apart by comparing the stack's
        // item.
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestTarotArtwork.frontItem(),
                HollowHarvestTarotGlassClient::render);
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestTarotArtwork.backItem(),
                HollowHarvestTarotGlassClient::render);
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestTarotArtwork.decorationItem(),
                HollowHarvestTarotGlassClient::render);
        // The listener runs on each client resource reload, so the validity flags and mascot
        // geometry always follow the current resource packs.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override public class_2960 getFabricId() {
                        return new class_2960("grimwake_reborn", "tarot_glass_resources");
                    }

                    @Override public void method_14491(class_3300 manager) {
                        // Clearing this makes the fallback path fetch the sprite again from the
                        // reloaded atlas.
                        fallbackSprite = null;
                        // Each validator catches its own exceptions and returns a failure value,
                        // so one bad texture cannot stop the others from loading.
                        sourceValid = validate(manager);
                        switchSourceValid = validateSwitches(manager);
                        // Slots follow the `mascotTexture` convention. The array is filled
                        // completely before it is published, so `render` never sees a half-filled
                        // set.
                        MascotSource[] loaded = new MascotSource[7];
                        for (int i = 0; i < loaded.length; i++) loaded[i] = validateMascot(manager, i);
                        // One volatile write swaps the whole set; `render` copies the reference
                        // once per draw, so it sees a consistent array.
                        mascotSources = loaded;
                        reloads++;
                    }
                });
        initialized = true;
    }

    /**
     * Checks that the switch texture exists, is under the byte limit, decodes, and is 1..4096
     * pixels on each side. Any failure logs an error and returns false, and `render` then draws
     * the switch decoration from the sheet like any other region.
     */
    private static boolean validateSwitches(class_3300 manager) {
        try (InputStream input = manager
                .method_14486(HollowHarvestPumpkinSwitchesRenderLayer.TEXTURE).orElseThrow().method_14482()) {
            // Asking for MAX_PNG_BYTES + 1 bytes means a length above the limit proves the file is
            // too large.
            byte[] bytes = input.readNBytes(MAX_PNG_BYTES + 1);
            if (bytes.length > MAX_PNG_BYTES) throw new IllegalArgumentException("Oversized pumpkin switch texture");
            // The decoded image is used only for its size and is closed right away by
            // try-with-resources.
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
                if (image.method_4307() < 1 || image.method_4323() < 1 || image.method_4307() > 4096
                        || image.method_4323() > 4096)
                    throw new IllegalArgumentException("Pumpkin switch dimensions exceed the bounded resource limit");
            }
            return true;
        } catch (Exception error) {
            LoggerFactory.getLogger("HollowHarvestTarotGlass")
                    .error("Unable to load clean pumpkin switches; original source-art stack fallback until resource reload", error);
            return false;
        }
    }

    /**
     * Initial value of mascotSources: seven invalid entries with empty sha and null quads, so
     * lookups before the first reload report invalid and never index a null slot.
     */
    private static MascotSource[] emptyMascots() {
        MascotSource[] empty = new MascotSource[7];
        for (int i = 0; i < empty.length; i++) empty[i] = new MascotSource(false, "", 0, 0, null, null);
        return empty;
    }

    /** Mascot index convention: 0 antler, 1-5 counter mascots, 6 flag. */
    private static class_2960 mascotTexture(int index) {
        // Example: index 3 resolves to counterTexture(2), and index 6 resolves to the flag
        // texture.
        return index == 6 ? HollowHarvestMascotRenderLayer.FLAG_TEXTURE
                : index == 0 ? HollowHarvestMascotRenderLayer.ANTLER_TEXTURE
                : HollowHarvestMascotRenderLayer.counterTexture(index - 1);
    }

    /**
     * Loads one mascot image and measures its visible bounding box. It then builds north and south
     * quads from that box, which places the image in atlas space. Any exception yields an invalid
     * entry with null quads, so `render` skips that mascot.
     */
    private static MascotSource validateMascot(class_3300 manager, int index) {
        try (InputStream input = manager
                .method_14486(mascotTexture(index)).orElseThrow().method_14482()) {
            // Same limit check as in `validateSwitches`.
            byte[] bytes = input.readNBytes(MAX_PNG_BYTES + 1);
            if (bytes.length > MAX_PNG_BYTES) throw new IllegalArgumentException("Oversized pumpkin mascot texture");
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
                int width = image.method_4307(), height = image.method_4323();
                if (width < 1 || height < 1 || width > 4096 || height > 4096)
                    throw new IllegalArgumentException("Pumpkin mascot exceeds bounded dimensions");
                // Only the antler, slot 0, needs an exact size, because its placement in
                // `mascotQuad` uses fixed constants rather than the measured box.
                if (index == 0 && (width != ANTLER_WIDTH || height != ANTLER_HEIGHT))
                    throw new IllegalArgumentException("Full-body antler dimensions do not match its measured neck anchor");
                // A tiny alpha threshold ignores antialiasing fringes when
                // measuring the visible footprint.
                int left = width, top = height, right = 0, bottom = 0;
                // Scans every pixel and keeps an exclusive right and bottom edge (x + 1, y + 1).
                // Example: a single visible pixel at (10, 20) gives left 10, top 20, right 11,
                // bottom 21.
                for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                    if (image.method_4315(x, y) >>> 24 > 5) {
                        left = Math.min(left, x); top = Math.min(top, y);
                        right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                    }
                // If no pixel passes the threshold, the bounds stay inverted (left = width, right
                // = 0). This is rejected, and it also keeps the later divisions by box width and
                // height away from zero.
                if (right <= left || bottom <= top) throw new IllegalArgumentException("Empty mascot alpha footprint");
                // Digest of the raw file bytes, exposed only through the test getters.
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                // Slot 6 is fitted by `flagQuad`. Slots 1-5 take the fitted cat branch of
                // `mascotQuad`, and slot 0 takes its fixed antler branch.
                return new MascotSource(true, sha, width, height,
                        index == 6 ? flagQuad(false, width, height, left, top, right, bottom)
                                : mascotQuad(index != 0, false, width, height, left, top, right, bottom),
                        index == 6 ? flagQuad(true, width, height, left, top, right, bottom)
                                : mascotQuad(index != 0, true, width, height, left, top, right, bottom));
            }
        } catch (Exception error) {
            LoggerFactory.getLogger("HollowHarvestTarotGlass").warn(
                    "Unable to load counter/antler mascot {}; original cat or complete original atlas retained until reload",
                    mascotTexture(index), error);
            // Same shape as the `emptyMascots` entries, so callers only need to check valid().
            return new MascotSource(false, "", 0, 0, null, null);
        }
    }

    /**
     * Accepts the shared sheet only if it decodes within the byte limit and is exactly 1536x1024.
     * `quad` divides by these same numbers, so any other size would misalign every region.
     */
    private static boolean validate(class_3300 manager) {
        try (InputStream input = manager.method_14486(FRONT_TEXTURE).orElseThrow().method_14482()) {
            byte[] bytes = input.readNBytes(MAX_PNG_BYTES + 1);
            if (bytes.length > MAX_PNG_BYTES) throw new IllegalArgumentException("Oversized tarot texture");
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
                if (image.method_4307() != 1536 || image.method_4323() != 1024)
                    throw new IllegalArgumentException("Original Hollow artwork must be 1536x1024");
            }
            return true;
        } catch (Exception error) {
            LoggerFactory.getLogger("HollowHarvestTarotGlass").error(
                    "Unable to load Hollow tarot art {}; visible red fallback until resource reload",
                    FRONT_TEXTURE, error);
            return false;
        }
    }

    /**
     * Emits up to three layers for one stack: the card from the sheet (or the red quad), then
     * optionally a mascot, then optionally a flag. Each layer is a north and a south quad.
     */
    private static void render(class_1799 stack, class_811 mode, class_4587 matrices,
            class_4597 providers, int light, int overlay) {
        boolean front = stack.method_31574(HollowHarvestTarotArtwork.frontItem());
        boolean back = stack.method_31574(HollowHarvestTarotArtwork.backItem());
        boolean decoration = stack.method_31574(HollowHarvestTarotArtwork.decorationItem());
        // Also called for stacks of unrelated items; those draw nothing and leave every counter
        // unchanged.
        if (!front && !back && !decoration) return;
        // Decorations map their tag 0..5 to regions 3..8, and cards map their region tag 0..2 to
        // regions 0..2, so index always falls inside NORTH and SOUTH.
        int index = decoration ? 3 + value(stack, DECORATION, 5) : value(stack, REGION, 2);
        // Palette is clamped to 0..9, which keeps the alpha arithmetic below within 0..255.
        int palette = value(stack, PALETTE, 9);
        // Region 4 is replaced by the separate switch texture whenever that texture loaded, even
        // if the main sheet did not.
        if (decoration && index == 4 && switchSourceValid) {
            int count = 10;
            // Packs two palette-derived digits into one number. Worked: palette 0 gives 1 + 10 * 9
            // = 91, so alpha 164 when the shader is ready; palette 9 gives 0 + 10 * 8 = 80, so
            // alpha 175.
            int destinations = (palette + 1) % count + count * ((palette + count - 1) % count);
            // Without the shader, alpha stays 255, so the vanilla path draws the texture
            // unencoded.
            int alpha = HollowHarvestPumpkinSwitchesRenderLayer.shaderReadyForTests() ? 255 - destinations : 255;
            class_4588 switchBuffer = providers.getBuffer(HollowHarvestPumpkinSwitchesRenderLayer.layer());
            emit(switchBuffer, matrices, SWITCH_NORTH, -1, overlay, false, alpha);
            emit(switchBuffer, matrices, SWITCH_SOUTH, 1, overlay, false, alpha);
            draws++; decorationDraws++; switchDraws++;
            if (HollowHarvestPumpkinSwitchesRenderLayer.shaderReadyForTests()) shaderDraws++; else vanillaDraws++;
            return;
        }
        // Only front cards read the rear flag. A back card or a decoration never gets the +12
        // offset.
        boolean rear = front && stack.method_7969() != null && stack.method_7969().method_10577("hh_tarot_rear");
        // Groups come out as fronts 0-2, backs 3-5, decorations 6-11 and rear fronts 12-14.
        // Example: a rear front card in region 1 is group 13.
        int group = (decoration ? 6 + index - 3 : index + (back ? 3 : 0)) + (rear ? 12 : 0);
        // First guess at the selector with no mascot or flag replacement. It is recomputed below
        // once those are known.
        int encodedAlpha = 255 - HollowHarvestTarotLayout
                .artworkSelector(palette, group, false, false);
        boolean catMascot = decoration && index == 5;
        int counterVariant = value(stack, COUNTER_MASCOT, 4);
        MascotSource[] resources = mascotSources;
        // If the requested counter variant failed to load, variant 0 is drawn instead. If variant
        // 0 is also invalid, replaceMascot ends up false.
        int drawnCounter = resources[1 + counterVariant].valid() ? counterVariant : 0;
        // Antler decorations use slot 0, and cat decorations use slot 1 plus the drawn variant.
        int head = catMascot ? 1 + drawnCounter : 0;
        MascotSource mascot = resources[head];
        // A mascot replaces the sheet art only when it is an antler (region 3) or a cat (region
        // 5), its image loaded, the sheet loaded, and both shader layers report ready.
        boolean replaceMascot = decoration && (index == 3 || catMascot) && mascot.valid() && sourceValid
                && HollowHarvestTarotGlassRenderLayer.shaderReadyForTests()
                && HollowHarvestMascotRenderLayer.shaderReadyForTests();
        if (replaceMascot) encodedAlpha = 255 - HollowHarvestTarotLayout
                .artworkSelector(palette, group, true, false);
        // Only cat decorations carry a flag, and it has the same sheet and shader requirements as
        // the mascot.
        boolean replaceFlag = catMascot && resources[6].valid() && sourceValid
                && HollowHarvestTarotGlassRenderLayer.shaderReadyForTests()
                && HollowHarvestMascotRenderLayer.shaderReadyForTests();
        // The result is recomputed with the current replaceMascot, so both replacements are
        // reflected in one alpha value.
        if (replaceFlag) encodedAlpha = 255 - HollowHarvestTarotLayout
                .artworkSelector(palette, group, replaceMascot, true);
        // The north quad uses normal -1 and the south quad +1, so each face is lit and culled on
        // its own side.
        if (sourceValid) {
            class_4588 buffer = providers.getBuffer(HollowHarvestTarotGlassRenderLayer.layer());
            emit(buffer, matrices, NORTH[index], -1, overlay, false, encodedAlpha);
            emit(buffer, matrices, SOUTH[index], 1, overlay, false, encodedAlpha);
            if (HollowHarvestTarotGlassRenderLayer.shaderReadyForTests()) shaderDraws++;
            else vanillaDraws++;
        } else {
            // Fetched on the first fallback draw after startup or a reload, before `emit` reads
            // its texture coordinates.
            if (fallbackSprite == null)
                fallbackSprite = class_310.method_1551().method_1549(class_1059.field_5275)
                        .apply(WHITE);
            class_4588 buffer = providers.getBuffer(class_1921.method_23578(class_1059.field_5275));
            // Fallback draws ignore encodedAlpha and always use 255, so the red quad is opaque.
            emit(buffer, matrices, NORTH[index], -1, overlay, true, 255);
            emit(buffer, matrices, SOUTH[index], 1, overlay, true, 255);
            textureFallbackDraws++;
        }
        if (replaceMascot) {
            // Cats use a per-variant layer and the antler uses layer(false). Both read the palette
            // from vertex alpha.
            class_4588 mascotBuffer = providers.getBuffer(catMascot
                    ? HollowHarvestMascotRenderLayer.counterLayer(drawnCounter)
                    : HollowHarvestMascotRenderLayer.layer(false));
            // The palette index is carried in the vertex alpha.
            int mascotAlpha = 255 - palette;
            // Cats sit just off the card at 0.5, the same depth `emit` uses; the antler sits on a
            // separate plane at ANTLER_PLANE_Z.
            float mascotZ = catMascot ? 0.5f : ANTLER_PLANE_Z;
            emitMascot(mascotBuffer, matrices, mascot.north(), -1, overlay, mascotAlpha, mascotZ);
            emitMascot(mascotBuffer, matrices, mascot.south(), 1, overlay, mascotAlpha, mascotZ);
            // Records which variant and which palette were last drawn. When replacement is
            // skipped, these are reset to -1 for the matching decoration.
            if (catMascot) { catDraws++; COUNTER_DRAWS[drawnCounter]++; lastCounterMascot = drawnCounter; }
            else { antlerDraws++; lastAntlerTheme = palette; }
        } else if (catMascot) lastCounterMascot = -1;
        else if (decoration && index == 3) lastAntlerTheme = -1;
        // Drawn after the mascot so it layers over it. It uses a constant alpha of 245 instead of
        // a palette value.
        if (replaceFlag) {
            MascotSource flag = resources[6];
            class_4588 flagBuffer = providers.getBuffer(HollowHarvestMascotRenderLayer.flagLayer());
            emitMascot(flagBuffer, matrices, flag.north(), -1, overlay, 245,
                    0.5f);
            emitMascot(flagBuffer, matrices, flag.south(), 1, overlay, 245,
                    0.5f);
        }
        // The switch path returns early and counts itself, so each stack adds exactly one draw
        // here or there.
        draws++;
        if (decoration) decorationDraws++;
        else if (front) frontDraws++;
        else backDraws++;
    }

    /**
     * Returns one face of a mascot quad in card space for the sheet region it replaces. The antler
     * has a fixed scale and offset. A cat is scaled so its visible box fits a 251x218 area of
     * region 5, centred horizontally.
     */
    private static float[][] mascotQuad(boolean cat, boolean south, int sourceWidth, int sourceHeight,
            int alphaLeft, int alphaTop, int alphaRight, int alphaBottom) {
        // The antler branch ignores the measured box, which is why `validateMascot` insists on
        // exact antler dimensions.
        if (!cat) {
            // Full-body antler at a fixed pixel scale, placed so its neck
            // anchor lands on the anchor point of the decoration region.
            float left = 590.9613f;
            // These constants put the neck at atlas (725, 70): 590.9613 + 392 * 0.3419355 is about
            // 725. The image extends about 282x652 atlas pixels, so the quad reaches well outside
            // region 3's 0..1 square.
            float top = -229.19354f;
            return mascotAtlasQuad(south, 480f, 972f, 0f, 320f, left, top,
                    left + sourceWidth * ANTLER_PIXEL_SCALE, top + sourceHeight * ANTLER_PIXEL_SCALE);
        }
        // Bounds of region 5, the same values `region(5, …)` uses.
        float regionLeft = 1267f, regionRight = 1536f, regionTop = 184f, regionBottom = 954f;
        // Fit the visible alpha box into the available area and centre it
        // horizontally.
        float availableWidth = 251f, availableHeight = 218f;
        // Takes the smaller ratio so the box fits both limits. Example: a 100x200 box gives
        // min(2.51, 1.09) = 1.09.
        float pixelScale = Math.min(availableWidth / (alphaRight - alphaLeft),
                availableHeight / (alphaBottom - alphaTop));
        float visibleWidth = (alphaRight - alphaLeft) * pixelScale;
        // The image origin is shifted left by alphaLeft * pixelScale so the visible box, not the
        // canvas, is what gets centred.
        float left = regionLeft + (availableWidth - visibleWidth) * 0.5f - alphaLeft * pixelScale;
        float right = left + sourceWidth * pixelScale;
        // The visible bottom edge lands at atlas y 954 - 545 = 409 whatever transparent margin
        // lies below it.
        float bottom = regionBottom - 545f + (sourceHeight - alphaBottom) * pixelScale;
        float top = bottom - sourceHeight * pixelScale;
        return mascotAtlasQuad(south, regionLeft, regionRight, regionTop, regionBottom,
                left, top, right, bottom);
    }

    private static float[][] flagQuad(boolean south, int width, int height,
            int alphaLeft, int alphaTop, int alphaRight, int alphaBottom) {
        // Fit the visible alpha box into a 144x144 square, keeping its aspect.
        float scale = Math.min(144f / (alphaRight - alphaLeft), 144f / (alphaBottom - alphaTop));
        // The visible box is centred inside the square that starts at x 1325, and its top edge is
        // placed at atlas y 730.
        float left = 1325f + (144f - (alphaRight - alphaLeft) * scale) * 0.5f - alphaLeft * scale;
        float top = 730f - alphaTop * scale;
        // The flag is mapped against region 5's bounds, the same region the cat replaces.
        return mascotAtlasQuad(south, 1267f, 1536f, 184f, 954f,
                left, top, left + width * scale, top + height * scale);
    }

    /**
     * Converts an atlas-pixel rectangle into card-space positions relative to the given region,
     * with full 0..1 texture coordinates on the mascot image. Results may fall outside 0..1 when
     * the rectangle is larger than the region.
     */
    private static float[][] mascotAtlasQuad(boolean south, float regionLeft, float regionRight,
            float regionTop, float regionBottom, float left, float top, float right, float bottom) {
        float width = regionRight - regionLeft;
        float height = regionBottom - regionTop;
        // The north side mirrors the x range so both sides read the same way.
        float x0 = south ? (left - regionLeft) / width : (regionRight - right) / width;
        float x1 = south ? (right - regionLeft) / width : (regionRight - left) / width;
        // Atlas y grows downward while card y grows upward, so both edges are flipped. The bottom
        // edge becomes y0, and the top edge becomes y1.
        float y0 = 1f - (bottom - regionTop) / height;
        float y1 = 1f - (top - regionTop) / height;
        // Vertex order and u values match `quad`, so mascots wind the same way as the card they
        // cover.
        return south
                ? new float[][] {{x1, y1, 1, 0}, {x0, y1, 0, 0}, {x0, y0, 0, 1}, {x1, y0, 1, 1}}
                : new float[][] {{x0, y1, 1, 0}, {x1, y1, 0, 0}, {x1, y0, 0, 1}, {x0, y0, 1, 1}};
    }

    /**
     * Like `emit`, but with a chosen depth and no fallback. Each face is pushed 0.001 along its
     * normal so the two sides do not share exactly the same plane.
     */
    private static void emitMascot(class_4588 buffer, class_4587 matrices, float[][] points,
            int normal, int overlay, int encodedAlpha, float planeZ) {
        class_4587.class_4665 entry = matrices.method_23760();
        // Texture coordinates come from the point arrays, which hold full 0..1 coordinates on the
        // mascot image.
        for (float[] p : points) buffer.method_22918(entry.method_23761(), p[0], p[1], planeZ + normal * 0.001f)
                .method_1336(255, 255, 255, encodedAlpha).method_22913(p[2], p[3]).method_22922(overlay)
                .method_22916(FULL_BRIGHT).method_23763(entry.method_23762(), 0, 0, normal).method_1344();
    }

    /**
     * Returns 0 for a stack with no tag, and otherwise clamps the stored int to 0..max. Example: a
     * stored 12 with max 9 gives 9, and -3 gives 0.
     */
    private static int value(class_1799 stack, String key, int max) {
        class_2487 n = stack.method_7969();
        return n == null ? 0 : Math.max(0, Math.min(max, n.method_10550(key)));
    }

    /**
     * Stores the rotated north and south quads of one sheet region. Each call builds fresh arrays
     * through `quad`.
     */
    private static void region(int index, float left, float top, float right, float bottom,
            float cx, float cy, float degrees) {
        NORTH[index] = quad(left, top, right, bottom, cx, cy, degrees, false);
        SOUTH[index] = quad(left, top, right, bottom, cx, cy, degrees, true);
    }

    /**
     * Builds one face's four vertices and turns sheet pixels into normalized texture coordinates.
     * The rectangle corners are rotated about (cx, cy) by the given degrees before the division.
     */
    private static float[][] quad(float left, float top, float right, float bottom,
            float cx, float cy, float degrees, boolean south) {
        // The north face pairs x = 0 with the right edge of the art, mirroring it so the card
        // reads correctly from behind.
        float[][] result = south
                ? new float[][] {{1, 1, right, top}, {0, 1, left, top}, {0, 0, left, bottom}, {1, 0, right, bottom}}
                : new float[][] {{0, 1, right, top}, {1, 1, left, top}, {1, 0, left, bottom}, {0, 0, right, bottom}};
        // With degrees 0, c = 1 and s = 0, so the loop only divides. Example: region 3's corner
        // (972, 0) becomes (0.6328, 0).
        double radians = Math.toRadians(degrees), c = Math.cos(radians), s = Math.sin(radians);
        for (float[] p : result) {
            // Coordinates are taken relative to the pivot, rotated, and shifted back, then
            // normalized by the 1536x1024 size that `validate` enforces.
            double x = p[2] - cx, y = p[3] - cy;
            p[2] = (float) ((cx + c * x - s * y) / 1536.0);
            p[3] = (float) ((cy + s * x + c * y) / 1024.0);
        }
        return result;
    }

    /**
     * Writes one face at depth 0.5. Normal mode passes through each point's sheet coordinates with
     * white tint and the encoded alpha. Fallback mode tints every vertex red and samples one fixed
     * texel of the fallback sprite.
     */
    private static void emit(class_4588 buffer, class_4587 matrices, float[][] points,
            int normal, int overlay, boolean fallback, int encodedAlpha) {
        class_4587.class_4665 entry = matrices.method_23760();
        // A precondition for fallback mode is that fallbackSprite is set, which `render` does just
        // before the fallback calls.
        float u = fallback ? fallbackSprite.method_4580(6.0) : 0f;
        float v = fallback ? fallbackSprite.method_4570(6.0) : 0f;
        // In fallback mode the same texel is used for all four vertices, so only the tint colour
        // shows.
        for (float[] p : points) buffer.method_22918(entry.method_23761(), p[0], p[1], 0.5f)
                .method_1336(fallback ? 200 : 255, fallback ? 60 : 255, fallback ? 50 : 255, encodedAlpha)
                .method_22913(fallback ? u : p[2], fallback ? v : p[3])
                .method_22922(overlay).method_22916(FULL_BRIGHT).method_23763(entry.method_23762(), 0, 0, normal)
                .method_1344();
    }

    /**
     * The getters below read the current state. None of them change it.
     */
    public static boolean initializedForTests() { return initialized; }

    /** Tests can distinguish real art from the red fallback. */
    public static boolean sourceTextureValidForTests() { return sourceValid; }
    /** Incremented after each client resource reload. */
    public static long resourceReloadCountForTests() { return reloads; }
    public static long drawCountForTests() { return draws; }
    public static long frontDrawCountForTests() { return frontDraws; }
    public static long backDrawCountForTests() { return backDraws; }
    public static long decorationDrawCountForTests() { return decorationDraws; }
    /** Separately counts the red no-source fallback, not normal atlas draws. */
    public static long fallbackDrawCountForTests() { return textureFallbackDraws; }
    public static long shaderDrawCountForTests() { return shaderDraws; }
    public static long vanillaShaderFallbackDrawCountForTests() { return vanillaDraws; }
    /**
     * A constant reported to tests, not counted from the vertices emitted here.
     */
    public static int maxVerticesPerItemForTests() { return 24; }

    public static boolean flagTextureValidForTests() { return mascotSources[6].valid(); }
    public static String flagTextureShaForTests() { return mascotSources[6].sha(); }

    /**
     * Constants reported to tests. Nothing in this class uses these body alphas.
     */
    public static int cardVerticesPerItemForTests() { return 8; }
    public static float bodyAlphaForTests() { return 0.78f; }
    public static float backBodyAlphaForTests() { return 0.65f; }

    public static int sourceRegionCountForTests() { return 9; }
    public static boolean pumpkinSwitchTextureValidForTests() { return switchSourceValid; }

    public static long pumpkinSwitchDrawCountForTests() { return switchDraws; }

    /**
     * Here "cat" means counter slot 1, variant 0, not the variant last drawn.
     */
    public static boolean mascotTextureValidForTests(boolean cat) { return mascotSources[cat ? 1 : 0].valid(); }

    public static long mascotDrawCountForTests(boolean cat) { return cat ? catDraws : antlerDraws; }
    public static String mascotTextureShaForTests(boolean cat) { return mascotSources[cat ? 1 : 0].sha(); }

    public static int antlerTextureWidthForTests() { return mascotSources[0].width(); }
    public static int antlerTextureHeightForTests() { return mascotSources[0].height(); }
    public static float antlerFullBodyPlaneZForTests() { return ANTLER_PLANE_Z; }
    public static float antlerFullBodyAnchorYForTests() { return ANTLER_ANCHOR_Y; }
    public static float antlerSourcePixelScaleForTests() { return ANTLER_PIXEL_SCALE; }

    /**
     * Clamps any variant to 0..4 and shifts it into mascot slots 1..5. Example: variant 7 gives
     * slot 5.
     */
    private static int counterIndex(int variant) { return 1 + Math.max(0, Math.min(4, variant)); }
    public static int counterMascotSourceCountForTests() { return 5; }
    public static boolean counterMascotTextureValidForTests(int variant) {
        return mascotSources[counterIndex(variant)].valid(); }
    public static String counterMascotTextureShaForTests(int variant) {
        return mascotSources[counterIndex(variant)].sha(); }
    public static int counterMascotTextureWidthForTests(int variant) {
        return mascotSources[counterIndex(variant)].width(); }
    public static int counterMascotTextureHeightForTests(int variant) {
        return mascotSources[counterIndex(variant)].height(); }
    public static long counterMascotDrawCountForTests(int variant) {
        return COUNTER_DRAWS[Math.max(0, Math.min(4, variant))]; }
    /** Palette index of the most recently rendered antler, or -1. */
    public static int lastAntlerThemeForTests() { return lastAntlerTheme; }
    public static int lastCounterMascotForTests() { return lastCounterMascot; }

    /**
     * One validated mascot image, or an invalid one with empty sha, zero size and null quads.
     * north and south are the face quads that `render` passes to `emitMascot`.
     */
    private record MascotSource(boolean valid, String sha, int width, int height,
            float[][] north, float[][] south) {}

}
