package dev.prince.grimwake.client;

import dev.prince.grimwake.geo.client.GwGeoFx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_434;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The anti lag layer. Everything here is decorative: it decides which forms
 * and visuals get drawn and how often, never what gameplay does.
 * <p>
 * Saved to config/grimwake-performance.properties and applied on client tick.
 */
public final class Performance {

    /** One-tap bundles. Picking one sets every value it owns; any manual tweak
     *  shows the preset as CUSTOM. */
    public enum Preset { QUALITY, BALANCED, PERFORMANCE, POTATO, CUSTOM }

    /** Player detail range steps, in blocks. */
    public static final int[] RANGES = {16, 24, 32, 48, 64, 96};

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("grimwake-performance.properties");
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

    /** Master switch. Off unless you turn it on. */
    public static boolean enabled = false;
    /** Draw every player's form. When off anti lag only draws your OWN form and hides the rest. */
    public static boolean otherForms = true;
    /** Draw close players in their combat or idle pose. */
    public static boolean everyonePoses = true;
    /** Animated decorative mobs. */
    public static boolean mobAnimations = true;
    /** Detect your own frame rate and turn effects down when you are struggling. */
    public static boolean autoReduce = true;
    /** Play the animated menu background. */
    public static boolean menuMotion = true;
    /** Show racial cosmetic features on other players. */
    public static boolean raceCosmetics = false;
    /** Fall back to the lightened visuals while the window is unfocused. */
    public static boolean lightUnfocused = true;
    /** Recorder mode. NOTHING is lightened by itself (no auto-reduce, no
     *  unfocused throttle); only your own choices lower the picture. Persists
     *  like any setting. */
    public static boolean recordMode = false;
    /** Player detail range in blocks. */
    public static int range = 48;
    /** Effects level: 0 minimal, 1 reduced, 2 full. */
    public static int effects = 2;
    /** True while auto-reduce is protecting the frame rate. */
    public static boolean reduced;

    private static int lowTicks;
    private static int highTicks;

    /** Number of world frames rendered. */
    public static long frame;

    // Self profile: time spent inside this mod's form and effect rendering,
    // accumulated as the renderers run and read back as a per frame figure.
    private static long formNanos;
    private static long artNanos;
    private static int formsThisFrame;
    /** Smoothed form rendering ms per frame. */
    public static float formMs;
    public static float artMs;
    public static int formsDrawn;

    /** Last server report received, null until one arrives. */
    public static ServerReport server;

    // Refresh flags: re-read the settings file, drop world state, full reload.
    public static final int READ = 1;
    public static final int WORLD = 2;
    public static final int FULL = 4;

    /** The server's own numbers: tick cost, world size, and what Grimwake
     *  itself is spending. */
    public record ServerReport(
            float mspt, float functionsMs, float grimwakeMs,
            int entities, int chunks, int players, int arts,
            List<String> top,
            long received) {
    }

    public static final class_2960 REFRESH =
            new class_2960("grimwake_reborn", "antilag_refresh");
    // Grace after a refresh: no automatic reduction during this window.
    public static final int GRACE = 200;
    /** Grace while the terrain loading screen is up. */
    public static final int GRACE_LOADED = 100;
    private static int grace;

    public static int refreshes;
    public static long refreshedAt;
    public static String lastRefresh = "never";

    // Visibility throttle. Both only ever LIGHTEN things.
    private static boolean away;    // unfocused: lighter visuals
    private static boolean hidden;  // minimised: effects not drawn

    public static boolean away() {
        return away;
    }

    public static boolean hidden() {
        return hidden;
    }

    /** Should the lighter visuals apply right now? Combines auto-reduce with
     *  the unfocused throttle. */
    public static boolean lighter() {
        // Unfocused and auto-reduced windows get the same lighter visuals.
        return reduced || away;
    }

    /** True while anti lag may lighten things by itself. Record mode turns this off. */
    public static boolean throttling() {
        return enabled && !recordMode;
    }

    /** Flip recorder mode (idempotent). Turning it on also drops any automatic
     *  lightening in progress. */
    public static void setRecordMode(boolean on) {
        if (on == recordMode) {
            return;
        }
        recordMode = on;
        if (on) {
            reduced = false;
            highTicks = 0;
            lowTicks = 0;
            simTicks = 0;
            away = false;
            hidden = false;
        }
        // Turning record mode on logs a warning; turning it off logs info.
        note(on ? 2 : 0, on
                ? "Record mode ON: nothing is lightened by itself (no auto-reduce, no unfocused throttle, no effect culling or thinning)"
                : "Record mode off: automatic lightening is back");
        changed();
    }

    /** While the window is in the background, skip all but every Nth world tick. */
    public static boolean idleSkip(long worldTime, int every) {
        // An every value of 1 or less never skips. With every = 4, only world times 0, 4, 8 and so
        // on run while away.
        return away && every > 1 && worldTime % every != 0;
    }

    /** Origin catalogue for the per-origin controls: a stable key, display
     *  name and colour, an icon key, client/server cost estimates, a short
     *  line for the card, and the origin ids it covers. */
    public record OriginInfo(String key, String name, int color, String icon, float client, float server,
            String note, String[] ids) {
    }

    public static final int AUTO = -1;
    public static final int PLAIN = 0;
    public static final int LIGHT = 1;

    public static final List<OriginInfo> ORIGINS = List.of(
            new OriginInfo("vampire", "Vampire", 0xD23C4B, "bat", 0.55f, 0.35f,
                    "blade rings, bat wreath, hunt",
                    new String[]{"basic_origins:vampire", "basic_origins:vampire_initiate"}),
            new OriginInfo("hex", "Hex Witch", 0xB07CFF, "hat", 0.50f, 0.90f,
                    "155 powers, familiars, spells",
                    new String[]{"hex_enchanter:hex_enchanter", "royal_origins:hex_initiate", "royal_origins:hex_witch"}),
            new OriginInfo("lich", "Lich", 0x7FE0C8, "skull", 0.70f, 0.50f,
                    "glass shell, rain, divination",
                    new String[]{"lich:lich"}),
            new OriginInfo("eldritch", "Eldritch", 0x58A8FF, "eldritch", 0.80f, 0.55f,
                    "domes, piranha charm, moon",
                    new String[]{"cthulhu:child_of_cthulhu"}),
            new OriginInfo("hunter", "Hunter", 0xE8C15A, "bow", 0.40f, 0.35f,
                    "arrowfall, hounds, journal",
                    new String[]{"hunter:hunter"}),
            new OriginInfo("hollow", "Hollow Harvest", 0xFF9A3C, "pumpkin", 0.65f, 0.45f,
                    "night form, cards, ravens",
                    new String[]{"hollow_harvest:hollow_harvest"}),
            new OriginInfo("goblin", "Goblin", 0x8FD14F, "coins", 0.20f, 0.25f,
                    "throws, shield, backpack",
                    new String[]{"basic_origins:goblin"}),
            new OriginInfo("hoarder", "Hoarder", 0xC98D4A, "chest", 0.25f, 0.30f,
                    "storage menus, forge",
                    new String[]{"hoarder:hoarder"}),
            new OriginInfo("candle", "Candleborn", 0xFFD27A, "candle", 0.30f, 0.30f,
                    "wax, flame, sigils",
                    new String[]{"candleborn:candleborn"}),
            new OriginInfo("gluttony", "Gluttony", 0xE06A8A, "maw", 0.35f, 0.20f,
                    "waves, maw",
                    new String[]{"giant:giant"}),
            new OriginInfo("beelzebub", "Beelzebub", 0xC8A24A, "fly", 0.45f, 0.40f,
                    "brood, webbing, boss",
                    new String[]{"royal_origins:beelzebub", "royal_origins:apiarch", "royal_origins:broodmother"}),
            new OriginInfo("sculk", "Sculk", 0x3FB7C9, "sculk", 0.35f, 0.30f,
                    "portals, leeches",
                    new String[]{"sculk_lord:sculk_sovereign", "sculk_lord:sculk_sovereign_lore_both",
                            "sculk_lord:sculk_sovereign_lore_feast", "sculk_lord:sculk_sovereign_lore_guardian",
                            "royal_origins:sculk_initiate"}),
            new OriginInfo("reanimator", "Reanimator", 0xD9D2BF, "bones", 0.30f, 0.40f,
                    "summons, companions",
                    new String[]{"frankenstein:reanimator", "frankenstein:reanimator_initiate"}),
            new OriginInfo("icarus", "Icarus", 0x9EC6FF, "wing", 0.30f, 0.15f,
                    "wings, launch",
                    new String[]{"basic_origins:skyborn"}),
            new OriginInfo("shulker", "Glass Shulker", 0xC7A0FF, "shell", 0.30f, 0.15f,
                    "shell, projectiles",
                    new String[]{"glass_shulker:glass_shulker", "royal_origins:glass_shulker"}));

    // Per origin overrides of the main settings: key -> LIGHT (effects capped
    // to reduced) or PLAIN (forms and effects off). AUTO (follow the main
    // settings) is simply absent. Overrides only ever lower the main settings.
    private static final Map<String, Integer> originModes = new LinkedHashMap<>();
    /** id -> effective mode, rebuilt on change, read lock-free by the hot paths. */
    private static volatile Map<String, Integer> originLookup = Map.of();

    /** Is this the Eldritch origin, by key or id? */
    private static boolean cth(String origin) {
        return "eldritch".equals(origin) || "cthulhu:child_of_cthulhu".equals(origin);
    }

    /** True at the Quality preset; Eldritch ignores its origin override there. */
    public static boolean topSetting() {
        // Calls preset(), which scans the preset rows on every call.
        return preset() == Preset.QUALITY;
    }

    /** Effective effects level for an origin: the main level, capped by that
     *  origin's override. Overrides never raise it. */
    public static int originEffects(String origin) {
        // && binds tighter than ||. When the layer is off, or Eldritch is at the Quality preset,
        // the result is always full (2).
        if (!enabled || cth(origin) && topSetting()) {
            return 2;
        }
        int base = effects();
        Map<String, Integer> map = originLookup;
        if (origin == null || map.isEmpty()) {
            return base;
        }
        Integer mode = map.get(origin);
        // Overrides only cap the level: LIGHT (1) turns full into reduced, and PLAIN (0) forces
        // minimal. A main level below the override is kept as it is.
        return mode == null ? base : Math.min(base, mode);
    }

    /** Does this origin's FORM render (vs. plain players)? */
    public static boolean originForms(String origin) {
        if (!enabled || origin == null) {
            return true;
        }
        if (cth(origin) && topSetting()) {
            return true;
        }
        Map<String, Integer> map = originLookup;
        if (map.isEmpty()) {
            return true;
        }
        Integer mode = map.get(origin);
        // Only PLAIN hides the form. LIGHT still draws it, with capped effects.
        return mode == null || mode != PLAIN;
    }

    /** Final decision for a player: own form always, others by the global
     *  switch AND their origin's override. */
    public static boolean showForm(class_1657 player, String origin) {
        // Your own form ignores both the global switch and the origin override.
        return local(player) || (showForm(player) && originForms(origin));
    }

    public static int originMode(OriginInfo origin) {
        Integer mode = originModes.get(origin.key());
        return mode == null ? AUTO : mode;
    }

    public static void setOriginMode(OriginInfo origin, int mode) {
        // Setting the current mode again does nothing, so there is no save, log line or cache
        // drop.
        if (mode == originMode(origin)) {
            return;
        }
        if (mode == AUTO) {
            originModes.remove(origin.key());
        } else {
            originModes.put(origin.key(), mode);
        }
        rebuildLookup();
        note(INFO, origin.name() + ": " + (mode == AUTO ? "follows the main settings"
                : mode == LIGHT ? "LIGHT, effects reduced" : "PLAIN, forms and effects off"));
        changed();
    }

    /** One-tap cycle: auto then light then plain (reversed when going back). */
    public static void cycleOriginMode(OriginInfo origin, boolean backward) {
        int current = originMode(origin);
        // Forward goes AUTO, LIGHT, PLAIN, AUTO. Backward goes AUTO, PLAIN, LIGHT, AUTO.
        int next = backward
                ? (current == AUTO ? PLAIN : current == PLAIN ? LIGHT : AUTO)
                : (current == AUTO ? LIGHT : current == LIGHT ? PLAIN : AUTO);
        setOriginMode(origin, next);
    }

    public static int originOverrides() {
        return originModes.size();
    }

    private static void rebuildLookup() {
        HashMap<String, Integer> map = new HashMap<>();
        for (OriginInfo origin : ORIGINS) {
            Integer mode = originModes.get(origin.key());
            if (mode == null) {
                continue;
            }
            // Both the catalogue key and every covered id map to the same mode, so callers may
            // pass either.
            map.put(origin.key(), mode);
            for (String id : origin.ids()) {
                map.put(id, mode);
            }
        }
        // The map is built locally, then published as one immutable copy through the volatile
        // field. Readers copy the reference into a local, so they never see a half-built map.
        originLookup = map.isEmpty() ? Map.of() : Map.copyOf(map);
    }

    private static String originsString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Integer> e : originModes.entrySet()) {
            if (out.length() > 0) {
                out.append(',');
            }
            // Written as "key=mode" pairs joined by commas, for example "hex=1,lich=0". AUTO never
            // appears because it is never stored.
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        return out.toString();
    }

    private static void parseOrigins(String raw) {
        // Cleared first, so a key absent from the string returns to AUTO.
        originModes.clear();
        if (raw != null) {
            for (String part : raw.split(",")) {
                int eq = part.indexOf('=');
                // Skips parts with no '=' (-1) and parts with an empty key (0).
                if (eq < 1) {
                    continue;
                }
                String key = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                // Only keys from the catalogue are kept.
                boolean known = false;
                for (OriginInfo origin : ORIGINS) {
                    if (origin.key().equals(key)) {
                        known = true;
                    }
                }
                if (!known) {
                    continue;
                }
                // Only 0 (PLAIN) and 1 (LIGHT) are stored. Any other value, including -1, leaves
                // the origin on AUTO.
                if (value.equals("0")) {
                    originModes.put(key, PLAIN);
                } else if (value.equals("1")) {
                    originModes.put(key, LIGHT);
                }
                // Anything else (auto) stays absent from the map.
            }
        }
        rebuildLookup();
    }

    // ---- frame record (the scope's FPS history and event log) ----

    /** 200 ms buckets, so the graph covers 15 s. */
    public static final int HIST = 75;
    private static final float[] histAvg = new float[HIST];
    private static final float[] histWorst = new float[HIST];
    private static final byte[] histMark = new byte[HIST];
    private static int histHead;
    private static int histCount;
    private static long lastFrameNs;
    private static long bucketStartNs;
    private static float bucketSum;
    private static float bucketWorst;
    private static int bucketN;
    private static byte pendingMark;

    /** Event marks stored with the bucket that closed after them. */
    public static final byte MARK_IN = 1;
    public static final byte MARK_OUT = 2;
    public static final byte MARK_REFRESH = 3;

    /** Log entry kinds: events, good news, warnings. */
    public static final int INFO = 0;
    public static final int OK = 1;
    public static final int WARN = 2;

    // Ring buffer of the session's event log.
    public static final int LOG_MAX = 40;
    private static final String[] logText = new String[LOG_MAX];
    private static final long[] logAt = new long[LOG_MAX];
    private static final byte[] logKind = new byte[LOG_MAX];
    private static int logHead;
    private static int logCount;
    public static int logSerial;
    private static final long STARTED = System.currentTimeMillis();

    private static void sampleFrame() {
        final long now = System.nanoTime();
        final long dt = now - lastFrameNs;
        lastFrameNs = now;
        // Gaps of zero, negative or over 2 s (a first frame or a long pause) are dropped.
        // lastFrameNs is still advanced above, so the next frame measures normally.
        if (dt <= 0L || dt > 2_000_000_000L) {
            return;
        }
        // Replaces the real frame time while a spike is simulated. 41.7 ms is 1000 / 24, matching
        // the 24 fps that shownFps reports. (frame * 7) % 5 cycles through 0 to 4, so the graph
        // wobbles between 41.7 and 45.3 ms instead of drawing a flat line.
        float ms = simTicks > 0 ? 41.7f + (frame * 7L % 5L) * 0.9f : dt / 1_000_000f;
        bucketSum += ms;
        bucketN++;
        if (ms > bucketWorst) {
            bucketWorst = ms;
        }
        // A bucket closes on the first frame at least 200 ms after it opened. bucketN is at least
        // 1 by then, so the division cannot be by zero.
        if (now - bucketStartNs >= 200_000_000L) {
            histAvg[histHead] = bucketSum / bucketN;
            histWorst[histHead] = bucketWorst;
            // A pending mark sticks to whichever bucket closes next, then is cleared so it is
            // recorded only once.
            histMark[histHead] = pendingMark;
            pendingMark = 0;
            histHead = (histHead + 1) % HIST;
            if (histCount < HIST) {
                histCount++;
            }
            bucketSum = 0f;
            bucketN = 0;
            bucketWorst = 0f;
            bucketStartNs = now;
        }
    }

    public static int histCount() {
        return histCount;
    }

    /** i = 0 is the oldest sample, PER BUCKET AVERAGE ms. */
    public static float histMs(int i) {
        // Adding 2 * HIST keeps the index non-negative, since histHead - histCount is never below
        // -HIST. With head 10 and count 75, i = 0 gives (10 - 75 + 150) % 75 = 10, the oldest
        // slot.
        return histAvg[(histHead - histCount + i + HIST * 2) % HIST];
    }

    /** Single-frame worst inside the bucket. */
    public static float histWorstMs(int i) {
        return histWorst[(histHead - histCount + i + HIST * 2) % HIST];
    }

    public static byte histMark(int i) {
        return histMark[(histHead - histCount + i + HIST * 2) % HIST];
    }

    /**
     * Once 40 entries exist, each new note overwrites the oldest. logSerial keeps counting past
     * the wrap, so readers can spot new entries.
     */
    public static void note(int kind, String text) {
        logText[logHead] = text;
        logAt[logHead] = System.currentTimeMillis();
        logKind[logHead] = (byte) kind;
        logHead = (logHead + 1) % LOG_MAX;
        if (logCount < LOG_MAX) {
            logCount++;
        }
        logSerial++;
    }

    public static int logCount() {
        return logCount;
    }

    public static String logText(int i) {
        return logText[(logHead - logCount + i + LOG_MAX * 2) % LOG_MAX];
    }

    public static int logKind(int i) {
        return logKind[(logHead - logCount + i + LOG_MAX * 2) % LOG_MAX];
    }

    /** Seconds since the session started. */
    public static long logSeconds(int i) {
        // Measured from when this class was loaded, not from when the world was joined.
        return (logAt[(logHead - logCount + i + LOG_MAX * 2) % LOG_MAX] - STARTED) / 1000;
    }

    /** The fps shown, 24 while a pretend spike is running. */
    public static int shownFps(class_310 client) {
        return simTicks > 0 ? 24 : client.method_47599();
    }

    /** Is a simulated spike currently in effect? */
    public static boolean simulating() {
        return simTicks > 0;
    }

    /** Pretend the frame rate has just dropped, for 66 ticks. Returns the
     *  user facing result so the button can say what happened. */
    public static String simulate() {
        if (!enabled) {
            return "Anti-Lag is off, so nothing would change. Turn it on first.";
        }
        if (!autoReduce) {
            return "Auto-reduce is off, so nothing would change. Turn it on first.";
        }
        if (recordMode) {
            return "Record mode is on, so nothing is lightened by itself. Turn it off to try this.";
        }
        // Clears the grace so the fake spike is judged at once. With 24 fps on every focused tick,
        // lowTicks passes 60 on the 61st tick, while 5 of the 66 simulated ticks are still left.
        // Reduction therefore engages before the real count returns.
        grace = 0;
        highTicks = 0;
        lowTicks = 0;
        simTicks = 66;
        note(WARN, "lag spike started (simulated): the fps reads 24 for about 3 s");
        return "Pretending the fps dropped. Watch the scope and the log.";
    }

    /** Ticks of simulated fps left (0 = showing the real count). */
    private static int simTicks;

    public static void init() {
        load();
        OriginFxGate.init();
        FxCull.init();
        GrimFxBudget.init();
        WorldRenderEvents.START.register(context -> {
            frame++;
            // Fold the previous frame's accumulated renderer time into the
            // smoothed figure before the reset.
            formMs = formMs * 0.9f + (formNanos / 1_000_000f) * 0.1f;
            artMs = artMs * 0.9f + (artNanos / 1_000_000f) * 0.1f;
            // Taken before the reset below, so it holds the finished frame's count.
            formsDrawn = formsThisFrame;
            artNanos = 0L;
            formNanos = 0L;
            formsThisFrame = 0;
            sampleFrame();
        });
        ClientTickEvents.END_CLIENT_TICK.register(Performance::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                refresh(client, "join", 3));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                refresh(client, "leave", 2));
        ClientPlayNetworking.registerGlobalReceiver(REFRESH, (client, handler, buf, response) ->
                client.execute(() -> {
                    // Ignore duplicates arriving within a second of the last refresh.
                    if (System.currentTimeMillis() - refreshedAt < 1000L) {
                        return;
                    }
                    String done = refresh(client, "server", 1);
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470(done), false);
                    }
                }));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
                ClientCommandManager.literal("antilag")
                        .executes(ctx -> {
                            ctx.getSource().sendFeedback(class_2561.method_43470(status()));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("refresh")
                                .executes(ctx -> {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            refresh(ctx.getSource().getClient(), "command", 1)));
                                    return 1;
                                })
                                // Also reloads origin info, skins and chunks.
                                .then(ClientCommandManager.literal("all").executes(ctx -> {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            refresh(ctx.getSource().getClient(), "command", 5)));
                                    return 1;
                                }))
                        )
        ));
    }

    private static void tick(class_310 client) {
        // Unfocused throttle; notes are logged only on edges.
        boolean away = enabled && !recordMode && lightUnfocused
                && client.field_1687 != null && !client.method_1569();
        if (away != Performance.away) {
            Performance.away = away;
            note(away ? INFO : OK, away
                    ? "window unfocused: lighter visuals while it stays in the background"
                    : "window back in focus: your settings again");
        }
        // Minimised: only checked while already in the background.
        boolean hidden = away && client.method_22683() != null
                && GLFW.glfwGetWindowAttrib(
                        client.method_22683().method_4490(), GLFW.GLFW_ICONIFIED) != 0;
        if (hidden != Performance.hidden) {
            Performance.hidden = hidden;
            note(hidden ? INFO : OK, hidden
                    ? "window minimised: effects are not drawn while nothing can be seen"
                    : "window restored: effects draw again");
        }
        // Runs after the away and hidden checks so those flags still clear when the world goes
        // away.
        if (client.field_1687 == null) {
            // No world: no automatic reduction.
            reduced = false;
            highTicks = 0;
            lowTicks = 0;
            simTicks = 0;
            return;
        }
        // Terrain loading looks like lag; hold auto-reduce off while it runs.
        if (client.field_1755 instanceof class_434) {
            // Math.max never shortens a longer grace already running, such as the 200 ticks after
            // a refresh.
            grace = Math.max(grace, GRACE_LOADED);
        }
        // Grace: no reduce, no restore, no counters.
        if (grace > 0) {
            grace--;
            reduced = false;
            highTicks = 0;
            lowTicks = 0;
            return;
        }
        // Clearing simTicks here ends a simulated spike if the user turns auto-reduce or the layer
        // off mid-spike.
        if (!enabled || !autoReduce || recordMode) {
            reduced = false;
            highTicks = 0;
            lowTicks = 0;
            simTicks = 0;
            return;
        }
        // reduced keeps its current value while unfocused. Only the counters are frozen.
        if (!client.method_1569()) {
            // Unfocused windows report unreliable frame rates; keep the
            // counters as they are until focus returns.
            return;
        }
        int fps = shownFps(client);
        if (simTicks > 0) {
            simTicks--;
        }
        // At 20 ticks per second, engaging takes 61 low ticks and leaving takes 101 high ticks.
        // Any tick in between resets the running counter.
        boolean was = reduced;
        if (!reduced) {
            highTicks = 0;
            // More than 60 ticks under 30 fps (about three seconds) engages the reduce.
            lowTicks = fps < 30 ? lowTicks + 1 : 0;
            if (lowTicks > 60) {
                reduced = true;
                lowTicks = 0;
            }
        } else {
            lowTicks = 0;
            // More than 100 ticks at or over 50 fps (about five seconds), a higher bar, so it does not flap.
            highTicks = fps >= 50 ? highTicks + 1 : 0;
            if (highTicks > 100) {
                reduced = false;
                highTicks = 0;
            }
        }
        if (reduced != was) {
            // 1 = entering reduced, 2 = leaving it.
            pendingMark = reduced ? (byte) 1 : (byte) 2;
            note(reduced ? WARN : OK, reduced
                    ? fps + " FPS for 3 s: auto-reduce ON (effects REDUCED, detail range " + RANGES[0] + ", poses and animation packs off)"
                    : fps + " FPS for 5 s: auto-reduce OFF, back to your settings");
        }
    }

    /** Called by the renderers once per form drawn, with the time it took. */
    public static void recordForm(long nanos) {
        formNanos += nanos;
        formsThisFrame++;
    }

    /** Called by the renderers with the time an effect took. */
    public static void recordArt(long nanos) {
        artNanos += nanos;
    }

    /** Range in blocks, squashed to 16 while the lighter visuals apply. */
    private static int effectiveRange() {
        // 16 equals RANGES[0], the smallest step.
        return lighter() ? Math.min(range, 16) : range;
    }

    /** True when this player is the person playing. */
    private static boolean local(class_1657 player) {
        return player == class_310.method_1551().field_1724;
    }

    /** Should this player's form be drawn at all? Your own form always is. */
    public static boolean showForm(class_1657 player) {
        return !enabled || otherForms || local(player);
    }

    /** Is this player inside the detail range of the camera? */
    public static boolean nearby(class_1657 player) {
        if (!enabled || local(player)) {
            return true;
        }
        int r = effectiveRange();
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        // Compares squared distances to avoid a square root, for example a range of 48 against
        // 2304. With no camera the player counts as out of range.
        return camera != null && camera.method_19326().method_1028(
                player.method_23317(), player.method_23318(), player.method_23321()) <= (double) r * r;
    }

    /** Should this player be drawn posed? Yourself always; others while
     *  "everyone's poses" is on, nothing is lightened, and they are nearby. */
    public static boolean detailed(class_1657 player) {
        return !enabled || local(player) || (everyonePoses && !lighter() && nearby(player));
    }

    /** May decorative mobs play their animations? */
    public static boolean mobAnimations() {
        return !enabled || (mobAnimations && !lighter());
    }

    /** Per-player form of {@link #mobAnimations()}: your own keep animating
     *  while the lighter visuals apply. */
    public static boolean mobAnimations(class_1657 player) {
        return !enabled || (mobAnimations && (!lighter() || local(player)));
    }

    /** Effects level, squashed to reduced while the lighter visuals apply. */
    public static int effects() {
        // With the layer off the level is always full. While lighter, full is capped to reduced
        // and minimal stays minimal.
        return !enabled ? 2 : (lighter() ? Math.min(effects, 1) : effects);
    }

    public static boolean menuMotion() {
        return !enabled || (menuMotion && !lighter());
    }

    /** The presets, in cycle order. */
    private static final Preset[] PRESET_LIST = {Preset.QUALITY, Preset.BALANCED,
            Preset.PERFORMANCE, Preset.POTATO};

    /**
     * Column order must match matches() and apply(), and row order must match PRESET_LIST.
     * raceCosmetics, autoReduce, lightUnfocused and recordMode are not part of any preset.
     */
    private static final int[][] PRESET_VALUES = {
            // otherForms, everyonePoses, mobAnimations, range, effects, menuMotion
            {1, 1, 1, 96, 2, 1}, // QUALITY: everything at max
            {1, 1, 1, 48, 2, 1}, // BALANCED: everything drawn, normal range and effects
            {1, 1, 0, 24, 1, 0}, // PERFORMANCE: effects reduced, animations off
            {0, 0, 0, 16, 0, 0}, // POTATO: other forms hidden, minimal effects, nothing animates
    };

    /** Which preset the CURRENT settings match exactly; CUSTOM if none. */
    public static Preset preset() {
        // The first exact match wins. The rows all differ, so at most one matches.
        for (int i = 0; i < PRESET_LIST.length; i++) {
            if (matches(PRESET_VALUES[i])) {
                return PRESET_LIST[i];
            }
        }
        return Preset.CUSTOM;
    }

    private static boolean matches(int[] p) {
        return p[0] == (otherForms ? 1 : 0)
                && p[1] == (everyonePoses ? 1 : 0)
                && p[2] == (mobAnimations ? 1 : 0)
                && p[3] == range
                && p[4] == effects
                && p[5] == (menuMotion ? 1 : 0);
    }

    private static int[] values(Preset p) {
        return switch (p) {
            case QUALITY -> PRESET_VALUES[0];
            case PERFORMANCE -> PRESET_VALUES[2];
            case POTATO -> PRESET_VALUES[3];
            // The default covers BALANCED. CUSTOM never reaches here because apply returns first.
            default -> PRESET_VALUES[1];
        };
    }

    /** Apply a preset (no-op for CUSTOM, which only describes results). */
    public static void apply(Preset preset) {
        if (preset == Preset.CUSTOM) {
            return;
        }
        int[] p = values(preset);
        otherForms = p[0] == 1;
        everyonePoses = p[1] == 1;
        mobAnimations = p[2] == 1;
        range = p[3];
        effects = p[4];
        menuMotion = p[5] == 1;
        changed();
    }

    public static void cyclePreset() {
        // CUSTOM, like POTATO, wraps round to QUALITY.
        Preset next = switch (preset()) {
            case QUALITY -> Preset.BALANCED;
            case BALANCED -> Preset.PERFORMANCE;
            case PERFORMANCE -> Preset.POTATO;
            default -> Preset.QUALITY;
        };
        apply(next);
    }

    public static void cycleRange() {
        int i = 0;
        // A range not in RANGES (load allows any value from 16 to 96, for example 40) leaves i at
        // 6. (6 + 1) % 6 then lands on 24.
        while (i < RANGES.length && RANGES[i] != range) {
            i++;
        }
        range = RANGES[(i + 1) % RANGES.length];
        changed();
    }

    public static void toggle() {
        enabled = !enabled;
        changed();
    }

    /** Saves the settings and drops the cached forms. */
    public static void changed() {
        // Every setter ends here, so each change is written to disk and the cached forms are
        // rebuilt with the new values.
        save();
        RaceRenderer.clear();
    }

    /** Snapshot of the user's settings, for {@link #restore(State)}. */
    public record State(boolean enabled, boolean otherForms, boolean everyonePoses, boolean mobAnimations,
                        boolean autoReduce, boolean menuMotion, boolean raceCosmetics,
                        boolean lightUnfocused, boolean recordMode, int range, int effects,
                        String origins) {
    }

    public static State capture() {
        return new State(enabled, otherForms, everyonePoses, mobAnimations, autoReduce, menuMotion,
                raceCosmetics, lightUnfocused, recordMode, range, effects, originsString());
    }

    /**
     * Only the user settings are restored. reduced, grace and the throttle flags keep their
     * current values.
     */
    public static void restore(State s) {
        enabled = s.enabled();
        otherForms = s.otherForms();
        everyonePoses = s.everyonePoses();
        mobAnimations = s.mobAnimations();
        autoReduce = s.autoReduce();
        menuMotion = s.menuMotion();
        raceCosmetics = s.raceCosmetics();
        lightUnfocused = s.lightUnfocused();
        recordMode = s.recordMode();
        range = s.range();
        effects = s.effects();
        parseOrigins(s.origins());
        changed();
    }

    /** Reset every setting, including the per-origin overrides, to the defaults. */
    public static void resetDefaults() {
        enabled = false;
        otherForms = true;
        everyonePoses = true;
        mobAnimations = true;
        autoReduce = true;
        menuMotion = true;
        raceCosmetics = false;
        lightUnfocused = true;
        recordMode = false;
        range = 48;
        effects = 2;
        originModes.clear();
        rebuildLookup();
        reduced = false;
        highTicks = 0;
        lowTicks = 0;
        simTicks = 0;
        away = false;
        hidden = false;
        note(INFO, "settings reset to the defaults (Anti-Lag off, Balanced)");
        changed();
    }

    /** Ticks until auto-reduce may evaluate. */
    public static int graceForTests() {
        return grace;
    }

    /**
     * Returns a fresh array each call, in the order low then high.
     */
    public static int[] countersForTests() {
        return new int[]{lowTicks, highTicks};
    }

    /** Put auto-reduce in a mid-strain state so a refresh's reset is observable. */
    public static void strainForTests() {
        // Values below the thresholds, so they can only show a reset, not trigger a transition.
        reduced = true;
        lowTicks = 55;
        highTicks = 7;
    }

    /** Clears the caches and re-arms the models; flags pick READ, WORLD and
     *  FULL. Leaves a line in the log and returns it. */
    public static String refresh(class_310 client, String reason, int levels) {
        // The flags are bits. Join passes 3 (READ and WORLD), leave passes 2 (WORLD), a server
        // request or plain command passes 1, and "refresh all" passes 5 (READ and FULL).
        boolean read = (levels & READ) != 0;
        boolean world = (levels & WORLD) != 0;
        boolean fullFx = (levels & FULL) != 0;
        if (read) {
            boolean on = enabled;
            load();
            enabled = on;
        }
        // Reset the whole auto-reduce state and start a fresh grace window.
        reduced = false;
        highTicks = 0;
        lowTicks = 0;
        grace = GRACE;
        simTicks = 0;
        // Self-profile readings restart with the caches; the frame history is kept.
        artNanos = 0L;
        formNanos = 0L;
        formsThisFrame = 0;
        artMs = 0f;
        formMs = 0f;
        formsDrawn = 0;
        if (world) {
            server = null;
        }
        // Count what is about to be dropped BEFORE clearing it, for the log line.
        int forms = RaceRenderer.cached();
        int fx = CombatArtRenderer.visualCount();
        RaceRenderer.clear();
        CombatArtRenderer.clearVisuals();
        GrimFxBudget.reset();
        FxCull.reset();
        LichGraveMistDepth.rearm();
        GwGeoFx.rearm(world);
        // Optional hooks, called by reflection so a missing one is skipped.
        call("dev.prince.grimwake.client.EmfBridge", "rearm");
        call("dev.prince.grimwake.client.FormCombatAnimation", "rearm");
        call("dev.prince.grimwake.client.FxBudget", "reset");

        // Skins, origin info and chunks are reloaded only for the FULL bit and only with a client
        // at hand.
        if (fullFx && client != null) {
            OriginDetails.clear();
            IconColor.clear();
            SkinRecovery.refresh(client, true);
            if (client.field_1769 != null) {
                client.field_1769.method_3279();
            }
        }
        refreshes++;
        // The server receiver compares against this stamp to drop repeats within a second.
        refreshedAt = System.currentTimeMillis();
        lastRefresh = reason;
        String line = "Anti-Lag refreshed (" + reason + "): settings "
                + (read ? "read from disk" : "kept") + ", "
                + (enabled ? "on, " + preset().name().toLowerCase(Locale.ROOT)
                        : "off")
                + "; " + forms + " form" + (forms == 1 ? "" : "s") + " and "
                + fx + " effect" + (fx == 1 ? "" : "s") + " reset, models re-armed"
                + (fullFx ? ", origin info, skins and chunks reloaded" : "") + ".";
        LOG.info(line);
        // This overwrites any mark not yet flushed into a bucket, such as an auto-reduce edge in
        // the same 200 ms.
        pendingMark = MARK_REFRESH;
        note(OK, line);
        return line;
    }

    public static String status() {
        return "Anti-Lag is " + (enabled
                ? "ON: " + preset().name().toLowerCase(Locale.ROOT)
                        + ", range " + range
                        + ", effects " + (new String[]{"minimal", "reduced", "full"})[Math.max(0, Math.min(2, effects))]
                        + (autoReduce ? ", auto-reduce" + (reduced ? " (reduced now)" : "") : "")
                        + (recordMode ? ", RECORD MODE (nothing is lightened by itself)" : "")
                        + (originModes.isEmpty() ? "" : ", " + originModes.size() + " origin" + (originModes.size() == 1 ? "" : "s") + " lightened")
                : "OFF (everything at full quality)")
                + ". Last refresh: " + lastRefresh
                + (grace > 0 ? " (auto-reduce held off for " + ((grace + 19) / 20) + " s)" : "")
                + ". /antilag refresh resets forms, effects and models; /antilag refresh all also "
                + "reloads skins and chunks.";
    }

    /** Soft reflective call of a static no-argument hook; any failure is ignored. */
    private static void call(String type, String method) {
        try {
            // getDeclaredMethod only finds a no-argument method declared on that exact class.
            // setAccessible lets non-public hooks run.
            Method m = Class.forName(type).getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Hook absent or changed: keep the generic refresh.
        }
    }

    private static void load() {
        Properties p = new Properties();
        // A missing or unreadable file leaves every in-memory value untouched, including the
        // per-origin overrides.
        try (InputStream in = Files.newInputStream(FILE)) {
            p.load(in);
        } catch (IOException ignored) {
            return;
        }
        // Always start OFF, even if the file was saved enabled; the other
        // settings still load.
        enabled = false;
        otherForms = bool(p, "otherForms", true);
        everyonePoses = bool(p, "everyonePoses", true);
        mobAnimations = bool(p, "mobAnimations", true);
        autoReduce = bool(p, "autoReduce", true);
        menuMotion = bool(p, "menuMotion", true);
        raceCosmetics = bool(p, "raceCosmetics", false);
        lightUnfocused = bool(p, "lightUnfocused", true);
        recordMode = bool(p, "recordMode", false);
        // Clamped to 16 through 96 but not snapped to a RANGES step. Text that is not a number
        // falls back to 48.
        range = clamp(p, "range", 48, RANGES[0], RANGES[RANGES.length - 1]);
        effects = clamp(p, "effects", 2, 0, 2);
        parseOrigins(p.getProperty("origins", ""));
    }

    public static void save() {
        Properties p = new Properties();
        p.setProperty("enabled", "" + enabled);
        p.setProperty("otherForms", "" + otherForms);
        p.setProperty("everyonePoses", "" + everyonePoses);
        p.setProperty("mobAnimations", "" + mobAnimations);
        p.setProperty("autoReduce", "" + autoReduce);
        p.setProperty("menuMotion", "" + menuMotion);
        p.setProperty("raceCosmetics", "" + raceCosmetics);
        p.setProperty("range", "" + range);
        p.setProperty("effects", "" + effects);
        p.setProperty("lightUnfocused", "" + lightUnfocused);
        p.setProperty("recordMode", "" + recordMode);
        p.setProperty("origins", originsString());
        try {
            // Creates the config folder if it does not exist yet.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Origins: Races & Bloodlines anti lag (only changes visuals)");
            }
        } catch (IOException e) {
            // On failure the settings stay in memory for this session. Only a warning is logged.
            LoggerFactory.getLogger("Grimwake").warn("Could not save performance settings", e);
        }
    }

    private static boolean bool(Properties p, String key, boolean dflt) {
        String v = p.getProperty(key);
        // Anything but "true", in any letter case, reads as false.
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    private static int clamp(Properties p, String key, int dflt, int lo, int hi) {
        try {
            return Math.max(lo, Math.min(hi, Integer.parseInt(p.getProperty(key, "" + dflt).trim())));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
