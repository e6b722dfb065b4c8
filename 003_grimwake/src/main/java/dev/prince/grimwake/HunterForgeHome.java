/*
 * Drives the home-forge menu: prepare records where the player stands and which block they face
 * when the home page opens, render draws cards from that record, and choose checks the record
 * again before claiming, relocating, linking or unlinking storage. SHOWN keeps each player's last
 * snapshot. PENDING keeps a proposed new home between the home page and the relocate page. A stale
 * view is rejected when the world, forge, dimension, target block or its block entity has changed
 * since the snapshot. Actions post a chat message and return to the home page, while navigation
 * choices only switch pages through the page score.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;
import dev.prince.grimwake.blacksmith.BlacksmithForge;
import dev.prince.grimwake.blacksmith.BlacksmithSortingNetwork;
import dev.prince.grimwake.blacksmith.BlacksmithState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class HunterForgeHome {
    /**
     * Page ids written into the ht.page score by navigate; page() reports whether an id is one of
     * these four.
     */
    public static final int HOME = -18, LINKS = -19, LINKS_MORE = -20, RELOCATE = -21;
    /**
     * Base for link choice ids: a link button's id is BASE + 80 + category index, so 29080 selects
     * category 0 and 29089 selects category 9.
     */
    private static final int BASE = 29000;
    /**
     * Holds the player's block position, the home forge and dimension copied from state at capture
     * time, the world id, and the faced block position with its block entity; the last two are
     * null when no block qualified.
     */
    private record Snapshot(class_2338 at, class_2338 forge, String dimension, String world, class_2338 target, class_2586 entity) {}
    /**
     * choose reads the snapshot shown to the player rather than the live world, so it acts only on
     * what was displayed.
     */
    private static final Map<UUID, Snapshot> SHOWN = new HashMap<>();
    /**
     * Holds a proposed new home until the move is confirmed; prepare and clear remove it, and
     * confirming removes it.
     */
    private static final Map<UUID, Snapshot> PENDING = new HashMap<>();
    private HunterForgeHome() {}
    public static boolean page(int page) { return Set.of(HOME, LINKS, LINKS_MORE, RELOCATE).contains(page); }
    public static void clear(UUID id) { SHOWN.remove(id); PENDING.remove(id); }
    public static void clear() { SHOWN.clear(); PENDING.clear(); }
    private static BlacksmithState.State state(class_3222 player) { return BlacksmithState.get(player).player(player.method_5667()); }
    /**
     * An unset forge or target prints as "Not established" rather than failing.
     */
    private static String position(class_2338 pos) { return pos == null ? "Not established" : pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260(); }
    public static String title(int page) { return page == HOME ? "HOME & SORTING" : page == RELOCATE ? "MOVE HOME FORGE" : "LINK STORAGE"; }
    /**
     * Only the home page takes a new snapshot, so the link and relocate pages use data from the
     * player's last visit to the home page.
     */
    public static void prepare(class_3222 player, int page) {
        if (page != HOME) return;
        BlacksmithState.State playerState = state(player);
        class_2338 target = null; class_2586 entity = null;
        // Looks up to 8.0 blocks along the player's view for the faced block.
        class_239 hitResult = player.method_5745(8.0D, 1.0F, false);
        // Only a block hit whose position passes the world's check becomes the target; otherwise
        // target and entity stay null, and the category cards render without buttons.
        if (hitResult instanceof class_3965 block && hitResult.method_17783() == class_239.class_240.field_1332 && player.method_51469().method_22340(block.method_17777())) {
            target = block.method_17777().method_10062(); entity = player.method_51469().method_8321(target);
        }
        // Copying forge and dimension now lets sameForge detect a home claimed or moved after this
        // page opened.
        SHOWN.put(player.method_5667(), new Snapshot(player.method_24515().method_10062(), playerState.forge,
                playerState.dimension, player.method_37908().method_27983().method_29177().toString(), target, entity));
        // Revisiting the home page discards an unconfirmed move, so the relocate page shows
        // "Expired location" and hides its confirm button.
        PENDING.remove(player.method_5667());
    }
    private static void card(class_2168 source, int slot, String title, String body, int choice) {
        // Lays slots out in three columns and two rows: slot 4 gives x = 350.5 + 1 × 423 = 773.5
        // and y = 212 + 1 × 347 = 559.
        double x = 350.5D + (slot % 3) * 423, y = 212 + (slot / 3) * 347;
        HunterBestiaryJournal.text(source, x, y, class_2561.method_43470(title), 0.24F, 220);
        HunterBestiaryJournal.text(source, x, y + 120, class_2561.method_43470(body), 0.18F, 215);
        // A negative choice draws an information-only card with no button.
        if (choice >= 0) { HunterBestiaryJournal.text(source, x, y + 270, class_2561.method_43470("Select \u25b6"), 0.21F, 180); HunterBestiaryJournal.button(source, x, y + 155, 390, 295, choice); }
    }
    public static void render(class_2168 source, int page) {
        class_3222 player = source.method_44023(); BlacksmithState.State playerState = state(player); Snapshot snapshot = SHOWN.get(player.method_5667());
        if (page == HOME) {
            // Choice ids drawn here must match the cases in choose; 29075 is not used.
            HunterForgeArtwork.card(source, 0, "ESTABLISH HOME", "Home: " + position(playerState.forge) + "\nNew: " + position(snapshot == null ? null : snapshot.at()), 29, null, 29070, "Review");
            HunterForgeArtwork.card(source, 1, "LINK STORAGE", snapshot != null && snapshot.target() != null ?
                    "Target: " + position(snapshot.target()) + "\nLoaded, unlocked storage only" : "Face a chest, then open\nHome & Sorting", 30, null, 29071, "Select");
            HunterForgeArtwork.card(source, 2, "UNLINK STORAGE", "Only the shown target\nItems and name kept\nLinks: " + playerState.links.size() + " / 512",
                    0, class_1802.field_23983, 29072, "Select");
            HunterForgeArtwork.card(source, 3, "ASSIGN FLOOR", "Owned copper within 8\nSort here \u00b7 shared stash", 0, class_1802.field_27022, 29073, "Select");
            HunterForgeArtwork.card(source, 4, "CLEAR FLOOR", "Return to follow / roam\nQueued items stay safe", 0, class_1802.field_8153, 29074, "Select");
            HunterForgeArtwork.card(source, 5, "STEWARD CONTROLS", "Build / rest / restore / recall\nField Supplies sorting", 0, class_1802.field_17519, 29076, "Select");
        } else if (page == RELOCATE) {
            Snapshot pending = PENDING.get(player.method_5667());
            card(source, 0, "CURRENT HOME", position(playerState.forge), -1);
            card(source, 1, "PROPOSED HOME", pending == null ? "Expired location" : position(pending.at()), -1);
            // The confirm button exists only while a proposal is pending.
            card(source, 2, "CONFIRM MOVE", "Clears old storage links only\nStash and chest items stay intact\nRelink storage at the new home", pending == null ? -1 : 29091);
            card(source, 3, "CANCEL", "Keep the current home\nKeep every existing storage link", 29092);
            card(source, 4, "NETWORK RANGE", "256 blocks horizontally\n256 blocks vertically\nLoaded permitted storage only", -1);
            card(source, 5, "SAFE STORAGE", "No force-loaded chunks\nNo remote chest access\nNo copied inventory", -1);
        } else {
            // LINKS shows ORDER entries 0 to 4; any other page reaching this branch shows entries
            // 5 to 9.
            int offset = page == LINKS ? 0 : 5;
            for (int i = 0; i < 5; i++) { String category = BlacksmithChestCategories.ORDER.get(offset + i);
                HunterForgeArtwork.category(source, i, BlacksmithChestCategories.title(category).toUpperCase(Locale.ROOT), "Target: " + (snapshot == null ? "Unavailable" : position(snapshot.target())) + "\n" +
                    (category.equals("uncategorized") ? "Shared-stash input" : "Sorting destination"), category, snapshot != null && snapshot.target() != null ? 29080 + offset + i : -1); }
            HunterForgeArtwork.card(source, 5, page == LINKS ? "MORE CATEGORIES" : "FIRST CATEGORIES", "Only the shown chest\nName and items kept", 0, class_1802.field_8107, 29090, "Next");
        }
    }
    /**
     * Fails on a null snapshot, and when the world, home forge or dimension differs from the
     * snapshot.
     */
    private static boolean sameForge(class_3222 player, Snapshot snapshot) {
        BlacksmithState.State playerState = state(player);
        return snapshot != null && snapshot.world().equals(player.method_37908().method_27983().method_29177().toString()) && Objects.equals(snapshot.forge(), playerState.forge) && snapshot.dimension().equals(playerState.dimension);
    }
    /**
     * The target must still pass the world's position check and hold the identical block entity
     * instance (==), so a replaced chest at the same spot fails; BlacksmithForge.destination must
     * also accept it.
     */
    private static boolean sameTarget(class_3222 player, Snapshot snapshot) {
        return sameForge(player, snapshot) && snapshot.target() != null && snapshot.entity() != null
                && player.method_51469().method_22340(snapshot.target()) && player.method_51469().method_8321(snapshot.target()) == snapshot.entity()
                && BlacksmithForge.destination(player, snapshot.target()) != null;
    }
    /**
     * Returns 0 without switching pages when the ht.page objective is missing.
     */
    private static int navigate(class_2168 source, int page) {
        class_3222 player = source.method_44023(); class_266 objective = player.method_7327().method_1165("ht.page");
        if (objective == null) return 0; player.method_7327().method_1180(player.method_5820(), objective).method_1128(page);
        return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
    }
    public static int choose(class_2168 source, int page, int choice) {
        class_3222 player = source.method_44023(); Snapshot snapshot = SHOWN.get(player.method_5667()); String message = null;
        if (page == HOME) switch (choice) {
            case 29070 -> {
                // Rejects the choice when the forge changed, the recorded spot fails the 8.0
                // distance check against the player's position, or BlacksmithForge.allowed refuses
                // it.
                if (snapshot == null || !sameForge(player, snapshot) || !snapshot.at().method_19769(player.method_19538(), 8.0D)
                        || !BlacksmithForge.allowed(player, snapshot.at())) { message = "Your home location changed or is protected. Review it again."; break; }
                // The same position in the same dimension needs no claim, so the links stay
                // untouched.
                if (Objects.equals(snapshot.at(), state(player).forge) && state(player).dimension.equals(player.method_37908().method_27983().method_29177().toString())) { message = "This is already your home forge; all storage links were kept."; break; }
                // An existing home is never replaced directly; the snapshot waits in PENDING for
                // confirmation on the relocate page.
                if (state(player).forge != null) { PENDING.put(player.method_5667(), snapshot); return navigate(source, RELOCATE); }
                message = BlacksmithForge.claim(player, snapshot.at());
            }
            // Checks the target before opening the link pages, and each link choice checks it
            // again.
            case 29071 -> { if (!sameTarget(player, snapshot)) { message = "Face an unlocked chest or barrel inside your home forge, then reopen Home & Sorting."; break; } return navigate(source, LINKS); }
            case 29072 -> { if (!sameTarget(player, snapshot)) { message = "The shown storage changed, is protected or unavailable. Nothing was unlinked."; break; } message = BlacksmithForge.unlink(player, snapshot.target()); }
            case 29073 -> message = BlacksmithSortingNetwork.assignStation(player);
            case 29074 -> message = BlacksmithSortingNetwork.clearStation(player);
            case 29076 -> { return navigate(source, -13); }
            default -> { return 0; }
        } else if (page == RELOCATE) {
            if (choice == 29092) return navigate(source, HOME);
            if (choice != 29091) return 0;
            // Removing before validating means a failed confirm cannot be retried without
            // reviewing the home again.
            Snapshot pending = PENDING.remove(player.method_5667());
            // Repeats the checks because the player may have moved, or the forge may have changed,
            // while the confirm page was open.
            message = pending != null && sameForge(player, pending) && pending.at().method_19769(player.method_19538(), 8.0D)
                    ? BlacksmithForge.claim(player, pending.at()) : "The proposed home changed. Nothing was moved.";
        } else if (page == LINKS || page == LINKS_MORE) {
            if (choice == 29090) return navigate(source, page == LINKS ? LINKS_MORE : LINKS);
            // Example: choice 29087 on LINKS_MORE gives index 7, inside 5 to 9, so ORDER entry 7
            // is linked; on LINKS the same choice is out of range and returns 0.
            int index = choice - BASE - 80, offset = page == LINKS ? 0 : 5;
            if (index < offset || index >= offset + 5) return 0;
            message = !sameTarget(player, snapshot) ? "The displayed storage changed or is unavailable. Nothing was linked." : BlacksmithForge.link(player,
                    snapshot.target(), BlacksmithChestCategories.ORDER.get(index));
        } else return 0;
        // Each action that reaches this point reports its outcome in chat before the menu returns
        // to the home page.
        player.method_7353(class_2561.method_43470(message), false);
        return navigate(source, HOME);
    }
}
