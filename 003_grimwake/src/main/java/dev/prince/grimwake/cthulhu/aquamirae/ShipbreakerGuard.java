package dev.prince.grimwake.cthulhu.aquamirae;

import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Ship Breaker out of an open Eldritch domain. Two seams:
 *
 * <p> - {@link #blocks} vetoes the START: the Mixin on
 * {@code ShipbreakerEvent.trigger} cancels it and returns {@link #inert()}
 * instead. It defers (returns false) on its own failure, so a rename can only
 * weaken the guard, never crash the event.
 * <p> - {@link #allowDamage} vetoes Ship Breaker damage to anything standing
 * inside a dome.
 *
 * Both only act while {@code CthulhuConfig.blockShipbreakerInDomain} is on.
 */
public final class ShipbreakerGuard {

    private ShipbreakerGuard() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuAquamirae");

    public static final class_2960 DAMAGE_ID = new class_2960("aquamirae", "shipbreaker");
    /**
     * The key allowDamage matches sources against; only damage of this exact type is ever vetoed.
     */
    static final class_5321<class_8110> DAMAGE =
            class_5321.method_29179(class_7924.field_42534, DAMAGE_ID);

    /** Padding past the dome radius within which a start is still vetoed. */
    public static final double MARGIN = 6.0;

    private static long blockedStarts;
    private static long blockedHits;
    private static Constructor<?> inertCtor;
    private static boolean inertFailed;

    static void init() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ShipbreakerGuard::allowDamage);
    }

    /** True when the guard is on and a dome (plus {@link #MARGIN}) covers the position: a trigger this close must not start. */
    public static boolean blocks(class_3218 world, class_243 pos) {
        try {
            if (!CthulhuConfig.blockShipbreakerInDomain || world == null || pos == null) {
                return false;
            }
            if (!inDome(world, pos, MARGIN)) {
                return false;
            }
            blockedStarts++;
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Ship Breaker guard failed, letting the event start: {}", e.toString());
            return false;
        }
    }

    /** True when the position is within an active dome's radius plus the margin, in the same world. */
    public static boolean inDome(class_3218 world, class_243 pos, double margin) {
        List<CthulhuDomain> list = CthulhuDomains.ACTIVE;
        for (int i = 0; i < list.size(); i++) {
            CthulhuDomain d = list.get(i);
            // Worlds are compared by identity; a dome in another world never covers the position.
            if (d.world == world) {
                double dx = pos.field_1352 - d.center.field_1352;
                double dy = pos.field_1351 - d.center.field_1351;
                double dz = pos.field_1350 - d.center.field_1350;
                double r = d.radius + margin;
                // Squared distances avoid a square root. With radius 10 and margin 6, r is 16 and
                // the position is covered up to a squared distance of 256.
                if (dx * dx + dy * dy + dz * dz <= r * r) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An inert event for the start just vetoed: same class, a random id and no path. Null on failure, and from then on. */
    public static Object inert() {
        // After one failure there is no retry: every later veto makes the trigger return null.
        if (inertFailed) {
            return null;
        }
        try {
            // The constructor is looked up once and cached for all later vetoes.
            if (inertCtor == null) {
                Class<?> k = Class.forName("dev.obscuria.aquamirae.server.event.ShipbreakerEvent");
                Class<?> path = Class.forName("dev.obscuria.aquamirae.common.event.ShipbreakerPath");
                inertCtor = k.getDeclaredConstructor(UUID.class, path);
                inertCtor.setAccessible(true);
            }
            // The path argument is always null, which is what makes the event inert.
            return inertCtor.newInstance(UUID.randomUUID(), null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            inertFailed = true;
            LOG.warn("Could not build an inert Ship Breaker event, the cancelled start returns null: {}", e.toString());
            return null;
        }
    }

    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        // Any other damage passes through untouched, whatever the config says.
        if (!src.method_49708(DAMAGE)) {
            return true;
        }
        if (!CthulhuConfig.blockShipbreakerInDomain) {
            return true;
        }
        // Only server worlds are checked, and the entity's own position is used with no margin.
        if (e.method_37908() instanceof class_3218 w && inDome(w, e.method_19538(), 0.0)) {
            blockedHits++;
            // Returning false from ALLOW_DAMAGE cancels this hit only.
            return false;
        }
        return true;
    }

    /** Starts vetoed so far. Test hook. */
    public static long blockedStartsForTests() {
        return blockedStarts;
    }

    /** Ship Breaker hits vetoed so far. Test hook. */
    public static long blockedHitsForTests() {
        return blockedHits;
    }
}
