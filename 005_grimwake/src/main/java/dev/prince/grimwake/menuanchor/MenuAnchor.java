package dev.prince.grimwake.menuanchor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anchors chains of world menus to one pose. The {@code mark} command records
 * the source's position and rotation for the current tick; menus opened during
 * that tick, or while clicking a menu of the chain, open relative to that pose
 * instead of in front of the player.
 */
public final class MenuAnchor implements ModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake MenuAnchor");

    /**
     * The place and facing a chain of menus opens from.
     */
    public record Pose(class_5321<class_1937> world, class_243 feet, float yaw, float pitch) {

        public class_243 forward() {
            double rad = Math.toRadians(yaw);
            return new class_243(-Math.sin(rad), 0, Math.cos(rad));
        }

        public class_241 rotation() {
            return new class_241(pitch, yaw);
        }
    }

    /**
     * The last page opened from a pose, and where each kind of menu opened from
     * that pose was placed.
     */
    record Chain(Pose pose, WorldMenu menu, Map<String, class_243> spots) { }

    /**
     * A marked pose and the server tick it was made in; it only counts during that tick.
     */
    record Mark(Pose pose, int tick) { }

    /** Chains, by player; cleared on disconnect. */
    private static final Map<UUID, Chain> CHAIN = new HashMap<>();

    /** The menu each player is clicking right now. */
    private static final Map<UUID, WorldMenu> CLICKING = new HashMap<>();

    /** The latest mark each player made this tick. */
    private static final Map<UUID, Mark> MARK = new HashMap<>();

    private static final double REACH = 12; // horizontal distance a pose may be from the player
    private static int uses;
    private static int joins;
    private static int reliquaries;
    private static boolean placing; // set while this class opens a menu itself, so joined() ignores it

    // Reflective access to WorldMenu's constructor and WorldMenus' menu map, looked up once.
    private static Constructor<WorldMenu> menuMaker;

    private static Field menus;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
            dispatcher.register(class_2170.method_9247("grimwake_menuanchor")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("mark")
                    .executes(c -> mark(c.getSource())))));
        // Marks and click state last a single tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            MARK.clear();
            CLICKING.clear();
            placing = false;
        });
        // Forget a player's state when he leaves.
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> forget(handler.field_14140.method_5667()));
        // Nothing carries over to the next server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CHAIN.clear();
            CLICKING.clear();
            MARK.clear();
        });
    }

    private static void forget(UUID id) {
        CHAIN.remove(id);
        CLICKING.remove(id);
        MARK.remove(id);
    }

    // Tracks the menu a player is clicking, so menus opened by that click reuse its chain.
    public static void clickBegins(WorldMenu menu) {
        class_3222 owner = menu.owner();
        if (owner != null) {
            CLICKING.put(owner.method_5667(), menu);
        }
    }

    public static void clickEnds(WorldMenu menu) {
        class_3222 owner = menu.owner();
        if (owner != null) {
            CLICKING.remove(owner.method_5667(), menu);
        }
    }

    /*
     * Records the command source's position and rotation as this tick's mark,
     * if it is near the player.
     */
    private static int mark(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            return 0;
        }
        class_241 rot = source.method_9210();
        Pose pose = new Pose(source.method_9225().method_27983(),
            source.method_9222(), rot.field_1342, rot.field_1343);
        if (!near(player, pose)) {
            return 0;
        }
        // Re-marking the same pose keeps the chain's own Pose, so the spots
        // remembered for it stay valid.
        Chain chain = CHAIN.get(player.method_5667());
        if (chain != null && same(chain.pose(), pose)) {
            pose = chain.pose();
        }
        MARK.put(player.method_5667(), new Mark(pose,
            player.method_5682().method_3780()));
        return 1;
    }

    /**
     * Whether two poses are the same place and facing, within a small tolerance.
     */
    private static boolean same(Pose a, Pose b) {
        return a.world() == b.world()
            && a.feet().method_1025(b.feet()) < 1e-6
            && Math.abs(class_3532.method_15393(a.yaw() - b.yaw())) < 0.01f
            && Math.abs(a.pitch() - b.pitch()) < 0.01f;
    }

    /**
     * The pose a page opens at: the mark the player made this tick, else the
     * chain of the menu he is clicking, as long as it is near him; otherwise null.
     */
    public static Pose active(class_3222 player) {
        if (player == null) {
            return null;
        }
        Mark mark = MARK.get(player.method_5667());
        if (mark != null && mark.tick() == player.method_5682().method_3780()
            && near(player, mark.pose())) {
            return mark.pose();
        }
        WorldMenu clicking = CLICKING.get(player.method_5667());
        Chain chain = CHAIN.get(player.method_5667());
        if (clicking != null && chain != null && chain.menu() == clicking
            && near(player, chain.pose())) {
            return chain.pose();
        }
        return null;
    }

    private static boolean near(class_3222 player, Pose pose) {
        if (pose == null || pose.world() != player.method_37908().method_27983()) {
            return false;
        }
        double dx = pose.feet().field_1352 - player.method_23317();
        double dz = pose.feet().field_1350 - player.method_23321();
        return dx * dx + dz * dz <= REACH * REACH
            && Math.abs(pose.feet().field_1351 - player.method_23318()) <= 8;
    }

    /**
     * Records menu as the chain's latest page, keeping the spots remembered for
     * the same pose, and uses up the player's mark.
     */
    static void opened(class_3222 player, Pose pose, WorldMenu menu, String kind, class_243 spot) {
        Chain old = CHAIN.get(player.method_5667());
        HashMap<String, class_243> spots = new HashMap<>();
        if (old != null && old.pose() == pose) {
            spots.putAll(old.spots());
        }
        if (kind != null && spot != null) {
            spots.put(kind, spot);
        }
        CHAIN.put(player.method_5667(), new Chain(pose, menu, spots));
        MARK.remove(player.method_5667()); // a mark is used once
    }

    private static class_243 spot(class_3222 player, Pose pose, String kind) {
        Chain chain = CHAIN.get(player.method_5667());
        return chain != null && chain.pose() == pose ? chain.spots().get(kind) : null;
    }

    private static Pose fresh(class_3222 player, class_243 feet, float yaw) {
        return new Pose(player.method_37908().method_27983(), feet, yaw, 0);
    }

    /*
     * Eye height and width the player would have standing, whatever pose he
     * is in now.
     */
    static double standingEye(class_3222 player) {
        return player.method_18376() == class_4050.field_18076
            ? player.method_5751() : player.method_18381(class_4050.field_18076);
    }

    static double standingWidth(class_3222 player) {
        return player.method_18376() == class_4050.field_18076
            ? player.method_17681() : player.method_18377(class_4050.field_18076).field_18067;
    }

    /**
     * The active pose, or else a fresh one at the player's feet and yaw.
     */
    public static Pose poseFor(class_3222 player) {
        Pose home = active(player);
        return home != null ? home : fresh(player, player.method_19538(), player.method_36454());
    }

    /**
     * Records menu as opened from pose.
     */
    public static void track(class_3222 player, Pose pose, WorldMenu menu) {
        if (player != null && pose != null && menu != null) {
            opened(player, pose, menu, null, null);
        }
    }

    /**
     * Attaches a menu opened elsewhere to the active pose, unless this class is
     * opening it itself or there is no active pose.
     */
    public static void joined(class_3222 player, WorldMenu menu) {
        if (placing || player == null || menu == null) {
            return;
        }
        Pose pose = active(player);
        if (pose == null) {
            return;
        }
        opened(player, pose, menu, null, null);
        joins++;
    }

    private static WorldMenu open(class_3222 player, class_243 position, float yaw, double distance,
        Pose requested, boolean threaded, String kind) {
        placing = true;
        WorldMenu menu;
        try {
            menu = WorldMenus.openAt(player, position, yaw, distance);
        } finally {
            placing = false;
        }
        if (menu != null) {
            opened(player, requested, menu, kind, position);
            if (threaded) {
                uses++;
            }
        }
        return menu;
    }

    public static WorldMenu hollow(class_3222 player, class_243 position, float yaw, double distance) {
        Pose chained = active(player);
        boolean threaded = chained != null;
        if (threaded) {
            position = chained.feet().method_1019(chained.forward().method_1021(2.47))
                .method_1031(0, 2.2, 0);
            yaw = chained.yaw();
        } else {
            // Derive the feet the given position would have been opened from.
            Pose temporary = fresh(player, class_243.field_1353, yaw);
            chained = fresh(player, position.method_1020(temporary.forward().method_1021(2.47))
                .method_1023(0, 2.2, 0), yaw);
        }
        return open(player, position, yaw, distance, chained, threaded, null);
    }

    public static WorldMenu eldritchStash(class_3222 player, class_243 position, float yaw, double distance) {
        return hollow(player, position, yaw, distance);
    }

    public static WorldMenu reliquary(class_3222 player, class_243 position, float yaw, double distance) {
        Pose chained = active(player);
        boolean threaded = chained != null;
        if (threaded) {
            class_243 locked = position.method_1023(player.method_23317(), player.method_23320(),
                player.method_23321());
            double rad = Math.toRadians(chained.yaw() - yaw);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            // Keep the position's offset from the eye, turned into the pose's
            // facing and measured from the standing eye height.
            position = chained.feet().method_1031(locked.field_1352 * cos - locked.field_1350 * sin,
                standingEye(player) + locked.field_1351,
                locked.field_1352 * sin + locked.field_1350 * cos);
            yaw = chained.yaw();
            reliquaries++;
        } else {
            chained = fresh(player, player.method_19538(), yaw);
        }
        return open(player, position, yaw, distance, chained, threaded, null);
    }

    /** The eldritch board takes the active pose's yaw, otherwise the player's own yaw. */
    public static float boardYaw(class_3222 player, boolean eldritch) {
        Pose autonomous = eldritch ? active(player) : null;
        return autonomous != null ? autonomous.yaw() : player.method_36454();
    }

    public static WorldMenu board(class_3222 player, class_243 position, float yaw, double distance, boolean eldritch) {
        if (!eldritch) {
            return WorldMenus.openAt(player, position, yaw, distance);
        }
        Pose active = active(player);
        boolean threaded = active != null;
        if (threaded) {
            // Reopen where the board was last placed from this pose.
            yaw = active.yaw();
            class_243 home = spot(player, active, "board");
            if (home != null) {
                position = home;
            }
        } else {
            active = fresh(player, player.method_19538(), yaw);
        }
        return open(player, position, yaw, distance, active, threaded, "board");
    }

    public static WorldMenu bestiary(class_3222 player, class_243 position, float yaw, double distance) {
        Pose chained = active(player);
        boolean threaded = chained != null;
        if (threaded) {
            position = chained.feet()
                .method_1031(0, player.method_18381(class_4050.field_18076), 0)
                .method_1019(chained.forward().method_1021(3.4));
            yaw = chained.yaw();
        } else {
            chained = fresh(player, player.method_19538(), yaw);
        }
        return open(player, position, yaw, distance, chained, threaded, null);
    }

    public static WorldMenu gluttony(class_3222 player, class_243 position, float yaw, double distance) {
        Pose chained = active(player);
        boolean threaded = chained != null;
        if (threaded) {
            yaw = chained.yaw();
            class_243 home = spot(player, chained, "gluttony");
            if (home != null) {
                // Reopen where this menu was last placed from this pose.
                position = home;
            } else {
                // Above the standing eye and in front of the pose, pushed further
                // out for players wider than 0.6.
                double sticking = Math.max(0, standingWidth(player) - 0.6);
                position = new class_243(chained.feet().field_1352,
                    chained.feet().field_1351 + standingEye(player) + 0.58,
                    chained.feet().field_1350)
                    .method_1019(chained.forward().method_1021(2.47 + sticking * 0.6));
            }
        } else {
            chained = fresh(player, player.method_19538(), yaw);
        }
        return open(player, position, yaw, distance, chained, threaded, "gluttony");
    }

    public static int gluttonyRun(class_3222 player, String command) {
        class_2168 output = player.method_5671().method_9206(4).method_9217();
        Pose active = command.startsWith("function grimwake:inventory/open") ? active(player) : null;
        if (active != null) {
            output = output.method_9208(active.feet()).method_9216(active.rotation());
            uses++;
        }
        try {
            return player.method_5682().method_3734().method_9235().execute(command, output);
        } catch (CommandSyntaxException | RuntimeException error) {
            LOG.warn("Gluttony sign command failed: {}", command, error);
            return 0;
        }
    }

    /**
     * The source moved to the active pose's position and rotation, if the
     * source is a player with an active pose; otherwise the source unchanged.
     */
    public static class_2168 companionSource(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            return source;
        }
        Pose active = active(player);
        return active == null ? source
            : source.method_9208(active.feet()).method_9216(active.rotation());
    }

    /**
     * Opens a companion menu at the active pose through WorldMenu's private
     * constructor, replacing the player's current menu. Without an active pose,
     * or if that fails, the menu opens in front of the player.
     */
    public static WorldMenu companion(class_3222 player, double distance) {
        Pose active = active(player);
        if (active != null) {
            try {
                if (menuMaker == null) {
                    Constructor<WorldMenu> constructor =
                        WorldMenu.class.getDeclaredConstructor(class_3222.class, class_243.class,
                            float.class, float.class, double.class, double.class);
                    constructor.setAccessible(true);
                    menuMaker = constructor;
                }
                if (menus == null) {
                    Field field = WorldMenus.class.getDeclaredField("MENUS");
                    field.setAccessible(true);
                    menus = field;
                }
                @SuppressWarnings("unchecked")
                Map<UUID, WorldMenu> each = (Map<UUID, WorldMenu>) menus.get(null);
                WorldMenu replaced = each.remove(player.method_5667());
                if (replaced != null) {
                    replaced.closeNow();
                }
                class_243 feet = active.feet().method_1031(0, standingEye(player), 0);
                WorldMenu menu = menuMaker.newInstance(player, feet, active.yaw(), active.pitch(), distance, 6.0);
                each.put(player.method_5667(), menu);
                opened(player, active, menu, null, null);
                uses++;
                return menu;
            } catch (ReflectiveOperationException | RuntimeException error) {
                LOG.warn("Companion page could not open at the menu's place, opening it in front of you", error);
            }
        }
        return WorldMenus.open(player, distance);
    }

    public static double[] poseForTests(class_3222 player) {
        Chain chain = CHAIN.get(player.method_5667());
        if (chain == null) {
            return null;
        }
        class_243 feet = chain.pose().feet();
        return new double[] {
            feet.field_1352, feet.field_1351, feet.field_1350, chain.pose().yaw(), chain.pose().pitch()
        };
    }

    public static int usesForTests() {
        return uses;
    }

    public static int joinsForTests() {
        return joins;
    }

    public static int reliquaryForTests() {
        return reliquaries;
    }
}
