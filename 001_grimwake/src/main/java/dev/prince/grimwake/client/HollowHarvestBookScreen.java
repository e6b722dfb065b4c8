/*
 * Draws a two-page reading view from a Reading snapshot and lets the user move through it. The
 * left page shows the current chapter's title and wrapped notes, and the right page lists one leaf
 * of up to three entries. Links for turning leaves, the tarot display and closing sit along the
 * bottom edge. The position is a chapter index plus a leaf index: turn moves between leaves and
 * wraps into the neighbouring chapter at either end. Each render rebuilds the links list of hit
 * boxes, and the click handler tests that list, so a click only reaches what was drawn last frame.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestBookPages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Two-page book screen that leafs through the Harvest grimoire's chapters and entries. */
public final class HollowHarvestBookScreen extends class_437 {
    /**
     * Swapped by update; it supplies the chapter list and the banner message.
     */
    private HollowHarvestBookClient.Reading reading;
    /**
     * Index into reading.chapters().
     */
    private int chapter;
    /**
     * Leaf index within the current chapter; leaf n shows entries 3n to 3n+2.
     */
    private int spread;
    /**
     * Hit boxes recorded during the latest render, in drawing order, which is also the order
     * clicks and tooltips test them.
     */
    private final List<Link> links = new ArrayList<>();
    public HollowHarvestBookScreen(HollowHarvestBookClient.Reading reading) {
        super(class_2561.method_43470("The Harvest Grimoire"));
        this.reading = reading;
        chapter = reading.chapter();
    }

    public void update(HollowHarvestBookClient.Reading next) {
        reading = next;
        // Clamps the chapter when the new reading has fewer chapters, e.g. chapter 4 with 3
        // chapters becomes 2.
        chapter = Math.min(chapter, next.chapters().size() - 1);
        // Must follow the chapter clamp, because spreadCount reads the entries of whichever
        // chapter is current.
        spread = Math.min(spread, spreadCount() - 1);
    }

    @Override public boolean method_25421() {
        return false;
    }

    @Override public void method_25393() {
        // Close once the player is gone or dead.
        if (field_22787 == null || field_22787.field_1724 == null || !field_22787.field_1724.method_5805()) method_25419();
    }

    private int spreadCount() {
        // Ceiling of entries divided by three, at least 1: 7 entries give (7+2)/3 = 3 leaves, 0
        // entries give 1.
        return Math.max(1, (reading.chapters().get(chapter).entries().size() + 2) / 3);
    }

    private void turn(int delta) {
        int next = spread + delta;
        if (next >= 0 && next < spreadCount()) {
            spread = next;
            return;
        }
        // Stepping past either end changes chapter with wraparound: going back from chapter 0 of 3
        // gives floorMod(-1, 3) = 2.
        chapter = Math.floorMod(chapter + delta, reading.chapters().size());
        // spreadCount now reads the new chapter, so going backwards lands on that chapter's last
        // leaf and going forwards lands on its first.
        spread = delta > 0 ? 0 : spreadCount() - 1;
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        // 263 and 262 are the GLFW left and right arrow keys.
        if (key == 263) {
            turn(-1);
            return true;
        }
        if (key == 262) {
            turn(1);
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double scrollY) {
        if (scrollY != 0.0) {
            // A positive scroll turns back one leaf and a negative scroll turns forward.
            turn(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        return false;
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Iterates over a copy, so an action that changes links cannot disturb the loop. The
            // first hit box in drawing order takes the click, including the no-op tooltip boxes.
            for (Link link : List.copyOf(links)) {
                if (link.contains(mouseX, mouseY)) {
                    link.action().run();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void label(class_332 draw, String text, int x, int y, int color) {
        draw.method_51433(field_22793, text, x, y, color, false);
    }

    private void link(class_332 draw, String text, int x, int y, int color, Runnable action, String tip, int mouseX, int mouseY) {
        int width = field_22793.method_1727(text);
        // The hit box is padded 2 px on each side and is 13 px tall, slightly larger than the
        // text.
        Link link = new Link(x - 2, y - 2, width + 4, 13, action, tip);
        links.add(link);
        boolean hover = link.contains(mouseX, mouseY);
        label(draw, text, x, y, hover ? 0xB3511C : color);
        // Hovered links get a 1 px underline just below the text.
        if (hover) draw.method_25294(x, y + 10, x + width, y + 11, 0xFFC58842);
    }

    private List<class_5481> wrapped(String text, int width) {
        // The wrap width never drops below 30 px, even on very narrow screens.
        return field_22793.method_1728(class_2561.method_43470(text), Math.max(30, width));
    }

    @Override public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        // Starts an empty hit-box list so that boxes from the previous frame cannot be clicked.
        links.clear();
        draw.method_25294(0, 0, field_22789, field_22790, 0xB5090708);
        int bookWidth = Math.min(850, field_22789 - 24);
        int bookHeight = Math.min(475, field_22790 - 56);
        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2 + 2;
        HollowHarvestCompanionRenderer.renderReadingBook(draw, centerX, centerY, bookWidth, bookHeight, delta);

        draw.method_51448().method_22903();
        draw.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        // Takes the smaller of the two fits so every page offset below stays inside the book. With
        // an 850×475 book: 850/0.72 ≈ 1180.6 and 475/0.40 = 1187.5, giving leftX = centerX − 354
        // and pageWidth = 312.
        double scale = Math.min(bookWidth / 0.72D, bookHeight / 0.40D);
        int leftX = (int) (centerX - 0.30D * scale);
        int rightX = (int) (centerX + 0.035D * scale);
        int pageWidth = (int) (0.265D * scale);
        int top = (int) (centerY - 0.155D * scale);
        int bottom = (int) (centerY + 0.155D * scale);
        HollowHarvestBookPages.Chapter page = reading.chapters().get(chapter);
        int ink = 0x422C22;
        int faint = 0x785E4C;
        int mauve = 0x8C351C;
        label(draw, "THE HARVEST GRIMOIRE", leftX, top, mauve);
        label(draw, page.title(), leftX, top + 15, ink);
        draw.method_25294(leftX, top + 28, leftX + pageWidth, top + 29, 0xFFB79B73);
        int y = top + 37;
        for (class_5481 line : wrapped(page.notes(), pageWidth)) {
            // Stops the notes 22 px above the bottom, which leaves room for the chapter counter at
            // bottom − 11.
            if (y + 9 > bottom - 22) break;
            draw.method_51430(field_22793, line, leftX, y, ink, false);
            y += 10;
        }
        label(draw, "Chapter " + (chapter + 1) + " / " + reading.chapters().size(), leftX, bottom - 11, faint);

        label(draw, page.title().toUpperCase(), rightX, top, mauve);
        label(draw, "Leaf " + (spread + 1) + " / " + spreadCount(), rightX, top + 15, faint);
        draw.method_25294(rightX, top + 28, rightX + pageWidth, top + 29, 0xFFB79B73);
        int listTop = top + 37;
        // Splits the space below the rule into three equal rows, each at least 43 px tall.
        int rowHeight = Math.max(43, (bottom - 21 - listTop) / 3);
        int first = spread * 3;
        for (int row = 0; row < 3 && first + row < page.entries().size(); row++) {
            int entryIndex = first + row;
            int rowY = listTop + row * rowHeight;
            HollowHarvestBookPages.Entry entry = page.entries().get(entryIndex);
            draw.method_51427(new class_1799(entry.icon()), rightX, rowY - 2);
            int textX = rightX + 21;
            int textWidth = pageWidth - 23;
            String title = field_22793.method_27523(entry.title(), textWidth);
            // An entry is clickable only when its action is non-negative and it is available.
            // Non-clickable titles use ink when the action is negative and faint when the entry is
            // unavailable.
            boolean enabled = entry.action() >= 0 && entry.available();
            if (enabled) {
                // The chapter is copied into a local so the lambda keeps the chapter that was
                // drawn, even if turning changes the field later.
                int chosenChapter = chapter;
                link(draw, title, textX, rowY, mauve, () -> HollowHarvestBookClient.choose(chosenChapter, entryIndex), entry.detail(), mouseX, mouseY);
            } else {
                label(draw, title, textX, rowY, entry.action() < 0 ? ink : faint);
            }
            List<class_5481> lines = wrapped(entry.detail(), textWidth);
            int yLine = rowY + 13;
            // With the minimum 43 px row, (43 − 17) / 10 gives 2 detail lines.
            int maxLines = Math.max(1, (rowHeight - 17) / 10);
            for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
                draw.method_51430(field_22793, lines.get(i), textX, yLine + i * 10, ink, false);
            }
            if (lines.size() > maxLines) {
                // Truncated detail: the whole row shows the full text as a tooltip.
                label(draw, "…", rightX + pageWidth - 8, rowY + rowHeight - 10, faint);
                // This box is added after the title link, so a click on the title still reaches
                // the title link first.
                links.add(new Link(rightX, rowY, pageWidth, rowHeight, () -> {}, entry.detail()));
            }
        }

        // Places the controls 19 px below the page but never closer than 14 px to the screen
        // bottom.
        int controlY = Math.min(field_22790 - 14, bottom + 19);
        link(draw, "< Previous", leftX, controlY, 0xE8C68A, () -> turn(-1), "Previous leaf or chapter", mouseX, mouseY);
        String next = "Next >";
        link(draw, next, rightX + pageWidth - field_22793.method_1727(next), controlY, ink, () -> turn(1), "Next leaf or chapter", mouseX, mouseY);
        String summon = "Tarot";
        link(draw, summon, centerX - field_22793.method_1727(summon) - 12, controlY, 0xE8C68A, HollowHarvestBookClient::tarot, "Return to the world-space Tarot display", mouseX, mouseY);
        link(draw, "Close", centerX + 12, controlY, ink, this::method_25419, "Close the book", mouseX, mouseY);
        if (!reading.message().isBlank()) {
            // The message is cut to the screen width minus 24 and centred at least 4 px from the
            // top.
            draw.method_25300(field_22793, field_22793.method_27523(reading.message(), field_22789 - 24), centerX, Math.max(4, top - 22), 0xFFD4A766);
        }
        // Only the first hovered link with a non-blank tooltip shows it, so overlapping boxes
        // never stack tooltips.
        for (Link link : links) {
            if (link.contains(mouseX, mouseY) && !link.tooltip().isBlank()) {
                draw.method_51447(field_22793, wrapped(link.tooltip(), Math.min(260, field_22789 - 24)), mouseX, mouseY);
                break;
            }
        }

        draw.method_51448().method_22909();
    }

    /**
     * A clickable or hoverable rectangle. contains uses inclusive left and top edges and exclusive
     * right and bottom edges.
     */
    private record Link(int x, int y, int width, int height, Runnable action, String tooltip) {
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height; }
    }
}
