package dev.prince.grimwake.cthulhu;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The permission to FAIL: Eldritch effects run through here, and a crash cancels THAT effect
 * (the first failure logged as an error, later ones as warnings) instead of the game.
 */
public final class EldritchGuard {
    private EldritchGuard() {}
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Eldritch");

    private static final Map<String, AtomicInteger> FAILS = new ConcurrentHashMap<>();
    private static final Set<String> OFF = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> RETRY_AT = new ConcurrentHashMap<>();
    private static final Map<String, Integer> RETRIES = new ConcurrentHashMap<>();

    /** Failures a decorative effect may have before it is paused. */
    public static final int VISUAL = 1;
    /** Failures a rule may have before it is switched off. */
    public static final int RULE = 3;

    public static volatile int failures;

    /** Runtime debug switch; the {@code grimwake.debug} system property enables debugging too. */
    public static volatile boolean debugLog = false;
    private static final boolean DEBUG_PROP = Boolean.getBoolean("grimwake.debug");

    public static boolean debug() { return debugLog || DEBUG_PROP; }

    /**
     * Any name not matched here is a rule.
     */
    private static boolean visual(String name) {
        return name.startsWith("render-") || name.equals("tick-domain")
                || name.equals("tick-moon") || name.equals("tick-fx")
                || name.equals("tick-light") || name.equals("tick-spill")
                || name.equals("hud") || name.equals("hud-vignette") || name.equals("clear");
    }

    /** Is this effect allowed to run now. A paused decorative effect is allowed again once its
     *  retry time has passed. */
    private static boolean allowed(String name) {
        if (!OFF.contains(name)) return true;
        // Non-decorative names stay off once they are off.
        if (!visual(name)) return false;            // rules never come back without a restart
        Long at = RETRY_AT.get(name);
        // Compared as a difference so nanoTime wrap-around is handled.
        if (at == null || System.nanoTime() - at < 0) return false;
        // Re-enables the effect. Only the call that actually removes it gets true.
        return OFF.remove(name);                    // one retry
    }

    /** Is this effect cancelled (either way). */
    public static boolean off(String name) {
        return !allowed(name);
    }

    /**
     * Rules never reset their failure count, so three failures add up across separate runs.
     */
    private static void success(String name) {
        if (visual(name)) { FAILS.remove(name); OFF.remove(name);
            RETRY_AT.remove(name); RETRIES.remove(name); }
    }

    public static void fail(String name, Throwable t, int retry) {
        synchronized (EldritchGuard.class) { failures++; }
        int n = FAILS.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
        if (n == 1) LOG.error("Eldritch '{}' failed ({}); that effect is cancelled and the game goes on", name, t.toString(), t);
        else LOG.warn("Eldritch '{}' failed again ({}): {}", name, n, t.toString());
        // Below the threshold, the effect keeps running.
        if (n < retry) return;
        if (visual(name)) {
            // Escalation: 1s, then 5s, then 30s.
            int r = RETRIES.compute(name, (k, v) -> v == null ? 1 : Math.min(3, v + 1));
            int sec = r == 1 ? 1 : r == 2 ? 5 : 30;
            RETRY_AT.put(name, System.nanoTime() + sec * 1_000_000_000L);
            OFF.add(name);
            LOG.warn("Eldritch '{}' will retry in {} seconds", name, sec);
        } else if (OFF.add(name)) {
            LOG.error("Eldritch '{}' is switched off until the game restarts", name);
        }
    }

    /** Run an effect that is cancelled after its first failure. */
    public static void guard(String name, Runnable body) { guardN(name, 1, body); }

    /** Run an effect that fails {@code retry} times before it is disabled. */
    public static void guardN(String name, int retry, Runnable body) {
        if (!allowed(name)) return;
        try { body.run(); success(name); } catch (Throwable t) { fail(name, t, retry); }
    }

    /** Evaluate a value: on failure, or while cancelled, the caller gets {@code fallback}. */
    public static <T> T guard(String name, T fallback, Supplier<T> body) {
        if (!allowed(name)) return fallback;
        try { T r = body.get(); success(name); return r; }
        catch (Throwable t) { fail(name, t, 1); return fallback; }
    }

    /** A predicate guard: on failure, or while cancelled, the caller gets {@code fallback}. */
    public static boolean guardBool(String name, boolean fallback, BooleanSupplier body) {
        if (!allowed(name)) return fallback;
        try { boolean r = body.getAsBoolean(); success(name); return r; }
        catch (Throwable t) { fail(name, t, 3); return fallback; }
    }

    /** Run a RULE: it is cancelled after three failures. */
    public static void rule(String name, Runnable body) { guardN(name, 3, body); }

    /**
     * The failures counter and the debug switch are not reset.
     */
    public static void reset() { FAILS.clear(); OFF.clear(); RETRY_AT.clear(); RETRIES.clear(); }
}
