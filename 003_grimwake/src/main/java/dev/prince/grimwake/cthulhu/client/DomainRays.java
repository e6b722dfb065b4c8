/*
 * Draws glowing light shafts each frame inside the domain that encloses the camera. render picks
 * the first domain in the current dimension that is not ending, has a shown radius above 4 and
 * contains the camera. It then lays a fixed number of shafts around that domain's centre, each
 * drawn as two tapered ribbons (top to middle, then middle to bottom) that sway with world time.
 * Shaft colours blend the domain's theme colours with fixed tints through colour and mix.
 */
package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.DomainView;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

public final class DomainRays {
    /**
     * Counts the shafts drawn by the latest render call; it is zeroed on entry, so an early return
     * leaves it at 0.
     */
    public static volatile int lastShafts = 0;
    /**
     * Running totals of shafts drawn and of frames with at least one shaft; nothing shown here
     * resets them.
     */
    public static long shafts = 0L;
    public static long frames = 0L;

    private static final int LOW = 5;
    private static final int HIGH = 12;
    private static final float RANGE = 48.0F;
    /**
     * Squared so the cull test can compare squared distances without a square root.
     */
    private static final float RANGE2 = RANGE * RANGE;

    private DomainRays() {}

    public static void clear() {
        lastShafts = 0;
    }

    public static void render(WorldRenderContext ctx) {
        lastShafts = 0;
        int quality = CthGlow.quality();
        // Quality 0 turns the effect off, and a darkness of 0.05 or less is too faint to draw.
        if (quality == 0 || DomainView.LIST.isEmpty() || DomainVisuals.dark <= 0.05F) {
            return;
        }

        class_310 mc = class_310.method_1551();
        class_4587 matrices = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        if (mc.field_1687 == null || matrices == null || consumers == null) {
            return;
        }

        class_243 camera = ctx.camera().method_19326();
        class_2960 dimension = mc.field_1687.method_27983().method_29177();
        DomainView.D domain = null;

        // The first matching domain wins, even if several contain the camera.
        for (DomainView.D candidate : DomainView.LIST) {
            if (!candidate.ending
                    && candidate.shown > 4.0F
                    && candidate.dim.equals(dimension)
                    && candidate.contains(camera.field_1352, camera.field_1351, camera.field_1350)) {
                domain = candidate;
                break;
            }
        }

        if (domain == null) {
            return;
        }

        float radius = domain.shown;
        int count = quality >= 2 ? HIGH : LOW;
        // World ticks plus the partial tick, divided by 20, give time in seconds for the smooth
        // animation.
        double time = (mc.field_1687.method_8510() + ctx.tickDelta()) / 20.0D;

        class_4588 out = consumers.getBuffer(CthLayers.GLOW);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // Clamps the theme into BODY's index range; colour also reads RIM at this index.
        int theme = Math.max(0, Math.min(CthulhuMenu.BODY.length - 1, domain.theme));

        for (int i = 0; i < count; i++) {
            // Colours repeat every four shafts, so 12 shafts use each sector three times.
            int sector = i % 4;
            int rgb = colour(theme, sector);
            float red = ((rgb >> 16) & 255) / 255.0F;
            float green = ((rgb >> 8) & 255) / 255.0F;
            float blue = (rgb & 255) / 255.0F;

            // Spaces the shafts evenly, shifted by 0.37 of a step, plus a slow sway of up to 0.035
            // rad; with 5 shafts, shaft 0 sits near 2π·0.37/5 ≈ 0.465 rad.
            double angle = (Math.PI * 2.0D * (i + 0.37D)) / count
                    + 0.035D * Math.sin(time * 0.22D + i * 0.79D);

            // Puts the shaft between 0.11 and 0.37 of the radius from the centre, fixed for each
            // index.
            double radial = radius * (0.24D + 0.13D * Math.sin(i * 2.41D));
            double wobble = radius * 0.10D * Math.sin(time * 0.27D + i * 1.79D);

            double x = domain.x + Math.cos(angle) * radial;
            double z = domain.z + Math.sin(angle) * radial;

            double topY = domain.y + radius * (0.48D + 0.12D * Math.sin(i * 1.31D));
            double middleY = domain.y + radius * (0.06D + 0.07D * Math.cos(time * 0.18D + i * 1.53D));
            double bottomY = domain.y - radius * (0.32D + 0.08D * Math.cos(i * 2.19D));

            // The wobble runs across the radial direction, so the top sways sideways rather than
            // in or out.
            double topX = x + Math.sin(angle) * wobble;
            double topZ = z - Math.cos(angle) * wobble;
            double middleX = x + Math.cos(angle + 0.7D) * radius * 0.08D;
            double middleZ = z + Math.sin(angle + 0.7D) * radius * 0.08D;
            double bottomX = x - Math.cos(angle) * radius * 0.13D;
            double bottomZ = z - Math.sin(angle) * radius * 0.13D;

            double centreX = ((topX + bottomX) * 0.5D) - camera.field_1352;
            double centreY = ((topY + bottomY) * 0.5D) - camera.field_1351;
            double centreZ = ((topZ + bottomZ) * 0.5D) - camera.field_1350;

            // Skips shafts whose midpoint is more than 48 blocks from the camera.
            if (centreX * centreX + centreY * centreY + centreZ * centreZ > RANGE2) {
                continue;
            }

            float breathe = 0.78F + 0.22F * (float) Math.sin(time * 0.55D + i * 1.37D);
            // At quality 2 with full darkness and a peak breathe of 1.0, the strength is 0.15.
            float strength = (quality >= 2 ? 0.15F : 0.10F) * breathe * DomainVisuals.dark;
            float width = radius * (quality >= 2 ? 0.060F : 0.045F);

            // The upper half widens from 0.45 width at the top to full width at the middle, and
            // its alpha rises from 0.58 strength to full.
            CthGlow.ribbon(out, matrix,
                    topX - camera.field_1352, topY - camera.field_1351, topZ - camera.field_1350,
                    middleX - camera.field_1352, middleY - camera.field_1351, middleZ - camera.field_1350,
                    width * 0.45F, width,
                    red, green, blue, strength * 0.58F, strength);

            // The lower half narrows and fades to 4% strength, so the shaft dissolves at the
            // bottom.
            CthGlow.ribbon(out, matrix,
                    middleX - camera.field_1352, middleY - camera.field_1351, middleZ - camera.field_1350,
                    bottomX - camera.field_1352, bottomY - camera.field_1351, bottomZ - camera.field_1350,
                    width, width * 0.55F,
                    red, green, blue, strength, strength * 0.04F);

            lastShafts++;
            shafts++;
        }

        if (lastShafts > 0) {
            frames++;
            // An immediate buffer source is flushed for the glow layer right away.
            if (consumers instanceof class_4597.class_4598 immediate) {
                immediate.method_22994(CthLayers.GLOW);
            }
        }
    }

    private static int colour(int theme, int sector) {
        int body = CthulhuMenu.BODY[theme];
        int rim = CthulhuMenu.RIM[theme];
        return switch (sector) {
            case 0 -> mix(0x3DD7D1, body, 0.24F);
            case 1 -> mix(0x9BF9C9, rim, 0.10F);
            case 2 -> mix(0x5D9AFF, body, 0.12F);
            default -> mix(0xCE8BFF, rim, 0.10F);
        };
    }

    /**
     * Blends each channel separately and truncates; for red, 0x3D (61) toward 255 at t 0.24 gives
     * 61 + 194·0.24 = 107.56, stored as 107.
     */
    private static int mix(int from, int to, float t) {
        int ar = (from >> 16) & 255;
        int ag = (from >> 8) & 255;
        int ab = from & 255;
        int br = (to >> 16) & 255;
        int bg = (to >> 8) & 255;
        int bb = to & 255;

        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int b = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | b;
    }
}
