/*
 * Offers characters holding a Sculk or Eldritch origin a switch to cthulhu:child_of_cthulhu, and
 * performs the switch when they accept. Joining puts the player in DUE with a due tick. Every 20
 * ticks, tick() takes due players to autoOffer, which checks kind() and the player's CthulhuStore
 * record before show() opens a world menu and stores an Offer in OFFERS. Hover and click callbacks
 * rebuild the page or route to click(), and BECOME ends in become(). Nothing is scheduled or shown
 * until init() has registered the event handlers.
 */
package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OriginLedger;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.SculkGate;
import dev.prince.grimwake.SculkRitualMenus;
import dev.prince.grimwake.SculkSummonStats;
import dev.prince.grimwake.SummonCompanionStorage;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The one-way road from Sculk or Eldritch onto the {@code cthulhu:child_of_cthulhu} origin. Conversion is never
 * automatic; the character confirms it from a world menu that opens beside them.
 *
 * <p>
 * The offer is three buttons — BECOME · KEEP MY ORIGIN · ASK LATER — drawn on the shared menu surface the Sculk ritual
 * circles use. Declining stays until an administrator resends the offer; "ask later" re-asks up to three times, the
 * first shortly after joining. The old origin is kept in the Cthulhu record and the ledger records the change.
 */
public final class CthulhuMigration {
    private CthulhuMigration() {}
    /**
     * Maps player UUID to the server tick at which their join offer becomes due; an entry is added
     * on join and removed on disconnect, on server stop, or once tick() handles it.
     */
    private final static Map<UUID, Integer> DUE = new HashMap<>();
    /** Open offers, so a disconnect can close a world menu its player can no longer see. */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();

    /**
     * One open offer: hover is the key of the button under the cursor ("" for none), message is
     * the last failure text from become(), and page() reads both when it redraws.
     */
    private static final class Offer {
        final class_3222 p;
        WorldMenu menu;
        String hover = "", message = "";

        Offer(class_3222 p) {
            this.p = p;
        }
    }

    /** Ticks after joining before the first offer appears (five seconds). */
    private final static int DELAY = 100;
    /**
     * Cap on the record's asks counter: autoOffer stops asking at 3, and the page shows the count
     * as "n OF 3 ASKS".
     */
    private final static int MAX_ASKS = 3;

    private static final int INK = 0x9E040A12;

    /**
     * Bumped by show() and become() and cleared nowhere in this class, so unlike the two maps they
     * survive a server stop.
     */
    private static long converted, offered;


    /**
     * Counters of conversions that completed and offers sent, kept so a test harness can read them.
     */
    public static long convertedForTests() {return converted;}

    public static long offeredForTests() {return offered;}

    /** Whether this player currently has an offer menu open. */
    public static boolean offerOpen(class_3222 p) {
        // Offers are only stored after show() has set their menu, so o.menu is not null once the
        // lookup succeeds.
        Offer o = OFFERS.get(p.method_5667());
        return o != null && o.menu.isOpen();
    }

    public static void init() {
        // The due tick is the join tick plus DELAY, for example join at tick 1003 gives 1103; a
        // rejoin overwrites the older entry.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> DUE.put(h.field_14140.method_5667(), server.method_3780() + DELAY));
        // On disconnect both maps drop the player, and the world menu is closed only if it is
        // still open.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            DUE.remove(h.field_14140.method_5667());
            Offer removed = OFFERS.remove(h.field_14140.method_5667());
            if (removed != null && removed.menu != null && removed.menu.isOpen()) WorldMenus.closeNow(h.field_14140);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            DUE.clear();
            OFFERS.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(CthulhuMigration::tick);
    }

    private static void tick(MinecraftServer server) {
        // Due times are checked only on ticks divisible by 20, so an offer due at 1103 is actually
        // sent at tick 1120.
        if (DUE.isEmpty() || server.method_3780() % 20 != 0) return;
        var it = DUE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (server.method_3780() < e.getValue()) continue;
            class_3222 p = server.method_3760().method_14602(e.getKey());
            // The entry is removed through the iterator before the player is checked, so a player
            // who is missing or dead at that moment gets no join offer until they rejoin.
            it.remove();
            if (p != null && p.method_5805()) autoOffer(p);
        }
    }

    /** The origin kind this player could convert from. */
    public static String kind(class_3222 p) {
        // Returns "" when there is no character or it is unconfirmed, "sculk" when SculkGate
        // accepts the origin, and "eldritch" only for that exact origin string.
        CharacterStore.Character ch = CharacterStore.get(p.method_5682()).players.get(p.method_5667());
        if (ch == null || !ch.confirmed) return "";
        String o = ch.origin == null ? "" : ch.origin;
        if (SculkGate.origin(o)) return "sculk";
        if ("grimwake_reborn:eldritch".equals(o)) return "eldritch";
        return ""; // any other origin is never touched
    }

    /**
     * The join ask: bounded, and gone after it is declined or accepted; three times at most.
     */
    static void autoOffer(class_3222 p) {
        String kind = kind(p);
        if (kind.isEmpty()) return;
        CthulhuStore.P rec = CthulhuStore.get(p.method_5682()).p(p);
        // Declining or converting blocks every later automatic ask, and so does a third ask.
        if (rec.declined || rec.converted || rec.asks >= MAX_ASKS) return;
        // This return happens before asks is counted, so a blocked attempt does not use up one of
        // the three asks.
        if (offerOpen(p) || WorldMenus.has(p)) return; // a menu is already open for them
        // The ask is counted and stored before show(), so it counts even when openAt returns null.
        rec.asks++;
        CthulhuStore.get(p.method_5682()).method_80();
        show(p, kind);
    }

    /** The administrator's way to bring the offer back after a decline. */
    public static String resend(class_3222 p) {
        String kind = kind(p);
        if (kind.isEmpty()) return p.method_5820() + " is not a Sculk or Eldritch holder.";
        CthulhuStore.P rec = CthulhuStore.get(p.method_5682()).p(p);
        // Resetting asks to 1 counts the resent offer as the first of three. MAX_ASKS is not
        // checked here, and any world menu already open is closed first.
        rec.declined = false;
        rec.converted = false;
        rec.asks = 1;
        CthulhuStore.get(p.method_5682()).method_80();
        if (WorldMenus.has(p)) WorldMenus.closeNow(p);
        show(p, kind);
        return "Sent the offer to " + p.method_5820() + ". Nothing changes unless they press BECOME.";
    }

    /** Open the offer beside the player, using the shared world-menu surface's API, and build its page. */
    static void show(class_3222 p, String kind) {
        p.method_7353(class_2561.method_43470("The tide has changed. You may become Eldritch. Your Abyss and Growth " + "points carry over; an old charmed weapon can be turned into an enchanted book.").method_27692(class_124.field_1075), false);
        // Turns yaw into a flat forward vector: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0). The
        // menu is lifted by the pose height offset and placed 2.3 blocks along that vector.
        double yaw = Math.toRadians(p.method_36454());
        class_243 forward = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        WorldMenu menu = WorldMenus.openAt(p, p.method_19538()
                .method_1031(0, p.method_18381(class_4050.field_18076), 0)
                .method_1019(forward.method_1021(2.3)), p.method_36454(), 7);
        // With no menu, nothing is stored in OFFERS and offered is not counted.
        if (menu == null) return;
        Offer o = new Offer(p);
        o.menu = menu;
        OFFERS.put(p.method_5667(), o);
        offered++;
        // Hover only redraws when the hovered key changes. The sound plays on entering a button,
        // not on leaving one.
        menu.onClick(c -> click(o, c.button(), kind))
                .onHover((owner, key) -> {
                    String next = key == null ? "" : key;
                    if (!next.equals(o.hover)) {
                        o.hover = next;
                        if (!next.isEmpty()) p.method_17356(class_3417.field_26980, class_3419.field_15248, 0.25F, 1.6F);
                        page(o, kind);
                    }
                })
                .onClose(() -> OFFERS.remove(p.method_5667(), o))
                .clickSound(class_3417.field_26980, 0.65F)
                .hoverGrow(1);
        page(o, kind);
        p.method_17356(class_3417.field_14756, class_3419.field_15248, 0.6F, 0.7F);
    }

    /**
     * Builds literal text in the given RGB colour. The page uses it for every line of text.
     */
    private static class_2561 t(String s, int color) {return class_2561.method_43470(s).method_27694(x -> x.method_36139(color));}

    /** (Re)build the offer's page on its open menu. */
    private static void page(Offer o, String kind) {
        // Callbacks can arrive after the menu has closed, so a closed menu is left alone.
        if (o.menu == null || !o.menu.isOpen()) return;
        String from = kind.equals("sculk") ? "Sculk Sovereign" : "Eldritch";
        o.menu.page(m -> {
            // If the registry lookup yields class_1802.field_8162, a fixed substitute item is
            // shown instead.
            class_1792 item = class_7923.field_41178.method_10223(CthulhuOrigin.ICON);
            m.item("icon", new class_1799(item == class_1802.field_8162 ? class_1802.field_8209 : item),
                    -1.3, 0.95, -0.02, 0.5f).itemMode("gui");
            m.text("title", t("THE TIDE HAS CHANGED", 0xBFF7F2), 0.1, 0.95, 0, 0.3f).lineWidth(420);
            m.text("body", t(
                    "You may become Eldritch.\n" +
                            "Your Abyss and Growth points carry over.\n" +
                            "An old charmed weapon can be turned into a book.\n" +
                            "Nothing changes unless you press BECOME.", 0xCFE4EE), 0, 0.55, 0, 0.16f)
                    .lineWidth(420).background(INK);
            // The ask count is read from the store on each redraw, giving for example "NOW: SCULK
            // SOVEREIGN · 2 OF 3 ASKS".
            m.text("from", t("NOW: " + from.toUpperCase(Locale.ROOT) + "  ·  "
                    + CthulhuStore.get(o.p.method_5682()).p(o.p).asks + " OF " + MAX_ASKS + " ASKS", 0x8FB0C4), 0, 0.15, 0, 0.13f)
                    .lineWidth(420);
            String[] keys = {"become", "keep", "later"};
            String[] labels = {"BECOME", "KEEP MY ORIGIN", "ASK LATER"};
            int[] colors = {0xA7F5EE, 0xFFE3B0, 0xC3CCD6};
            for (int i = 0; i < 3; i++) {
                // The three buttons sit at x = -0.95, 0 and 0.95.
                double x = (i - 1) * 0.95;
                boolean hover = o.hover.equals(keys[i]);
                // Each button has its own plate, and its NBT carries the aspect and a hover flag,
                // so rebuilding the page is what shows the highlight.
                class_1799 plate = SculkRitualMenus.art(0, "plate", 0, null);
                class_2487 n = plate.method_7948();
                n.method_10548("aspect", 4.095238f);
                n.method_10556("hover", hover);
                m.item(keys[i] + "-plate", plate, x, -0.18, 0.03, 1).itemMode("gui").scale(0.86f, 0.21f, 0.02f);
                m.text(keys[i] + "-label", t(labels[i], hover ? 0xFFFFFF : colors[i]), x,
                        -0.205, -0.04, 0.15f).lineWidth(190);
                // The button id equals its key, which is the id that click() switches on.
                m.button(keys[i], keys[i], x, -0.18, -0.1, 0.65f, 0.21f).hover(keys[i] + "-plate");
            }
            // The message line appears only after a failed BECOME has set o.message.
            if (!o.message.isEmpty())
                m.text("message", t(o.message, 0xFFB5AC), 0, -0.55, -0.04, 0.14f)
                        .lineWidth(420).background(INK);
        });
    }

    private static void click(Offer o, String id, String kind) {
        class_3222 p = o.p;
        // Clicks from a player who is not alive are ignored.
        if (!p.method_5805()) return;
        switch (id) {
            case "become" -> {
                String r = become(p);
                // Success is detected by become()'s "Welcome" prefix. On failure the menu stays
                // open and shows the reason under the buttons.
                if (r.startsWith("Welcome")) {
                    WorldMenus.closeNow(p);
                    p.method_7353(class_2561.method_43470(r).method_27692(class_124.field_1075), false);
                } else {
                    o.message = r;
                    page(o, kind);
                }
            }
            case "keep" -> {
                // Declining is stored and stays until resend() clears it.
                CthulhuStore.get(p.method_5682()).p(p).declined = true;
                CthulhuStore.get(p.method_5682()).method_80();
                WorldMenus.close(p);
                p.method_7353(class_2561.method_43470("You keep your origin. Nothing was changed.").method_27692(class_124.field_1080), false);
            }
            case "later" -> {
                // Nothing is stored for "later", so the next ask comes from a future join while
                // asks is below 3.
                WorldMenus.close(p);
                p.method_7353(class_2561.method_43470("The tide will ask again.").method_27692(class_124.field_1080), false);
            }
        }
    }

    /** Perform the conversion; the returned text starts with "Welcome" on success. */
    public static String become(class_3222 p) {
        // The order matters: gather carry-over values, run the checks, store companions, run the
        // origin command, then rewrite the stores only if that command succeeded.
        MinecraftServer server = p.method_5682();
        CharacterStore store = CharacterStore.get(server);
        CharacterStore.Character ch = store.player(p.method_5667());
        // The old origin is captured before anything changes, for the ledger and for rec.from.
        String before = ch.origin == null ? "" : ch.origin;
        String kind = kind(p);
        if (kind.isEmpty()) return "There is nothing to change.";
        String cause = kind.equals("sculk") ? "migrate-sculk" : "migrate-eldritch";
        // Only Sculk holders gather values, so Eldritch converts carry 0 Abyss and 0 Growth. The
        // energy command result is clamped at 0, and any failure leaves 0.
        int energy = 0, points = 0;
        if (kind.equals("sculk")) {
            try {
                energy = Math.max(0, server.method_3734().method_44252(p.method_5671().method_9206(4).method_9217(), "resource get @s sculk_lord:energy"));
            } catch (RuntimeException ignored) {}
            try {
                // Growth is the sum of SculkSummonStats.points over slots 0, 1 and 2.
                for (int k = 0; k < 3; k++) points += SculkSummonStats.points(p, k);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        if (!OriginLedger.sameActor(p, p)) return "You can only choose your own origin.";
        if (OriginsCompat.unsettled()) return "The origin list is reloading. Try again in a moment.";
        if (kind.equals("sculk")) {
            try {
                // Companions are stored before the origin changes, and a failure here does not
                // stop the conversion.
                SummonCompanionStorage.get(server).store(p);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // Origins writes first: if it fails the character has not moved at all.
        int changed = 0;
        try {
            // With Origins disabled, changed is set to 1 and the conversion goes ahead without the
            // command.
            changed = !OriginsCompat.enabled() ? 1 : server.method_3734().method_44252(p.method_5671().method_9206(4).method_9217(), "origin set @s origins:origin cthulhu:child_of_cthulhu");
        } catch (RuntimeException | LinkageError ignored) {changed = 0;}
        // This return comes before any store is written, so a failed command leaves the character
        // as it was.
        if (changed <= 0) return "The change did not complete. Nothing was changed.";
        // The character is read again after the command.
        CharacterStore.Character after = store.player(p.method_5667());
        // Cancel any running combat art before the origin is rewritten.
        CombatArts.cancel(p, "");
        after.origin = "cthulhu:child_of_cthulhu";
        after.confirmed = true;
        after.wolfForm = false;
        after.nightForced = false;
        OriginLedger.changed(store, p.method_5667(), before, "cthulhu:child_of_cthulhu", cause, p.method_5820());
        OriginLedger.note(store, p.method_5667(), "cthulhu:child_of_cthulhu", "converted: " + energy + " Abyss, " + points + " Growth points carried", p.method_5820());
        store.method_80();
        CthulhuStore cs = CthulhuStore.get(server);
        CthulhuStore.P rec = cs.p(p);
        rec.converted = true;
        rec.from = before;
        // Abyss is capped at 800 (energy 950 gives 800), while Growth is added to the points
        // already held and tide is reset.
        rec.abyss = Math.min(800, energy);
        rec.points += points;
        rec.tide = 0;
        cs.method_80();
        // Failures while applying or refreshing are swallowed, since the stores are already saved.
        try {
            Grimwake.apply(p);
            CombatArts.status(p, true);
            Grimwake.refreshViewers(server);
        } catch (RuntimeException | LinkageError ignored) {}
        converted++;
        // The new state is sent after the stores are saved.
        CthulhuOrigin.sendState(p); // the client drops the old origin's HUD at once
        return "Welcome, child of the deep. " + energy + " Abyss and " + points + " Growth points came with you.";
    }
}
