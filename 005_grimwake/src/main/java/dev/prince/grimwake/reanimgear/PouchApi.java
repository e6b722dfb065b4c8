/*
 * Keeps per-player screen state in a static map keyed by UUID, while the pieces themselves live in
 * PouchStore. Every view() and click() re-reads the store, so a selection pointing at a piece that
 * is gone is dropped rather than used. click() changes state and returns the message text; view()
 * packs store contents and state into an immutable View. Taking and salvaging go through
 * ReanimatorGear, material and loss lists through Salvage and ReanimatorPouchMenu. Deadlines are
 * world tick counts from now().
 */
package dev.prince.grimwake.reanimgear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/** The pouch screen's logic as plain calls, so tests can drive it too:
 * per-player selection, take-back and two-step salvage. The screen shows
 * what view() returns and sends button ids to click(). */
public final class PouchApi {
    private PouchApi() {}

    /** @param from where the piece came from ("" when unknown) */
    public record Piece(String pid, class_1799 stack, String from,
                        int damage, int max) {}

    /**
     * picked() matches pid strings against selected; selected is "" when nothing is chosen, and a
     * UUID string is never empty, so it then returns null.
     */
    public record View(List<Piece> pieces, String selected, boolean confirm,
                       int overflow, List<class_1799> salvage,
                       List<String> losses, String message, long fxUntil,
                       int capacity) {
        public Piece picked() {
            for (Piece piece : pieces) {
                if (piece.pid().equals(selected)) return piece;
            }
            return null;
        }
    }

    /**
     * selected and confirm hold piece ids; confirmUntil is the tick at which an armed salvage
     * lapses, and message is what click() last returned.
     */
    private static final class State {
        java.util.UUID selected;
        java.util.UUID confirm;     // armed two-step salvage of THIS piece
        long confirmUntil;
        long fxUntil;               // salvage effects shown until this tick
        String message = "";
    }

    /**
     * Shared by all players and cleared only when the server stops, so a later server in the same
     * process starts with no leftover selections.
     */
    private static final Map<java.util.UUID, State> STATE = new HashMap<>();
    private static boolean initialized;

    /**
     * The flag makes the stop listener register once, however often state() is called.
     */
    private static void init() {
        if (initialized) return;
        initialized = true;
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> STATE.clear());
    }

    private static State state(class_3222 player) {
        init();
        return STATE.computeIfAbsent(player.method_5667(), id -> new State());
    }

    /**
     * Reads time from the world server.method_30002() returns, the same one for every player, so
     * deadlines stay comparable across dimensions.
     */
    static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    /**
     * view() passes its own literal 27 rather than calling this, so the two must be changed
     * together.
     */
    public static int capacity() {
        return 27;
    }

    // ---- store queries -----------------------------------------------

    public static int count(MinecraftServer server, java.util.UUID owner) {
        // peek() never creates a bag, so asking about an unknown owner returns 0 and adds nothing.
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        return bag == null ? 0 : bag.items.size();
    }

    public static int waiting(MinecraftServer server, java.util.UUID owner) {
        // Counts the overflow list, not the items the screen lists.
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        return bag == null ? 0 : bag.overflow.size();
    }

    public static void drain(class_3222 player) {
        ReanimatorGear.drain(player.method_5682(), player.method_5667());
    }

    /**
     * Uses STATE.get rather than state(), so a player without state gets none created; fxUntil and
     * confirmUntil are left as they are.
     */
    public static void reset(class_3222 player) {
        State state = STATE.get(player.method_5667());
        if (state != null) {
            state.selected = null;
            state.confirm = null;
            state.message = "";
        }
    }

    // ---- the screen's view -------------------------------------------

    public static View view(class_3222 player) {
        State state = state(player);
        MinecraftServer server = player.method_5682();
        long now = now(player);
        PouchStore.Bag bag = PouchStore.get(server).peek(player.method_5667());
        ArrayList<Piece> pieces = new ArrayList<>();
        if (bag != null) {
            for (PouchStore.Entry entry : bag.items) {
                class_1799 copy = entry.stack();
                pieces.add(new Piece(entry.pid().toString(), copy, entry.from(),
                        copy.method_7919(), copy.method_7936()));
            }
        }
        // The selection is checked against the store on every view, so a piece taken by another
        // path stops being selected and disarms its salvage.
        PouchStore.Entry selectedEntry = state.selected == null ? null
                : PouchStore.get(server).find(player.method_5667(), state.selected);
        if (selectedEntry == null) {   // piece no longer in the pouch
            state.selected = null;
            state.confirm = null;
        }
        // An expired arm is cleared, and only the warning text (the "Salvage destroys" prefix
        // click() writes) is wiped; other messages stay.
        if (state.confirm != null && now >= state.confirmUntil) {
            state.confirm = null;
            if (state.message.startsWith("Salvage destroys")) state.message = "";
        }
        List<class_1799> mats = selectedEntry == null ? List.of()
                : Salvage.materials(server, selectedEntry.stack());
        List<String> lost = selectedEntry == null ? List.of()
                : ReanimatorPouchMenu.losses(selectedEntry.stack());
        // Example: armed at tick 1000 gives confirmUntil 1100, so a view at 1099 shows confirming
        // and one at 1100 does not.
        boolean confirming = selectedEntry != null && selectedEntry.pid().equals(state.confirm)
                && now < state.confirmUntil;
        return new View(List.copyOf(pieces),
                selectedEntry == null ? "" : selectedEntry.pid().toString(), confirming,
                bag == null ? 0 : bag.overflow.size(),
                List.copyOf(mats), List.copyOf(lost), state.message,
                state.fxUntil, 27);
    }

    // ---- the button id protocol ---------------------------------------

    public static String click(class_3222 player, String id) {
        // Accepts "close", "pick:<uuid>", "take" and "salvage"; any other id changes nothing and
        // returns the current message.
        State state = state(player);
        MinecraftServer server = player.method_5682();
        PouchStore store = PouchStore.get(server);
        long now = now(player);
        if (id.equals("close")) {
            reset(player);
            return "";
        }
        if (id.startsWith("pick:")) {
            java.util.UUID pieceId;
            // A malformed UUID leaves selection, arm and message untouched.
            try { pieceId = java.util.UUID.fromString(id.substring(5)); }
            catch (IllegalArgumentException ignored) { return state.message; }
            // Picking the selected piece again deselects it, and any pick disarms a pending
            // salvage.
            state.selected = pieceId.equals(state.selected) ? null : pieceId;
            state.confirm = null;
            state.message = "";
            if (state.selected != null && store.find(player.method_5667(), state.selected) == null) {
                state.selected = null;
                state.message = "That piece is no longer in the pouch.";
            } else if (state.selected != null) {
                player.method_17356(class_3417.field_34377,
                        class_3419.field_15248, 0.6f, 1.0f);   // selection sound
            }
            return state.message;
        }
        if (id.equals("take")) {
            PouchStore.Entry entry = state.selected == null ? null
                    : store.find(player.method_5667(), state.selected);
            if (entry == null) {
                state.selected = null;
                return state.message = "That piece is no longer in the pouch.";
            }
            // An empty result means nothing was taken, which gets the same not-in-pouch message.
            class_1799 taken = ReanimatorGear.take(player, entry.pid());
            state.selected = null;
            state.confirm = null;
            return state.message = taken.method_7960()
                    ? "That piece is no longer in the pouch."
                    : "Took back " + taken.method_7964().getString()
                    + ". Repair it at an anvil or a grindstone, or let Mending mend it.";
        }
        if (id.equals("salvage")) {
            PouchStore.Entry entry = state.selected == null ? null
                    : store.find(player.method_5667(), state.selected);
            if (entry == null) {
                state.selected = null;
                return state.message = "That piece is no longer in the pouch.";
            }
            class_1799 stack = entry.stack();
            List<class_1799> mats = Salvage.materials(server, stack);
            // Without materials the salvage is refused but the selection is kept, so the player
            // can still take the piece.
            if (mats.isEmpty()) {
                return state.message = "No known recipe for " + stack.method_7964().getString()
                        + ": take it back to repair it.";
            }
            List<String> lost = ReanimatorPouchMenu.losses(stack);
            // A confirm is needed only when something would be lost. The first click, or one after
            // the window, arms for 100 ticks (the 5 seconds the message names at 20 ticks per
            // second); e.g. armed at 500, a click at 550 salvages, while one at 600 re-arms.
            if (!lost.isEmpty() && (!entry.pid().equals(state.confirm)
                    || now >= state.confirmUntil)) {
                state.confirm = entry.pid();   // something would be lost: a second click confirms
                state.confirmUntil = now + 100;
                player.method_17356(class_3417.field_14624.comp_349(),
                        class_3419.field_15248, 0.6f, 0.7f);   // warning sound
                return state.message = "Salvage destroys " + String.join(", ", lost)
                        + ". Click CONFIRM SALVAGE within 5 seconds.";
            }
            // stack was read before salvaging, so its name is still available for the message once
            // the piece is gone.
            List<class_1799> got = ReanimatorGear.salvage(player, entry.pid());
            state.selected = null;
            state.confirm = null;
            // Effects are scheduled 30 ticks ahead only when salvage yielded something.
            if (!got.isEmpty()) state.fxUntil = now + 30;
            return state.message = got.isEmpty()
                    ? "That piece is no longer in the pouch."
                    : "Salvaged " + stack.method_7964().getString() + ": "
                    + ReanimatorPouchMenu.describe(got) + ".";
        }
        return state.message;
    }

    public static int openStandalone(class_3222 player) {
        return ReanimatorPouchMenu.command(player);
    }

    public static boolean standaloneOpen(class_3222 player) {
        return ReanimatorPouchMenu.isOpen(player);
    }

    public static void closeStandalone(class_3222 player) {
        ReanimatorPouchMenu.close(player);
    }

    /**
     * Reads STATE directly so that inspecting a player doesn't create state for them.
     */
    public static String stateForTests(class_3222 player) {
        State s = STATE.get(player.method_5667());
        return s == null ? "none" : "selected " + s.selected + ", confirm "
                + (s.confirm != null) + ", message " + s.message;
    }
}
