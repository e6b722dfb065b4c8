package dev.prince.grimwake.lichmenu;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Grimwake's link to the external Death Knights mod: the Lich's three forms
 * (unholy / blood / frost). The chosen form is carried as a mark on the Living
 * Armor shell while it is bound and on Her Darkness while she carries it; any
 * other piece that still bears a mark loses it.
 */
public final class LichMenuDk {

    private LichMenuDk() {}

    /**
     * Indexed by form: 0 unholy, 1 blood, 2 frost. attr() resolves these and yields null when the
     * attribute is not registered.
     */
    public static final class_2960[] ATTR = {
            new class_2960("eternal_attributes", "unholy"),
            new class_2960("eternal_attributes", "blood"),
            new class_2960("spell_power", "frost")
    };

    /** Our mark on a piece we own: the form it carries. Absent = not ours. */
    public static final String TAG = "GwDkPower";

    /** The equipment slot the mark was written for; the bonus only applies in that slot. */
    public static final String SLOT_TAG = "GwDkSlot";

    /**
     * Each piece worn in the slot it was marked for adds 0.2 under OP. A bound shell plus Her
     * Darkness in SLOTS[4], both carrying the same form, give 0.2 + 0.2 = 0.4.
     */
    public static final double PER_PIECE = 0.2;
    public static final class_1322.class_1323 OP = class_1322.class_1323.field_6330;

    /**
     * Parallel to SLOT_ID by index. Index 4 is the slot Her Darkness is marked for, and
     * attributes() names that modifier "Her Darkness".
     */
    static final class_1304[] SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166, class_1304.field_6173};
    /**
     * One fixed id per slot, so each slot contributes at most one modifier. bonusForTests finds
     * them by these ids.
     */
    static final UUID[] SLOT_ID = {
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e21"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e22"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e23"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e24"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e25")};

    /** Modifier ids no longer issued; any left on a player are removed on every sweep. */
    static final UUID[] OLD = {
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e01"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e02"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e03"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e11"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e12"),
            UUID.fromString("6c1f2d4e-9a3b-4c51-8e27-1d0a5b7c3e13")};

    /** Cached result of the mod check. */
    private static Boolean loaded;
    /**
     * When set, this overrides the cached mod check. Null means the real check is used.
     */
    static Boolean forced;

    /** Is Death Knights installed at all? Checked once and cached; tests may force the answer. */
    public static boolean loaded() {
        if (forced != null) return forced;
        if (loaded == null) loaded = FabricLoader.getInstance().isModLoaded("death_knights");
        return loaded;
    }

    /** The form she has claimed for THIS grimoire mode - 0 unholy / 1 blood / 2 frost. */
    public static int selected(class_3222 player) {
        // li.theme wraps with floorMod, so a negative score still picks a mode in 0..5.
        int mode = LichMenuPalette.mode(LichMenu.score(player, "li.theme"));
        int kind = LichMenuStore.get(player.method_5682()).of(player.method_5667()).dk[mode];
        // A stored value outside 0..2 counts as unclaimed and falls back to the mode's default.
        return kind >= 0 && kind <= 2 ? kind : LichMenuPalette.DK_DEFAULT[mode];
    }

    /** Claim a form. Stored per grimoire mode.
     *  Refused when Death Knights is absent or the form is out of range. */
    public static boolean choose(class_3222 player, int kind) {
        if (!loaded() || kind < 0 || kind > 2) return false;
        LichMenuStore store = LichMenuStore.get(player.method_5682());
        int mode = LichMenuPalette.mode(LichMenu.score(player, "li.theme"));
        store.of(player.method_5667()).dk[mode] = kind;
        store.method_80();
        // Marks are refreshed at once rather than at the next one-second sweep.
        apply(player);
        return true;
    }

    /** Is the Living Armor bound to her, and is she alive? */
    static boolean bound(class_3222 player) {
        // Bound only when la.init is 1 and la.state is 0, and she is alive.
        return LichMenu.score(player, "la.init") == 1
                && LichMenu.score(player, "la.state") == 0
                && player.method_5805();
    }

    static void tick(MinecraftServer server) {
        // once a second, refresh every player's marks
        if (server.method_3780() % 20 != 7) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            // A failure for one player is logged at debug level and does not stop the sweep for
            // the others.
            try {
                apply(player);
            } catch (RuntimeException e) {
                LichMenu.LOG.debug("Living Armor powers for {} failed", player.method_5820(), e);
            }
        }
    }

    /** Is this stack the Living Armor shell? */
    public static boolean shell(class_1799 stack) {
        // An empty stack counts as having no tag.
        class_2487 tag = stack.method_7960() ? null : stack.method_7969();
        return tag != null && tag.method_10577("SinnerShell");
    }

    /** Is this Her Darkness, and is it hers? */
    public static boolean hers(class_1799 stack, class_3222 player) {
        class_2487 tag = stack.method_7960() ? null : stack.method_7969();
        return tag != null && tag.method_10577("HerDarkness")
                && tag.method_25928("DarkOwner") && tag.method_25926("DarkOwner").equals(player.method_5667());
    }

    /** The form this stack is marked with, or -1. */
    public static int mark(class_1799 stack) {
        class_2487 tag = stack.method_7960() ? null : stack.method_7969();
        return tag != null && tag.method_10573(TAG, 99) ? tag.method_10571(TAG) : -1;
    }

    /**
     * Writes a mark, or strips it when power is negative. The form and slot are always written
     * together.
     */
    static void mark(class_1799 stack, int power, class_1304 slot) {
        if (stack.method_7960()) return;
        class_2487 tag = stack.method_7969();
        if (power < 0) {
            if (tag != null && (tag.method_10545(TAG) || tag.method_10545(SLOT_TAG))) {
                tag.method_10551(TAG); tag.method_10551(SLOT_TAG);
                // Removing both keys can leave an empty compound. Dropping it leaves the stack
                // with no tag at all.
                if (tag.method_33133()) stack.method_7980(null);   // drop the emptied tag
            }
            return;
        }
        // already marked with this form for this slot
        if (tag != null && tag.method_10573(TAG, 99) && tag.method_10571(TAG) == power
                && slot.method_5923().equals(tag.method_10558(SLOT_TAG))) return;
        // Gets the stack's tag, creating one if it has none.
        tag = stack.method_7948();
        // Stored as a byte. Forms 0..2 fit.
        tag.method_10567(TAG, (byte) power);
        tag.method_10582(SLOT_TAG, slot.method_5923());
    }

    public static void apply(class_3222 player) {
        // The form applies only when Death Knights is loaded, li.started is 1 and she is eligible.
        // Otherwise every mark is stripped.
        boolean lich = loaded() && LichMenu.score(player, "li.started") == 1 && LichMenu.eligible(player);
        int want = lich ? selected(player) : -1;
        int armour = lich && bound(player) ? want : -1;   // the armour only carries the form while bound

        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.field_7548.size(); i++) {
            class_1799 stack = inv.field_7548.get(i);
            // The armour list index maps to its armour slot, and the shell's mark records that
            // slot.
            class_1304 slot = class_1304.method_20234(class_1304.class_1305.field_6178, i);
            if (shell(stack)) mark(stack, armour, slot);                 // the shell, stripped when not bound
            else if (mark(stack) >= 0) mark(stack, -1, slot);            // any other marked piece loses its mark
        }
        // Her Darkness carries the form anywhere in the main inventory or offhand
        for (List<class_1799> list : List.of(inv.field_7547, inv.field_7544)) {
            for (class_1799 stack : list) {
                // Her Darkness keeps the form even when the armour is unbound. Its bonus still
                // counts only while it sits in SLOTS[4].
                if (hers(stack, player)) mark(stack, want, class_1304.field_6173);
                else if (mark(stack) >= 0) mark(stack, -1, class_1304.field_6173);
            }
        }

        // remove any modifiers still held under the old ids
        for (int kind = 0; kind < 3; kind++) {
            class_1320 attribute = attr(kind);
            if (attribute == null) continue;   // attribute not registered
            class_1324 inst = player.method_5996(attribute);
            if (inst == null) continue;
            for (UUID id : OLD) if (inst.method_6199(id) != null) inst.method_6200(id);
        }
    }

    static class_1320 attr(int kind) {
        // Out-of-range kinds give null without touching the registry.
        return kind < 0 || kind > 2 ? null : class_7923.field_41190.method_10223(ATTR[kind]);
    }

    /**
     * Adds the form's attribute modifier to a marked stack's modifiers, but only
     * for the slot it was marked for.
     */
    public static Multimap<class_1320, class_1322> attributes(class_1799 stack, class_1304 slot, Multimap<class_1320, class_1322> original) {
        if (stack == null || slot == null) return original;
        class_2487 tag = stack.method_7969();
        // The bonus is withheld unless the stack carries a mark and is worn in the slot that mark
        // names.
        if (tag == null || !tag.method_10573(TAG, 99) || !slot.method_5923().equals(tag.method_10558(SLOT_TAG))) return original;

        int si = -1;
        // Slots outside SLOTS leave the modifiers unchanged.
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i] == slot) si = i;
        class_1320 attribute = attr(tag.method_10571(TAG));
        if (si < 0 || attribute == null) return original;

        // Works on a copy, so the caller's multimap is never altered.
        Multimap<class_1320, class_1322> map = LinkedListMultimap.create(original);
        map.put(attribute, new class_1322(SLOT_ID[si],
                (si == 4 ? "Her Darkness " : "Living Armor ") + LichMenuPalette.DK_NAME[tag.method_10571(TAG)], PER_PIECE, OP));
        return map;
    }

    // test helpers
    public static double[] bonusForTests(class_3222 player) {
        // four per form (unholy, blood, frost): sum of our modifiers, their count, base value, total value; -1 if absent
        double[] out = new double[12];
        for (int kind = 0; kind < 3; kind++) {
            class_1320 attribute = attr(kind);
            class_1324 inst = attribute == null ? null : player.method_5996(attribute);
            if (inst == null) { out[kind * 4] = out[kind * 4 + 1] = out[kind * 4 + 2] = out[kind * 4 + 3] = -1; continue; }
            for (UUID id : SLOT_ID) {
                class_1322 modifier = inst.method_6199(id);
                if (modifier != null) { out[kind * 4] += modifier.method_6186(); out[kind * 4 + 1]++; }
            }
            out[kind * 4 + 2] = inst.method_6194();
            out[kind * 4 + 3] = inst.method_6201();
        }
        return out;
    }

    /**
     * Counts the OLD-id modifiers still present. It should read 0 after apply().
     */
    public static int oldForTests(class_3222 player) {
        int count = 0;
        for (int kind = 0; kind < 3; kind++) {
            class_1320 attribute = attr(kind);
            class_1324 inst = attribute == null ? null : player.method_5996(attribute);
            if (inst == null) continue;
            for (UUID id : OLD) if (inst.method_6199(id) != null) count++;
        }
        return count;
    }

    /**
     * Passing null restores the real mod check.
     */
    public static void forceLoadedForTests(Boolean value) { forced = value; }
}
