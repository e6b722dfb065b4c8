/*
 * Lays out origin profile cards in layout space and turns clicks on their rows into fold and
 * unfold toggles. begin must run first in each frame for a screen: it picks or creates that
 * screen's State, empties its hit list and fixes the vertical offset and bottom clip. originBlock
 * then draws a header, a description, an all-abilities toggle and one row per power, recording
 * each clickable row into the current State through hit. click later finds the same State, shifts
 * the pointer y back by the stored offset and flips collapsed keys, which the next originBlock
 * pass reads to skip power bodies.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.OriginsCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Layout and hit-testing for the origin profile: draws origin blocks in layout space and
 * records their clickable rows per screen, so clicks can fold and unfold abilities.
 */
public final class ProfileLayout {

    /**
     * Per-screen state: collapsed holds the keys of folded rows (originId#index) and persists
     * across frames, while hits is rebuilt by every begin pass; offset and bottom are set by
     * begin.
     */
    private static final class State {
        final Set<String> collapsed = new HashSet<>();
        final List<Hit> hits = new ArrayList<>();
        int offset;
        int bottom;
    }

    /**
     * A clickable rectangle in layout space, already clipped to the visible band; all is null for
     * a single ability row and lists every ability key of the origin for the origin-wide toggle.
     */
    private record Hit(int left, int top, int right, int bottom, String key, List<String> all) {}

    /**
     * Weak keys let a State be dropped once its screen object is otherwise unreachable, so old
     * screens do not pin their fold state.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();

    /**
     * State of the screen given to the latest begin; while it is null, hit records nothing and
     * originBlock treats every row as open.
     */
    private static State current;

    /** Start one screen pass. The slide shifts drawing down by up to 8 pixels. */
    public static void begin(Object screen, float slide, int screenHeight) {
        current = STATES.computeIfAbsent(screen, ignored -> new State());
        current.hits.clear();
        // slide 1 gives offset 0 and slide 0 gives 8; in between it truncates toward zero, e.g.
        // slide 0.6 gives (int) 3.2 = 3.
        current.offset = (int) ((1F - slide) * 8F);
        // Rows below this line get no hit region, e.g. a screen 240 high clips at 202.
        current.bottom = screenHeight - 38;
    }

    /** Left-click routing shared with the real screen. Returns true if a clickable row was hit. */
    public static boolean click(Object screen, double x, double y, int button) {
        // Only button 0 (left) toggles anything.
        if (button != 0) return false;
        State state = STATES.get(screen);
        // A click counts only for a screen that has had a begin pass and is the one held in
        // field_1755 of the class_310 instance.
        if (state == null || net.minecraft.class_310.method_1551().field_1755 != screen) return false;
        // Regions are stored in layout space, so the drawing offset is removed from y before
        // testing; left and top edges are inclusive, right and bottom exclusive.
        double drawn = y - state.offset;
        for (Hit hit : state.hits) {
            if (x >= hit.left && x < hit.right && drawn >= hit.top && drawn < hit.bottom) {
                if (hit.all != null) {
                    // Header toggle: fold everything when anything is open, otherwise unfold all.
                    if (hit.all.stream().anyMatch(key -> !state.collapsed.contains(key))) state.collapsed.addAll(hit.all);
                    else state.collapsed.removeAll(hit.all);
                } else if (!state.collapsed.remove(hit.key)) state.collapsed.add(hit.key);
                // Only the first matching region acts, so one click never toggles twice.
                return true;
            }
        }
        return false;
    }

    public static int collapsedForTests(Object screen) {
        State state = STATES.get(screen);
        return state == null ? 0 : state.collapsed.size();
    }

    /**
     * The visible-space hit regions of every clickable row from the last frame, as
     * {@code left, top, right, bottom, whole-origin(0/1)}.
     */
    public static List<int[]> hitRegionsForTests(Object screen) {
        State state = STATES.get(screen);
        if (state == null) return List.of();
        // Adds the offset back to report regions in visible space, the inverse of what click does
        // to y.
        return state.hits.stream().map(hit -> new int[] {
                hit.left, hit.top + state.offset, hit.right, hit.bottom + state.offset,
                hit.all == null ? 0 : 1}).toList();
    }

    public static int hitCountForTests(Object screen) {
        State state = STATES.get(screen);
        return state == null ? 0 : state.hits.size();
    }

    /** Record a clickable row in layout space; only the part inside the visible region exists. */
    private static void hit(int x, int top, int width, int height, String key, List<String> all) {
        if (current == null) return;
        // Regions are clipped to the band from 70 to bottom: a row at top 60 with height 18 keeps
        // 70..78, and a row wholly outside the band adds nothing.
        int low = Math.max(70, top);
        int high = Math.min(current.bottom, top + height);
        if (low < high) current.hits.add(new Hit(x, low, x + width, high, key, all));
    }

    /** Lighten a color toward white when it is too dark to read as text. */
    public static int ink(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Weighted brightness with weights summing to 1000, so luma stays in 0..255.
        int luma = (299 * red + 587 * green + 114 * blue) / 1000;
        if (luma >= 140) return color;
        // Each channel moves two thirds of the way to white, (c + 510) / 3: 0 becomes 170 and 90
        // becomes 200; the alpha byte is dropped, so callers OR their own alpha in.
        return (red + 510) / 3 << 16 | (green + 510) / 3 << 8 | (blue + 510) / 3;
    }

    /** Ellipsize a header so it fits the given width. */
    public static String fitHeader(String text, int width) {
        net.minecraft.class_327 font = net.minecraft.class_310.method_1551().field_1772;
        if (font.method_1727(text) <= width) return text;
        // The clip is asked for at the width minus the width of "...", never below 1, and "..." is
        // appended after it.
        String clipped = font.method_27523(text, Math.max(1, width - font.method_1727("...")));
        return clipped + "...";
    }

    // Layout-space drawing helpers that apply the fade alpha.
    static void fill(net.minecraft.class_332 gfx, int x, int y, int width, int height, int color, float alpha) {
        // Converts width and height into corner coordinates and fades the color by alpha.
        gfx.method_25294(x, y, x + width, y + height, MenuDraw.fade(color, alpha));
    }

    static void line(net.minecraft.class_332 gfx, net.minecraft.class_327 font,
                            net.minecraft.class_5481 text, int x, int y, int color, float alpha) {
        gfx.method_51430(font, text, x, y, MenuDraw.text(color, alpha), false);
    }

    static int lines(net.minecraft.class_327 font, net.minecraft.class_2561 text, int wrapWidth) {
        // Uses the same MenuText.apply and 24-pixel minimum as wrapped, so heights computed here
        // match what wrapped draws.
        return font.method_1728(MenuText.apply(text), Math.max(24, wrapWidth)).size();
    }

    /** Wrapped Minecraft text in layout space; returns the next free line top. */
    static int wrapped(net.minecraft.class_332 gfx, net.minecraft.class_327 font, net.minecraft.class_2561 text,
                              int x, int y, int wrapWidth, int color, float alpha) {
        for (net.minecraft.class_5481 ordered : font.method_1728(MenuText.apply(text), Math.max(24, wrapWidth))) {
            line(gfx, font, ordered, x, y, color, alpha);
            // Each line advances 10 pixels, e.g. three lines drawn from y 50 return 80.
            y += 10;
        }
        return y;
    }

    /**
     * Draw one origin block in layout space and return the y after it. When the origin has
     * registered details its abilities are listed as foldable rows; otherwise
     * {@code fallbackLines} are listed.
     */
    public static int originBlock(net.minecraft.class_332 gfx, net.minecraft.class_327 font, int left, int y, int width,
                                  String originId, String displayName, String iconId, int tier,
                                  String descriptionFallback, List<String> fallbackLines, int tint,
                                  float alpha, int mouseX, int mouseY, int screenHeight) {
        int accent = ink(tint);
        int tx = left + 12;
        // The card reaches 8 pixels past width, and the name text leaves 38 pixels for the icon
        // area.
        int cardWidth = width + 8;
        int textWidth = width - 38;
        // Header: icon, origin tint bar, name, tier pips.
        int headerHeight = Math.max(28, 6 + lines(font, net.minecraft.class_2561.method_43470(displayName), textWidth) * 10 + 6);
        // Room for the row of tier pips under the name.
        if (tier > 0) headerHeight += 10;
        fill(gfx, tx, y, cardWidth, headerHeight, 0xC0151E29, alpha);
        fill(gfx, tx, y, 3, headerHeight, 0xE0000000 | accent, alpha);
        fill(gfx, tx, y, cardWidth, 1, 0x80000000 | accent, alpha);
        net.minecraft.class_2960 identifier = net.minecraft.class_2960.method_12829(iconId);
        // An unparsable iconId falls back to class_1802.field_8529, and a lookup yielding
        // field_8162 is swapped for that same item before drawing.
        net.minecraft.class_1792 stack = identifier == null ? net.minecraft.class_1802.field_8529
                : net.minecraft.class_7923.field_41178.method_10223(identifier);
        net.minecraft.class_4587 pose = gfx.method_51448();
        // The push and pop around the translate and 1.1 scale keep the scaling to the icon alone.
        pose.method_22903();
        pose.method_46416(left + 20, y + 7, 0);
        pose.method_22905(1.1F, 1.1F, 1.0F);
        gfx.method_51427(new net.minecraft.class_1799(stack == net.minecraft.class_1802.field_8162 ? net.minecraft.class_1802.field_8529 : stack), 0, 0);
        pose.method_22909();
        int nameLine = y + 7;
        nameLine = wrapped(gfx, font, net.minecraft.class_2561.method_43470(displayName),
                left + 48, nameLine, textWidth, accent, alpha);
        if (tier > 0) {
            // Always five pips; the first tier are filled with the accent and the rest drawn
            // faint, so a tier above 5 fills all five.
            for (int pip = 0; pip < 5; pip++) {
                fill(gfx, left + 48 + pip * 8, nameLine + 2, 6, 4,
                        pip < tier ? 0xEE000000 | accent : 0x40FFFFFF, alpha);
            }
        }
        int cursor = y + headerHeight + 4;
        OriginDetails.Entry details = OriginDetails.get(originId);
        // Registered details supply the description; otherwise descriptionFallback is shown.
        net.minecraft.class_2561 body = details == null ? net.minecraft.class_2561.method_43470(descriptionFallback) : details.description();
        int bodyHeight = 6 + lines(font, body, width - 12) * 10 + 6;
        fill(gfx, tx, cursor, cardWidth, bodyHeight, 0x70202A35, alpha);
        cursor = wrapped(gfx, font, body, left + 22, cursor + 6,
                width - 12, 0xE4DED6, alpha) + 10;
        List<String> origin = new java.util.ArrayList<>();
        // Keys use the same originId#index form as each power row, so the toggle's list matches
        // the row keys that click flips.
        if (details != null) for (int i = 0; i < details.powers().size(); i++) origin.add(originId + "#" + i);
        if (!origin.isEmpty()) {
            // One toggle per origin folds or unfolds all of its abilities.
            boolean anyOpen = current == null || origin.stream().anyMatch(key -> !current.collapsed.contains(key));
            String toggle = anyOpen ? "- Hide all abilities" : "+ Show all abilities";
            boolean hoverAll = mouseX >= tx && mouseX < tx + cardWidth && mouseY >= cursor && mouseY < cursor + 18;
            fill(gfx, tx, cursor, cardWidth, 18, hoverAll ? 0xB0304050 : 0x80303B47, alpha);
            wrapped(gfx, font, net.minecraft.class_2561.method_43470(toggle), left + 20, cursor + 5,
                    width - 12, accent, alpha);
            // Registered with the full key list, so click folds or unfolds every ability of this
            // origin at once.
            hit(tx, cursor, cardWidth, 18, originId, origin);
            cursor += 23;
        }
        int powerIndex = 0;
        for (var power : (details == null ? java.util.List.<OriginDetails.Power>of() : details.powers())) {
            String key = originId + "#" + powerIndex;
            boolean shut = current != null && current.collapsed.contains(key);
            net.minecraft.class_5250 powerName = (power.name().getString().isBlank()
                    ? net.minecraft.class_2561.method_43470("Ability " + (powerIndex + 1))
                    : power.name()).method_27661().method_27694(style -> style.method_30938(true));
            // Each row is at least 22 pixels tall, growing by 10 per extra line of the name.
            int entryHeight = Math.max(22, 6 + lines(font, powerName, width - 28) * 10 + 6);
            boolean hover = mouseX >= tx && mouseX < tx + cardWidth
                    && mouseY >= cursor && mouseY < cursor + entryHeight;
            int entryTop = cursor;
            fill(gfx, tx, cursor, cardWidth, entryHeight, hover ? 0xD02B3C4C : 0xB01C2936, alpha);
            fill(gfx, tx, cursor, 2, entryHeight, 0xB0000000 | accent, alpha);
            wrapped(gfx, font, net.minecraft.class_2561.method_43470(shut ? "+" : "-"),
                    left + 19, cursor + 6, 12, accent, alpha);
            // The cursor goes to whichever is lower, the end of the name plus 6 or the row bottom,
            // so long names stretch the row.
            cursor = Math.max(wrapped(gfx, font, powerName, left + 34, cursor + 6,
                    width - 28, accent, alpha) + 6, entryTop + entryHeight);
            // Only the name row is clickable; the expanded body below it is not part of the
            // region.
            hit(tx, entryTop, cardWidth, entryHeight, key, null);
            if (!shut) {
                if (OriginsCompat.enabled()) {
                    fill(gfx, tx, cursor, cardWidth, 22, 0x601C2936, alpha);
                    // Badges are clipped to the same 70..screenHeight - 38 band as hit regions,
                    // and the cursor advances 11 plus the height ProfileBadges.draw returns.
                    cursor += 11 + ProfileBadges.draw(gfx, font, originId, powerIndex,
                            left + 22, cursor + 2, tx + cardWidth - 8, 70, screenHeight - 38, mouseX, mouseY);
                }
                // Each description line gets its own 10-pixel background strip so the body stays
                // filled as it grows.
                for (net.minecraft.class_5481 ordered : font.method_1728(MenuText.apply(power.description()),
                        Math.max(24, width - 16))) {
                    fill(gfx, tx, cursor, cardWidth, 10, 0x601C2936, alpha);
                    line(gfx, font, ordered, left + 24, cursor, 0xCFC8BD, alpha);
                    cursor += 10;
                }
                fill(gfx, tx, cursor, cardWidth, 7, 0x601C2936, alpha);
                cursor += 7;
            }
            // A one-pixel accent separator closes every row, folded or not, followed by a 6-pixel
            // gap.
            fill(gfx, tx, cursor, cardWidth, 1, 0x50000000 | accent, alpha);
            cursor += 7;
            powerIndex++;
        }
        // Fallback lines are listed only when no details exist, each followed by 5 extra pixels.
        if (details == null) {
            for (String sentence : fallbackLines) {
                cursor = wrapped(gfx, font, net.minecraft.class_2561.method_43470("\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a2 " + sentence), left + 22, cursor,
                        width - 12, 0xCFC8BD, alpha) + 5;
            }
        }
        // The caller starts the next block at this y.
        return cursor;
    }
}
