package dev.prince.grimwake.worldmenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry and event wiring for per-player world menus built from entities.
 *
 * <p>Keeps one open menu per player, tracks the entities the menus spawn, routes clicks on
 * tagged entities to their buttons and removes tagged entities that are not tracked.</p>
 */
public final class WorldMenus implements ModInitializer {

    @Override
    public void onInitialize() {
        init();
    }

    public static final Logger LOG = LoggerFactory.getLogger("Grimwake WorldMenu");

    /** Command tag on every entity a menu spawns; tagged entities that are not tracked are removed on load. */
    public static final String TAG = "gw.menu";

    /** Id of the glass item. */
    public static final class_2960 GLASS_ID = new class_2960("grimwake_reborn", "glass_piece");

    /** Registered in init(). */
    public static class_1792 GLASS_PIECE;

    public static final double MAX_DISTANCE = 6.0;

    /** Open menu per player UUID. */
    private static final Map<UUID, WorldMenu> MENUS = new HashMap<>();
    /** Ids of entities spawned by menus and not yet untracked. */
    private static final Set<UUID> OURS = new HashSet<>();
    /** Interaction id to the button it stands for. */
    private static final Map<UUID, Button> BUTTONS = new HashMap<>();
    private static boolean ready;

    public static WorldMenu open(class_3222 player) {
        return open(player, 2.47);
    }

    /**
     * Open or replace a menu for a player. One per player: an earlier one is closed first.
     */
    public static WorldMenu open(class_3222 player, double inFront) {
        // The old menu leaves MENUS before it closes, so its closing cannot touch the entry that
        // the new menu takes next.
        WorldMenu prev = MENUS.remove(player.method_5667());
        if (prev != null) {
            prev.closeNow();
        }
        WorldMenu menu = new WorldMenu(player, inFront);
        MENUS.put(player.method_5667(), menu);
        return menu;
    }

    public static WorldMenu openAt(class_3222 player, class_243 at, float facingYaw) {
        return openAt(player, at, facingYaw, 2.2);
    }

    public static WorldMenu openAt(class_3222 player, class_243 at, float facingYaw, double radius) {
        WorldMenu prev = MENUS.remove(player.method_5667());
        if (prev != null) {
            prev.closeNow();
        }
        // With the default radius of 2.2, the last argument is 3.2.
        WorldMenu menu = new WorldMenu(player, at, facingYaw, 0.0, radius + 1.0);
        MENUS.put(player.method_5667(), menu);
        return menu;
    }

    public static WorldMenu get(class_3222 player) {
        return MENUS.get(player.method_5667());
    }

    public static boolean has(class_3222 player) {
        return MENUS.containsKey(player.method_5667());
    }

    public static void close(class_3222 player) {
        WorldMenu m = MENUS.get(player.method_5667());
        if (m != null) m.close();
    }

    public static void closeNow(class_3222 player) {
        WorldMenu m = MENUS.get(player.method_5667());
        if (m != null) m.closeNow();
    }

    public static void closeAll() {
        // Closes a copy and then clears, so an entry left behind by a closing menu is removed too.
        for (WorldMenu m : new ArrayList<>(MENUS.values())) {
            m.closeNow();
        }
        MENUS.clear();
    }

    /** Live entities this system believes it has spawned. */
    public static int liveEntities() {
        return OURS.size();
    }

    /** Live entities owned by one player's menu. */
    public static int liveEntities(class_3222 player) {
        WorldMenu m = MENUS.get(player.method_5667());
        // Counts only the menu's entities that have not been removed.
        return m == null ? 0 : (int) m.entities().stream().filter(e -> !e.method_31481()).count();
    }

    // Glass: a registered item, tinted by CustomModelData plus display.color.

    public static class_1799 glass(int customModelData, int rgb) {
        class_1799 s = new class_1799(GLASS_PIECE);
        class_2487 tag = s.method_7948();
        tag.method_10569("CustomModelData", customModelData);
        class_2487 display = new class_2487();
        // Only the low 24 bits are kept, so 0xFF112233 is stored as 0x112233.
        display.method_10569("color", rgb & 0xffffff);
        tag.method_10566("display", display);
        return s;
    }

    public static int glassModel(class_1799 s) {
        return s.method_7985() ? s.method_7969().method_10550("CustomModelData") : 0;
    }

    public static int glassTint(class_1799 s) {
        // A missing display compound (type 10) or a missing numeric color (type 99) reads as
        // white, 0xffffff.
        if (!s.method_7985() || !s.method_7969().method_10573("display", 10)) return 0xffffff;
        if (!s.method_7969().method_10562("display").method_10573("color", 99)) return 0xffffff;
        return s.method_7969().method_10562("display").method_10550("color") & 0xffffff;
    }

    // Lifecycle

    public static void init() {
        // Guards against registering the item and the event handlers twice.
        if (ready) return;
        ready = true;

        // An id that is already registered is reused instead of being registered again.
        if (!class_7923.field_41178.method_10250(GLASS_ID)) {
            GLASS_PIECE = class_2378.method_10230(class_7923.field_41178,
                    GLASS_ID, new class_1792(new FabricItemSettings().maxCount(1)));
        } else {
            GLASS_PIECE = class_7923.field_41178.method_10223(GLASS_ID);
        }

        ServerTickEvents.END_SERVER_TICK.register(server -> tick());

        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                route(player, world.method_8608(), hand, entity, false));
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                route(player, world.method_8608(), hand, entity, true));

        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> closeNow(h.field_14140));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
            closeNow(oldP);
            closeNow(newP);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> closeAll());
        // Clearing the tracking sets here means a server started later in the same process begins
        // with none.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            closeAll();
            OURS.clear();
            BUTTONS.clear();
        });

        // A loaded entity carrying the tag that is not tracked is a leftover; discard it.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (OURS.contains(entity.method_5667())) return;
            if (!entity.method_5752().contains(TAG)) return;
            // Checked again on a later server task before discarding.
            world.method_8503().execute(() -> {
                if (entity.method_31481() || OURS.contains(entity.method_5667())) return;
                entity.method_31472();
            });
        });
    }

    /** Record an entity as ours. */
    static void track(UUID id) { OURS.add(id); }
    static void untrack(UUID id) { OURS.remove(id); }
    static void button(UUID interaction, Button b) { BUTTONS.put(interaction, b); }
    static void unbutton(UUID interaction) { BUTTONS.remove(interaction); }

    static void menuClosing(WorldMenu m) {
    }

    static void menuGone(WorldMenu m) {
        // The two-argument remove drops the entry only while it still maps to this menu, so a
        // replaced menu that finishes closing late leaves its successor in place.
        MENUS.remove(m.owner.method_5667(), m);
    }

    // Click routing

    private static class_1269 route(class_1657 player, boolean client, class_1268 hand, class_1297 entity, boolean attack) {
        if(client) {
            return class_1269.field_5811;
        }
        if(!entity.method_5752().contains(TAG)){
            return class_1269.field_5811;
        }
        // A click with the other hand on a tagged entity is answered without clicking, so each
        // button acts at most once per click.
        if(hand != class_1268.field_5808) {
            return class_1269.field_5814;
        }
        Button button = BUTTONS.get(entity.method_5667());
        // Only the exact player object that owns the menu can click its buttons. A respawned
        // player is a new object, which is why respawn closes both menus.
        if(button == null || !(player instanceof class_3222 sp) || button.menu.owner != sp) {
            return class_1269.field_5814;
        }
        button.menu.click(button, attack);
        return class_1269.field_5812;
    }

    private static void tick() {
        if (MENUS.isEmpty()) return;
        // Iterates over a copy, because closing a menu can take it out of MENUS while the loop
        // runs.
        for (WorldMenu m : new ArrayList<>(MENUS.values())) {
            class_3222 p = m.owner;
            // A menu closes when its owner is removed, dead or in another world, or when both
            // player positions are farther than maxDist from the menu's eye. Squared distances are
            // compared, so a maxDist of 3.2 means a limit of 10.24.
            boolean gone = p.method_31481() || !p.method_5805()
                    || p.method_51469() != m.world
                    || (p.method_19538().method_1025(m.eye) > m.maxDist * m.maxDist
                    && p.method_33571().method_1025(m.eye) > m.maxDist * m.maxDist);
            if (gone) {
                m.closeNow();
                continue;
            }
            try {
                m.tick();
            } catch (RuntimeException e) {
                // A failing menu is closed instead of breaking the server tick.
                LOG.warn("world menu tick failed, closing it", e);
                // Closing can throw as well; that is ignored so the remaining menus still tick.
                try {
                    m.closeNow();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }
}
