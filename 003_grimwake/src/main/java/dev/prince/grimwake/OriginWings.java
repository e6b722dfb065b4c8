/*
 * Manages Icarus wing pairs that are handed out as origin wings. A server tick handler runs
 * upkeep() every 20 ticks and refreshes the wing defense on every tick. The datapack function hook
 * function() selects, exchanges or equips wings. Wing slots are found through Accessories and
 * Trinkets by reflection, so both stay optional. Issued pairs carry NBT markers (BasicOriginsWing,
 * VampireWing or SkybornWing, and the replaced personal pair). Those markers let upkeep() and
 * revoke() later find the pairs, stow or remove them, and give back what they replaced.
 */
package dev.prince.grimwake;

import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class OriginWings implements ModInitializer {
    /**
     * Indexed by style - 1 for styles 1 to 16.
     */
    private static final String[] DRAGON = {"black", "blue", "brown", "cyan", "gray", "green",
            "light_blue", "light_gray", "lime", "magenta", "orange", "pink", "purple",
            "red", "white", "yellow"};
    /**
     * Indexed by (style - 17) % 16, so feathered styles 17 to 32 and mechanical styles 33 to 48
     * share one colour order.
     */
    private static final String[] FEATHER = {"white", "orange", "magenta", "light_blue", "yellow",
            "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green",
            "red", "black"};

    /**
     * Maps each player's UUID to the world time before which warn() stays silent; emptied when the
     * server stops.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();
    /**
     * NBT key on an issued pair holding the registry id of the unmanaged pair it replaced, read
     * back by personal().
     */
    private static final String PERSONAL = "GrimwakePersonalPair";

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Each player runs inside Grimwake.safely, so a failure for one player is contained
            // there rather than ending the loop.
            for (class_3222 player : server.method_3760().method_14571()) Grimwake.safely("origin wings", () -> {
                // Upkeep runs only when the server tick count is a multiple of 20, and only while
                // Icarus is installed.
                if (server.method_3780() % 20 == 0 && Grimwake.installed("icarus")) upkeep(player);
                WingDefense.refresh(player);
            });
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Clearing warn timestamps here lets the next server session start without stale
            // cooldowns.
            WARNED.clear();
            WingDefense.clear();
        });
    }

    public static boolean isIcarusWing(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Matches the "icarus" namespace with any path ending in "_wings", plus the exact path
        // "zanzas_wings".
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return id.method_12836().equals("icarus")
                && (id.method_12832().endsWith("_wings") || id.method_12832().equals("zanzas_wings"));
    }

    public static boolean managed(class_1799 stack) {
        // Only pairs that create() stamped with BasicOriginsWing count as managed; a player's own
        // Icarus wings do not.
        return isIcarusWing(stack) && stack.method_7985()
                && stack.method_7969().method_10577("BasicOriginsWing");
    }

    public static boolean hasEquippedWings(class_3222 player) {
        // Checks the player's equipped item first, then every discovered wing slot.
        if (isIcarusWing(player.method_6118(class_1304.field_6174))) return true;
        return slots(player).stream().anyMatch(slot -> isIcarusWing(slot.stack()));
    }

    /**
     * Decides whether a managed pair belongs to the vampire family (vampire true) or the skyborn
     * family (vampire false).
     */
    private static boolean family(class_1799 stack, boolean vampire) {
        if (!managed(stack))
            return false;
        class_2487 nbt = stack.method_7969();
        boolean markedVampire = nbt.method_10577("VampireWing");
        boolean markedSkyborn = nbt.method_10577("SkybornWing");
        // When exactly one marker is set, that marker decides the family.
        if (markedVampire != markedSkyborn)
            return vampire ? markedVampire : markedSkyborn;
        // With neither marker or both markers set, the item path decides: for example
        // "black_dragon_wings" counts as vampire and "red_feathered_wings" as skyborn.
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        boolean dragon = path.contains("_dragon_wings");
        return vampire ? dragon : !dragon;
    }

    /**
     * Styles 1 to 16 give dragon wings, 17 to 32 feathered wings and 33 to 48 mechanical feathered
     * wings. Out-of-range styles and unregistered items give the empty stack.
     */
    public static class_1799 create(int style) {
        if (style < 1 || style > 48)
            return class_1799.field_8037;
        // Traced example: style 35 gives FEATHER[(35 - 17) % 16] = FEATHER[2] = "magenta" and kind
        // "mechanical_feathered", so the id is icarus:magenta_mechanical_feathered_wings.
        String color = style <= 16 ? DRAGON[style - 1] : FEATHER[(style - 17) % 16];
        String kind = style <= 16 ? "dragon" : style <= 32 ? "feathered" : "mechanical_feathered";
        class_1792 item = class_7923.field_41178.method_10223(
                new class_2960("icarus", color + "_" + kind + "_wings"));
        // A missing id resolves to the registry's fallback item, so this comparison detects an
        // unregistered wing.
        if (item == class_1802.field_8162)
            return class_1799.field_8037;
        class_1799 result = new class_1799(item);
        class_2487 tag = result.method_7948();
        tag.method_10556("BasicOriginsWing", true);
        // Dragon styles are marked VampireWing and all others SkybornWing, which family() reads
        // first.
        tag.method_10556(style <= 16 ? "VampireWing" : "SkybornWing", true);
        tag.method_10556("Unbreakable", true);
        class_2499 enchantments = new class_2499();
        class_2487 enchantment = new class_2487();
        // Writes the soulbound enchantment entry directly as NBT by its string id.
        enchantment.method_10582("id", "yigd:soulbound");
        enchantment.method_10575("lvl", (short) 1);
        enchantments.add(enchantment);
        tag.method_10566("Enchantments", enchantments);
        bind(result);
        if (style <= 16) {
            // Only dragon styles are renamed, e.g. style 7 gives "Nightshroud · light blue" in
            // dark red, not italic.
            result.method_7977(class_2561.method_43470("Nightshroud · " + color.replace('_', ' '))
                    .method_27694(s -> s.method_36139(0xAA0000).method_10978(false)));
        }
        return result;
    }

    /**
     * Handles named datapack functions for the executing player. Returns 1 or 0 as the result for
     * handled ids and null for ids it does not handle.
     */
    public static Integer function(class_2960 id, class_2168 source) {
        if (id.method_12836().equals("basic_origins")) {
            String launch = id.method_12832();
            // Launch functions in basic_origins are answered by WingDefense regardless of whether
            // Icarus is installed.
            if ((launch.equals("wings/sky_launch") || launch.equals("wings/vampire_launch"))
                    && source.method_9228() instanceof class_3222 winged) {
                return WingDefense.launch(winged) ? 1 : 0;
            }
        }
        if (!id.method_12836().equals("royal_origins")
                || !(source.method_9228() instanceof class_3222 player) || !Grimwake.installed("icarus"))
            return null;
        String path = id.method_12832();
        // A wing counts as available when any Icarus wing, managed or not, is in a wing slot or
        // anywhere in the main inventory.
        if (path.equals("compat/exchange_check")) {
            boolean available = slots(player).stream().anyMatch(slot -> isIcarusWing(slot.stack()));
            if (!available)
                for (int i = 0; i < player.method_31548().method_5439(); i++)
                    if (isIcarusWing(player.method_31548().method_5438(i))) {
                        available = true;
                        break;
                    }
            // Reports availability through the bso.tmp scoreboard.
            score(player, "#exchange", "bso.tmp", available ? 2 : 0);
            if (!available)
                warn(player, "Your origin wings are unavailable. Reopen your origin menu after freeing your wing slot.");
            return available ? 1 : 0;
        }
        if (path.startsWith("compat/equip_")) {
            try {
                // The 13-character prefix "compat/equip_" is cut off, so "compat/equip_12" equips
                // style 12. A non-numeric suffix makes the id unhandled.
                return equip(player, Integer.parseInt(path.substring(13))) ? 1 : 0;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        if (!path.equals("wings/select_icarus") && !path.equals("wings/select_vampire"))
            return null;
        // Vampire selection defaults to style 1 (black dragon) and Icarus selection to style 17
        // (white feathered).
        boolean vampire = path.endsWith("vampire");
        int style = vampire ? 1 : 17;
        for (Slot slot : slots(player))
            if (family(slot.stack(), vampire)) {
                // A pair of the right family already in a wing slot only needs its tags refreshed.
                issued(player, vampire);
                return 1;
            }
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 old = player.method_31548().method_5438(i);
            if (family(old, vampire)) {
                // A single copy of the inventory pair is equipped into a free slot, and equipStack
                // then takes one from inventory slot i. If that fails, the result is 0 without
                // creating a new pair.
                if (equipStack(player, old.method_46651(1), null, i)) {
                    issued(player, vampire);
                    return 1;
                }
                return 0;
            }
        }
        boolean ok = equip(player, style);
        if (ok)
            issued(player, vampire);
        return ok ? 1 : 0;
    }

    private static void issued(class_3222 player, boolean vampire) {
        // Clears both selections and family-issued tags first, so a player never keeps tags for
        // both families.
        java.util.Set<String> tags = player.method_5752();
        tags.removeAll(java.util.List.of(
                "ro.selected_icarus", "ro.selected_vampire",
                "vp.wings_issued", "ic.wings_issued"));
        tags.add(vampire ? "ro.selected_vampire" : "ro.selected_icarus");
        tags.add("ro.wings_issued");
        tags.add(vampire ? "vp.wings_issued" : "ic.wings_issued");
        tags.add("gw.wingmanaged");
    }

    /** Equips the given wing style, or stows managed wings for style 0. */
    public static boolean equip(class_3222 player, int style) {
        if (style < 0 || style > 48)
            return false;
        if (style == 0) {
            stow(player);
            return true;
        }
        // An invalid style or unregistered item ends here before any slot is touched.
        class_1799 wanted = create(style);
        if (wanted.method_7960())
            return false;
        // With the ro.wingchange tag, an unmanaged Icarus pair may also be traded in. Without it,
        // only managed pairs are replaced, and otherwise the new pair goes into a free slot.
        boolean exchange = player.method_5752().contains("ro.wingchange");
        Slot source = null;
        int inventorySource = -1;
        java.util.List<Slot> equipped = slots(player);
        // Search order: managed pair in a wing slot, then managed pair in the inventory, then
        // (exchange only) any Icarus pair in a slot, then in the inventory.
        for (Slot slot : equipped)
            if (managed(slot.stack())) {
                source = slot;
                break;
            }
        if (source == null)
            for (int i = 0; i < player.method_31548().method_5439(); i++)
                if (managed(player.method_31548().method_5438(i))) {
                    inventorySource = i;
                    break;
                }
        if (exchange && source == null && inventorySource < 0)
            for (Slot slot : equipped)
                if (isIcarusWing(slot.stack())) {
                    source = slot;
                    break;
                }
        if (exchange && source == null && inventorySource < 0)
            for (int i = 0; i < player.method_31548().method_5439(); i++)
                if (isIcarusWing(player.method_31548().method_5438(i))) {
                    inventorySource = i;
                    break;
                }
        if (exchange && source == null && inventorySource < 0) {
            warn(player, "You need one Icarus wing pair to exchange.");
            return false;
        }
        // Remember which personal pair the new wings replace, so it can be returned later.
        class_1799 traded = source != null ? source.stack()
                : inventorySource >= 0 ? player.method_31548().method_5438(inventorySource)
                : class_1799.field_8037;
        // A traded unmanaged pair is recorded by id. A traded managed pair passes its own record
        // forward, so repeated swaps still lead back to the player's original pair.
        if (!traded.method_7960() && !managed(traded))
            wanted.method_7948().method_10582(PERSONAL,
                    class_7923.field_41178.method_10221(traded.method_7909()).toString());
        else if (managed(traded) && traded.method_7969().method_10573(PERSONAL, 8))
            wanted.method_7948().method_10582(PERSONAL, traded.method_7969().method_10558(PERSONAL));
        boolean ok = equipStack(player, wanted, source, inventorySource);
        if (ok)
            issued(player, style <= 16);
        return ok;
    }

    private static boolean equipStack(class_3222 player, class_1799 wanted, Slot source,
            int inventorySource) {
        // Forces a count of one so only a single pair ever enters the slot.
        wanted.method_7939(1);
        if (source != null) {
            class_1799 old = source.stack();
            // When the slot already holds an equal stack nothing changes. Otherwise the slot takes
            // the new pair and any extra count beyond one goes back into the inventory.
            if (!class_1799.method_7973(old, wanted)) {
                class_1799 remainder = old.method_7972();
                remainder.method_7934(1);
                source.set(wanted);
                if (!remainder.method_7960())
                    player.method_31548().method_7398(remainder);
            }
        } else if (!freshEquip(player, wanted)) {
            warn(player, "Free a valid wing slot to equip your origin wings.");
            return false;
        }

        if (inventorySource >= 0) {
            // Consumes the inventory pair that was traded or moved into the slot.
            player.method_31548().method_5438(inventorySource).method_7934(1);
            player.method_31548().method_5431();
        }
        return true;
    }

    /**
     * Puts the pair into an empty wing slot, trying Accessories first and then Icarus's own equip
     * predicate. Returns whether either accepted it.
     */
    private static boolean freshEquip(class_3222 player, class_1799 wanted) {
        // Accessories is reached only through reflection, so it stays optional.
        try {
            if (Grimwake.installed("accessories")) {
                Object capability = OriginsCompat.call(Class.forName(
                        "io.wispforest.accessories.api.AccessoriesCapability"), "get", player);
                if (capability != null) {
                    Object candidate = OriginsCompat.call(capability, "canEquipAccessory",
                            wanted.method_7972(), false);
                    if (candidate != null) {
                        Object reference = OriginsCompat.call(candidate, "first");
                        Object old = OriginsCompat.call(reference, "getStack");
                        // Accessories equips only when the slot it proposes is empty; an occupied
                        // slot falls through to the Icarus path.
                        if (old instanceof class_1799 stack
                                && (stack.method_7960()
                                && OriginsCompat.call(capability, "attemptToEquipAccessory",
                                wanted.method_7972()) != null))
                            return true;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            org.slf4j.LoggerFactory.getLogger("Grimwake").debug(
                    "Accessories wing equip unavailable", error);
        }
        // Fall back to Icarus's own equip function.
        try {
            Object helper = Class.forName("dev.cammiescorner.icarus.util.IcarusHelper")
                    .getField("equipFunc").get(null);
            // A field of any other type means no equip is attempted, and the result is false.
            if (!(helper instanceof BiPredicate<?, ?>))
                return false;
            @SuppressWarnings("unchecked")
            BiPredicate<class_1309, class_1799> equip =
                    (BiPredicate<class_1309, class_1799>) helper;
            return equip.test(player, wanted.method_7972());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            org.slf4j.LoggerFactory.getLogger("Grimwake").debug(
                    "Trinkets wing equip unavailable", error);
            return false;
        }
    }

    private static boolean bound(class_1799 stack) {
        // The check and the enchantment that bind() adds are provided by the game's enchantment
        // helpers.
        return class_1890.method_8224(stack);
    }

    private static void bind(class_1799 stack) {
        // The enchantment is added at level 1 only when the check fails, so repeated calls do not
        // stack it.
        if (!bound(stack))
            stack.method_7978(class_1893.field_9113, 1);
    }

    /** Binds every managed wing pair in wing slots and the inventory. */
    private static void bindAll(class_3222 player) {
        for (Slot slot : slots(player))
            if (managed(slot.stack()) && !bound(slot.stack())) {
                // Slot stacks are copied, bound and written back through Slot.set, which also
                // marks the container dirty.
                class_1799 wings = slot.stack().method_7972();
                bind(wings);
                slot.set(wings);
            }
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 wings = player.method_31548().method_5438(i);
            if (managed(wings) && !bound(wings)) {
                bind(wings);
                player.method_31548().method_5431();
            }
        }
    }

    /** Removes every managed wing pair and returns the personal pair each one replaced. */
    private static void revoke(class_3222 player) {
        // Personal pairs are gathered first and inserted only after all managed pairs are cleared,
        // so the freed space can take them.
        java.util.ArrayList<class_1799> back = new java.util.ArrayList<>();
        int removed = 0;
        for (Slot slot : slots(player))
            if (managed(slot.stack())) {
                back.add(personal(slot.stack()));
                slot.set(class_1799.field_8037);
                removed++;
            }
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 wings = player.method_31548().method_5438(i);
            if (managed(wings)) {
                back.add(personal(wings));
                player.method_31548().method_5447(i, class_1799.field_8037);
                removed++;
            }
        }
        // A managed pair held on the open screen's cursor is removed as well, so it cannot be
        // dropped back into a slot.
        class_1799 cursor = player.field_7512.method_34255();
        if (managed(cursor)) {
            back.add(personal(cursor));
            player.field_7512.method_34254(class_1799.field_8037);
            removed++;
        }
        for (class_1799 wings : back)
            if (!wings.method_7960())
                player.method_31548().method_7398(wings);
        // The message and the dirty mark are sent only when something was actually removed.
        if (removed > 0) {
            player.method_31548().method_5431();
            player.method_7353(class_2561.method_43470("Your origin wings fade with your old origin.")
                    .method_27694(s -> s.method_36139(0xB0A0C8)), true);
        }
    }

    private static boolean holdsManaged(class_3222 player) {
        for (int i = 0; i < player.method_31548().method_5439(); i++)
            if (managed(player.method_31548().method_5438(i)))
                return true;
        return managed(player.field_7512.method_34255())
                || slots(player).stream().anyMatch(slot -> managed(slot.stack()));
    }

    private static class_1799 personal(class_1799 wings) {
        // Tag type 8 is the NBT string type; a missing or non-string entry yields the empty stack.
        if (!wings.method_7985() || !wings.method_7969().method_10573(PERSONAL, 8))
            return class_1799.field_8037;
        class_2960 id = class_2960.method_12829(wings.method_7969().method_10558(PERSONAL));
        // An id that does not parse or is not registered also yields the empty stack.
        return id != null && class_7923.field_41178.method_10250(id)
                ? new class_1799(class_7923.field_41178.method_10223(id)) : class_1799.field_8037;
    }

    private static void stow(class_3222 player) {
        for (Slot slot : slots(player))
            if (managed(slot.stack())) {
                // A copy is taken before the slot is cleared, since the slot's stack is replaced
                // by the empty stack.
                class_1799 returned = slot.stack().method_7972();
                slot.set(class_1799.field_8037);
                player.method_31548().method_7398(returned);
            }
    }

    /** Keeps the managed wings in line with the player's current origin. */
    private static void upkeep(class_3222 player) {
        java.util.Set<String> tags = player.method_5752();
        // Any of these tags marks the player as having wings issued by this code.
        boolean tagged = tags.contains("gw.wingmanaged")
                || tags.contains("ro.selected_icarus")
                || tags.contains("ro.selected_vampire");
        String origin = CharacterStore.get(player.method_5682()).player(player.method_5667()).origin;
        boolean vampire = java.util.Set.of("basic_origins:vampire",
                "basic_origins:vampire_initiate", "royal_origins:vampire").contains(origin);
        boolean sky = origin.equals("basic_origins:skyborn");
        // Only the two vampire origins, royal_origins:vampire and basic_origins:skyborn get wings.
        if (!vampire && !sky) {
            // Any other origin loses its managed wings; the personal pairs are returned.
            if (tagged || holdsManaged(player)) {
                revoke(player);
                tags.removeAll(java.util.List.of(
                        "gw.wingmanaged", "ro.selected_icarus", "ro.selected_vampire",
                        "ro.wings_issued", "vp.wings_issued", "ic.wings_issued"));
            }
            return;
        }
        // A vampire or skyborn player with no issued wings is left alone, so no pair appears
        // unasked.
        if (!tagged)
            return;
        bindAll(player);

        // Binding runs before this check, so stowed pairs are still bound.
        if (Capacity.originDisabled(player) || CharacterStore.get(player.method_5682()).player(player.method_5667()).paused) {
            // A disabled or paused origin keeps its managed wings stowed.
            stow(player);
            return;
        }

        // Wings of the origin's own family that are already equipped stay as they are.
        for (Slot slot : slots(player))
            if (family(slot.stack(), vampire))
                return;

        // Vampires are never auto-equipped: a managed pair of the wrong family is stowed and
        // nothing replaces it.
        if (vampire) {
            stow(player);
            return;
        }
        // Skyborn players first get the basic_origins:wings/equip function, run as the player at
        // permission level 2 without chat output.
        Optional<class_2158> equipFunction = player.method_5682().method_3740()
                .method_12905(new class_2960("basic_origins:wings/equip"));
        equipFunction.ifPresent(fn -> player.method_5682().method_3740().method_12904(
                fn, player.method_5671().method_9206(2).method_9217()));
        // If that function left no skyborn pair in a slot, style 17 (white feathered wings) is
        // equipped.
        if (slots(player).stream().noneMatch(slot -> family(slot.stack(), false)))
            equip(player, 17);
    }

    /**
     * Sets the holder's score only when the objective exists; a missing objective is ignored.
     */
    private static void score(class_3222 player, String holder, String objective, int value) {
        class_2995 scoreboard = player.method_5682().method_3845();
        class_266 scoreObjective = scoreboard.method_1165(objective);
        if (scoreObjective != null)
            scoreboard.method_1180(holder, scoreObjective).method_1128(value);
    }

    private static void warn(class_3222 player, String text) {
        long now = player.method_37908().method_8510();
        // Worked example: a warning at world time 1000 blocks further warnings until time 1100.
        // The first warning always passes because the default is Long.MIN_VALUE.
        if (now < WARNED.getOrDefault(player.method_5667(), Long.MIN_VALUE))
            return;
        WARNED.put(player.method_5667(), now + 100);
        player.method_7353(class_2561.method_43470(text), true);
    }

    /**
     * Points to one index in a wing container. Priority orders slots so dedicated wing slots are
     * tried before capes and general slots.
     */
    private record Slot(class_1263 inventory, int index, int priority) {
        class_1799 stack() {
            return inventory.method_5438(index);
        }

        void set(class_1799 stack) {
            inventory.method_5447(index, stack);
            // Marks the container dirty after every write so the change is saved and synced.
            inventory.method_5431();
        }
    }

    private static void add(java.util.List<Slot> slots, class_1263 inventory, int priority) {
        for (int i = 0; i < inventory.method_5439(); i++)
            slots.add(new Slot(inventory, i, priority));
    }

    private static int priority(String name) {
        // Names ending in "bound_wings" rank 0, cape or wings slots rank 1 and everything else 2.
        if (name.endsWith("bound_wings"))
            return 0;
        if (name.equals("cape") || name.equals("wings") || name.endsWith("-cape")
                || name.endsWith("-wings"))
            return 1;
        return 2;
    }

    /**
     * Collects every slot of Accessories containers, then Trinkets groups, each only if installed.
     * A failure in one API only loses that API's slots.
     */
    private static java.util.List<Slot> slots(class_3222 player) {
        java.util.List<Slot> result = new java.util.ArrayList<>();
        // Identity-based tracking stops a container seen through both APIs from being listed
        // twice.
        Set<class_1263> visited = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            if (Grimwake.installed("accessories")) {
                Object capability = OriginsCompat.call(Class.forName(
                        "io.wispforest.accessories.api.AccessoriesCapability"), "get", player);
                if (capability != null)
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) OriginsCompat.call(
                            capability, "getContainers")).entrySet()) {
                        String name = entry.getKey().toString();
                        Object object = OriginsCompat.call(entry.getValue(), "getAccessories");
                        if (object instanceof class_1263 inventory && visited.add(inventory))
                            add(result, inventory, priority(name));
                    }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            org.slf4j.LoggerFactory.getLogger("Grimwake").debug(
                    "Accessories wing discovery unavailable", error);
        }
        try {
            if (Grimwake.installed("trinkets"))
                for (Object component : ((Optional<?>) OriginsCompat.call(
                        Class.forName("dev.emi.trinkets.api.TrinketsApi"), "getTrinketComponent",
                        player)).stream().toList())
                    for (Object group : ((Map<?, ?>) OriginsCompat.call(component, "getInventory")).values())
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) group).entrySet()) {
                            String name = entry.getKey().toString();
                            if (entry.getValue() instanceof class_1263 inventory && visited.add(inventory))
                                add(result, inventory, priority(name));
                        }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            org.slf4j.LoggerFactory.getLogger("Grimwake").debug(
                    "Trinkets wing discovery unavailable", error);
        }
        // The sort is stable, so within one priority Accessories slots stay before Trinkets slots
        // and container order is kept.
        result.sort(Comparator.comparingInt(Slot::priority));
        return result;
    }
}
