/*
 * Builds a two-column menu whose left buttons flip static settings on Performance and whose right
 * buttons clear client caches or send requests through GrimwakeClient. Every button is recreated
 * by rebuild(), which runs on init, after each toggle, and whenever the server snapshot's message
 * changes during ticking, so labels and enabled states always come from the current state.
 * Rendering eases in a panel, draws a meter from client FPS and a server report, then fills a
 * description box below the right column. The HUD is hidden on init and restored on removal, so
 * those two calls must stay paired.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.Grimwake;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Anti-Lag menu: visual performance settings on the left, fix and recovery actions on the right.
 */
public final class AntiLagScreen extends class_437 {
    /**
     * Screen reopened when this menu closes, both from the CLOSE button and from the close
     * override.
     */
    private final class_437 parent;
    /**
     * Panel bounds and column width, computed in rebuild() and reused by render; with w = 460, col
     * = (460 - 30) / 2 = 215.
     */
    private int x, y, w, h, col;
    /**
     * Start time for the intro; render divides the elapsed time by 220 before easing it.
     */
    private long opened = class_156.method_658();
    /**
     * Intro progress from 0 to 1, applied to every draw call and handed to each button through
     * fade().
     */
    private float intro;
    /**
     * Counts ticks so that only every twentieth tick asks the server for fresh performance
     * numbers.
     */
    private int ticks;
    /**
     * Text set by say(), shown for 6000 clock units after noticeAt, but only while no button is
     * hovered.
     */
    private String notice = "";
    private long noticeAt;
    /**
     * Seeded from the snapshot at construction so a message that already exists is not announced
     * again when the menu opens.
     */
    private String lastMessage;

    public AntiLagScreen(class_437 parent) {
        super(class_2561.method_43470("Anti-Lag"));
        this.parent = parent;
        Grimwake.Snapshot s = GrimwakeClient.snapshot;
        this.lastMessage = s == null ? "" : s.message();
    }

    /**
     * Passed to buttons as a supplier, so their colour follows the Anti-Lag toggle without
     * recreating them.
     */
    private int accent() {
        return Performance.enabled ? 0x7FD6A4 : 0xB0AAA2;
    }

    private float fade() {
        return intro;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Starts from the current status so that only later changes show up as notices.
     */
    private String lastSkinStatus = SkinRecovery.status;

    @Override
    public void method_25393() {
        // Fires on the very first tick because ticks starts at 0, then on ticks 20, 40 and so on.
        if (ticks++ % 20 == 0) {
            // Keeps the live FPS / server / world numbers under the stats meter fresh while
            // this screen is open, not just the moment it was opened.
            GrimwakeClient.request("perf", "", "", false);
        }
        // A change to a blank status updates the tracker without replacing the notice.
        if (!SkinRecovery.status.equals(lastSkinStatus)) {
            lastSkinStatus = SkinRecovery.status;
            if (!lastSkinStatus.isBlank()) say(lastSkinStatus);
        }
        Grimwake.Snapshot s = GrimwakeClient.snapshot;
        // Several right-column labels and enabled states read the snapshot, so a new message also
        // triggers a rebuild.
        if (s != null && !s.message().equals(lastMessage)) {
            lastMessage = s.message();
            // Show a server notice that arrives while this menu is open.
            if (!lastMessage.isBlank()) say(lastMessage);
            rebuild();
        }
    }

    private void say(String text) {
        this.notice = text;
        this.noticeAt = class_156.method_658();
    }

    // Hides the HUD while this menu is open.
    private final MenuHud hud = new MenuHud();

    /**
     * TOP is the offset of both columns' first row below the panel top, and STEP is the row
     * spacing; render hardcodes 18 for the same spacing when it places the description box.
     */
    private static final int TOP = 80, STEP = 18;

    @Override
    protected void method_25426() {
        hud.hide();
        rebuild();
    }

    @Override
    public void method_25432() {
        hud.restore();
        super.method_25432();
    }

    /**
     * Every button is 15 tall; the registered widget is returned so callers can disable it
     * afterwards.
     */
    private MenuButton button(int bx, int by, int bw, String label, Runnable run, String description) {
        return method_37063(
                new MenuButton(bx, by, bw, 15, label, run, this::accent, this::fade, description));
    }

    private void rebuild() {
        // Widgets and focus are dropped first, because each toggle calls rebuild again and would
        // otherwise stack duplicate buttons.
        method_37067();
        method_25395(null);
        // The panel is capped at 460 by 250 and keeps margins on small windows; a 400-wide window
        // gives w = 384 and x = 8.
        w = Math.min(460, field_22789 - 16);
        h = Math.min(250, field_22790 - 12);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;

        col = (w - 30) / 2;

        button(x + w - 60, y + 6, 50, "CLOSE", this::method_25419, "Go back.");
        boolean on = Performance.enabled;
        // The label reads the state before any toggle, and the action calls rebuild afterwards to
        // refresh this label and the greyed-out options.
        button(x + w - 146, y + 6, 82, on ? "ANTI-LAG: ON" : "ANTI-LAG: OFF",
                () -> { Performance.toggle(); rebuild(); },
                on
                        ? "On. The settings below are being used. Turn it off to go back to full quality."
                        : "Off, so everything draws at full quality. Turn it on to use the settings below.");

        int lx = x + 10, rx = x + 20 + col;
        int top = y + TOP, step = STEP;

        // The left-column buttons are collected so that all of them can be enabled or disabled
        // together below.
        List<MenuButton> options = new ArrayList<>();
        options.add(button(lx, top, col, "PRESET: " + Performance.preset(),
                () -> { Performance.cyclePreset(); rebuild(); },
                "Quick setups: Quality, Balanced, Performance, Potato."));
        options.add(button(lx, top + step, col,
                "OTHER PLAYERS' FORMS: " + (Performance.otherForms ? "SHOWN" : "HIDDEN"),
                () -> { Performance.otherForms = !Performance.otherForms; Performance.changed(); rebuild(); },
                "Hidden shows other players as normal players. Yours always shows. Helps the most in big crowds."));
        options.add(button(lx, top + step * 2, col,
                "FULL DETAIL RANGE: " + Performance.range + " BLOCKS",
                () -> { Performance.cycleRange(); rebuild(); },
                "Past this distance other players' forms use simpler animations."));
        options.add(button(lx, top + step * 3, col,
                "COMBAT POSES: " + (Performance.everyonePoses ? "EVERYONE" : "ONLY ME"),
                () -> { Performance.everyonePoses = !Performance.everyonePoses; Performance.changed(); rebuild(); },
                "Only Me turns off the attack poses on other players' forms."));
        options.add(button(lx, top + step * 4, col,
                "MOB ANIMATION PACKS: " + (Performance.mobAnimations ? "ON" : "OFF")
                        + (EmfBridge.active() ? "" : " (N/A)"),
                () -> { Performance.mobAnimations = !Performance.mobAnimations; Performance.changed(); rebuild(); },
                "Fresh Animations and other EMF packs on forms. Off runs faster."));
        // The array index assumes Performance.effects stays within 0 to 2; (n + 2) % 3 steps from
        // FULL to REDUCED to MINIMAL and back to FULL.
        options.add(button(lx, top + step * 5, col,
                "ABILITY EFFECTS: " + new String[]{"MINIMAL", "REDUCED", "FULL"}[Performance.effects],
                () -> { Performance.effects = (Performance.effects + 2) % 3; Performance.changed(); rebuild(); },
                "How many blades, arrows and particles abilities draw. Damage stays the same."));
        options.add(button(lx, top + step * 6, col,
                "AUTO-REDUCE ON LOW FPS: " + (Performance.autoReduce ? "ON" : "OFF"),
                () -> { Performance.autoReduce = !Performance.autoReduce; Performance.changed(); rebuild(); },
                "Under 30 FPS it switches to lighter visuals until you're back over 50."));
        options.add(button(lx, top + step * 7, col,
                "MENU MOTION: " + (Performance.menuMotion ? "ON" : "OFF"),
                () -> { Performance.menuMotion = !Performance.menuMotion; Performance.changed(); rebuild(); },
                "Fades and hover effects in the menus."));
        // These only act while Anti-Lag runs, so they grey out together with it.
        for (MenuButton option : options) option.field_22763 = on;

        Grimwake.Snapshot s = GrimwakeClient.snapshot;
        // Server actions need both a snapshot and a channel that accepts the request packet.
        boolean server = s != null && ClientPlayNetworking.canSend(Grimwake.REQUEST);
        // With col = 215, third = 69 and the last button gets 215 - 146 = 69; with col = 214 it
        // gets 70, absorbing the rounding loss.
        int third = (col - 8) / 3;
        button(rx, top, col, "REFRESH ALL", this::refreshAll,
                "Does every refresh at once: forms, skins, ability effects, origin info and chunks. Try this first when something looks broken.");
        button(rx, top + step, third, "FORMS", () -> {
            RaceRenderer.clear();
            GrimwakeClient.request("resync", "", "", false);
            say("Forms reloaded.");
        }, "Refresh forms. Fixes a form that's stuck, invisible or looks wrong. No relog needed.");
        button(rx + third + 4, top + step, third, "SKINS", () -> {
            SkinRecovery.refresh(field_22787, true);
            say("Checking skins...");
        }, "Refresh skins. Wrong skin or a Steve/Alex skin? Minecraft only grabs skins once when it starts. This tries again.");
        button(rx + (third + 4) * 2, top + step, col - (third + 4) * 2, "EFFECTS", () -> {
            int n = CombatArtRenderer.visualCount();
            CombatArtRenderer.clearVisuals();
            say("Cleared " + n + " effect" + (n == 1 ? "" : "s") + ".");
        }, "Clears leftover ability effects on your screen.");
        // The extra 6 pixels separate the server actions from the refresh rows above them.
        MenuButton pause = button(rx, top + step * 2 + 6, col,
                s != null && s.character().paused ? "RESUME MY ORIGIN" : "PAUSE MY ORIGIN",
                () -> GrimwakeClient.request("pause", "", "", false),
                "Turns off your race stuff (stats, form, diet) for now. Origins powers keep working. Can't use it in combat.");
        pause.field_22763 = server;
        MenuButton rescue = button(rx, top + step * 3 + 6, col, "MOVE TO WORLD SPAWN",
                () -> GrimwakeClient.request("rescue", "", "", false),
                "Stuck somewhere? Pause first, then this takes you to spawn. Your spot gets saved.");
        // Short-circuiting on server guarantees that s is non-null before its character is read.
        rescue.field_22763 = server && s.character().paused;
        MenuButton back = button(rx, top + step * 4 + 6, col, "RETURN TO PREVIOUS LOCATION",
                () -> GrimwakeClient.request("return", "", "", false),
                "Takes you back to your saved spot once it's loaded and safe.");
        back.field_22763 = server && !s.character().returnDimension.isEmpty();

        // Without a snapshot both of these toggles read OFF, and they stay disabled because server
        // is false.
        boolean crashSpawn = s != null && s.character().autoRecovery;
        MenuButton crash = button(rx, top + step * 5 + 6, col, "CRASH SPAWN: " + (crashSpawn ? "ON" : "OFF"),
                () -> GrimwakeClient.request("crashspawn", "", "", false),
                "On: if your game crashes, next time you join you get sent to world spawn so you're not stuck where it crashed. Your spot gets saved for Return. Off by default.");
        crash.field_22763 = server;

        boolean safe = s != null && !s.character().safeSpawnOff;
        MenuButton spawn = button(rx, top + step * 6 + 6, col, "SAFE SPAWN: " + (safe ? "ON" : "OFF"),
                () -> GrimwakeClient.request("safespawn", "", "", false),
                "On: after you join or respawn you can't get hurt and mobs ignore you till you walk a few blocks, hit something, or 30 sec pass. Good for slow loading.");
        spawn.field_22763 = server;
    }

    /**
     * Runs every refresh at once: forms, effects, origin info, icon colors, skins and chunks.
     */
    private void refreshAll() {
        // Local caches are cleared even when the server lacks the mod; only the resync request
        // depends on the channel.
        RaceRenderer.clear();
        CombatArtRenderer.clearVisuals();
        OriginDetails.clear();
        IconColor.clear();
        SkinRecovery.refresh(this.field_22787, true);
        if (this.field_22787.field_1769 != null) this.field_22787.field_1769.method_3279();
        if (ClientPlayNetworking.canSend(Grimwake.REQUEST)) GrimwakeClient.request("resync", "", "", false);
        say("Refreshed everything.");
    }

    @Override
    public void method_25394(class_332 d, int mouseX, int mouseY, float delta) {
        long now = class_156.method_658();
        // With menu motion off, intro jumps straight to 1; otherwise 110 units after opening it is
        // ease(0.5).
        intro = Performance.menuMotion() ? MenuDraw.ease((now - opened) / 220f) : 1f;
        d.method_25296(0, 0, field_22789, field_22790, MenuDraw.fade(MenuTheme.glass(112), intro),
                MenuDraw.fade(MenuTheme.glass(160), intro));
        class_4587 m = d.method_51448();
        // This push must match the pop at the end of render, since the translate slides all
        // content from 6 pixels down up to 0 as intro rises.
        m.method_22903();
        m.method_46416(0f, (1f - intro) * 6f, 0f);

        MenuDraw.panel(d, field_22793, x, y, w, h, MenuTheme.glass(238), true, intro);
        d.method_51427(new class_1799(class_1802.field_8255), x + 12, y + 8);
        text(d, "ANTI-LAG", x + 32, y + 9, accent());
        // The subtitle width leaves room for the CLOSE and toggle buttons that sit in the
        // top-right corner.
        text(d, trim("Only changes what you see. Gameplay stays the same.", w - 190), x + 32, y + 19, 0x9C958C);

        stats(d);

        int lx = x + 10, rx = x + 20 + col;
        int top = y + TOP;
        text(d, "VISUALS", lx + 2, top - 10, 0xFFFFFF);
        // The rule starts just past the heading text and runs to the end of the column, fading
        // along with the panel.
        d.method_25294(lx + 6 + field_22793.method_1727("VISUALS"), top - 6, lx + col, top - 5,
                MenuDraw.fade(0x66000000 | accent(), intro));
        text(d, "FIX & RECOVER", rx + 2, top - 10, 0xFFFFFF);
        d.method_25294(rx + 6 + field_22793.method_1727("FIX & RECOVER"), top - 6, rx + col, top - 5,
                MenuDraw.fade(0x66000000 | accent(), intro));

        // Widgets are drawn over the panel and headings, and before the description box.
        super.method_25394(d, mouseX, mouseY, delta);

        String info = "";
        boolean hovered = false;
        // The first hovered MenuButton in child order supplies the description.
        for (class_364 child : method_25396()) {
            if (child instanceof MenuButton b && b.method_49606()) {
                info = b.description;
                hovered = true;
                break;
            }
        }
        if (!hovered && !notice.isBlank() && now - noticeAt < 6000L) info = notice;
        if (info.isBlank()) info = Performance.enabled
                ? "Hover something to see what it does."
                : "Anti-Lag is off, everything is at full quality. Hover something to see what it does.";
        // The box starts at top + 136, so its frame at by - 4 sits just below the last
        // right-column button, which ends at top + 129.
        int by = top + 18 * 7 + 10;
        MenuDraw.panel(d, field_22793, rx, by - 4, col, y + h - 6 - (by - 4), MenuTheme.glass(hovered ? 128 : 85), false, intro);
        for (class_5481 line : field_22793.method_1728(MenuText.apply(info), col - 14)) {
            // Lines are 10 pixels apart and stop before passing the panel bottom, so long text is
            // cut off rather than overflowing.
            if (by > y + h - 16) break;
            d.method_35720(field_22793, line, rx + 8, by,
                    MenuDraw.text(hovered ? 0xE4DED6 : 0xB5AEA5, intro));
            by += 10;
        }
        m.method_22909();
    }

    /** The performance meter: client frame numbers, server tick numbers and what is loaded nearby. */
    private void stats(class_332 d) {
        // The 37-pixel panel holds three text rows at offsets 5, 15 and 25.
        int sx = x + 10, sy = y + 31, sw = w - 20;
        MenuDraw.panel(d, field_22793, sx, sy, sw, 37, MenuTheme.glass(144), false, intro);

        int fps = field_22787.method_47599();
        Performance.ServerReport report = Performance.server;
        // A report counts only for 5000 ms of wall-clock time after it arrives, so old server
        // numbers are neither shown nor coloured.
        boolean fresh = report != null && System.currentTimeMillis() - report.received() < 5000L;
        // Red under 30 FPS or over 50 ms per tick, gold under 55 FPS or over 35 ms per tick.
        int status = fps < 30 || (fresh && report.mspt() > 50) ? 0xE0605A
                : fps < 55 || (fresh && report.mspt() > 35) ? 0xE8C15A : 0x7FD6A4;
        MenuDraw.ellipse(d, sx + 10, sy + 9, 3.0, 3.0, MenuDraw.fade(0xff000000 | status, intro));

        // Frame time uses max(1, fps), so 0 FPS reads as 1000 ms instead of dividing by zero; 60
        // FPS gives 16.7.
        String client = "FPS " + fps
                + "   Frame " + fmt(1000f / Math.max(1, fps)) + " ms"
                + "   Forms " + Performance.formsDrawn + " (" + fmt(Performance.formMs) + " ms)"
                + "   Effects " + fmt(Performance.artMs) + " ms"
                + (Performance.reduced ? "   AUTO-REDUCED" : "");
        text(d, trim(client, sw - 24), sx + 18, sy + 5, 0xFFFFFF);

        String server;
        if (fresh) {
            // A tick time under 50 ms is treated as 50, so TPS never exceeds 20; 80 ms gives 12.5
            // TPS.
            float tps = Math.min(20, 1000f / Math.max(50, report.mspt()));
            int ping = ping();
            server = "Server " + fmt(report.mspt()) + " ms (" + fmt(tps) + " TPS)"
                    + "   Datapacks " + fmt(report.functionsMs()) + " ms"
                    + "   This mod " + fmt(report.grimwakeMs()) + " ms"
                    + (ping >= 0 ? "   Ping " + ping : "");
        } else {
            // Tells the player whether the server numbers are still on their way or cannot come at
            // all.
            server = ClientPlayNetworking.canSend(Grimwake.REQUEST)
                    ? "Getting server numbers..." : "No server numbers, this server doesn't have the mod.";
        }
        text(d, trim(server, sw - 24), sx + 18, sy + 15, 0xD8D2C9);

        if (fresh) {
            // Name the hotspots when the server reports any, otherwise show the plain counts.
            String world = report.top().isEmpty()
                    ? "Here: " + report.entities() + " entities, " + report.chunks() + " chunks loaded, " + report.players() + " players on"
                    : "Most here: " + String.join("  ", report.top()) + "  (" + report.entities() + " total)";
            text(d, trim(world, sw - 24), sx + 18, sy + 25, 0x9C958C);
        }
    }

    /**
     * Returns -1 when there is no handler, no player or no list entry, and the caller then leaves
     * the ping out.
     */
    private int ping() {
        class_634 handler = field_22787.method_1562();
        if (handler == null || field_22787.field_1724 == null) return -1;
        class_640 entry = handler.method_2871(field_22787.field_1724.method_5667());
        return entry == null ? -1 : entry.method_2959();
    }

    private static String fmt(float value) {
        // Values of 100 and above drop the decimal, so 123.4 gives "123" and 16.66 gives "16.7";
        // Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, value >= 100 ? "%.0f" : "%.1f", value);
    }

    private String trim(String text, int width) {
        // Negative widths from very narrow panels are clamped to 0.
        return field_22793.method_27523(text, Math.max(0, width));
    }

    private void text(class_332 d, String text, int tx, int ty, int color) {
        // Every label passes through MenuText and fades with intro, like the buttons.
        d.method_27535(field_22793, MenuText.apply(text), tx, ty, MenuDraw.text(color, intro));
    }
}
