package dev.prince.grimwake.lichdk;

import net.minecraft.class_3222;

/**
 * Enchantment slot cap: six while on the armor page, five otherwise.
 */
public final class LichEnchantCap {
    public static final int ARMOR = 6;
    public static final int DARKNESS = 5;
    public static final int OLD = 5;
    public static final int ARMOR_PAGE = 61;
    /**
     * This is a single static flag shared by every caller. begin must run before cap and text for
     * each apply, and the last value persists until the next begin.
     */
    static boolean armorPage;

    private LichEnchantCap() {}

    /** Remember whether the player is on the armor page for this apply. */
    public static void begin(class_3222 player) {
        // A null player or a missing li.page score counts as off the armor page.
        armorPage = player != null && LichDeathKnight.score(player, "li.page", -1) == ARMOR_PAGE;
    }

    public static int cap() {
        return armorPage ? ARMOR : DARKNESS;
    }

    /** Rewrites the slot count in labels while on the armor page. */
    public static String text(String s) {
        if (!armorPage || s == null) return s;
        if (s.startsWith("On: ") && s.endsWith(" / " + OLD)) {
            // For example, "On: 3 / 5" becomes "On: 3 / 6".
            return s.substring(0, s.length() - String.valueOf(OLD).length()) + ARMOR;
        }
        // For example, "5 ordinary slots…" becomes "6 ordinary slots…", keeping the rest of the
        // text.
        if (s.startsWith(OLD + " ordinary slots")) {
            return ARMOR + s.substring(String.valueOf(OLD).length());
        }
        if (s.startsWith(OLD + " are already on")) {
            return ARMOR + s.substring(String.valueOf(OLD).length());
        }
        // Any other label is returned unchanged unless it contains the "Up to 5 at once" phrase.
        return s.replace("Up to " + OLD + " at once", "Up to " + ARMOR + " at once");
    }

    public static boolean armorPageForTests() {
        return armorPage;
    }
}
