package dev.prince.grimwake.wingjump;

import java.lang.reflect.Method;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3222;

/** Server side of the wing jump for players holding {@code royal_origins:apiarch_flight}.
 *
 *  The client sends START, FLAP and END on {@link #C2S}. Each START and accepted FLAP is checked against the
 *  player's server-side state and plays the flap effects; a refused one is answered with {@link #CANCEL}.
 *  A lift only continues while its START is at most {@link #MAX_LIFT_TICKS} ticks old, flaps must be at least
 *  {@link #MIN_FLAP_GAP} ticks apart, and at most {@link #MAX_FLAPS} flaps count per lift. */
public final class WingJump implements ModInitializer {

    /* client-to-server wing jump packet */
    public static final net.minecraft.class_2960 C2S = new net.minecraft.class_2960("grimwake", "wingjump");

    /* sent to the client when a lift is refused */
    public static final net.minecraft.class_2960 CANCEL = new net.minecraft.class_2960("grimwake", "wingjump_cancel");

    public static final byte START = 0x00;
    public static final byte FLAP = 0x01;
    public static final byte END = 0x02;

    /* longest lift in ticks, and most flaps per lift */
    static final int MAX_LIFT_TICKS = 40;
    /**
     * The START counts as the first flap, so a lift plays at most 10 flaps: the START and 9 FLAPs.
     */
    static final int MAX_FLAPS = 10;
    /* fewest ticks between two flaps */
    static final int MIN_FLAP_GAP = 2;

    /** {@code UUID -> {start tick, last flap tick, flap count}}. Removed on END, expiry, refusal and disconnect. */
    static final java.util.Map<java.util.UUID, int[]> LIFTS = new java.util.concurrent.ConcurrentHashMap<>();

    /* counters for tests */
    public static volatile int startsForTests;
    public static volatile int refusedForTests;
    public static volatile int flapsForTests;

    /** @return number of accepted STARTs. */
    public static int startsForTests() {return startsForTests;}

    /** @return number of refused STARTs and FLAPs. */
    public static int refusedForTests() {return refusedForTests;}

    /** @return number of flaps played. */
    public static int flapsForTests() {return flapsForTests;}

    @Override
    public void onInitialize() {
        ServerPlayNetworking.registerGlobalReceiver(C2S, (server, player, handler, buf, sender) -> {
            // Only the kind byte is read on the network thread. receive runs later through
            // server.execute, so LIFTS and the world are only touched on the server thread.
            if (buf.readableBytes() < 1) {return;}
            final byte kind = buf.readByte();
            server.execute(() -> receive(player, kind));
        });
        /* drop the lift state when the player leaves */
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> LIFTS.remove(handler.field_14140.method_5667()));
    }

    /** Handles one START, FLAP or END from the client, timed by the server tick. */
    static void receive(class_3222 p, byte kind) {
        // Lift timing uses the server tick counter, never client-supplied times. For example, a
        // START at tick 1000 accepts FLAPs up to tick 1040, and a FLAP at 1041 closes the lift.
        final int now = p.method_5682().method_3780();
        final java.util.UUID id = p.method_5667();

        if (kind == START) {
            if (!allowed(p)) {
                // A refused START also drops any lift still open from before.
                LIFTS.remove(id);
                refusedForTests++;
                cancel(p);
                return;
            }
            // The state is {start tick, last flap tick, flap count}. The count starts at 1 because
            // the START plays a flap.
            LIFTS.put(id, new int[]{now, now, 1});
            startsForTests++;
            flap(p);
        } else if (kind == FLAP) {
            final int[] s = LIFTS.get(id);
            if (s == null) {return;}     /* no open lift: ignored */
            if (now - s[0] > MAX_LIFT_TICKS) {
                LIFTS.remove(id);
                return;
            }
            // For example, a last flap at tick 100 means the next FLAP is accepted at 102 or
            // later. Ignored FLAPs keep the lift open and send no CANCEL.
            if (now - s[1] < MIN_FLAP_GAP || s[2] >= MAX_FLAPS) {return;}   /* too soon or too many: ignored */
            /* the player's state is checked again on every flap */
            if (!allowed(p)) {
                // A refused FLAP closes the lift, so later FLAPs are ignored until a new START.
                LIFTS.remove(id);
                refusedForTests++;
                cancel(p);
                return;
            }
            // `s` is the array stored in LIFTS, so these in-place updates change the open lift
            // directly.
            s[1] = now;
            s[2]++;
            flap(p);
        } else if (kind == END) {
            // An END with no open lift does nothing.
            LIFTS.remove(id);
        }
    }

    /** The player must be alive, not spectating, riding, gliding, in water or in lava, have no positive
     * {@code ro.flight} score, and hold the flight power. */
    static boolean allowed(final class_3222 p) {
        return p.method_5805()
                && !p.method_7325() && !p.method_5765() && !p.method_6128()
                && !p.method_5799() && !p.method_5771()
                && flightScore(p) <= 0
                && hasFlight(p);
    }

    /** Tells the client to stop its lift. */
    static void cancel(final class_3222 p) {
        // The payload is empty; the channel id alone tells the client to stop.
        ServerPlayNetworking.send(p, CANCEL, PacketByteBufs.create());
    }

    /** Plays the flap sound and particles at the player. */
    static void flap(final class_3222 p) {
        flapsForTests++;
        final float pitch = 1.45F + p.method_6051().method_43057() * 0.4F;
        p.method_37908().method_43128(null, p.method_23317(), p.method_23318() + 0.6,
                p.method_23321(), net.minecraft.class_3417.field_20607,
                net.minecraft.class_3419.field_15248, 0.28F, pitch);
        // Particles spawn only when the world is a `class_3218`. The sound plays either way.
        if (p.method_37908() instanceof net.minecraft.class_3218 w) {
            w.method_14199(net.minecraft.class_2398.field_11204, p.method_23317(), p.method_23318() - 0.05,
                    p.method_23321(), 3, 0.18, 0.03, 0.18, 0.004);
            w.method_14199(net.minecraft.class_2398.field_23956, p.method_23317(), p.method_23318() + 0.1,
                    p.method_23321(), 4, 0.25, 0.05, 0.25, 0.0);
        }
    }

    /** The player's {@code ro.flight} score; 0 when the objective or score is missing, or on any error. */
    public static int flightScore(final class_3222 p) {
        try {
            final class_269 sb = p.method_5682().method_3845();
            final class_266 o = sb.method_1170("ro.flight");
            if (o == null) {return 0;}
            final String name = p.method_5820();
            // A missing score reads as 0. Like a negative score, 0 passes the `<= 0` check in
            // allowed.
            if (!sb.method_1183(name, o)) {return 0;}
            return sb.method_1180(name, o).method_1126();
        } catch (final Throwable t) {
            // Any Throwable, errors included, reads as 0, so a failed lookup never blocks a lift.
            return 0;
        }
    }

    /** Whether the entity holds {@code royal_origins:apiarch_flight}, looked up through Apoli by reflection so
     *  there is no compile-time dependency. The reflective handles are resolved once; any failure disables
     *  the check for good and it reads as false. */
    public static boolean hasFlight(final class_1297 e) {
        if (broken || e == null) {return false;}
        try {
            // `key` is assigned last, so it is non-null only once every handle has resolved. A
            // failure part way leaves it null and sets `broken`.
            if (key == null) {
                final Class<?> reg = Class.forName("io.github.apace100.apoli.power.PowerTypeRegistry");
                final Class<?> holder = Class.forName("io.github.apace100.apoli.component.PowerHolderComponent");
                final Class<?> type = Class.forName("io.github.apace100.apoli.power.PowerType");
                regContains = reg.getMethod("contains", net.minecraft.class_2960.class);
                regGet = reg.getMethod("get", net.minecraft.class_2960.class);
                final Object k = holder.getField("KEY").get(null);
                Method mg = null;
                for (final Method m : k.getClass().getMethods()) {
                    // The first `maybeGet` with one parameter is taken, and its parameter type is
                    // not checked.
                    if (m.getName().equals("maybeGet") && m.getParameterCount() == 1) {mg = m;break;}
                }
                if (mg == null) {throw new NoSuchMethodException("maybeGet");}
                maybeGet = mg;
                getPower = holder.getMethod("getPower", type);
                key = k;
            }
            /* an unregistered power id reads as false */
            if (!Boolean.TRUE.equals(regContains.invoke(null, POWER))) {return false;}
            final Object pt = regGet.invoke(null, POWER);
            final Object opt = maybeGet.invoke(key, e);
            if (!(opt instanceof java.util.Optional<?> o) || o.isEmpty()) {return false;}
            return getPower.invoke(o.get(), pt) != null;
        } catch (final Throwable t) {
            // `broken` is never reset. After one failure, hasFlight returns false for every
            // entity, and allowed refuses every START and FLAP.
            broken = true;     /* fail closed from now on */
            return false;
        }
    }

    private static final net.minecraft.class_2960 POWER = new net.minecraft.class_2960("royal_origins", "apiarch_flight");
    private static java.lang.reflect.Method regContains, regGet, maybeGet, getPower;
    private static Object key;
    private static boolean broken;
}
