/*
 * Draws and drives the Hollow Harvest control panel: init lays out the action buttons for the
 * current page, or a single awaken button while the state says not awakened, plus previous, close
 * and next. Render paints an unfolding backdrop, a pumpkin face, vines, live status text and an
 * item icon over each action button. Action buttons pass an integer code to
 * HollowHarvestClient.request, except -1, which cycles the lens locally. Page changes and
 * refresh(true) rebuild every widget through method_41843, which reruns init.
 */
package dev.prince.grimwake.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class HollowHarvestScreen extends class_437 {
    private int page;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private long openedAt = System.currentTimeMillis();
    private long transformUntil;
    /**
     * Holds only the action buttons, in the order button() created them; render matches each index
     * to an icon, so the navigation buttons are kept out of this list.
     */
    private final List<class_4185> actionButtons = new ArrayList<>();

    public HollowHarvestScreen() {
        super(class_2561.method_43470("The Hollow Harvest"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 454 by 318 and keeps a 9-pixel margin on small windows: a 300-wide
        // window gives panelWidth 282 and left (300 - 282) / 2 = 9.
        panelWidth = Math.min(454, field_22789 - 18);
        panelHeight = Math.min(318, field_22790 - 18);
        left = (field_22789 - panelWidth) / 2;
        top = (field_22790 - panelHeight) / 2;
        // init runs again on every rebuild, so old entries are dropped before new buttons are
        // added; otherwise icon indexes would point at removed buttons.
        actionButtons.clear();
        HollowHarvestClient.State s = HollowHarvestClient.state();
        int y = top + 84;
        int w = panelWidth - 54;
        // A null state skips this branch and shows the normal page buttons; only a known, not yet
        // awakened state reduces the panel to one button, whatever the page.
        if (s != null && !s.awakened()) {
            button("AWAKEN THE HOLLOW   /   accept the mask", left + 27, y, w, 1, true);
        } else if (page == 0) {
            button("PLANT LANTERN SENTRY   /   12 dread \u00b7 8s", left + 27, y, w, 2, true);
            button("BORROW / CYCLE EYE   /   loaded \u00b7 same realm \u00b7 96m", left + 27, y + 28, w, 3, true);
            button("MANIFEST AT EYE   /   20 dread \u00b7 20s", left + 27, y + 56, w, 4, true);
            button("LURE: TOGGLE SELECTED EYE", left + 27, y + 84, w, 7, true);
        } else if (page == 1) {
            button("GALLOWS ROOT   /   22 dread \u00b7 14s", left + 27, y, w, 5, true);
            button("ALL-FACES SCREAM   /   25 dread \u00b7 18s", left + 27, y + 28, w, 6, true);
            button("FALSE FACE TRAP   /   8 dread \u00b7 12s \u00b7 30s", left + 27, y + 56, w, 9, true);
            button("CLOSE BORROWED EYE", left + 27, y + 84, w, 10, true);
        } else {
            button(s != null && s.effigies() > 0
                    ? "EFFIGY EXCHANGE   /   10 dread \u00b7 8s"
                    : "RAISE HARVEST EFFIGY   /   18 dread \u00b7 20s", left + 27, y, w, 11, true);
            button("RAISE ANOTHER EFFIGY   /   cap 2", left + 27, y + 28, w,
                    12, s == null || s.effigies() < 2);
            button("RELEASE OLDEST MASKED HOST", left + 27, y + 56, w, 8, true);
            button("PUMPKIN LENS   /   " + HollowHarvestClient.lensName(), left + 27, y + 84, w, -1, true);
        }
        int bottom = top + panelHeight - 28;
        class_4185 previous = method_37063(class_4185.method_46430(
                class_2561.method_43470("< PREVIOUS"), b -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).method_46434(left + 14, bottom, 102, 20).method_46431());
        previous.field_22763 = page > 0;
        class_4185 next = method_37063(class_4185.method_46430(
                class_2561.method_43470("NEXT >"), b -> {
            page = Math.min(2, page + 1);
            method_41843();
        }).method_46434(left + panelWidth - 116, bottom, 102, 20).method_46431());
        next.field_22763 = page < 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("CLOSE"), b -> method_25419())
                .method_46434(left + panelWidth / 2 - 34, bottom, 68, 20).method_46431());
    }

    private void button(String label, int x, int y, int w, int action, boolean enabled) {
        class_4185 button = method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
            // Code -1 never reaches the request path: it cycles the lens locally and rebuilds, so
            // the button label picks up the new lensName().
            if (action == -1) {
                HollowHarvestClient.cycleLens();
                method_41843();
            } else {
                if (action == 1) transformUntil = System.currentTimeMillis() + 900;
                HollowHarvestClient.request(action);
            }
        }).method_46434(x, y, w, 23).method_46431());
        button.field_22763 = enabled;
        actionButtons.add(button);
    }

    public void refresh(boolean structureChanged) {
        // Without a structural change nothing is rebuilt; render reads the latest state every
        // frame, so the text and the dread bar update on their own.
        if (structureChanged) method_41843();
    }

    private void line(class_332 draw, int x1, int y1, int x2, int y2, int color) {
        // Steps one pixel at a time along the longer axis; from (0,0) to (4,2) it plots y = 0, 0,
        // 1, 1, 2, and Math.max(1, steps) keeps a zero-length line from dividing by zero.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / Math.max(1, steps);
            int y = y1 + (y2 - y1) * i / Math.max(1, steps);
            draw.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    @Override
    public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        long now = System.currentTimeMillis();
        // With menu motion on, the fraction grows over 420 ms, so 210 ms after opening it is 0.5
        // and half the panel height shows, centred.
        double open = Performance.menuMotion() ? Math.min(1, (now - openedAt) / 420.0) : 1;
        double pulse = (Math.sin(now / 700.0) + 1) * .5;
        if (transformUntil > now) pulse = 1;
        int visibleHeight = (int) (panelHeight * open);
        int shownTop = top + (panelHeight - visibleHeight) / 2;
        draw.method_25294(0, 0, field_22789, field_22790, 0xB0080504);
        draw.method_25294(left, shownTop, left + panelWidth, shownTop + visibleHeight, 0xF0120A08);
        // Until the panel is 98% open, only the backdrop and widgets are drawn; the face, vines
        // and text wait for the full size.
        if (open < .98) {
            super.method_25394(draw, mouseX, mouseY, delta);
            return;
        }
        draw.method_25294(left + 2, top + 2, left + panelWidth - 2, top + 4, 0xFF6D2D0B);
        draw.method_25294(left + 2, top + panelHeight - 4, left + panelWidth - 2, top + panelHeight - 2, 0xFF351608);
        int cx = left + panelWidth / 2;
        int faceY = top + 30;
        int orange = 0xFFFF8B24;
        int dark = 0xFF241006;
        // Discs from radius 27 down to 2 are painted largest first, each row 2 * sqrt(r*r - y*y) +
        // 1 wide, leaving bands for radii 24 to 27, 19 to 23, and 18 inward.
        for (int r = 27; r >= 2; r--) {
            int c = r > 23 ? 0x55241006 : r > 18 ? 0xAA6C2D0A
                    : 0xFFB64C12;
            for (int y = -r; y <= r; y++) {
                int e = (int) Math.sqrt(r * r - y * y);
                draw.method_25294(cx - e, faceY + y, cx + e + 1, faceY + y + 1, c);
            }
        }
        for (int side : new int[]{-1, 1}) {
            int ex = cx + side * 10;
            line(draw, ex - 7, faceY - 5, ex, faceY - 10, dark);
            line(draw, ex, faceY - 10, ex + 7, faceY - 5, dark);
            line(draw, ex + 7, faceY - 5, ex, faceY - 2, dark);
            line(draw, ex, faceY - 2, ex - 7, faceY - 5, dark);
        }
        // There are five teeth 5 pixels apart; Math.abs keeps the odd offset positive for negative
        // i, so i = -1 and i = 1 both drop 3 pixels.
        for (int i = -2; i <= 2; i++) {
            draw.method_25294(cx + i * 5 - 2, faceY + 8 + Math.abs(i % 2) * 3,
                    cx + i * 5 + 2, faceY + 13 + Math.abs(i % 2) * 3, dark);
        }
        int sway = Performance.menuMotion()
                ? (int) Math.round(Math.sin(now / 900.0) * 3)
                : 0;
        // Vines run down both edges in 7-pixel steps, each stroke leaning outward 5 to 7 pixels
        // plus the shared sway.
        for (int side : new int[]{-1, 1}) {
            int x = side < 0 ? left + 13 : left + panelWidth - 13;
            for (int y = top + 15; y < top + panelHeight - 40; y += 7) {
                line(draw, x, y, x + side * (5 + (y / 7) % 3) + sway,
                        y + 6, 0xFF355B24);
                x += side * ((y / 7) % 2);
            }
        }
        draw.method_25300(field_22793, "THE HOLLOW HARVEST",
                cx, top + 59, orange);
        draw.method_25300(field_22793,
                page == 0 ? "Eyes of the banished"
                        : page == 1 ? "Roots beneath the gallows" : "Masks in the field",
                cx, top + 71, 0xB88F684B);
        HollowHarvestClient.State s = HollowHarvestClient.state();
        if (s != null) {
            String status = "DREAD " + s.dread() + " / 100    EYES "
                    + s.anchors() + " / 6    HOSTS " + s.hosts()
                    + " / 3    EFFIGIES " + s.effigies() + " / 2";
            draw.method_25300(field_22793, status, cx,
                    top + panelHeight - 62, s.banished() ? 0xFFFFA34B : 0xFFDCC19B);
            draw.method_25294(left + 28, top + panelHeight - 49, left + panelWidth - 28,
                    top + panelHeight - 45, 0xFF29130A);
            // Bar width scales with dread over 100: at dread 50 on a 454-wide panel it fills (454
            // - 56) * 50 / 100 = 199 pixels.
            draw.method_25294(left + 28, top + panelHeight - 49, left + 28
                            + (panelWidth - 56) * s.dread() / 100,
                    top + panelHeight - 45, 0xFFB74612);
            String cycle = page == 2
                    ? "Effigy " + s.effigyCd() + "s \u00b7 Last Harvest "
                    + s.rescueCd() + "s"
                    : "Eye " + s.selectedEye() + " \u00b7 Anchor " + s.anchorCd()
                    + "s \u00b7 Manifest " + s.manifestCd()
                    + "s \u00b7 Root " + s.rootCd() + "s \u00b7 Fear "
                    + s.fearCd() + "s";
            draw.method_25300(field_22793, cycle, cx,
                    top + panelHeight - 41, 0xA984684F);
            if (!s.message().isBlank()) {
                draw.method_25300(field_22793,
                        field_22793.method_27523(s.message(), panelWidth - 30),
                        cx, top + panelHeight - 75, 0xFFE0B184);
            }
        }
        // Widgets are drawn before the icons, so each item sits on top of its button face.
        super.method_25394(draw, mouseX, mouseY, delta);
        for (int i = 0; i < actionButtons.size(); i++) {
            class_4185 actionButton = actionButtons.get(i);
            // The icon depends only on page and button index, following the order in which init
            // created that page's buttons.
            class_1792 item = page == 0
                    ? (i == 0 ? class_1802.field_8693 : i == 1 ? class_1802.field_27070
                    : i == 2 ? class_1802.field_8634 : class_1802.field_17519)
                    : page == 1
                    ? (i == 0 ? class_1802.field_21992 : i == 1 ? class_1802.field_39057
                    : i == 2 ? class_1802.field_17519 : class_1802.field_8449)
                    : (i < 2 ? class_1802.field_17528 : i == 2 ? class_1802.field_8470
                    : class_1802.field_8393);
            draw.method_51427(new class_1799(item), actionButton.method_46426() + 4, actionButton.method_46427() + 4);
        }
    }
}
