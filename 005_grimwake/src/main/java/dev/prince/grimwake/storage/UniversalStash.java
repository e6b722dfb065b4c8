/*
 * Decides whether a player falls back to the generic origin-ability stash, and routes an open
 * request to the right handler. primary reads the origin id through OriginsCompat.
 * externalSelected calls an id external only when it is not in MENUS, is not one of the two
 * special ids, and is not listed in Catalog.localDefinitions. active combines live, the
 * CharacterStore pause and confirmation state, and Capacity. prepare passes TAG to method_5738 and
 * then, on some branches, to method_5780; fallback later reads that TAG. openKey sends MENUS
 * origins to their function, the Cthulhu origin to its board, and every other origin to
 * OriginAbilityStorage.open.
 */
package dev.prince.grimwake.storage;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.OriginsCompat;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Owns the generic origin-ability stash lifecycle and its binding away from
 * custom stash owners.
 */
public final class UniversalStash {
    /**
     * fallback requires method_5752() to contain this marker, so it depends on what the last
     * prepare call did with it.
     */
    public static final String TAG = "grimwake.storage.external";
    /**
     * Maps an origin id to the function name that openKey runs as a "function" command, and
     * several ids share one target. Ids listed here are never external in externalSelected.
     * Map.ofEntries builds an unmodifiable map and throws at class initialization on a duplicate
     * key.
     */
    private static final Map<String, String> MENUS = Map.ofEntries(
            Map.entry("basic_origins:vampire_initiate", "basic_origins:vmenu/toggle"),
            Map.entry("royal_origins:hex_initiate", "royal_origins:menu/open"),
            Map.entry("hunter:hunter", "hunter:menu/open"),
            Map.entry("royal_origins:sculk_initiate", "sculk_system:menu/open"),
            Map.entry("basic_origins:goblin", "lootgoblin:menu/open"),
            Map.entry("candleborn:candleborn", "royal_origins:menu/open"), Map.entry("basic_origins:skyborn", "basic_origins:smenu/toggle"),
            Map.entry("artificer:artificer", "artificer:ui/open"), Map.entry("royal_origins:beelzebub", "royal_origins:menu/open"),
            Map.entry("giant:giant", "royal_origins:menu/open"), Map.entry("hoarder:hoarder", "hoarder:ui/open"),
            Map.entry("frankenstein:reanimator_initiate", "frankenstein:menu/open"), Map.entry("lich:lich", "lich:menu/open"),
            Map.entry("basic_origins:vampire", "basic_origins:vmenu/toggle"), Map.entry("frankenstein:reanimator", "frankenstein:menu/open"),
            Map.entry("hex_enchanter:hex_enchanter", "royal_origins:menu/open"), Map.entry("royal_origins:apiarch", "royal_origins:menu/open"),
            Map.entry("royal_origins:broodmother", "royal_origins:menu/open"), Map.entry("sculk_lord:sculk_sovereign", "sculk_system:menu/open"),
            Map.entry("sculk_lord:sculk_sovereign_lore_both", "sculk_system:menu/open"),
            Map.entry("sculk_lord:sculk_sovereign_lore_feast", "sculk_system:menu/open"),
            Map.entry("sculk_lord:sculk_sovereign_lore_guardian", "sculk_system:menu/open"),
            Map.entry("fortune_seeker:fortune_seeker", "fortune_seeker:ui/open"));

    private UniversalStash() {
    }

    /**
     * True only when the player and method_5682() are non-null, and looking up method_5667()
     * through method_3760() returns this same instance. An object no longer registered under its
     * id therefore fails. method_5805() must also hold, while method_31481() and method_7325()
     * must not.
     */
    private static boolean live(class_3222 player) {
        return player != null && player.method_5682() != null
                && player.method_5682().method_3760().method_14602(player.method_5667()) == player
                && player.method_5805() && !player.method_31481() && !player.method_7325();
    }

    /**
     * Resolves the origin on the origins:origin layer by calling ModComponents.ORIGIN.get,
     * OriginLayers.getLayer and getOrigin reflectively. Disabled compat, a null layer or origin,
     * the id origins:empty, or any reflective or runtime exception all give "", so callers only
     * need an isBlank check.
     */
    public static String primary(class_3222 player) {
        if (!OriginsCompat.enabled())
            return "";
        try {
            Object component = OriginsCompat.call(Class.forName("io.github.apace100.origins.registry.ModComponents")
                    .getField("ORIGIN").get(null), "get", player);
            Object layer = OriginsCompat.call(Class.forName("io.github.apace100.origins.origin.OriginLayers"), "getLayer",
                    new class_2960("origins", "origin"));
            if (layer == null)
                return "";
            Object originObj = OriginsCompat.call(component, "getOrigin", layer);
            if (originObj == null)
                return "";
            String id = OriginsCompat.call(originObj, "getIdentifier").toString();
            return id.equals("origins:empty") ? "" : id;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * An id counts as external only if it is non-blank and is not served by MENUS, the Cthulhu
     * board or hollow_harvest. Catalog.localDefinitions must also be loaded and name no origin
     * with that id. While localDefinitions is null, nothing is external.
     */
    public static boolean externalSelected(class_3222 player) {
        if (!live(player))
            return false;
        String id = primary(player);
        if (id.isBlank())
            return false;
        if (MENUS.containsKey(id) || id.equals("cthulhu:child_of_cthulhu")
                || id.equals("hollow_harvest:hollow_harvest"))
            return false;
        // Read once so the null check and the stream see the same reference.
        Catalog.Definitions localDefinitions = Catalog.localDefinitions;
        return localDefinitions != null
                && localDefinitions.origins().stream().noneMatch(origin -> origin.id().equals(id));
    }

    public static boolean confirmed(class_3222 player, boolean originConfirmed) {
        return originConfirmed || externalSelected(player);
    }

    /**
     * The player must be live, the character unpaused, and Capacity.originDisabled false. With
     * compat on, a blank Origins id also rejects. After that, either the stored confirmation or an
     * external origin is enough.
     */
    public static boolean active(class_3222 player) {
        if (!live(player))
            return false;
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        if (character.paused || Capacity.originDisabled(player))
            return false;
        if (OriginsCompat.enabled() && primary(player).isBlank())
            return false;
        return character.confirmed || externalSelected(player);
    }

    /**
     * Returns false for a null or inactive player and true otherwise. TAG goes to method_5738
     * before any check, so an inactive player never reaches method_5780.
     */
    public static boolean prepare(class_3222 player) {
        if (player == null)
            return false;
        player.method_5738(TAG);
        if (!active(player))
            return false;
        if (externalSelected(player)) {
            player.method_5780(TAG);
            return true;
        }
        // A predicate result of 1 returns before the final TAG step.
        if (player.method_5682().method_3734().method_44252(player.method_5671().method_9206(4).method_9217(),
                "execute if predicate grimwake:inventory/allowed") == 1)
            return true;
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        // Without Origins compat, a confirmed character with a non-blank stored origin also gets
        // TAG.
        if (externalSelected(player)
                || (!OriginsCompat.enabled() && character.confirmed && !character.origin.isBlank()))
            player.method_5780(TAG);
        return true;
    }

    /**
     * Depends on prepare having run first in the same flow, as UniversalStashMenu does, and
     * re-checks active as well.
     */
    public static boolean fallback(class_3222 player) {
        return player.method_5752().contains(TAG) && active(player);
    }

    /**
     * With compat enabled this is the Origins id, otherwise the CharacterStore origin; either may
     * be "".
     */
    public static String selected(class_3222 player) {
        return OriginsCompat.enabled() ? primary(player)
                : CharacterStore.get(player.method_5682()).player(player.method_5667()).origin;
    }

    /**
     * The middle argument is never read.
     */
    public static boolean selectedOrigin(String origin, Object ignored, class_3222 player) {
        return origin.equals(selected(player));
    }

    /**
     * Passes grimwake.storage.hollow to method_5780 while an active player has hollow_harvest
     * selected, and to method_5738 in every other case.
     */
    public static void refreshHollow(class_3222 player) {
        if (active(player) && selected(player).equals("hollow_harvest:hollow_harvest"))
            player.method_5780("grimwake.storage.hollow");
        else
            player.method_5738("grimwake.storage.hollow");
    }

    /**
     * Returns 1 when a menu, board or storage opened and 0 otherwise.
     */
    public static int openKey(class_3222 player) {
        if (!active(player))
            return 0;
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        String id = selected(player);
        String menuFunction = MENUS.get(id);
        if (menuFunction != null) {
            if (!character.confirmed)
                return 0;
            // The generic panel and the hoarder UI are closed before the mapped function runs, so
            // they do not stay open beside it.
            UniversalStashMenu.close(player);
            player.method_5682().method_3734().method_44252(
                    player.method_5671().method_9206(4).method_9217(), "function hoarder:ui/close");
            player.method_5682().method_3734().method_44252(
                    player.method_5671().method_9206(4).method_9217(), "function " + menuFunction);
            return 1;
        }
        if (id.equals("cthulhu:child_of_cthulhu"))
            return CthulhuOrigin.openBoard(player) ? 1 : 0;
        // Every remaining origin, external ones included, goes here, and its int result is
        // returned unchanged.
        return OriginAbilityStorage.open(player);
    }

    /**
     * Null-safe on player, unlike selected.
     */
    public static boolean matchesSelected(class_3222 player, String origin) {
        return player != null && origin.equals(selected(player));
    }

    /**
     * Returns the unmodifiable table itself.
     */
    public static Map<String, String> routesForTests() {
        return MENUS;
    }
}
