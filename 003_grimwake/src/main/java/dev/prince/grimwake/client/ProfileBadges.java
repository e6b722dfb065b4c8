/*
 * Draws one origin's power badges beside a profile row and shows a hovered badge's tooltip,
 * reaching Origins only by reflection. Callers run begin() to clear the hover, draw() for each
 * row, then tooltip() once; draw() records the last hovered badge, which tooltip() reads. A
 * reflective or runtime failure makes a call draw nothing.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.OriginsCompat;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8001;

/**
 * Reusable origin badges/icons. Badges are Origins badges registered to a power; they are
 * read from that registration and their tooltips drawn through Origins' own tooltip call.
 */
public final class ProfileBadges {
    /**
     * Badge and its power type, kept so tooltip() can ask the badge for its lines.
     */
    private record Hover(Object badge, Object power) {}
    private static Hover hover;
    private ProfileBadges() {}

    public static void begin() { hover = null; }

    /** Draws one power's badge row and returns the vertical cursor adjustment. */
    public static int draw(class_332 context, class_327 renderer, String origin, int ordinal,
            int x, int y, int right, int top, int bottom, int mx, int my) {
        if (!OriginsCompat.enabled()) return 0;
        try {
            Object registry = Class.forName("io.github.apace100.origins.origin.OriginRegistry");
            Object originEntry = OriginsCompat.call(registry, "get", new class_2960(origin));
            Iterable<?> powers = (Iterable<?>) OriginsCompat.call(originEntry, "getPowerTypes");
            // ordinal counts only visible powers: with A, a hidden power, then B, ordinal 1
            // selects B.
            Object powerType = null; int seen = 0;
            for (Object next : powers) {
                if (!(boolean) OriginsCompat.call(next, "isHidden") && seen++ == ordinal) {
                    powerType = next; break;
                }
            }
            if (powerType == null) return 0;
            Object power = OriginsCompat.call(powerType, "getIdentifier");
            List<?> badges = (List<?>) OriginsCompat.call(
                    Class.forName("io.github.apace100.origins.badge.BadgeManager"), "getPowerBadges", power);
            int added = 0;
            for (Object badge : badges) {
                // Wraps when a badge would cross right: the row restarts at right minus max(9, 10
                // per badge) one line lower, e.g. 3 badges and right 200 give x 170, and 11 is
                // reported.
                if (x + 9 > right) { x = right - Math.max(9, badges.size() * 10); y += 11; added = 11; }
                // Badges outside top..bottom still advance x but are neither drawn nor hovered.
                if (y >= top && y + 9 <= bottom) {
                    class_2960 sprite = (class_2960) OriginsCompat.call(badge, "spriteId");
                    context.method_25290(sprite, x, y, 0.0F, 0.0F, 9, 9, 9, 9);
                    // A later hovered badge replaces an earlier one.
                    if (mx >= x && mx < x + 9 && my >= y && my < y + 9
                            && (boolean) OriginsCompat.call(badge, "hasTooltip")) hover = new Hover(badge, powerType);
                }
                x += 10;
            }
            return added;
        } catch (ReflectiveOperationException | RuntimeException unsupported) { return 0; }
    }

    public static void tooltip(class_332 context, class_327 renderer, int mx, int my, int width, float time) {
        if (hover == null) return;
        try {
            java.lang.reflect.Method tooltip = java.util.Arrays.stream(hover.badge.getClass().getMethods())
                    .filter(method -> method.getName().equals("getTooltipComponents") && method.getParameterCount() == 4)
                    .findFirst().orElseThrow();
            // Tooltip width is width minus mx minus 24, clamped to 130..300, e.g. width 400 and mx
            // 300 give 76, raised to 130.
            Object components = tooltip.invoke(hover.badge, hover.power, Math.max(130, Math.min(300, width - mx - 24)), time, renderer);
            Class<?> contextAccess = Class.forName("io.github.apace100.origins.mixin.DrawContextAccessor");
            java.lang.reflect.Method draw = java.util.Arrays.stream(contextAccess.getMethods())
                    .filter(method -> method.getName().equals("invokeDrawTooltip")).findFirst().orElseThrow();
            // Draws through Origins' own accessor so its tooltip components render as Origins
            // draws them.
            draw.invoke(context, renderer, components, mx, my, class_8001.field_41687);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }
}
