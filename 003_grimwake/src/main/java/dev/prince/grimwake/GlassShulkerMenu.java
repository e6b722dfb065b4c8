/*
 * Builds a paged menu over a player's 40-item vault plus the 36 player inventory entries, with
 * what is visible driven by a seven-value property block. The server-side constructor takes the
 * owner, binds the vault kept in GlassShulkerStore and calls refresh() to fill in cooldowns,
 * target and damage. The client-side constructor reads the realm list from the buffer and starts
 * with a fresh container and property block. Button ids change tab and page, fire the barrage, set
 * the theme or open a gate, and every handled id ends in refresh(). register() must run first,
 * since construction passes TYPE to the base class.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2480;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3917;
import net.minecraft.class_3919;
import net.minecraft.class_7923;

public final class GlassShulkerMenu extends class_1703 {
    /**
     * Set only by register(); the private constructor passes it to super, so a menu built before
     * register() runs gets a null type.
     */
    public static class_3917<GlassShulkerMenu> TYPE;

    /**
     * Realm names for the gate tab; button id 100 + i picks realms.get(i), and paging on tab 2
     * counts four names per page.
     */
    public final List<String> realms;
    /**
     * Null on the client-side instance, which is why refresh, button handling and closing check it
     * first.
     */
    private final class_3222 owner;
    private final class_1263 vault;
    /**
     * Seven ints: 0 tab, 1 page, 2 theme, 3 barrage seconds, 4 shell seconds, 5 target id, 6
     * damage in tenths; the getters below read these indices.
     */
    private final class_3913 properties;

    public static void register() {
        TYPE = class_2378.method_10230(class_7923.field_41187,
            new class_2960("grimwake_reborn", "glass_reliquary"),
            new ExtendedScreenHandlerType<>(GlassShulkerMenu::new));
    }

    public GlassShulkerMenu(int sync, class_1661 inv, class_2540 buf) {
        // Client-side path: the vault and property block are fresh objects rather than stored
        // data, and refresh() does nothing here because owner is null.
        this(sync, inv, null, readRealms(buf), new class_1277(40), new class_3919(7));
    }

    public GlassShulkerMenu(int sync, class_1661 inv, class_3222 owner, List<String> realms) {
        // Server-side path: the vault is the player's persistent container from GlassShulkerStore,
        // so items placed in the menu go straight into stored memory; refresh() then fills indices
        // 2 to 6.
        this(sync, inv, owner, realms, GlassShulkerStore.get(owner.method_5682()).player(owner.method_5667()).vault, new class_3919(7));
        refresh();
    }

    private static List<String> readRealms(class_2540 buf) {
        int count = buf.method_10816();
        // Rejects counts outside 0 to 64 before reading any names; each name is read with the
        // limit 128.
        if (count < 0 || count > 64) throw new IllegalArgumentException("realm count");
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) result.add(buf.method_10800(128));
        return List.copyOf(result);
    }

    private GlassShulkerMenu(int sync, class_1661 inv, class_3222 owner, List<String> realms,
        class_1263 vault, class_3913 properties) {
        super(TYPE, sync);
        this.owner = owner;
        this.realms = List.copyOf(realms);
        this.vault = vault;
        this.properties = properties;
        method_17360(properties);
        for (int i = 0; i < 40; i++) {
            // Vault index i maps to page i / 20 and, within a page, to five columns by four rows;
            // e.g. i = 27 gives page 1, col 2, row 1, and the trailing arguments step by 20 per
            // column and row.
            int page = i / 20, col = i % 5, row = (i % 20) / 5;
            method_7621(new class_1735(vault, i, 94 + col * 20, 61 + row * 20) {
                @Override
                public boolean method_7682() {
                    // Shown only on tab 1 and on its own page, so both pages reuse the same
                    // coordinates.
                    return tab() == 1 && page() == page;
                }

                // Insertion also requires the entry to be shown; items that are not class_1747
                // pass the block check.
                @Override
                public boolean method_7680(class_1799 stack) {
                    // Shulker boxes may not be stored in the vault.
                    return method_7682()
                        && (!(stack.method_7909() instanceof class_1747 b) || !(b.method_7711() instanceof class_2480));
                }

                @Override
                public boolean method_7674(class_1657 p) {
                    return method_7682();
                }
            });
        }
        // Player indices 9 to 35 fill three rows and 0 to 8 a row below; they become menu indices
        // 40 to 75, the range quick move targets.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            method_7621(playerSlot(inv, col + (row + 1) * 9, 54 + col * 18, 160 + row * 18));
        for (int col = 0; col < 9; col++) method_7621(playerSlot(inv, col, 54 + col * 18, 218));
    }

    private class_1735 playerSlot(class_1661 inv, int index, int x, int y) {
        return new class_1735(inv, index, x, y) {
            @Override
            public boolean method_7682() {
                // Player entries share the vault's tab, so both appear and disappear together.
                return tab() == 1;
            }
        };
    }

    public int tab() {
        return properties.method_17390(0);
    }

    public int page() {
        return properties.method_17390(1);
    }

    public int theme() {
        // floorMod keeps the value a valid index into GlassShulker.COLORS even if the synced
        // number is negative or too large.
        return Math.floorMod(properties.method_17390(2), GlassShulker.COLORS.length);
    }

    public int barrageSeconds() {
        return properties.method_17390(3);
    }

    public int shellSeconds() {
        return properties.method_17390(4);
    }

    public int targetId() {
        return properties.method_17390(5);
    }

    public int damageTenths() {
        return properties.method_17390(6);
    }

    public void refresh() {
        if (owner == null) return;
        GlassShulkerStore.Memory m = GlassShulkerStore.get(owner.method_5682()).player(owner.method_5667());
        long now = owner.method_5682().method_30002().method_8510();
        properties.method_17391(2, m.theme);
        // Ticks left, rounded up to whole seconds and clamped to 0..600: 21 ticks gives (21 + 19)
        // / 20 = 2, and an elapsed cooldown gives 0.
        properties.method_17391(3, (int) Math.min(600, Math.max(0, (m.barrageAfter - now + 19) / 20)));
        properties.method_17391(4, GlassShulker.shellSeconds(owner));
        class_1309 t = GlassShulker.target(owner);
        // -1 marks that there is no current target.
        properties.method_17391(5, t == null ? -1 : t.method_5628());
        // Kept as rounded tenths: a damage of 3.25 is stored as 33.
        properties.method_17391(6, Math.round(GlassShulker.orbDamage(owner.field_7520) * 10));
        method_7623();
    }

    @Override
    public boolean method_7604(class_1657 p, int id) {
        // Only the server-side owner may press buttons, and only while method_7597 passes;
        // anything else is refused.
        if (owner == null || p != owner || !method_7597(p)) return false;
        if (id >= 0 && id <= 3) {
            properties.method_17391(0, id);
            // Changing tab always goes back to page 0.
            properties.method_17391(1, 0);
        } else if (id == 10 || id == 11) {
            // Last page index is 1 on tab 1 (two vault pages), (realms.size() - 1) / 4 on tab 2
            // (e.g. 9 realms gives 2) and 0 otherwise; id 10 steps back, 11 forward, clamped into
            // 0..max.
            int max = tab() == 1 ? 1 : tab() == 2 ? Math.max(0, (realms.size() - 1) / 4) : 0;
            properties.method_17391(1, Math.max(0, Math.min(max, page() + (id == 10 ? -1 : 1))));
        } else if (id == 20) {
            GlassShulker.message(owner, GlassShulker.barrage(owner));
        } else if (id >= 30 && id < 30 + GlassShulker.COLORS.length) {
            GlassShulkerStore store = GlassShulkerStore.get(owner.method_5682());
            // The theme index id - 30 is written to the store, method_80 is called on the store,
            // then the synced property and GlassShulker.recolor get the same index.
            store.player(owner.method_5667()).theme = id - 30;
            store.method_80();
            properties.method_17391(2, id - 30);
            GlassShulker.recolor(owner, id - 30);
        } else if (id >= 100 && id < 100 + realms.size()) {
            // Id 100 + i opens the gate for realms.get(i); the range check above keeps i inside
            // the list.
            GlassShulker.message(owner, GlassShulker.gate(owner, realms.get(id - 100)));
        } else return false;
        // Each handled id re-reads cooldowns, target and damage so the properties reflect the
        // press.
        refresh();
        return true;
    }

    @Override
    public boolean method_7597(class_1657 p) {
        // The client instance always passes; on the server the player must be the owner and both
        // GlassShulker.active and protectedByShell must hold.
        return owner == null || p == owner && GlassShulker.active(owner) && GlassShulker.protectedByShell(owner);
    }

    @Override
    public void method_7593(int slot, int button, class_1713 action, class_1657 p) {
        // On the server, all clicks are dropped once method_7597 fails.
        if (owner != null && !method_7597(p)) return;
        // Clicks on hidden entries are dropped; indices outside the list are passed on unchanged.
        if (slot >= 0 && slot < field_7761.size() && !((class_1735) field_7761.get(slot)).method_7682()) return;
        super.method_7593(slot, button, action, p);
    }

    @Override
    public class_1799 method_7601(class_1657 p, int index) {
        if (index < 0 || index >= field_7761.size() || !method_7597(p)) return class_1799.field_8037;
        class_1735 slot = (class_1735) field_7761.get(index);
        if (!slot.method_7682() || !slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677(), original = stack.method_7972();
        // Vault entries (index below 40) move into the player range 40..75; player entries move
        // only into the current vault page, e.g. page 1 targets 20..39.
        if (index < 40) {
            if (!method_7616(stack, 40, 76, true)) return class_1799.field_8037;
        } else if (!method_7616(stack, page() * 20, page() * 20 + 20, false)) return class_1799.field_8037;
        if (stack.method_7960()) slot.method_48931(class_1799.field_8037);
        else slot.method_7668();
        return original;
    }

    @Override
    public void method_7595(class_1657 p) {
        super.method_7595(p);
        // On the server, GlassShulker.close is notified after the base close has run.
        if (owner != null) GlassShulker.close(owner);
    }
}
