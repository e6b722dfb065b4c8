/*
 * Custom item rendering for the ritual board and seal items. Each draw is a two-sided square whose
 * tint and alpha come from the stack. Before drawing, the source PNGs are checked once per
 * resource manager: a board or seal texture passes only if it loads, is at most 1 MiB, and is
 * exactly 1024 or 512 pixels square. A texture that passes is drawn through
 * HollowHarvestRitualGlassRenderLayer. One that fails is replaced by an opaque red square built
 * from a white block-atlas sprite. A reload listener clears the checked state, so validation runs
 * again on the next draw. Counters and last-used values are exposed for tests.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestAbilityUiLibrary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.slf4j.LoggerFactory;

public final class HollowHarvestRitualGlassClient {
    public static final class_2960 BOARD_TEXTURE = id("textures/item/hollow_harvest_candle_ritual.png");
    public static final class_2960 SEAL_TEXTURE = id("textures/item/hollow_harvest_candle_seal.png");
    private static final class_2960 WHITE = new class_2960("minecraft", "block/white_concrete");
    // Quad corners as x, y, u, v; the south face is mirrored so both sides read correctly.
    private static final float[][] NORTH = {{0,1,1,0},{1,1,0,0},{1,0,0,1},{0,0,1,1}};
    private static final float[][] SOUTH = {{1,1,1,0},{0,1,0,0},{0,0,0,1},{1,0,1,1}};
    /**
     * 1 << 20 is 1,048,576 bytes.
     */
    private static final int MAX_PNG_BYTES = 1 << 20;
    /**
     * While loaded is false, the next render re-runs texture validation.
     */
    private static boolean initialized, loaded, boardValid, sealValid;
    private static class_3300 resources; private static class_1058 fallbackSprite;
    private static volatile long draws, boardDraws, sealDraws, reloads, fallbackDraws, shaderDraws, vanillaDraws;
    private static volatile int lastColor, lastAlpha;
    private HollowHarvestRitualGlassClient() {}
    private static class_2960 id(String path) { return new class_2960("grimwake_reborn", path); }
    public static void initialize() {
        if (initialized) return;
        // Throws before initialized is set, so a later call after the items are registered can
        // still succeed.
        if (HollowHarvestAbilityUiLibrary.boardItem() == null || HollowHarvestAbilityUiLibrary.sealItem() == null) throw new IllegalStateException("Register Hollow ritual UI before client rendering");
        HollowHarvestRitualGlassRenderLayer.initialize();
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestAbilityUiLibrary.boardItem(), HollowHarvestRitualGlassClient::render);
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestAbilityUiLibrary.sealItem(), HollowHarvestRitualGlassClient::render);
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener(){
            public class_2960 getFabricId(){ return id("ritual_glass_resources"); }
            // Only marks the state stale. Validation itself waits for the next render.
            public void method_14491(class_3300 manager){ resources = manager; loaded = false; fallbackSprite = null; reloads++; }
        });
        initialized = true;
    }
    private static void validate(class_3300 manager) {
        // Skips the work when the same manager instance was already checked.
        if (loaded && resources == manager) return;
        resources = manager; fallbackSprite = null;
        boardValid = valid(manager, BOARD_TEXTURE, 1024); sealValid = valid(manager, SEAL_TEXTURE, 512); loaded = true;
    }
    private static boolean valid(class_3300 manager, class_2960 texture, int size) {
        try (InputStream in = manager.method_14486(texture).orElseThrow().method_14482()) {
            // Reading one byte past the limit separates a file of exactly 1 MiB, which is allowed,
            // from a larger one.
            byte[] bytes = in.readNBytes(MAX_PNG_BYTES + 1); if (bytes.length > MAX_PNG_BYTES) throw new IllegalArgumentException("Oversized UI texture");
            // Any size other than the exact square fails, e.g. a 1024x512 board image is rejected.
            try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) { if (image.method_4307() != size || image.method_4323() != size) throw new IllegalArgumentException("Unexpected UI texture size"); return true; }
        } catch (Exception error) { LoggerFactory.getLogger("HollowHarvestRitualGlass").error("Unable to load ritual UI {}; showing a visible red fallback until resource reload", texture, error); return false; }
    }
    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
        // Stacks of any other item are drawn as nothing.
        boolean board = stack.method_31574(HollowHarvestAbilityUiLibrary.boardItem()); if (!board && !stack.method_31574(HollowHarvestAbilityUiLibrary.sealItem())) return;
        // Color and alpha are read even on the fallback path and recorded below as the last
        // values.
        validate(class_310.method_1551().method_1478()); int rgb = HollowHarvestAbilityUiLibrary.color(stack), alpha = HollowHarvestAbilityUiLibrary.alpha(stack);
        if (board ? boardValid : sealValid) {
            class_4588 buffer = providers.getBuffer(HollowHarvestRitualGlassRenderLayer.layer(board));
            emit(buffer, matrices, NORTH, -1, rgb, alpha, light, overlay, false); emit(buffer, matrices, SOUTH, 1, rgb, alpha, light, overlay, false);
            // Counts by shader presence, since layer() returns a built-in layer when no shader is
            // loaded.
            if (HollowHarvestRitualGlassRenderLayer.shaderReadyForTests()) shaderDraws++; else vanillaDraws++;
        } else {
            // The sprite is looked up once and reused until a reload or revalidation clears it.
            if (fallbackSprite == null) fallbackSprite = class_310.method_1551().method_1549(class_1059.field_5275).apply(WHITE);
            class_4588 buffer = providers.getBuffer(class_1921.method_23578(class_1059.field_5275));
            // The fallback ignores the stack tint. 0xC83C32 splits into r 200, g 60, b 50 at full
            // alpha 255.
            emit(buffer, matrices, NORTH, -1, 0xC83C32, 255, light, overlay, true); emit(buffer, matrices, SOUTH, 1, 0xC83C32, 255, light, overlay, true); fallbackDraws++;
        }
        lastColor = rgb; lastAlpha = alpha; draws++; if (board) boardDraws++; else sealDraws++;
    }
    private static void emit(class_4588 buffer, class_4587 matrices, float[][] points, int normal, int rgb, int alpha, int light, int overlay, boolean fallback) {
        // Channels come from shifts and masks, e.g. 0xC83C32 gives 200, 60, 50. For the fallback,
        // every corner gets the same sprite coordinate at 6.0, so the whole quad shows one point
        // of the sprite.
        class_4587.class_4665 entry = matrices.method_23760(); int r=rgb>>16&255,g=rgb>>8&255,b=rgb&255; float whiteU=fallback?fallbackSprite.method_4580(6.0):0, whiteV=fallback?fallbackSprite.method_4570(6.0):0;
        // All corners sit at z 0.5, with the normal along z: -1 for the north face and +1 for the
        // south face.
        for (float[] p : points) buffer.method_22918(entry.method_23761(), p[0], p[1], 0.5f).method_1336(r,g,b,alpha).method_22913(fallback?whiteU:p[2], fallback?whiteV:p[3]).method_22922(overlay).method_22916(light).method_23763(entry.method_23762(),0,0,normal).method_1344();
    }
    public static boolean initializedForTests() { return initialized; }
    public static long drawCountForTests() { return draws; }
    public static long boardDrawCountForTests() { return boardDraws; }
    public static long sealDrawCountForTests() { return sealDraws; }
    public static long resourceReloadCountForTests() { return reloads; }
    public static long fallbackDrawCountForTests() { return fallbackDraws; }
    public static int lastColorForTests() { return lastColor; }
    public static int lastAlphaForTests() { return lastAlpha; }
    /**
     * True only after validation has run and both textures passed.
     */
    public static boolean sourceTexturesValidForTests() { return loaded && boardValid && sealValid; }
    public static long shaderDrawCountForTests() { return shaderDraws; }
    public static long vanillaShaderFallbackDrawCountForTests() { return vanillaDraws; }
}
