package dev.prince.grimwake.lichmenu.client;
import dev.prince.grimwake.lichmenu.LichMenuLayout;
import dev.prince.grimwake.lichmenu.LichMenuPalette;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class LichMenuClient implements ClientModInitializer {

    /** Mode keys used to build the per-mode texture ids. */
    static final String[] MODE_KEY = LichMenuPalette.MODE_KEY;
    /** Page/wash frames drawn, read by the test probes. */
    static long washDraws, pageDraws;
    /** Particles spawned, read by the test probes. */
    static long particleCount;
    public static long postHeldFrames;
    /** Card-fan frames drawn, read by the test probes. */
    static long fanDraws;
    static String cardChest;

    /** Counters for test probes. */
    public static long[] lookForTests() {
        // Tests read these counters by index, so this order is part of the probe contract.
        return new long[] { fanDraws, pageDraws, particleCount, postHeldFrames, washDraws };
    }

    /** Walks the runtime texture ids and returns those that do not resolve. Empty on a complete build. */
    public static List<String> exportsMissingForTests() {
        class_3300 rm = class_310.method_1551().method_1478();
        ArrayList<String> out = new ArrayList<>();
        // Each theme key pairs with every mode key, so a missing mode texture is reported once per
        // theme.
        for (String th : new String[]{"H", "I"})
            for (String md : LichMenuPalette.MODE_KEY) {
                String k = th + "_" + md;
                for (String n : new String[]{"page_" + k + "_dark", "page_" + k + "_dark_l",
                        "page_" + k + "_light", "page_" + k + "_light_l",
                        "card_dark_" + k, "card_dark_" + k + "_l",
                        "card_armor_" + k, "card_armor_" + k + "_l",
                        "fan_A_" + k, "fan_A_" + k + "_l",
                        "fan_B_" + k, "fan_B_" + k + "_l",
                        "board_" + k,
                        "sig_armor_" + k, "sig_armor_" + k + "_l", "sig_armor_" + k + "_h"})
                    if (rm.method_14486(X(n)).isEmpty()) out.add(n);
            }
        for (String md : LichMenuPalette.MODE_KEY)
            for (String n : new String[]{"blot_" + md, "blot_" + md + "_l"})
                if (rm.method_14486(X(n)).isEmpty()) out.add(n);
        for (String s : LichMenuLayout.SIGIL) {
            for (String n : new String[]{"pan_" + s, "pan_" + s + "_s", "ico_" + s})
                if (rm.method_14486(X(n)).isEmpty()) out.add(n);
            // The armor sigil's sig textures are per theme and mode, so they are checked above
            // instead.
            if (!s.equals("armor"))
                for (String n : new String[]{"sig_" + s, "sig_" + s + "_l", "sig_" + s + "_h"})
                    if (rm.method_14486(X(n)).isEmpty()) out.add(n);
        }
        return out;
    }

    public static String cardChestForTests() { return cardChest; }

    /** Test probe: shape metrics of one sigil's backing panel straight from the resource
     *  PNGs. Returns {@code [fraction of ink texels covered by the panel, farthest panel texel
     *  from the ink (screen px), box-fill of the panel mask, disc-fill of the panel mask]}.
     *  {@code -1f} in every slot on any failure. */
    public static float[] panelShapeForTests(int sigil) {
        class_3300 rm = class_310.method_1551().method_1478();
        // Both images close on exit. A missing resource throws from orElseThrow and lands in the
        // -1f result.
        try (var icon = class_1011.method_4309(
                 ((class_3298) rm.method_14486(X("ico_" + LichMenuLayout.SIGIL[sigil])).orElseThrow()).method_14482());
             var pan = class_1011.method_4309(
                 ((class_3298) rm.method_14486(X("pan_" + LichMenuLayout.SIGIL[sigil])).orElseThrow()).method_14482())) {
            int pw = pan.method_4307(), ph = pan.method_4323(), iw = icon.method_4307();
            float fill = 1.0f;  // sigil draw scale
            boolean[] ic = new boolean[pw * ph], pm = new boolean[pw * ph];
            int icN = 0, cov = 0, pmN = 0, x0 = pw, y0 = ph, x1 = -1, y1 = -1;
            for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
                // map the panel pixel to the centered icon texel
                float u = ((x + 0.5f) / pw - 0.5f) * fill + 0.5f;
                float v = ((y + 0.5f) / ph - 0.5f) * fill + 0.5f;
                int ix = (int) (u * iw), iy = (int) (v * icon.method_4323());
                boolean on = ix >= 0 && iy >= 0 && ix < iw && iy < icon.method_4323()
                        && (icon.method_4315(ix, iy) >>> 24 & 0xff) > 0x80;
                ic[y * pw + x] = on;
                int pa = pan.method_4315(x, y) >>> 24 & 0xff;
                // The panel mask uses a loose alpha cut of 20, but ink only counts as covered
                // above 0x3c.
                pm[y * pw + x] = pa > 20;
                if (on) { icN++; if (pa > 0x3c) cov++; }
                if (pm[y * pw + x]) { pmN++; x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            }
            // two-pass chamfer distance to the nearest ink texel
            float[] d = new float[pw * ph];
            // Ink texels seed at 0 and the rest at 1e9. With no ink at all, beyond stays near 1e9.
            for (int i = 0; i < d.length; i++) d[i] = ic[i] ? 0f : 1e9f;
            // The forward pass reads only already-visited neighbours. The backward pass mirrors it
            // so distances spread both ways. Diagonals cost 1.414.
            for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
                int i = y * pw + x;
                if (x > 0) d[i] = Math.min(d[i], d[i - 1] + 1f);
                if (y > 0) d[i] = Math.min(d[i], d[i - pw] + 1f);
                if (x > 0 && y > 0) d[i] = Math.min(d[i], d[i - pw - 1] + 1.414f);
                if (x < pw - 1 && y > 0) d[i] = Math.min(d[i], d[i - pw + 1] + 1.414f);
            }
            for (int y = ph - 1; y >= 0; y--) for (int x = pw - 1; x >= 0; x--) {
                int i = y * pw + x;
                if (x < pw - 1) d[i] = Math.min(d[i], d[i + 1] + 1f);
                if (y < ph - 1) d[i] = Math.min(d[i], d[i + pw] + 1f);
                if (x < pw - 1 && y < ph - 1) d[i] = Math.min(d[i], d[i + pw + 1] + 1.414f);
                if (x > 0 && y < ph - 1) d[i] = Math.min(d[i], d[i + pw - 1] + 1.414f);
            }
            float beyond = 0;
            for (int i = 0; i < d.length; i++) if (pm[i]) beyond = Math.max(beyond, d[i]);
            float pxPerTexel = LichMenuLayout.SIGIL_S[sigil] / pw;
            // An empty mask leaves extents of -pw and -ph, so box and discA stay positive and both
            // fills come out 0.
            float box = (x1 - x0 + 1f) * (y1 - y0 + 1f);
            // The radius is half the larger bounding side. A full 10x10 square gives 100 / (π·25),
            // about 1.27.
            float rad = Math.max(x1 - x0 + 1, y1 - y0 + 1) / 2f;
            float discA = (float) (Math.PI * rad * rad);
            return new float[] {
                icN == 0 ? 0 : cov / (float) icN,
                beyond * pxPerTexel,
                box <= 0 ? 1 : pmN / box,
                discA <= 0 ? 1 : pmN / discA
            };
        } catch (Exception e) {
            return new float[] { -1f, -1f, -1f, -1f };
        }
    }

}
