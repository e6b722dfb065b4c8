/*
 * Lets an active village blacksmith summon a temporary anvil that falls onto aimed ground, hits
 * nearby living targets, then serves as a right-clickable anvil menu for its owner. activate
 * validates the request, spawns a tagged block display six blocks up and records a Cast under the
 * owner's UUID; the end-of-tick handler lowers it over FALL_TICKS and calls land, which applies
 * damage and spawns a tagged interaction entity. ACTIVE and ENTITIES are shared state: tracked
 * UUIDs let the load handler discard tagged strays. remove ends a cast by closing the owner's menu
 * and discarding both entities.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.SummonCompanions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1706;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3914;
import net.minecraft.class_3965;
import net.minecraft.class_5575;
import net.minecraft.class_747;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

public final class BlacksmithHammerfall {
    /**
     * Ticks the fall lasts; land runs on the tick age reaches this, the same tick the display
     * reaches the ground.
     */
    public static final int FALL_TICKS = 12;
    /**
     * Consecutive landed ticks without the owner's menu open before the cast ends, 3 seconds at 20
     * ticks a second.
     */
    public static final int IDLE_TICKS = 60;
    /**
     * Added to the time read in activate, so 200 ticks gives a 10 second wait.
     */
    public static final int COOLDOWN_TICKS = 200;
    public static final float DAMAGE = 8f;
    /**
     * Raycast reach; the refusal message in activate spells out 24, so change both together.
     */
    public static final double RANGE = 24;
    /**
     * Damage uses squared distance below RADIUS squared, so targets must be nearer than 3 blocks.
     */
    public static final double RADIUS = 3;

    /**
     * Put on both spawned entities; the use callback and the load handler only act on entities
     * carrying it.
     */
    private static final String TAG = "gw.forge_hammerfall";
    /**
     * One cast per owner UUID; activate refuses a second while an entry exists.
     */
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();
    /**
     * UUIDs of entities spawned by live casts, added before each spawn and removed in remove.
     */
    private static final Set<UUID> ENTITIES = new HashSet<>();
    private static boolean initialized;

    private BlacksmithHammerfall() {}

    /**
     * Registers the handlers at most once; until it runs, no cast ever falls or opens.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(BlacksmithHammerfall::tick);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!entity.method_5752().contains(TAG)) return class_1269.field_5811;
            if (world.method_8608()) return class_1269.field_5812;
            if (hand != class_1268.field_5808 || !(player instanceof class_3222 serverPlayer)) return class_1269.field_5814;
            // Matching is by entity identity against each cast's interaction entity, so a tagged
            // display or an orphan gets the final result.
            for (Cast cast : ACTIVE.values()) if (cast.interaction == entity) {
                open(serverPlayer, cast);
                return class_1269.field_5812;
            }
            return class_1269.field_5814;
        });
        // Tagged entities not tracked by a live cast are leftovers from an earlier session.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity.method_5752().contains(TAG) && !ENTITIES.contains(entity.method_5667())) entity.method_31472();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Iterates a copy because remove deletes from ACTIVE inside the loop.
            for (Cast cast : List.copyOf(ACTIVE.values())) remove(server, cast);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Drops anything left so a later server start begins with empty maps.
            ACTIVE.clear();
            ENTITIES.clear();
        });
    }

    public static String activate(class_3222 player) {
        if ("hunter:hunter".equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin)) {
            return "Anvil summoning is not part of this origin.";
        }
        if (!VillageBlacksmith.active(player) || !player.method_5682().method_18854()) return "Your forge is inactive.";
        if (ACTIVE.containsKey(player.method_5667())) return "Your falling anvil is still active.";
        BlacksmithState store = BlacksmithState.get(player);
        BlacksmithState.State state = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        // Rounds the remaining ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2s, while 20
        // gives 1s.
        if (state.anvilReadyAt > now) return "Anvil ready in " + ((state.anvilReadyAt - now + 19) / 20) + "s.";
        class_239 base = player.method_5745(RANGE, 1f, false);
        // Only a block hit on the face the message calls ground is accepted; misses and other
        // faces are refused.
        if (!(base instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332 || hit.method_17780() != class_2350.field_11036) {
            return "Aim at visible, solid ground within 24 blocks.";
        }
        class_2338 below = hit.method_17777();
        class_3218 world = player.method_51469();
        // The 0.02 lift puts the point just inside the block above the hit one: a hit at y 64.0
        // becomes 64.02, which floors to block y 64 while the hit block is at y 63.
        class_243 ground = hit.method_17784().method_1031(0, 0.02, 0);
        if (!world.method_8320(below).method_26212(world, below) || !safe(player, ground)) {
            return "That anvil landing area is blocked or protected.";
        }
        // Creation can return null, checked before any state is stored.
        class_8113.class_8115 display = (class_8113.class_8115) class_1299.field_42460.method_5883(world);
        if (display == null) return "The anvil could not be summoned.";
        display.method_5875(true);
        display.method_5684(true);
        display.method_5780(TAG);
        // Settings are applied by reading the entity's data, adding keys, and loading it back.
        class_2487 data = display.method_5647(new class_2487());
        class_2487 transform = new class_2487();
        // With scale 2, the -1 offset spans the block from -1 to +1 on x and z, centering its 2x2
        // footprint on the landing point.
        transform.method_10566("translation", floats(-1f, 0f, -1f));
        transform.method_10566("scale", floats(2f, 2f, 2f));
        transform.method_10566("left_rotation", floats(0f, 0f, 0f, 1f));
        transform.method_10566("right_rotation", floats(0f, 0f, 0f, 1f));
        data.method_10566("transformation", transform);
        data.method_10566("block_state", class_2512.method_10686(class_2246.field_10535.method_9564()));
        data.method_10548("view_range", 2f);
        display.method_5651(data);
        // Starts six blocks up, the height the fall formula gives at progress 0.
        display.method_5808(ground.field_1352, ground.field_1351 + 6, ground.field_1350, 0, 0);
        Cast cast = new Cast(player, ground, display);
        // Tracked before spawning so the load handler, which sees the new entity, treats it as
        // live rather than a leftover.
        ACTIVE.put(player.method_5667(), cast);
        ENTITIES.add(display.method_5667());
        // A failed spawn undoes tracking through remove and leaves the cooldown uncharged.
        if (!world.method_8649(display)) {
            remove(player.method_5682(), cast);
            return "The anvil could not be summoned.";
        }
        // The cooldown is only charged once the display is in the world.
        state.anvilReadyAt = now + COOLDOWN_TICKS;
        store.method_80();
        return "Anvil falling.";
    }

    /**
     * Checks every block from one below-left corner to one above-right across ground-1..ground+1
     * horizontally and ground..ground+8 vertically, inclusive: 3 by 9 by 3, 81 positions. Each
     * must be permitted, hold no fluid and have an empty collision shape; tick repeats this while
     * falling, so a block placed in the path cancels the cast.
     */
    private static boolean safe(class_3222 player, class_243 ground) {
        class_3218 world = player.method_51469();
        for (class_2338 pos : class_2338.method_10097(class_2338.method_49638(ground.method_1031(-1, 0, -1)), class_2338.method_49638(ground.method_1031(1, 8, 1)))) {
            if (!BlacksmithForge.allowed(player, pos) || !world.method_8316(pos).method_15769()
                    || !world.method_8320(pos).method_26220(world, pos).method_1110()) return false;
        }
        return true;
    }

    private static void tick(MinecraftServer server) {
        // Copied because remove mutates ACTIVE during the loop.
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            class_3222 player = server.method_3760().method_14602(cast.owner);
            // Ends the cast when the owner is offline, inactive, in another world, the display is
            // gone, or the landing point is unloaded or no longer permitted.
            if (player == null || !VillageBlacksmith.active(player)
                    || player.method_37908() != cast.world || cast.display.method_31481()
                    || !cast.world.method_22340(class_2338.method_49638(cast.ground))
                    || !BlacksmithForge.allowed(player, class_2338.method_49638(cast.ground))) {
                remove(server, cast);
                continue;
            }
            if (!cast.landed) {
                if (!safe(player, cast.ground)) {
                    remove(server, cast);
                    continue;
                }
                cast.age++;
                // Quadratic ease: at age 6 of 12 progress is 0.5, so height is 6 * (1 - 0.25) =
                // 4.5; at age 12 it is 0.
                double progress = Math.min(1, cast.age / (double) FALL_TICKS);
                cast.display.method_5808(cast.ground.field_1352, cast.ground.field_1351 + 6 * (1 - progress * progress), cast.ground.field_1350, 0, 0);
                if (cast.age >= FALL_TICKS) land(player, cast);
                continue;
            }
            // A landed cast whose interaction entity is missing or gone can no longer be opened,
            // so it ends.
            if (cast.interaction == null || cast.interaction.method_31481()) {
                remove(server, cast);
                continue;
            }
            // While the owner's current menu is this cast's still-valid handler, the idle count
            // stays at zero.
            if (cast.handler != null && player.field_7512 == cast.handler && cast.handler.method_7597(player)) {
                cast.idle = 0;
            } else {
                // Closes a stale menu for this cast, then counts idle ticks; 60 in a row removes
                // the cast.
                if (player.field_7512 instanceof TemporaryAnvil anvil && anvil.cast == cast) player.method_7346();
                cast.handler = null;
                if (++cast.idle >= IDLE_TICKS) remove(server, cast);
            }
        }
    }

    private static void land(class_3222 player, Cast cast) {
        cast.landed = true;
        cast.idle = 0;
        cast.world.method_8396(null, class_2338.method_49638(cast.ground), class_3417.field_14833, class_3419.field_15248, 1f, 0.7f);
        ArrayList<class_1309> targets = new ArrayList<>();
        // Queries a box reaching one block below and RADIUS above, then keeps only living entities
        // nearer than RADIUS, up to 32: distance 2.9 gives 8.41 and is kept, distance 3.0 gives 9
        // and is not.
        cast.world.method_47575(class_5575.method_31795(class_1309.class),
                new class_238(cast.ground.method_1031(-RADIUS, -1, -RADIUS), cast.ground.method_1031(RADIUS, RADIUS, RADIUS)),
                target -> target.method_5707(cast.ground) < RADIUS * RADIUS
                        && CombatArts.eligibleVictim(player, target, false), targets, 32);
        for (class_1309 target : targets) {
            // Skips forge golems, companions with a bond owner, targets at unpermitted positions,
            // and targets whose box center cannot be reached in a clear path from 0.4 above the
            // ground point.
            if (target instanceof ForgeGolemEntity
                    || target instanceof SummonCompanions.Carrier carrier && carrier.grimwake$bond().owner != null
                    || !BlacksmithForge.allowed(player, target.method_24515())
                    || !CombatArts.clearPath(cast.world, player, cast.ground.method_1031(0, 0.4, 0), target.method_5829().method_1005())) {
                continue;
            }
            // Damage is attributed to the owning player.
            target.method_5643(cast.world.method_48963().method_48802(player), DAMAGE);
        }
        class_8150 interaction = (class_8150) class_1299.field_42623.method_5883(cast.world);
        // Failing here removes the whole cast, display included.
        if (interaction == null) {
            remove(player.method_5682(), cast);
            return;
        }
        interaction.method_5684(true);
        interaction.method_5875(true);
        interaction.method_5780(TAG);
        class_2487 data = interaction.method_5647(new class_2487());
        // A 2 by 2 box matching the display's footprint.
        data.method_10548("width", 2f);
        data.method_10548("height", 2f);
        data.method_10556("response", true);
        interaction.method_5651(data);
        interaction.method_5808(cast.ground.field_1352, cast.ground.field_1351, cast.ground.field_1350, 0, 0);
        cast.interaction = interaction;
        // Tracked before spawning for the same load-handler reason as the display.
        ENTITIES.add(interaction.method_5667());
        if (!cast.world.method_8649(interaction)) {
            remove(player.method_5682(), cast);
            return;
        }
        player.method_7353(class_2561.method_43470("Anvil landed. Right-click to use."), false);
    }

    private static void open(class_3222 viewer, Cast cast) {
        if (!viewer.method_5667().equals(cast.owner)) {
            viewer.method_7353(class_2561.method_43470("That anvil belongs to another smith."), false);
            return;
        }
        if (!VillageBlacksmith.active(viewer) || viewer.method_37908() != cast.world
                || !cast.landed || viewer.method_5707(cast.ground) > 64
                || !BlacksmithForge.allowed(viewer, class_2338.method_49638(cast.ground))
                || !CombatArts.clearPath(cast.world, viewer, viewer.method_33571(), cast.ground.method_1031(0, 1, 0))) {
            return;
        }
        // The factory runs when the menu opens; it records the handler and resets idle so the next
        // tick keeps the cast alive.
        viewer.method_17355(new class_747((syncId, inventory, player) -> {
            TemporaryAnvil handler = new TemporaryAnvil(syncId, inventory, cast);
            cast.handler = handler;
            cast.idle = 0;
            return handler;
        }, class_2561.method_43470("Summoned Anvil")));
    }

    private static void remove(MinecraftServer server, Cast cast) {
        // Removes only if the owner still maps to this cast, so a stale cast cannot drop a newer
        // one.
        ACTIVE.remove(cast.owner, cast);
        class_3222 ownerPlayer = server.method_3760().method_14602(cast.owner);
        if (ownerPlayer != null && ownerPlayer.field_7512 instanceof TemporaryAnvil open && open.cast == cast) {
            ownerPlayer.method_7346();
        }
        cast.handler = null;
        ENTITIES.remove(cast.display.method_5667());
        cast.display.method_31472();
        if (cast.interaction != null) {
            ENTITIES.remove(cast.interaction.method_5667());
            cast.interaction.method_31472();
        }
    }

    /**
     * Builds a list tag of float tags for the transformation vectors.
     */
    private static class_2499 floats(float... values) {
        class_2499 list = new class_2499();
        for (float value : values) list.add(class_2494.method_23244(value));
        return list;
    }

    /**
     * Counters exposed so tests can check that casts and tracked entities are cleared.
     */
    public static int activeCountForTests() { return ACTIVE.size(); }
    public static int entityCountForTests() { return ENTITIES.size(); }

    /**
     * Live state of one summon: age counts falling ticks, idle counts landed ticks without the
     * owner's menu, handler is the menu currently open for it.
     */
    private static final class Cast {
        final UUID owner;
        final class_3218 world;
        final class_243 ground;
        final class_8113.class_8115 display;
        class_8150 interaction;
        int age;
        int idle;
        boolean landed;
        TemporaryAnvil handler;

        Cast(class_3222 player, class_243 ground, class_8113.class_8115 display) {
            this.owner = player.method_5667();
            this.world = player.method_51469();
            this.ground = ground;
            this.display = display;
        }
    }

    /**
     * Anvil menu bound to one cast.
     */
    private static final class TemporaryAnvil extends class_1706 {
        private final Cast cast;

        TemporaryAnvil(int syncId, class_1661 inventory, Cast cast) {
            super(syncId, inventory, class_3914.field_17304);
            this.cast = cast;
        }

        @Override
        public boolean method_7597(class_1657 player) {
            // Same checks as open apart from the clear path, plus the cast must still be the
            // owner's live entry, so a removed cast's menu stops being usable.
            return player instanceof class_3222 serverPlayer
                    && serverPlayer.method_5667().equals(cast.owner)
                    && ACTIVE.get(cast.owner) == cast
                    && VillageBlacksmith.active(serverPlayer)
                    && serverPlayer.method_37908() == cast.world
                    && serverPlayer.method_5707(cast.ground) <= 64
                    && BlacksmithForge.allowed(serverPlayer, class_2338.method_49638(cast.ground));
        }

        @Override
        protected boolean method_24927(class_1657 player, boolean present) {
            // The overridden check also requires the validity from method_7597 before the parent's
            // own test.
            return method_7597(player) && super.method_24927(player, present);
        }

        @Override
        public void method_7595(class_1657 player) {
            super.method_7595(player);
            // The empty context never gives the input back on close, so it is returned here.
            method_7607(player, field_22480);
            // Clears only when this is the recorded handler, so a newer menu is untouched; the
            // reset gives a full IDLE_TICKS after closing.
            if (cast.handler == this) {
                cast.handler = null;
                cast.idle = 0;
            }
        }
    }
}
