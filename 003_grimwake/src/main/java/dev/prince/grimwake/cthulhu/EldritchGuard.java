package dev.prince.grimwake.cthulhu;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wraps the mod's behaviours so that a fault in one cancels that one effect,
 *  is logged, and after enough faults switches that behaviour off, instead of
 *  crashing the game. */
public final class EldritchGuard {
    private EldritchGuard() {}

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Eldritch");
    /**
     * Counts only go up; only reset() clears them.
     */
    private static final Map<String, AtomicInteger> FAILS = new ConcurrentHashMap<>();
    private static final Set<String> OFF = ConcurrentHashMap.newKeySet();

    /** Fault limits before a behaviour is switched off: VISUAL effects on the
     *  first fault, RULE effects after three. */
    public static final int VISUAL = 1;
    public static final int RULE = 3;

    /** Total contained faults since start. */
    public static volatile int failures;

    /** Debug switch; also on when the grimwake.debug system property is set. */
    public static volatile boolean debugLog = false;
    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    private static final boolean DEBUG_PROP = Boolean.getBoolean("grimwake.debug");

    public static boolean debug() { return debugLog || DEBUG_PROP; }

    public static boolean off(String name) { return OFF.contains(name); }

    /** Record a contained fault and switch the behaviour off once it hits the limit. */
    public static void fail(String name, Throwable t, int limit) {
        synchronized (EldritchGuard.class) { failures++; }
        // The per-name count is atomic, so each concurrent fault gets its own number.
        int n = FAILS.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
        // The first fault logs the full stack trace; repeats log only the message.
        if (n == 1) {
            LOG.error("Eldritch '{}' failed ({}); that effect is cancelled and the game goes on",
                    name, t.toString(), t);
        } else {
            LOG.warn("Eldritch '{}' failed again ({}): {}", name, n, t.toString());
        }
        // add() is true only once, so the switch-off is logged once even if in-flight calls fault
        // again.
        if (n >= limit && OFF.add(name)) {
            LOG.error("Eldritch '{}' is switched off until the game restarts", name);
        }
    }

    /** Run a behaviour hook; swallow and disable it if it faults. */
    public static void guard(String name, Runnable body) {
        guardN(name, VISUAL, body);
    }

    public static void guardN(String name, int limit, Runnable body) {
        // A switched-off behaviour is skipped without running its body.
        if (OFF.contains(name)) return;
        try {
            body.run();
        } catch (Throwable t) {
            fail(name, t, limit);
        }
    }

    /** Compute a value; on a fault, or once switched off, return the fallback. */
    public static <T> T guard(String name, T fallback, Supplier<T> body) {
        if (OFF.contains(name)) return fallback;
        try {
            return body.get();
        } catch (Throwable t) {
            fail(name, t, VISUAL);
            return fallback;
        }
    }

    /**
     * Uses the RULE limit, unlike the Supplier form.
     */
    public static boolean guardBool(String name, boolean fallback, BooleanSupplier body) {
        if (OFF.contains(name)) return fallback;
        try {
            return body.getAsBoolean();
        } catch (Throwable t) {
            fail(name, t, RULE);
            return fallback;
        }
    }

    /** Run a rule hook; disabled after RULE faults. */
    public static void rule(String name, Runnable body) {
        guardN(name, RULE, body);
    }

    /**
     * Re-enables every behaviour. The failures total is not cleared.
     */
    public static void reset() { FAILS.clear(); OFF.clear(); }
}
