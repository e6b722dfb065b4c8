/*
 * Shows a floating menu in front of a player for one Orange Seal gift, identified by a token, and
 * keeps it in step with the gift record that HollowHarvestGift holds. open places the menu and
 * stores one Open entry per player in OPEN. It also wires the close and click handlers: each click
 * other than close goes through HollowHarvestGift.act and then redraws the menu through page. page
 * picks the choose-a-mode layout or the preview layout from the record's mode. A tick task,
 * registered once by initialize, closes any menu whose record is gone, whose owner fails
 * HollowHarvestGift.canUse, or whose expiry time has passed.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** World-space menu for choosing, rerolling and accepting an Orange Seal gift. */
public final class HollowHarvestGiftMenu {
    /**
     * menu is the displayed world menu, token selects the gift record it acts on, and expires is
     * the absolute world time at or after which the tick sweep closes the menu.
     */
    private record Open(WorldMenu menu, UUID token, long expires) {}
    /**
     * Keyed by player UUID, so each player has at most one tracked gift menu; open replaces the
     * entry and the menu's onClose handler removes it.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    private static boolean initialized;

    public static void initialize() {
        // Guard so the tick task is registered only once, however often initialize is called.
        if (initialized) return;
        initialized = true;
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The sweep runs only on ticks that are a multiple of 10, which is twice a second at
            // 20 ticks per second.
            if (server.method_3780() % 10 != 0) return;
            // Iterates over a copy because closeNow runs the onClose handler, which removes
            // entries from OPEN and would otherwise change the map mid-loop.
            for (Open open : List.copyOf(OPEN.values())) {
                class_3222 player = open.menu.owner();
                if (!open.menu.isOpen() || !HollowHarvestGift.canUse(player) || open.expires <= server.method_30002().method_8510()
                        || HollowHarvestGift.record(player, open.token) == null) open.menu.closeNow();
            }
        });
    }

    public static void open(class_3222 player, UUID token) {
        HollowHarvestGift.Record record = HollowHarvestGift.record(player, token);
        // With no record for this token, nothing opens and any other menus the player has stay
        // open.
        if (record == null) return;
        HollowHarvestWorldMenu.close(player.method_5667());
        HollowHarvestPumpkinControls.close(player);
        // The horizontal unit vector for the player's yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives
        // (-1, 0, 0); the menu is then placed 2.47 blocks along it and 2.2 blocks above the
        // player's position.
        class_243 forward = new class_243(-Math.sin(Math.toRadians(player.method_36454())), 0, Math.cos(Math.toRadians(player.method_36454())));
        WorldMenu menu = WorldMenus.openAt(player, player.method_19538().method_1019(forward.method_1021(2.47)).method_1031(0, 2.2, 0), player.method_36454(), 5);
        // The menu expires 1,200 ticks (60 seconds) after opening, measured on the same clock the
        // tick sweep compares against.
        Open state = new Open(menu, token, player.method_5682().method_30002().method_8510() + 1_200L);
        OPEN.put(player.method_5667(), state);
        // The two-argument remove deletes the entry only if it is still this state, so closing an
        // older menu cannot drop a newer one opened for the same player.
        menu.onClose(() -> OPEN.remove(player.method_5667(), state));
        menu.onClick(click -> {
            // Close is handled here without calling act, so the stored preview is left as it is.
            if (click.button().equals("close")) { menu.closeNow(); return; }
            String message = HollowHarvestGift.act(player, token, click.button());
            if (!message.isBlank()) player.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xFF9A32)), true);
            // act may have used up the record (for example by claiming it); in that case the menu
            // closes instead of redrawing.
            if (HollowHarvestGift.record(player, token) == null) { menu.closeNow(); return; }
            page(state, message);
        });
        page(state, "");
    }

    /**
     * Reads the record again on every call, so the layout shows the state after the latest act; a
     * blank message falls back to the default instruction text.
     */
    private static void page(Open open, String message) {
        class_3222 player = open.menu.owner();
        HollowHarvestGift.Record giftRecord = HollowHarvestGift.record(player, open.token);
        if (giftRecord == null) { open.menu.closeNow(); return; }
        open.menu.page(menu -> {
            HollowHarvestAbilityBookFrame.render(menu);
            HollowHarvestAbilityBookFrame.pageHeader(menu, "fate-gift", "THE ORANGE SEAL", message.isBlank() ? "Choose ONE mode. One FREE reroll before accepting." : message);
            // Mode 0 means no mode is chosen yet: only the tarot and fortune action buttons
            // appear. Any other mode shows the saved preview with result, warning, reroll and
            // claim slots.
            if (giftRecord.mode == 0) {
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-tarot", "tarot", 0, "Random Tarot", "One supported passive, borrowed until death. Replaces your previous borrowed card.", new class_1799(class_1802.field_8407));
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-fortune", "fortune", 1, "Fortune Wheel", "One weighted offering: prizes, luck or a brief curse. Does not change your origin.", new class_1799(class_1802.field_8397));
            } else {
                class_1792 icon = class_7923.field_41178.method_10223(new class_2960(giftRecord.icon));
                // The result and warning slots pass null instead of an action key, unlike the
                // slots that send act keys.
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-result", null, 0, giftRecord.title, giftRecord.detail, new class_1799(icon));
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-warning", null, 1, giftRecord.mode == 1 ? "Life-bound Tarot" : "One saved Offering", giftRecord.mode == 1 ? "Accepting replaces your previous borrowed passive, NOT your origin or run cards. No health fee." : "Accept exactly this Fortune result. Inventory space is checked before the scroll is consumed.", new class_1799(HollowHarvestGift.item()));
                // The reroll slot gets the reroll key only while rerolls is above 0; at 0 it shows
                // the spent text with a null key.
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-reroll", giftRecord.rerolls > 0 ? "reroll" : null, 2, giftRecord.rerolls > 0 ? "FREE Reroll: 1" : "Reroll spent", giftRecord.rerolls > 0 ? "Replace this preview once before accepting. Reopening never restores the reroll." : "The written preview is final and stays saved across reconnects.", new class_1799(class_1802.field_8073));
                HollowHarvestAbilityBookFrame.abilitySlot(menu, "gift-claim", "claim", 3, "Accept Gift", "Consume ONE scroll for ONE result. Copied seals cannot grant another reward.", new class_1799(class_1802.field_8449));
            }
            HollowHarvestAbilityBookFrame.navigation(menu, "close", "CLOSE / KEEP PREVIEW", -0.98, -1.205, 1.75f, 0.12f, 0.145f, 0xF9CC6E);
        });
        // Called after building the page so the redrawn contents are pushed out.
        open.menu.flush();
    }

    /**
     * Returns an empty list when the player has no tracked gift menu.
     */
    public static List<class_1297> partsForTests(class_3222 player) {
        Open open = OPEN.get(player.method_5667());
        return open == null ? List.of() : open.menu.entities();
    }

    public static class_1297 buttonForTests(class_3222 player, String key) {
        Open open = OPEN.get(player.method_5667());
        if (open == null) return null;
        Button button = open.menu.findButton(key);
        // Returns the first entity of the button that passes method_5805, or null if there is no
        // menu, no such button, or no matching entity.
        return button == null ? null : button.entities().stream().filter(class_1297::method_5805).findFirst().orElse(null);
    }

    private HollowHarvestGiftMenu() {}
}
