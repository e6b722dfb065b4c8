/*
 * Raises and tracks at most one allied Captain per caster, holding each Ally record in two
 * in-memory maps (by caster UUID and by mob UUID) that must stay in step. summon runs the gates,
 * spawns her through a callback that registers her before she joins the world, and spends the
 * cooldown only on success. tick sweeps every ally and dismisses those whose caster, world, dome
 * or time no longer allows her, while the damage and death hooks shield her and turn a lethal hit
 * into a deferred dismissal. Removals go through forget, and because the maps are not saved, a
 * load hook removes tagged Captains this session did not raise.
 */
package dev.prince.grimwake.cthulhu.aquamirae;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Captain Cornelia as the Eldritch's ally: she fights the caster's enemies, follows the caster,
 *  never calls the Ship Breaker (phase set to 1), and cannot be hurt by the caster or their allies. */
public final class CorneliaAlly {
    private CorneliaAlly() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuAquamirae");

    /** Scoreboard tag on her mob. */
    public static final String TAG = "gw.cth.cornelia";
    public static final String ID = "drowned_captain";
    public static final String NAME = "The Drowned Captain";
    public static final String ICON = "aquamirae:shell_horn";
    public static final String ICON_FALLBACK = "minecraft:nautilus_shell";
    /** Short blurb. */
    public static final String BLURB = "Raise Captain Cornelia at your side";
    /** Full description. */
    public static final String DESC = "With your dome at 32 blocks or more, raise the Ghost of Captain Cornelia as your ally for 45 seconds. She fights your enemies and never calls the Ship Breaker. Cooldown 10 minutes. Unlocked by the Drowned Captain quest.";
    /**
     * Entity type id looked up in summon and spot; when it is not registered, summon answers that
     * she is not in this world.
     */
    public static final class_2960 TYPE = new class_2960("aquamirae", "captain_cornelia");

    /**
     * Base lifetime in ticks (900 / 20 = 45 s), scaled in summon by the dome's dur with a floor of
     * 0.5.
     */
    public static final int DURATION = 900;
    /**
     * Ticks added to the clock read in cooldownLeft: 12000 / 20 = 600 s, so 10 minutes.
     */
    public static final int COOLDOWN = 12000;
    /**
     * Cap across all casters together; summon checks it even when forced.
     */
    public static final int MAX_ALIVE = 4;
    public static final double NEED_RADIUS = 32;

    /** One raised Captain. */
    static final class Ally {
        final UUID owner;
        final class_1308 mob;
        final class_3218 world;
        /** Server tick she fades. */
        int expire;
        /** Set when she would die; she is dismissed instead and takes no more damage. */
        boolean ending;

        Ally(UUID owner, class_1308 mob, class_3218 world) {
            this.owner = owner;
            this.mob = mob;
            this.world = world;
        }
    }

    /**
     * Both maps hold the same Ally object; BY_OWNER allows one Captain per caster, and BY_ENTITY's
     * size is the live count checked against MAX_ALIVE.
     */
    private static final Map<UUID, Ally> BY_OWNER = new HashMap<>();
    private static final Map<UUID, Ally> BY_ENTITY = new HashMap<>();

    /**
     * Each call registers another set of listeners, so this runs once per game start.
     */
    static void init() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((mob, source, amount) -> damaged(mob, source, amount));
        ServerLivingEntityEvents.ALLOW_DEATH.register((mob, source, amount) -> dying(mob, source, amount));
        /* Her goals are not saved. A tagged Captain that this session did not raise would stand inert
         * after a restart, so she is removed on load. */
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Captains raised this session are already in BY_ENTITY before they join the world, so
            // this check keeps the hook from removing its own summons.
            if (world.method_8608() || BY_ENTITY.containsKey(entity.method_5667())) {
                return;
            }
            if (!entity.method_5752().contains(TAG)) {
                return;
            }
            // The removal runs later as a server task, so the membership and removed checks are
            // repeated at that point.
            world.method_8503().execute(() -> {
                if (!BY_ENTITY.containsKey(entity.method_5667()) && !entity.method_31481()) {
                    entity.method_31472();
                }
            });
        });

        // Dismissing here sends the sink message to each online caster, because this reason does
        // not start with "the caster".
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> endAll("the server is stopping"));
        // The maps are static, so they are emptied once the server has stopped so that no records
        // reach a later server run.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BY_OWNER.clear();
            BY_ENTITY.clear();
        });
    }

    /** Is this entity one of the Eldritch's own raised captains. */
    public static boolean isAllyOf(class_3222 owner, class_1297 entity) {
        if (BY_ENTITY.isEmpty() || owner == null || entity == null) {
            return false;
        }
        Ally ally = BY_ENTITY.get(entity.method_5667());
        return ally != null && ally.owner.equals(owner.method_5667());
    }

    public static int aliveCount() {
        return BY_ENTITY.size();
    }

    /** Her living mob, or null. */
    public static class_1308 of(class_3222 player) {
        Ally ally = BY_OWNER.get(player.method_5667());
        // A removed mob reads as absent here even while it is still in the maps, until tick
        // forgets it.
        return ally == null || ally.mob.method_31481() ? null : ally.mob;
    }

    /** The capability gate. */
    public static boolean unlocked(class_3222 player) {
        return CthulhuAquamirae.active() && AquamiraeQuest.done(player);
    }

    public static long cooldownLeft(class_3222 player) {
        long ready = AquamiraeQuest.q(player).method_10537("aq_cd");
        long now = player.method_5682().method_30002().method_8510();
        // "aq_cd" holds an absolute ready time: ready 12500 and now 12000 give 500 ticks; any past
        // ready time gives 0.
        return Math.max(0, ready - now);
    }

    public static int remaining(class_3222 player) {
        Ally ally = BY_OWNER.get(player.method_5667());
        // Uses the server tick counter, the same one expire is set from, not the clock
        // cooldownLeft reads.
        return ally == null ? 0 : Math.max(0, ally.expire - player.method_5682().method_3780());
    }

    /** Raise the Captain. Returns the line to show the caster, or an empty string when the caster
     *  cannot summon at all. */
    public static String summon(class_3222 player) {
        return summon(player, false);
    }

    /** With force, the quest, dome size and cooldown checks are skipped and no cooldown is set. */
    public static String summon(class_3222 player, boolean force) {
        // The empty string is the "cannot summon at all" signal; callers show their own fallback
        // text for it.
        if (!CthulhuAquamirae.active() || player == null || !CthulhuOrigin.active(player)) {
            return "";
        }
        MinecraftServer server = player.method_5682();
        Optional<class_1299<?>> type = class_7923.field_41177.method_17966(TYPE);
        if (type.isEmpty()) {
            return "THE DROWNED CAPTAIN IS NOT IN THIS WORLD";
        }
        // The dome is required even when forced.
        CthulhuDomain dome = CthulhuDomains.of(player);
        if (dome == null) {
            return "THE DROWNED CAPTAIN ANSWERS ONLY INSIDE YOUR DOME · RAISE THE MOON FIRST";
        }
        if (of(player) != null) {
            return "SHE IS ALREADY AT YOUR SIDE";
        }
        if (!force) {
            if (!AquamiraeQuest.done(player)) {
                return "THE DROWNED CAPTAIN SLEEPS · FINISH HER QUEST (/ELDRITCH CORNELIA QUEST)";
            }
            if (dome.radius < NEED_RADIUS) {
                // The radius is truncated for display: 27.9 shows as "27 NOW".
                return "YOUR DOME MUST REACH 32 BLOCKS · " + (int) dome.radius + " NOW";
            }
            long left = cooldownLeft(player);
            if (left > 0) {
                // Rounds ticks up to whole seconds: 21 ticks → (21 + 19) / 20 = 2 s; 20 ticks → 1
                // s.
                return "THE DROWNED CAPTAIN RESTS · " + ((left + 19) / 20) + " S";
            }
        }
        if (BY_ENTITY.size() >= MAX_ALIVE) {
            return "THE TIDE CANNOT HOLD ANOTHER CAPTAIN RIGHT NOW";
        }

        class_3218 world = player.method_51469();
        class_243 pos = spot(world, player);

        /* She is set up inside the spawn callback, so she is registered before she joins the world. */
        Ally[] made = { null };
        class_1297 entity;
        try {
            // The lambda cannot assign a local, so the one-element array carries the Ally out; if
            // the spawned entity is not a class_1308, nothing is registered and made[0] stays
            // null.
            entity = type.get().method_5899(world, null, spawned -> {
                if (!(spawned instanceof class_1308 mob)) {
                    return;
                }
                spawned.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, player.method_36454() + 180, 0);
                spawned.method_5780(TAG);
                mob.method_5971();
                // A failed reflective phase set or bar hide is only logged, so the summon still
                // goes ahead.
                phase(mob, 1);
                hideBar(mob);
                CorneliaGoals.install(mob, player.method_5667());
                Ally ally = new Ally(player.method_5667(), mob, world);
                // Lifetime example: dur 1.0 → 900 ticks; dur 0.2 is raised to 0.5 → 450 ticks; dur
                // 2.0 → 1800 ticks.
                ally.expire = server.method_3780() + (int) Math.round(DURATION * Math.max(0.5, dome.dur));
                made[0] = ally;
                BY_OWNER.put(ally.owner, ally);
                // Registered in both maps before she joins, so the ENTITY_LOAD hook finds her in
                // BY_ENTITY.
                BY_ENTITY.put(spawned.method_5667(), ally);
            }, class_2338.method_49638(pos), class_3730.field_16471, false, false);
        } catch (RuntimeException | LinkageError ex) {
            // A throwing spawn is logged and then handled as a spawn that returned nothing.
            LOG.warn("Could not raise the Drowned Captain: {}", ex.toString());
            entity = null;
        }
        // Covers a null result, a callback that never registered her, and an entity already
        // removed; any registration made is undone so she neither counts toward MAX_ALIVE nor
        // blocks a later summon as "already at your side".
        if (entity == null || made[0] == null || entity.method_31481()) {
            if (made[0] != null) {
                forget(made[0]);
            }
            return "THE DROWNED CAPTAIN DID NOT ANSWER";
        }
        /* The cooldown is spent only when she actually rises. */
        if (!force) {
            // Stores the ready time as now + 12000 on the clock cooldownLeft reads.
            AquamiraeQuest.q(player).method_10544("aq_cd", server.method_30002().method_8510() + COOLDOWN);
            AquamiraeQuest.dirty(player);
        }
        world.method_14199(class_2398.field_11241, pos.field_1352, pos.field_1351 + 1, pos.field_1350, 24, 0.7, 1.0, 0.7, 0.02);
        // Seconds round down: 900 ticks shows 45 S, 450 ticks shows 22 S.
        return "THE DROWNED CAPTAIN RISES AT YOUR SIDE · " + ((made[0].expire - server.method_3780()) / 20) + " S";
    }

    /** A free spot on a ring 2.5 blocks around the caster, or the caster's own position. */
    private static class_243 spot(class_3218 world, class_3222 player) {
        // Non-optional lookup; spot is only reached after summon has confirmed TYPE is registered.
        class_1299<?> type = class_7923.field_41177.method_10223(TYPE);
        double yaw = Math.toRadians(player.method_36454());
        // Tries eight points 45 degrees apart, starting at the caster's yaw, and returns the first
        // one where the world accepts the type's collision box.
        for (int i = 0; i < 8; i++) {
            double a = yaw + i * Math.PI / 4;
            double r = 2.5;
            // x = px − sin(a)·2.5, z = pz + cos(a)·2.5; with yaw 0 the first try is (px, pz +
            // 2.5), and i = 2 gives (px − 2.5, pz).
            class_243 v = new class_243(player.method_23317() - Math.sin(a) * r, player.method_23318(), player.method_23321() + Math.cos(a) * r);
            if (world.method_18026(type.method_17683(v.field_1352, v.field_1351, v.field_1350))) {
                return v;
            }
        }
        return player.method_19538();
    }

    /** Her phase, read reflectively; -1 when it cannot be read. */
    public static int phaseOf(class_1297 entity) {
        try {
            // A missing method, a null or non-int result, or a throwing getter all fall through to
            // -1.
            return (int) entity.getClass().getMethod("getPhase").invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** Set her phase reflectively. */
    static void phase(class_1308 mob, int value) {
        try {
            mob.getClass().getMethod("setPhase", int.class).invoke(mob, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Could not set Cornelia's phase: {}", e.toString());
        }
    }

    /** Hide her boss bar. */
    static void hideBar(class_1308 mob) {
        try {
            // getField sees only public fields; a value that is not a class_3213 is skipped
            // without a warning.
            Field field = mob.getClass().getField("bossInfo");
            Object bar = field.get(mob);
            if (bar instanceof class_3213 sbar) {
                sbar.method_14091(false);
                sbar.method_14094();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Could not hide Cornelia's boss bar: {}", e.toString());
        }
    }

    static void tick(MinecraftServer server) {
        if (BY_ENTITY.isEmpty()) {
            return;
        }
        int now = server.method_3780();
        // Iterates a copy because forget and dismiss remove entries from BY_ENTITY during the
        // loop.
        for (Ally ally : new ArrayList<>(BY_ENTITY.values())) {
            if (ally.mob.method_31481()) {
                // A mob already removed is dropped from the maps with no message or particles.
                forget(ally);
                continue;
            }
            class_3222 caster = server.method_3760().method_14602(ally.owner);
            String why = null;
            // The first matching reason wins; a caster who is offline and also past the expiry
            // gets "the caster left", which sends no message.
            if (ally.ending) {
                why = "she fell";
            } else if (caster == null) {
                why = "the caster left";
            } else if (!caster.method_5805()) {
                why = "the caster died";
            } else if (!CthulhuOrigin.active(caster)) {
                why = "the caster is no longer Eldritch";
            } else if (caster.method_37908() != ally.world) {
                why = "the caster changed world";
            } else if (CthulhuDomains.of(ally.owner) == null) {
                why = "the dome ended";
            } else if (now >= ally.expire) {
                why = "her time is up";
            }
            if (why != null) {
                dismiss(ally, why);
            }
        }
    }

    static void forget(Ally ally) {
        // The two-argument remove deletes an entry only while it still points at this Ally, so a
        // stale record cannot remove a newer Captain.
        BY_OWNER.remove(ally.owner, ally);
        BY_ENTITY.remove(ally.mob.method_5667(), ally);
    }

    static void dismiss(Ally ally, String why) {
        // Forgetting first takes her out of the damage and death hooks before she is removed from
        // the world.
        forget(ally);
        class_3222 caster = ally.world.method_8503().method_3760().method_14602(ally.owner);
        // Particles and removal only happen while the mob is still present, so a second dismissal
        // does no harm.
        if (!ally.mob.method_31481()) {
            ally.world.method_14199(class_2398.field_11241, ally.mob.method_23317(), ally.mob.method_23318() + 1, ally.mob.method_23321(), 20, 0.6, 1.0, 0.6, 0.02);
            ally.mob.method_31472();
        }
        /* Reasons that come from the caster's own state get no message. */
        if (caster != null && !why.startsWith("the caster")) {
            caster.method_7353(class_2561.method_48321("cthulhu.aquamirae.cornelia.gone", "The Drowned Captain sinks back into the dark.").method_27692(class_124.field_1075), true);
        }
        LOG.debug("Drowned Captain dismissed: {}", why);
    }

    /** Dismiss by owner id. */
    public static boolean dismissOf(UUID owner, String why) {
        // Returns false when this caster has no Captain; dismiss then handles removal and the
        // message.
        Ally ally = BY_OWNER.get(owner);
        if (ally == null) {
            return false;
        }
        dismiss(ally, why);
        return true;
    }

    static void endAll(String why) {
        for (Ally ally : new ArrayList<>(BY_ENTITY.values())) {
            dismiss(ally, why);
        }
    }

    /** Neither the caster, the caster's allies nor damage types in the "cthulhu" namespace hurt her;
     *  once she is ending nothing does. */
    private static boolean damaged(class_1309 entity, class_1282 source, float amount) {
        // Under ALLOW_DAMAGE, true lets the hit through and false cancels it; any entity not in
        // BY_ENTITY is left alone.
        if (BY_ENTITY.isEmpty()) {
            return true;
        }
        Ally ally = BY_ENTITY.get(entity.method_5667());
        if (ally == null) {
            return true;
        }
        if (ally.ending) {
            return false;
        }
        class_1297 attacker = source.method_5529();
        if (attacker != null) {
            if (attacker.method_5667().equals(ally.owner)) {
                return false;
            }
            // The caster's allies are only recognised while the caster is online; otherwise only
            // the owner's own UUID is blocked.
            class_3222 caster = ally.world.method_8503().method_3760().method_14602(ally.owner);
            if (caster != null && CthulhuAllies.isAlly(caster, attacker)) {
                return false;
            }
        }
        Optional<class_5321<class_8110>> key = source.method_48793().method_40230();
        if (key.isPresent() && "cthulhu".equals(key.get().method_29177().method_12836())) {
            return false;
        }
        return true;
    }

    /**
     * Under ALLOW_DEATH, returning false cancels the death.
     */
    private static boolean dying(class_1309 entity, class_1282 source, float amount) {
        if (BY_ENTITY.isEmpty()) {
            return true;
        }
        Ally ally = BY_ENTITY.get(entity.method_5667());
        if (ally == null) {
            return true;
        }
        /* She does not die: she is held at 1 health, made invulnerable and dismissed on the next
         * server task. */
        ally.ending = true;
        entity.method_6033(1);
        entity.method_5684(true);
        ally.world.method_8503().execute(() -> {
            // The identity check skips the dismissal if tick or a command already removed this
            // Ally, or if a newer record took its place.
            if (BY_ENTITY.get(entity.method_5667()) == ally) {
                dismiss(ally, "she fell");
            }
        });
        return false;
    }

    public static List<UUID> aliveForTests() {
        // A copy of the mob UUIDs, so callers cannot change the map.
        return new ArrayList<>(BY_ENTITY.keySet());
    }

    /** Lets a test move her expiry. */
    public static void expireForTests(class_3222 player, int ticksFromNow) {
        Ally ally = BY_OWNER.get(player.method_5667());
        if (ally != null) {
            // Does nothing when the player has no Captain; zero or a negative value makes the next
            // tick dismiss her with "her time is up".
            ally.expire = player.method_5682().method_3780() + ticksFromNow;
        }
    }
}
