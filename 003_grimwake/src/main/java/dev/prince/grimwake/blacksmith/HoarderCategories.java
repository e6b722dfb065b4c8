/*
 * Lets a player whose CopperStewards role is active label chests and barrels with a category from
 * BlacksmithChestCategories.ORDER. Labels are stored in the player's BlacksmithState links map,
 * keyed by block position. The grimwake_copper category commands call static functions that return
 * a message string, and say sends each newline-separated part as its own chat line. A label is
 * applied either to the block the player looks at (set/clear, raycast of 6.0) or by arming with
 * pick and then right-clicking. The UseBlockCallback consumes the ARMED entry on the next
 * server-side main-hand use of a chest or barrel block entity. Labelling also renames the
 * container to its category title, and clearing removes a name only if it is one of those titles.
 */
package dev.prince.grimwake.blacksmith;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2621;
import net.minecraft.class_3222;
import net.minecraft.class_3719;
import net.minecraft.class_3965;

/** Commands that label chests and barrels with a golem chest category,
 *  so Send All knows where each kind of item goes. */
public final class HoarderCategories implements ModInitializer {
    private static final List<String> ORDER = BlacksmithChestCategories.ORDER;
    /**
     * Display text per category, iterated in insertion order by list. linkAt prints
     * HOLDS.get(category) for any category in ORDER, so every ORDER entry needs a key here.
     */
    private static final Map<String, String> HOLDS = new LinkedHashMap<>();
    /** Players waiting to pick a chest, and the category they picked. */
    private static final Map<UUID, Armed> ARMED = new HashMap<>();
    /**
     * 1200, measured against the world's method_8510 value; pick's messages describe it as 60
     * seconds.
     */
    private static final long ARM_TICKS = 20 * 60;

    /**
     * until is an absolute method_8510 value: arming at 5000 expires after 6200.
     */
    private record Armed(String category, long until) {}

    static {
        HOLDS.put("metal", "ingots, nuggets, raw ore");
        HOLDS.put("weapons", "swords, axes, bows, crossbows, tridents");
        HOLDS.put("armor", "helmets, chestplates, leggings, boots");
        HOLDS.put("stone", "stone and other building blocks");
        HOLDS.put("wood", "logs, planks, saplings");
        HOLDS.put("food", "everything you can eat");
        HOLDS.put("magic", "books, potions, crystals");
        HOLDS.put("equipment", "tools and shields (it also takes weapons and armor)");
        HOLDS.put("other", "anything that fits nowhere else");
        HOLDS.put("uncategorized", "overflow: the unsorted chest");
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> dispatcher.register(
                class_2170.method_9247("grimwake_copper")
                        .then(class_2170.method_9247("category")
                                .executes(ctx -> say(ctx.getSource().method_9207(),
                                        help()))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> say(ctx.getSource().method_9207(),
                                                list(ctx.getSource().method_9207()))))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("category",
                                                StringArgumentType.word())
                                                .suggests((ctx, b) -> class_2172
                                                        .method_9265(ORDER, b))
                                                .executes(ctx -> say(ctx.getSource().method_9207(),
                                                        setLooked(ctx.getSource().method_9207(),
                                                                StringArgumentType.getString(ctx,
                                                                        "category"))))))
                                .then(class_2170.method_9247("clear")
                                        .executes(ctx -> say(ctx.getSource().method_9207(),
                                                clearLooked(ctx.getSource().method_9207()))))
                                .then(class_2170.method_9247("show")
                                        .executes(ctx -> say(ctx.getSource().method_9207(),
                                                show(ctx.getSource().method_9207()))))
                                .then(class_2170.method_9247("pick")
                                        .then(class_2170.method_9244("category",
                                                StringArgumentType.word())
                                                .suggests((ctx, b) -> {
                                                    // Only pick offers "clear" as a choice, because pick
                                                    // treats it as an order to strip the label; set has
                                                    // no such entry.
                                                    ArrayList<String> all = new ArrayList<>(ORDER);
                                                    all.add("clear");
                                                    return class_2172
                                                            .method_9265(all, b);
                                                })
                                                .executes(ctx -> say(ctx.getSource().method_9207(),
                                                        pick(ctx.getSource().method_9207(),
                                                                StringArgumentType.getString(ctx,
                                                                        "category")))))))));
        UseBlockCallback.EVENT.register(
                (player, world, hand, hit) -> {
                    // Client-side, off-hand and non-class_3222 uses return field_5811, the same
                    // result as every other case this callback does not handle.
                    if (world.field_9236 || hand != class_1268.field_5808
                            || !(player instanceof class_3222 p)) {
                        return class_1269.field_5811;
                    }
                    Armed armed = ARMED.get(p.method_5667());
                    if (armed == null) {
                        return class_1269.field_5811;
                    }
                    // Expiry is checked lazily here. An expired arm is dropped and the click goes
                    // on unhandled.
                    if (world.method_8510() > armed.until()) {
                        ARMED.remove(p.method_5667());
                        return class_1269.field_5811;
                    }
                    class_2586 be = world.method_8321(hit.method_17777());
                    // Clicking anything that is not a chest or barrel keeps the arm alive for a
                    // later click.
                    if (!(be instanceof class_2595) && !(be instanceof class_3719)) {
                        return class_1269.field_5811;
                    }
                    // The arm is removed before labelling, so one pick labels at most one
                    // container even when linkAt refuses it.
                    ARMED.remove(p.method_5667());
                    String msg = armed.category().equals("clear")
                            ? clearAt(p, hit.method_17777())
                            : linkAt(p, hit.method_17777(), armed.category());
                    p.method_7353(class_2561.method_43470(msg).method_27692(
                            class_124.field_1065), false);
                    // field_5812 is returned only after the armed entry has been spent, unlike
                    // every pass-through case above.
                    return class_1269.field_5812;
                });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> ARMED.remove(handler.field_14140.method_5667()));
    }

    private static int say(class_3222 player, String text) {
        for (String line : text.split("\n")) {
            player.method_7353(class_2561.method_43470(line), false);
        }
        // Every command reports result 1, including refusals, because the messages are returned as
        // text rather than thrown.
        return 1;
    }

    private static String title(String category) {
        // Strips " Chest" from the shared title for chat use; rename and isOurs use the full
        // title.
        return BlacksmithChestCategories.title(category).replace(" Chest", "");
    }

    static String help() {
        return "Chest categories for your copper golem. A labelled chest receives "
                + "that kind of item when you press Send All.\n"
                + "/hoarder copper category list  - the categories and what they take\n"
                + "/hoarder copper category set <category>  - label the chest or barrel "
                + "you look at\n"
                + "/hoarder copper category clear  - take the label off\n"
                + "/hoarder copper category show  - your labelled chests\n"
                + "/hoarder copper category pick <category>  - or pick here, then "
                + "right-click the chest\n"
                + "Establish your workshop first (menu: Establish Workshop). Chests "
                + "must be unlocked and inside its range.";
    }

    static String list(class_3222 player) {
        Map<String, Integer> counts = counts(player);
        StringBuilder sb = new StringBuilder("Golem chest categories:");
        for (Map.Entry<String, String> e : HOLDS.entrySet()) {
            int n = counts.getOrDefault(e.getKey(), 0);
            sb.append("\n").append(title(e.getKey())).append(" - ").append(e.getValue())
                    .append(n > 0 ? "  (" + n + (n == 1 ? " chest)" : " chests)") : "");
        }
        return sb.toString();
    }

    private static Map<String, Integer> counts(class_3222 player) {
        HashMap<String, Integer> out = new HashMap<>();
        // A RuntimeException while reading state returns whatever was counted so far, so list
        // still prints every category.
        try {
            for (String c : BlacksmithState.get(player).player(player.method_5667()).links.values()) {
                out.merge(c, 1, Integer::sum);
            }
        } catch (RuntimeException e) {
            return out;
        }
        return out;
    }

    private static class_2338 looked(class_3222 player) {
        class_239 hit = player.method_5745(6.0, 1.0F, false);
        // A position comes back only when the hit type is field_1332, which is the case where the
        // cast to class_3965 is made; anything else yields null.
        return hit.method_17783() == class_239.class_240.field_1332
                ? ((class_3965) hit).method_17777() : null;
    }

    static String setLooked(class_3222 player, String category) {
        // The name is checked before the raycast, so a typo is reported even while looking at
        // nothing.
        if (!ORDER.contains(category)) {
            return "Unknown category. Choose one of: " + String.join(", ", ORDER) + ".";
        }
        class_2338 pos = looked(player);
        if (pos == null) {
            return "Look at a chest or barrel within six blocks first.";
        }
        return linkAt(player, pos, category);
    }

    /** Labels the chest and renames it after its category. */
    static String linkAt(class_3222 player, class_2338 pos, String category) {
        // Checks run in order: role, category, recorded workshop, a non-null
        // BlacksmithForge.destination, then the link limit.
        if (!CopperStewards.active(player)) {
            return "The copper golems only answer to a Hoarder.";
        }
        if (!ORDER.contains(category)) {
            return "Unknown category.";
        }
        BlacksmithState store = BlacksmithState.get(player);
        BlacksmithState.State state = store.player(player.method_5667());
        if (state.forge == null) {
            return "Establish your workshop first (menu: Establish Workshop), then label "
                    + "chests inside it.";
        }
        if (BlacksmithForge.destination(player, pos) == null) {
            return "Pick an unlocked, opened chest or barrel inside your workshop's range "
                    + "(and not in someone else's claim).";
        }
        // The 512 cap applies only to new positions; relabelling an existing link always passes,
        // even at the limit.
        if (!state.links.containsKey(pos) && state.links.size() >= 512) {
            return "Your workshop has reached its storage-link limit (512).";
        }
        // put replaces any earlier label at this position; the store is marked before the
        // container is renamed.
        state.links.put(pos.method_10062(), category);
        store.method_80();
        rename(player, pos, category);
        return "Labelled " + title(category) + ": Send All will put "
                + HOLDS.get(category) + " in this chest. Its contents were not changed.";
    }

    static String clearLooked(class_3222 player) {
        class_2338 pos = looked(player);
        if (pos == null) {
            return "Look at a labelled chest or barrel within six blocks first.";
        }
        return clearAt(player, pos);
    }

    static String clearAt(class_3222 player, class_2338 pos) {
        if (!CopperStewards.active(player)) {
            return "The copper golems only answer to a Hoarder.";
        }
        BlacksmithState.State state = BlacksmithState.get(player).player(player.method_5667());
        // The old label is read first because unname needs it, and the link itself is handed to
        // BlacksmithForge.unlink.
        String old = state.links.get(pos);
        if (old == null) {
            return "That chest has no label.";
        }
        BlacksmithForge.unlink(player, pos);
        unname(player, pos, old);
        return "The " + title(old) + " label is off. Its contents were not changed.";
    }

    static String show(class_3222 player) {
        BlacksmithState.State state = BlacksmithState.get(player).player(player.method_5667());
        if (state.links.isEmpty()) {
            return "No chests are labelled yet. Use the Golem Chests plate in the menu, "
                    + "or /hoarder copper category set <category>.";
        }
        // Rows are sorted by method_10262 from the player's block position. The distance shown is
        // the square root truncated by the int cast, so 10.9 prints as 10.
        class_2338 origin = player.method_24515();
        ArrayList<Map.Entry<class_2338, String>> rows = new ArrayList<>(state.links.entrySet());
        rows.sort(Comparator.comparingDouble(e -> e.getKey().method_10262(origin)));
        StringBuilder sb = new StringBuilder("Labelled chests (" + rows.size() + "), nearest first:");
        int shown = 0;
        for (Map.Entry<class_2338, String> entry : rows) {
            // At most 12 rows are listed. With 20 links, the 13th pass appends "... and 8 more";
            // with exactly 12 no extra line appears.
            if (shown++ >= 12) {
                sb.append("\n... and ").append(rows.size() - 12).append(" more");
                break;
            }
            class_2338 p = entry.getKey();
            sb.append("\n").append(title(entry.getValue())).append("  ")
                    .append(p.method_10263()).append(" ").append(p.method_10264()).append(" ")
                    .append(p.method_10260()).append("  (")
                    .append((int) Math.sqrt(p.method_10262(origin))).append(" blocks)");
        }
        return sb.toString();
    }

    /** Arms the player so the next right-clicked chest or barrel gets the category, or loses its label. */
    static String pick(class_3222 player, String category) {
        if (!CopperStewards.active(player)) {
            return "The copper golems only answer to a Hoarder.";
        }
        // "clear" is accepted here only, and it makes the next right-click call clearAt instead of
        // linkAt.
        if (!category.equals("clear") && !ORDER.contains(category)) {
            return "Unknown category. Choose one of: " + String.join(", ", ORDER) + ", clear.";
        }
        // Picking again overwrites the arm with the new category and a fresh window of 1200.
        ARMED.put(player.method_5667(), new Armed(category,
                player.method_37908().method_8510() + ARM_TICKS));
        return category.equals("clear")
                ? "Right-click a labelled chest or barrel to take its label off (60 seconds)."
                : "Right-click a chest or barrel to label it " + title(category)
                        + " (60 seconds). Pick again to change your mind.";
    }

    /** Names the container after its category, unless the player gave it a name of their own. */
    private static void rename(class_3222 player, class_2338 pos, String category) {
        // Only class_2621 block entities are named. A container with no name, or with one of the
        // category titles, gets the new title; any other name is kept. method_5431 follows each
        // change.
        if (player.method_37908().method_8321(pos) instanceof class_2621 chest) {
            class_2561 current = chest.method_5797();
            if (current == null || isOurs(current.getString())) {
                chest.method_17488(class_2561.method_43470(BlacksmithChestCategories.title(category)));
                chest.method_5431();
            }
        }
    }

    private static void unname(class_3222 player, class_2338 pos, String category) {
        if (player.method_37908().method_8321(pos) instanceof class_2621 chest) {
            class_2561 current = chest.method_5797();
            // Only a name that isOurs recognises is removed, so a name the player typed survives
            // clearing.
            if (current != null && isOurs(current.getString())) {
                chest.method_17488(null);
                chest.method_5431();
            }
        }
    }

    private static boolean isOurs(String name) {
        // Linear scan comparing the exact, case-sensitive string of each full title in ORDER.
        for (String c : ORDER) {
            if (name.equals(BlacksmithChestCategories.title(c))) {
                return true;
            }
        }
        return false;
    }
}
