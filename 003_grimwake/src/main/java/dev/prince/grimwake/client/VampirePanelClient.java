/*
 * Draws the Vampire menu panels as built-in item renders, choosing a frame, row or stud from the
 * stack's "part" NBT and painting vector glass, text and item icons into two custom layers. `init`
 * registers the renderer and a client command that switches `tr1`; `tr1` is kept in a properties
 * file and adds the animated geo models when on. `render` copies the caller's matrices into one
 * shared stack, then hands off to `frame`, `row` or `stud`. Those methods write vertices through
 * `VampireGlass` sinks and flush each layer in order. Meshes, icons, notch times, heartbeat ticks
 * and counters are static state shared by every panel.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.VampireMenuPanels;
import dev.prince.grimwake.geo.client.GeoDraw;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_5250;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending class_1921 lets the static layer builders below use inherited fields such as
 * field_21370 and method_24049 without qualifying them.
 */
public final class VampirePanelClient extends class_1921 {
    private static final Logger LOG = LoggerFactory.getLogger("grimwake/vampire_menu");
    /**
     * Opaque backing layer drawn behind the glass only while a shader pack is active and outside
     * its shadow pass. It uses a white texture so vertex colour alone sets the shade.
     */
    private static final class_1921 PACK_FILL = PackSafe.opaqueFill(new class_2960("minecraft", "textures/misc/white.png"));

    /**
     * SOLID and GLOW share the same vertex format and mode. They differ in buffer size (8192
     * against 2048) and in two state fields: field_21370 against field_21367, and field_21349
     * against field_21350.
     */
    static final class_1921 SOLID = class_1921.method_24049("vampire_panel_glass",
            class_290.field_1576, class_293.class_5596.field_27382, 8192, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(class_757::method_34540))
                    .method_23615(field_21370)
                    .method_23604(field_21348)
                    .method_23603(field_21345)
                    .method_23616(field_21349)
                    .method_23617(false));

    static final class_1921 GLOW = class_1921.method_24049("vampire_panel_glow",
            class_290.field_1576, class_293.class_5596.field_27382, 2048, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(class_757::method_34540))
                    .method_23615(field_21367)
                    .method_23604(field_21348)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));

    /**
     * Passes empty setup and teardown runnables to the class_1921 constructor.
     */
    private VampirePanelClient() {
        super("vampire_panel_factory", class_290.field_1576, class_293.class_5596.field_27382, 256,
                false, true, () -> { }, () -> { });
    }

    /**
     * Outline polygons of the left, middle and right lancet windows, centred at x = -1.26, 0 and
     * 1.26. The two side windows share identical shape arguments, so they mirror each other in
     * position only.
     */
    static final float[] LP = VampireGlass.lancet(-1.26f, -0.98f, 0.62f, 0.6f, 0.3f, 0.36f);
    static final float[] MP = VampireGlass.lancet(0.0f, -0.98f, 0.7f, 0.56f, 0.42f, 0.3f);
    static final float[] RP = VampireGlass.lancet(1.26f, -0.98f, 0.62f, 0.6f, 0.3f, 0.36f);

    /**
     * Cell palettes for `lancetGlass`. A random draw below 0.13 picks CRI, below 0.19 picks MOON,
     * and any other draw picks VIO, so about 13%, 6% and 81% of cells respectively.
     */
    static final int[] VIO = {0x2A1F4A, 0x3D2A66, 0x57408A, 0x1B1430, 0x46306E, 0x5A4690};
    static final int[] CRI = {0x8A1028, 0xA3122E, 0x6E0A20};
    static final int[] MOON = {0xCFC6FF, 0xB8AEF0};

    /**
     * Sigil centre height and base radius, and the blood vial's half-width and vertical span, all
     * in panel units after the 180° flip in `render`.
     */
    static final float SIGIL_Y = 0.86f;
    static final float SIGIL_R = 0.088f;
    static final float COL_X = 0.10f;
    static final float COL_Y0 = -0.62f;
    static final float COL_Y1 = 0.26f;
    /**
     * Shutter timing. t = (age - 0.25) / 1.1 reaches 1 at age 1.35 s, which equals
     * NOTCH_AFTER_OPEN, so the notch and heartbeat start right as the shutters finish opening.
     */
    static final double SHUTTER_OPEN = Math.toRadians(95);
    static final float SHUTTER_DELAY = 0.25f;
    static final float SHUTTER_TIME = 1.1f;

    /**
     * Extra item drawn behind a row's icon when the row's "halo" flag is set, identified only by
     * its fixed CustomModelData value.
     */
    static final class_1799 HALO = haloStack();

    private static class_1799 haloStack() {
        class_1799 s = new class_1799(class_1802.field_8407);
        s.method_7948().method_10569("CustomModelData", 157011);
        return s;
    }

    /**
     * Per-panel icon cache. `computeIfAbsent` fills it once per key, so later NBT changes to that
     * key's icon are not seen. Weak keys let entries go when the panel stack is dropped.
     */
    private static final Map<class_1799, class_1799[]> ICONS = new WeakHashMap<>();
    /**
     * Opening ticks (t0) whose heartbeat sound has already played. This keeps the sound to one
     * play per opening across frames.
     */
    private static final Set<Integer> BEATS = new HashSet<>();

    /**
     * Single reusable sink. `solid` and `glow` both rebind it, so a sink taken earlier switches
     * layer after the other call; callers must re-take `solid` after using `glow`.
     */
    private static final VampireGlass.Live LIVE = new VampireGlass.Live();

    /**
     * Lazily built, seeded meshes. Each is built once and reused every frame.
     */
    private static VampireGlass.Mesh glass;
    private static VampireGlass.Mesh plainGlass;
    private static VampireGlass.Mesh packPlainGlass;

    /**
     * Counters read only through the *ForTests accessors at the end.
     */
    private static boolean initialized;
    private static long frames, rows, studs, fallbacks, errors, stackLeaks;
    private static String lastError = "";

    /**
     * Idempotent; a second call returns at once. The saved `tr1` is loaded before the renderer is
     * registered, so the first frame already uses it. `/vampire menu tr1` reports the state and
     * returns 1 for on or 0 for off; the `on` and `off` subcommands persist the change.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        loadTr1();
        BuiltinItemRendererRegistry.INSTANCE.register(VampireMenuPanels.PANEL, VampirePanelClient::render);
        VampireHover.init();
        VampireGeoClient.init();
        ClientCommandRegistrationCallback.EVENT.register((d, r) -> d.register(ClientCommandManager.literal("vampire")
                .then(ClientCommandManager.literal("menu").then(ClientCommandManager.literal("tr1")
                        .executes(c -> {
                            c.getSource().sendFeedback(class_2561.method_43470("Vampire window models (carved shutters, blood column, sigil): "
                                    + (tr1 ? "ON" : "OFF") + ". /vampire menu tr1 on|off"));
                            return tr1 ? 1 : 0;
                        })
                        .then(ClientCommandManager.literal("on").executes(c -> {
                            setTr1(true);
                            c.getSource().sendFeedback(class_2561.method_43470("Vampire window models: ON (carved shutters, blood column, sigil)"));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("off").executes(c -> {
                            setTr1(false);
                            c.getSource().sendFeedback(class_2561.method_43470("Vampire window models: OFF (the plain stained-glass window)"));
                            return 1;
                        }))))));
    }

    /**
     * Settings file in the loader's config directory, holding a single `tr1` key.
     */
    private static final Path TR1_FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake-vampire-menu.properties");
    private static boolean tr1;
    /**
     * Last value computed by `notchTurn`, kept for tests.
     */
    private static float lastTurn;
    static final float NOTCH_TIME = 0.7f;

    /**
     * A missing file or any read error leaves `tr1` false. Any value other than "true" (trimmed,
     * case-insensitive) also counts as false.
     */
    private static void loadTr1() {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(TR1_FILE)) {
            props.load(in);
            tr1 = "true".equalsIgnoreCase(props.getProperty("tr1", "false").trim());
        } catch (IOException ignored) {
            tr1 = false;
        }
    }

    /**
     * The in-memory flag changes before the save, so a failed write still switches the current
     * session and only logs a warning. Each save rewrites the whole file.
     */
    public static void setTr1(boolean on) {
        tr1 = on;
        Properties props = new Properties();
        props.setProperty("tr1", "" + on);
        try {
            Files.createDirectories(TR1_FILE.getParent());
            try (OutputStream out = Files.newOutputStream(TR1_FILE)) {
                props.store(out, "Origins: Races & Bloodlines, Vampire window. tr1=true draws the model shutters, blood column and sigil; false (default) is the plain stained-glass window. /vampire menu tr1 on|off");
            }
        } catch (IOException e) {
            LOG.warn("Could not save the Vampire window settings", e);
        }
    }

    public static boolean tr1ForTests() {
        return tr1;
    }

    public static float lastTurnForTests() {
        return lastTurn;
    }

    /**
     * Geo model ids. SIGIL_MODEL scales the sigil model, and the small Z values push the sigil and
     * column just in front of the glass.
     */
    static final class_2960 SHUTTERS = GwGeoFx.id("vampire_triptych_shutters");
    static final class_2960 COLUMN = GwGeoFx.id("vampire_triptych_column");
    static final class_2960 SIGIL = GwGeoFx.id("vampire_sigil");
    static final float SIGIL_MODEL = 0.23466666f;
    static final float SIGIL_Z = 0.004f;
    static final float COLUMN_Z = 0.03f;
    static final float NOTCH_AFTER_OPEN = 1.35f;

    /**
     * Maps an opening's t0 tick to the clock time (seconds) at which its sigil notch turn starts.
     * `boundSeen` and `boundT0` hold the hub name and opening last seen.
     */
    private static final Map<Integer, Double> NOTCH = new HashMap<>();
    private static String boundSeen;
    private static int boundT0 = Integer.MIN_VALUE;
    private static long geoShutters, geoColumns, geoSigils, notches;

    /**
     * Wraps one `GwGeoFx.draw` call in its own matrix entry: translate, flip 180° about
     * field_40716, then scale only when s is not 1. Light is fixed at 0xF000F0 and an empty stack
     * is passed. The returned boolean is what callers count as a successful model draw, and the
     * method_22909 in `finally` undoes the changes even if drawing throws.
     */
    private static boolean geo(class_2960 id, String anim, double time,
                               class_4587 ms, class_4597 p, float x, float y, float z, float s, long key) {
        ms.method_22903();
        try {
            ms.method_46416(x, y, z);
            ms.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
            if (s != 1.0f) {
                ms.method_22905(s, s, s);
            }
            return GwGeoFx.draw(id, anim, time, ms, p, 0xF000F0, class_1799.field_8037, -1, 1.0f, key);
        } finally {
            ms.method_22909();
        }
    }

    /**
     * Only hub pages with a t0 and a non-empty name take part. When t0 changes, a new opening has
     * begun; if the name differs from the last one seen, a notch is scheduled at opening time plus
     * 1.35 s. For example, now = 100 and age = 0.5 gives 100 - 0.5 + 1.35 = 100.85. The very first
     * opening (`boundSeen` null) schedules nothing. Within one opening, a name change starts a
     * notch immediately. The map is cleared once it passes 64 entries.
     */
    private static Double notchStart(class_2487 n, double now, float age) {
        int t0 = n.method_10550("t0");
        String name = n.method_10558("name");
        if (n.method_10545("t0") && "hub".equals(n.method_10558("page")) && !name.isEmpty()) {
            if (t0 != boundT0) {
                if (boundSeen != null && !boundSeen.equals(name)) {
                    if (NOTCH.size() > 64) {
                        NOTCH.clear();
                    }
                    NOTCH.put(t0, now - age + NOTCH_AFTER_OPEN);
                    notches++;
                }
                boundT0 = t0;
                boundSeen = name;
            } else if (!name.equals(boundSeen)) {
                boundSeen = name;
                NOTCH.put(t0, now);
                notches++;
            }
        }
        return n.method_10545("t0") ? NOTCH.get(t0) : null;
    }

    /**
     * Once the notch start has passed, plays "turn_notch" timed from that start; otherwise loops
     * "beat" on the absolute clock. Each animation uses its own key.
     */
    private static boolean sigilModel(Double notch, double now, class_4587 ms, class_4597 p) {
        return notch != null && now >= notch
                ? geo(SIGIL, "turn_notch", now - notch, ms, p, 0, SIGIL_Y, SIGIL_Z, SIGIL_MODEL, 0x30000000001L)
                : geo(SIGIL, "beat", now, ms, p, 0, SIGIL_Y, SIGIL_Z, SIGIL_MODEL, 0x30000000002L);
    }

    /**
     * Ease-out with overshoot from 0 to π/2 over NOTCH_TIME seconds. At p = 0, q = -1 gives 1 -
     * 2.2 + 1.2 = 0. At p = 0.8, q = -0.2 gives about 1.03 × π/2, a slight overshoot. At p = 1 the
     * result settles at exactly π/2. Before the notch, or with none, the result is 0.
     */
    static float notchTurn(Double notch, double now) {
        if (notch == null || now < notch) {
            return lastTurn = 0;
        }
        double p = Math.min(1.0, (now - notch) / NOTCH_TIME);
        double q = p - 1.0;
        double c1 = 1.2;
        double c3 = c1 + 1.0;
        return lastTurn = (float) (Math.PI / 2 * (1 + c3 * q * q * q + c1 * q * q));
    }

    /**
     * Scratch vector overwritten on every `render` call.
     */
    private static final Vector3f ORIGIN = new Vector3f();

    /**
     * Draws nothing for stacks without NBT or when mc.field_1687 is null.
     */
    private static void render(class_1799 stack, class_811 mode, class_4587 matrices,
                               class_4597 providers, int light, int overlay) {
        class_2487 n = stack.method_7969();
        class_310 mc = class_310.method_1551();
        if (n == null || mc.field_1687 == null) return;

        // Skip panels behind the camera or too far away.
        matrices.method_23760().method_23761().transformPosition(0.5f, 0.5f, 0.5f, ORIGIN);
        // Panels whose centre transforms to more than 48 units from the origin are skipped as
        // well.
        if (ORIGIN.z > -0.2f || ORIGIN.length() > 48.0f) return;

        // Pops any entries left over from an earlier failed draw until method_22911 reports true,
        // then copies the caller's current top matrices in. Drawing therefore never changes the
        // caller's stack.
        class_4587 own = PANEL_STACK;
        while (!own.method_22911()) own.method_22909();
        class_4587.class_4665 top = own.method_23760();
        top.method_23761().set(matrices.method_23760().method_23761());
        top.method_23762().set(matrices.method_23760().method_23762());
        try {
            // Moves to the block centre and flips 180°, which is why the geo, item and text
            // helpers flip again for their own content.
            own.method_46416(0.5f, 0.5f, 0.5f);
            own.method_22907(class_7833.field_40716.rotationDegrees(180.0f));

            // An unknown or missing "part" draws nothing and bumps no counter.
            switch (n.method_10558("part")) {
                case "frame" -> {
                    frame(stack, n, own, providers, mc);
                    frames++;
                }
                case "row" -> {
                    row(stack, n, own, providers, mc);
                    rows++;
                }
                case "stud" -> {
                    stud(stack, n, own, providers, mc);
                    studs++;
                }
                default -> {
                }
            }
            // Anything still pushed after a normal draw is counted as a leak; the loop above
            // clears it on the next call.
            if (!own.method_22911()) stackLeaks++;
        } catch (RuntimeException e) {
            // After an exception the stack's depth is unknown, so it is counted as a leak. Only
            // the first three failures are logged (errors 1 to 3), but every one updates
            // `lastError`.
            errors++;
            stackLeaks++;
            lastError = e.toString();
            if (errors < 4) {
                LOG.warn("vampire menu panel draw failed", e);
            }
        }
    }

    /**
     * One stack shared by every panel render; `render` resets it on each call.
     */
    private static final class_4587 PANEL_STACK = new class_4587();

    /**
     * Alignment codes for `text`. Any value other than LEFT or CENTER right-aligns.
     */
    static final int LEFT = -1;
    static final int CENTER = 0;
    static final int RIGHT = 1;

    private static VampireGlass.Sink solid(class_4597 p, class_4587 m) {
        return LIVE.set(p.getBuffer(SOLID), m.method_23760().method_23761());
    }

    private static VampireGlass.Sink glow(class_4597 p, class_4587 m) {
        return LIVE.set(p.getBuffer(GLOW), m.method_23760().method_23761());
    }

    /**
     * Writes straight to the PACK_FILL buffer, forcing alpha to 255 and using a fixed UV of 0.5,
     * 0.5 on the white texture.
     */
    private static VampireGlass.Sink packFill(class_4597 p, class_4587 m) {
        class_4588 out = p.getBuffer(PACK_FILL);
        class_4587.class_4665 at = m.method_23760();
        return (x, y, z, c) -> PackSafe.vertex(out, at, x, y, z, c & 0xFFFFFF, 255, 0.5f, 0.5f);
    }

    /**
     * Draws a layer at once only for class_4597.class_4598 providers, which keeps the backing
     * below the glass and the glass below the text. Other providers are left to batch as they do.
     */
    private static void flush(class_4597 p, class_1921 layer) {
        if (p instanceof class_4597.class_4598 immediate) {
            immediate.method_22994(layer);
        }
    }

    /**
     * Converts font units to panel units with k = scale × 0.025, then shrinks k so the text fits
     * maxW. For example, scale 0.16 gives k = 0.004, so a 300-unit string is 1.2 wide; with maxW
     * 1.0, k becomes 1/300. A maxW of 0 or less disables the limit. Text of zero width is skipped.
     * The negative Y scale flips glyphs against the panel's flipped axes.
     */
    private static void text(class_4587 ms, class_4597 p, class_2561 t, float x, float y, float z,
                             float scale, int color, int align, float maxW) {
        class_327 tr = class_310.method_1551().field_1772;
        float w = tr.method_27525(t);
        if (w <= 0) return;
        float k = scale * 0.025f;
        if (maxW > 0 && w * k > maxW) {
            k = maxW / w;
        }
        ms.method_22903();
        try {
            ms.method_46416(x, y, z);
            ms.method_22905(k, -k, k);
            float ox = align == LEFT ? 0 : (align == CENTER ? -w / 2f : -w);
            tr.method_30882(t, ox, -4, color, true,
                    ms.method_23760().method_23761(), p,
                    class_327.class_6415.field_33993, 0, 0xF000F0);
        } finally {
            ms.method_22909();
        }
    }

    private static class_2561 lit(String s, boolean bold) {
        return class_2561.method_43470(s).method_10862(class_2583.field_24360.method_10982(bold));
    }

    /**
     * Null or empty stacks are skipped. Depth is scaled to 6% of the size so the item sits nearly
     * flat on the panel.
     */
    private static void item(class_4587 ms, class_4597 p, class_1799 s,
                             float x, float y, float z, float size) {
        if (s == null || s.method_7960()) return;
        class_310 mc = class_310.method_1551();
        ms.method_22903();
        try {
            ms.method_46416(x, y, z);
            ms.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
            ms.method_22905(size, size, size * 0.06f);
            mc.method_1480().method_23178(s, class_811.field_4317, 0xF000F0,
                    class_4608.field_21444, ms, p, mc.field_1687, 0);
        } finally {
            ms.method_22909();
        }
    }

    /**
     * Reads the "icon" compound (NBT type 10). If that is missing or empty it falls back to
     * "icon2", counting a fallback only when the fallback is non-empty. The one-element array is
     * what gets cached.
     */
    private static class_1799 icon(class_1799 panel, class_2487 n) {
        return ICONS.computeIfAbsent(panel, k -> {
            class_1799 s = n.method_10573("icon", 10)
                    ? class_1799.method_7915(n.method_10562("icon")) : class_1799.field_8037;
            if (s.method_7960() && n.method_10573("icon2", 10)) {
                s = class_1799.method_7915(n.method_10562("icon2"));
                if (!s.method_7960()) fallbacks++;
            }
            return new class_1799[]{s};
        })[0];
    }

    /**
     * Strings without '{' are returned untouched. "{page1}" shows the stored page index plus one,
     * so a `pp` of 0 displays as 1. Any non-zero "on" shows ON.
     */
    private static String tokens(String s, class_2487 n) {
        if (s.indexOf('{') < 0) return s;
        int prim = n.method_10550("prim");
        return s
                .replace("{level}", String.valueOf(n.method_10550("level")))
                .replace("{points}", String.valueOf(n.method_10550("points")))
                .replace("{rank}", String.valueOf(n.method_10550("rank")))
                .replace("{xp}", String.valueOf(n.method_10550("xp")))
                .replace("{need}", String.valueOf(n.method_10550("need")))
                .replace("{sel}", String.valueOf(n.method_10550("sel")))
                .replace("{page1}", String.valueOf(n.method_10550("pp") + 1))
                .replace("{blood}", String.valueOf(n.method_10550("blood")))
                .replace("{wm}", String.valueOf(n.method_10550("wm")))
                .replace("{ws}", String.valueOf(n.method_10550("ws")))
                .replace("{onoff}", n.method_10550("on") == 0 ? "OFF" : "ON")
                .replace("{primLong}", prim == 1 ? "Blood picker" : "Fourfold Hunt")
                .replace("{prim}", prim == 1 ? "picker" : "Hunt");
    }

    /**
     * Empty or null input gives method_43473. Input that fails to parse as JSON text, or parses to
     * null, is shown literally.
     */
    private static class_2561 json(String s) {
        if (s == null || s.isEmpty()) return class_2561.method_43473();
        try {
            class_5250 t = class_2561.class_2562.method_10877(s);
            if (t != null) return t;
        } catch (RuntimeException ignored) {
        }
        return class_2561.method_43470(s);
    }

    /**
     * Returns seconds since the opening tick t0, including the partial tick. For example, now
     * 1000, t0 980 and partial 0.5 give 20.5 / 20 = 1.025 s. World time is taken modulo 2147483647
     * to match the int t0. With no t0, a negative gap, or a gap over 72000 ticks (one hour), it
     * returns 99. That counts as long finished: shutters fully open and the sound window already
     * past.
     */
    private static float age(class_2487 n, class_310 mc) {
        if (!n.method_10545("t0")) return 99f;
        long now = mc.field_1687.method_8510() % 2147483647L;
        long dt = now - n.method_10550("t0");
        if (dt < 0 || dt > 72000) return 99f;
        return (dt + mc.method_1488()) / 20f;
    }

    /**
     * Two-peak pulse with a period of 1.25 s: a main beat at 6% of the cycle (0.075 s) and a
     * 0.6-weight echo at 24% (0.3 s). The sum is capped at 1, so the pulse stays in 0 to 1.
     */
    static float heartbeat(double seconds) {
        double p = (seconds % 1.25) / 1.25;
        return (float) Math.min(1.0, Math.exp(-Math.pow((p - 0.06) / 0.045, 2))
                + 0.6 * Math.exp(-Math.pow((p - 0.24) / 0.05, 2)));
    }

    /**
     * Continuous seconds from world time plus partial tick. It drives the heartbeat, notch and
     * hover glint.
     */
    private static double clock(class_310 mc) {
        return (mc.field_1687.method_8510() + mc.method_1488()) / 20.0;
    }

    /**
     * Fixed seeds make the pattern identical on every build. The middle lancet gets fewer cells
     * (40) and darker shading (0.45) than the sides (48 cells, 0.15).
     */
    private static VampireGlass.Mesh glassMesh() {
        if (glass == null) {
            VampireGlass.Mesh m = new VampireGlass.Mesh();
            lancetGlass(m, LP, 1301, 48, 0.15f);
            lancetGlass(m, RP, 1302, 48, 0.15f);
            lancetGlass(m, MP, 1303, 40, 0.45f);
            glass = m;
        }
        return glass;
    }

    /**
     * Translucent fill plus pale outline per lancet. The shader-pack variant below keeps only the
     * outline, because `frame` paints an opaque backing there instead.
     */
    private static VampireGlass.Mesh plainMesh() {
        if (plainGlass == null) {
            VampireGlass.Mesh m = new VampireGlass.Mesh();
            for (float[] p : new float[][]{LP, MP, RP}) {
                VampireGlass.fill(m, p, 0f, VampireGlass.argb(185, 0x120A0E));
                VampireGlass.outline(m, p, 0.006f, 0.001f, VampireGlass.argb(120, 0xE6C8D2));
            }
            plainGlass = m;
        }
        return plainGlass;
    }

    private static VampireGlass.Mesh packPlainMesh() {
        if (packPlainGlass == null) {
            VampireGlass.Mesh m = new VampireGlass.Mesh();
            for (float[] p : new float[][]{LP, MP, RP}) {
                VampireGlass.outline(m, p, 0.006f, 0.001f, VampireGlass.argb(120, 0xE6C8D2));
            }
            packPlainGlass = m;
        }
        return packPlainGlass;
    }

    /**
     * Layers from back to front: a dark backing just behind the plane, Voronoi cells inside a
     * 0.015 inset, thick lead lines, thin shine lines, a dark border and a gold rim. A single
     * seeded Rng drives both palette picks and `glassCell`, so adding or removing any draw shifts
     * every later cell's look.
     */
    private static void lancetGlass(VampireGlass.Mesh m, float[] p, int seed, int n, float dark) {
        VampireGlass.Rng R = new VampireGlass.Rng(seed);
        int shadow = VampireGlass.rgb(0x080410);
        VampireGlass.fill(m, p, -0.0006f, VampireGlass.rgb(0x0B0814));
        List<float[]> cells = VampireGlass.voronoi(VampireGlass.inset(p, 0.015f), n, seed, 0.85f);
        for (float[] c : cells) {
            float v = R.next();
            int base = VampireGlass.rgb(v < 0.13f ? R.pick(CRI) : v < 0.19f ? R.pick(MOON) : R.pick(VIO));
            glassCell(m, c, base, R, 0.25f, 0.14f, dark, shadow);
        }
        int lead = VampireGlass.mix(VampireGlass.rgb(0x120A0C), shadow, dark);
        int shine = VampireGlass.mix(VampireGlass.argb(56, 0x786468), VampireGlass.argb(56, 0x080410), dark);
        for (float[] c : cells) {
            VampireGlass.outline(m, c, 0.0110f, 0.0012f, lead);
        }
        for (float[] c : cells) {
            VampireGlass.outline(m, c, 0.0028f, 0.0015f, shine);
        }
        VampireGlass.outline(m, p, 0.045f, 0.0018f, VampireGlass.rgb(0x1A1424));
        VampireGlass.outline(m, p, 0.006f, 0.0024f, VampireGlass.rgb(0xC9A24A));
    }

    /**
     * Shades along the bounding-box diagonal from (x0, y1) to (x1, y0). t runs 0 to 1 along it:
     * light to base until 0.55, then base to a 32%-darker "deep". The result is pulled toward
     * shadow by `dark`. A degenerate box uses t = 0.5. The spiral roll always consumes one random
     * value, and the two angle values are drawn only when a spiral is actually drawn.
     */
    private static void glassCell(VampireGlass.Mesh m, float[] c, int color,
                                  VampireGlass.Rng R, float spiralChance, float hi,
                                  float dark, int shadow) {
        float[] bb = VampireGlass.bbox(c);
        float x0 = bb[0], y0 = bb[1], x1 = bb[2], y1 = bb[3];
        float dx = x1 - x0, dy = y0 - y1;
        float len = dx * dx + dy * dy;
        int light = VampireGlass.mix(color, 0xFFFFFFFF, hi);
        int deep = VampireGlass.mix(color, 0xFF000000, 0.32f);
        VampireGlass.fill(m, c, 0f, (x, y) -> {
            float t = len < 1e-9f ? 0.5f : ((x - x0) * dx + (y - y1) * dy) / len;
            int k = t < 0.55f ? VampireGlass.mix(light, color, t / 0.55f)
                    : VampireGlass.mix(color, deep, (t - 0.55f) / 0.45f);
            return VampireGlass.mix(k, shadow, dark);
        });
        if (R.next() < spiralChance) {
            float[] ce = VampireGlass.centroid(c);
            float r = Math.min(x1 - x0, y1 - y0) * 0.38f;
            if (r > 0.012f) {
                float a0 = R.next() * 6.0f;
                VampireGlass.spiral(m, ce[0], ce[1], r, 2.2f,
                        VampireGlass.mix(VampireGlass.alpha(VampireGlass.mix(color, 0xFF000000, 0.5f), 178),
                                VampireGlass.argb(178, shadow), dark),
                        Math.max(0.0041f, r * 0.13f), a0, 0.0006f);
                float a1 = R.next() * 6.0f;
                VampireGlass.spiral(m, ce[0], ce[1], r * 0.92f, 2.2f,
                        VampireGlass.mix(VampireGlass.alpha(VampireGlass.mix(color, 0xFFFFFFFF, 0.45f), 90),
                                VampireGlass.argb(90, shadow), dark),
                        Math.max(0.0025f, r * 0.05f), a1, 0.0008f);
            }
        }
    }

    /**
     * Draw order matters: backing, glass mesh, optional geo models, vial, sigil, shutters, text,
     * icon and glow. Each layer is flushed after its group so later parts draw over earlier ones.
     */
    private static void frame(class_1799 stack, class_2487 n, class_4587 ms,
                              class_4597 p, class_310 mc) {
        boolean plain = n.method_10577("plain");
        double now = clock(mc);
        float hb = plain ? 0 : heartbeat(now);
        float age = age(n, mc);

        // Opaque backing under each lancet, slightly behind the glass at z -0.0008, skipped during
        // the shader pack's shadow pass.
        if (PackSafe.shaderPack() && !PackSafe.shadowPass()) {
            VampireGlass.Sink backing = packFill(p, ms);
            for (float[] window : new float[][]{LP, MP, RP}) {
                VampireGlass.fill(backing, window, -0.0008f,
                        VampireGlass.rgb(plain ? 0x120A0E : 0x0B0814));
            }
            flush(p, PACK_FILL);
        }
        (plain ? (PackSafe.shaderPack() ? packPlainMesh() : plainMesh()) : glassMesh())
                .draw(p.getBuffer(SOLID), ms.method_23760().method_23761());
        // The glass is flushed at once so the vial and sigil draw over it.
        flush(p, SOLID);

        // Fill fraction of 666 blood, clamped to 0 to 1, mapped to a level between -0.60 and 0.24.
        // For example, 333 blood gives f = 0.5 and level -0.18.
        float f = Math.max(0, Math.min(1, (float) n.method_10550("blood") / 666f));
        float level = -0.60f + 0.84f * f;
        float[] vial = VampireGlass.rrect(-COL_X, COL_Y0, COL_X, COL_Y1, 0.099f);

        boolean geoShut = false, geoCol = false, geoSig = false;
        // Notch tracking runs whenever the panel is not plain, even with `tr1` off, so the vector
        // sigil also turns.
        Double notch = plain ? null : notchStart(n, now, age);
        // Each successful geo draw replaces its vector counterpart below. The column model is also
        // gated by `GeoDraw.glowAllowed`.
        if (!plain && tr1) {
            geoShut = geo(SHUTTERS, "open", age, ms, p, 0, 0, 0, 1.0f, 0L);
            if (geoShut) geoShutters++;
            geoCol = GeoDraw.glowAllowed()
                    && geo(COLUMN, "fill", f, ms, p, 0, 0, COLUMN_Z, 1.0f, 0L);
            if (geoCol) geoColumns++;
            geoSig = sigilModel(notch, now, ms, p);
            if (geoSig) geoSigils++;
        }

        VampireGlass.Sink s = solid(p, ms);

        if (!geoCol) {
            VampireGlass.fill(s, vial, 0.003f,
                    plain ? VampireGlass.argb(200, 0x0E0616) : VampireGlass.rgb(0x0E0616));
            // Keeps the part of the vial up to the current level. A result needs more than four
            // floats, meaning more than two points, to count as a shape.
            float[] blood = VampireGlass.clipHalf(vial, 0, 1, -level);
            if (blood.length > 4) {
                int edgeL = VampireGlass.rgb(0x5A0012);
                int edgeR = VampireGlass.rgb(0x4A0010);
                int mid = VampireGlass.mix(VampireGlass.rgb(0xC2183A), VampireGlass.rgb(0xFF2E55), hb);
                if (plain) {
                    VampireGlass.fill(s, blood, 0.0036f, VampireGlass.rgb(0xB3122E));
                } else {
                    // Splits the blood at x = -0.01 into two halves. The left half runs edgeL to
                    // mid and the right half mid to edgeR, with mid brightened by the heartbeat,
                    // so the column reads as rounded.
                    float split = -0.01f;
                    float[] left = VampireGlass.clipHalf(blood, 1, 0, -split);
                    float[] right = VampireGlass.clipHalf(blood, -1, 0, split);
                    if (left.length > 4) {
                        VampireGlass.fill(s, left, 0.0036f,
                                (x, y) -> VampireGlass.mix(edgeL, mid, (x + COL_X) / (split + COL_X)));
                    }
                    if (right.length > 4) {
                        VampireGlass.fill(s, right, 0.0036f,
                                (x, y) -> VampireGlass.mix(mid, edgeR, (x - split) / (COL_X - split)));
                    }
                }
            }
            VampireGlass.outline(s, vial, 0.008f, 0.0042f, VampireGlass.rgb(0xC9A24A));
            // Nine tick marks at the tenths of the same -0.60 to 0.24 range used for the level.
            for (int i = 1; i < 10; i++) {
                float y = -0.60f + 0.84f * i / 10f;
                VampireGlass.box(s, 0.060f, y - 0.003f, 0.100f, y + 0.003f, 0.0046f,
                        VampireGlass.argb(150, 0xFFDCC8));
            }
        }

        // The sigil grows by up to 5% with the heartbeat.
        float sc = 1.0f + 0.05f * hb;
        float R = SIGIL_R * sc;
        if (plain) {
            VampireGlass.disc(s, 0, SIGIL_Y, 0.075f, 24, 0.003f,
                    VampireGlass.argb(220, 0x120A18), VampireGlass.argb(220, 0x120A18));
            VampireGlass.ring(s, 0, SIGIL_Y, 0.075f, 0.081f, 0, Math.PI * 2, 24, 0.0034f,
                    VampireGlass.argb(160, 0xE6C8D2), VampireGlass.argb(160, 0xE6C8D2));
        } else if (!geoSig) {
            // The vector sigil is drawn only when the geo sigil was not.
            sigil(s, 0, SIGIL_Y, R, notchTurn(notch, now));
        }

        if (!plain) {
            if (!geoShut) {
                // Eases the open fraction, which is 0 until 0.25 s and 1 from 1.35 s.
                float t = Math.max(0, Math.min(1, (age - SHUTTER_DELAY) / SHUTTER_TIME));
                shutters(s, ease(t));
            }

            // One heartbeat sound per opening, keyed by its start tick.
            if (age >= NOTCH_AFTER_OPEN && age < 4.0f && n.method_10545("t0")) {
                // The sound window runs from 1.35 s to 4 s. The set is cleared only when it holds
                // 64 entries and this opening is new, so an opening already in the set is never
                // played twice.
                if (BEATS.size() >= 64 && !BEATS.contains(n.method_10550("t0"))) BEATS.clear();
                if (BEATS.add(n.method_10550("t0"))) {
                    mc.method_1483().method_4873(
                            class_1109.method_4757(class_3417.field_38068, 1.0f, 0.25f));
                }
            }
        }
        flush(p, SOLID);

        // Side headers, title, sub-lines and blood count. The name line moves the second sub-line
        // lower and shrinks it.
        int gold = 0xFFE8C77A;
        text(ms, p, lit(n.method_10558("lh"), true), -1.26f, 0.70f, 0.005f, 0.16f, gold, CENTER, 1.0f);
        text(ms, p, lit(n.method_10558("rh"), true), 1.26f, 0.70f, 0.005f, 0.16f, gold, CENTER, 1.0f);
        text(ms, p, lit(tokens(n.method_10558("title"), n), true), 0, 0.585f, 0.005f,
                0.23f, plain ? 0xFFF35B75 : 0xFFF6E8FF, CENTER, 0.64f);
        text(ms, p, lit(tokens(n.method_10558("sub1"), n), false), 0, 0.51f, 0.005f, 0.15f,
                0xFFCFC2EE, CENTER, 0.7f);
        String name = tokens(n.method_10558("name"), n);
        if (!name.isEmpty()) {
            text(ms, p, lit(name, true), 0, 0.42f, 0.005f, 0.21f, 0xFFFFE2EC, CENTER, 1.0f);
            text(ms, p, lit(tokens(n.method_10558("sub2"), n), false), 0, 0.355f, 0.005f, 0.13f,
                    0xFFCFC2EE, CENTER, 1.0f);
        } else {
            text(ms, p, lit(tokens(n.method_10558("sub2"), n), false), 0, 0.40f, 0.005f, 0.14f,
                    0xFFCFC2EE, CENTER, 1.0f);
        }
        text(ms, p, lit(n.method_10550("blood") + " / 666 BLOOD", true), 0, -0.69f, 0.005f,
                0.16f, 0xFFFFC2D2, CENTER, 1.0f);

        // The icon sits further forward (0.012) when the geo sigil is drawn, so it stays in front
        // of the model.
        item(ms, p, icon(stack, n), 0, SIGIL_Y, geoSig ? 0.012f : 0.006f, R * 1.15f);

        // Beat-driven vial tint and sigil halo. Between beats (hb ≤ 0.02) only a steady faint halo
        // is drawn. The vial glow is pushed forward when the geo column is drawn.
        if (!plain && hb > 0.02f) {
            VampireGlass.Sink g = glow(p, ms);
            VampireGlass.fill(g, vial, geoCol ? 0.036f : 0.005f,
                    VampireGlass.argb(Math.round(64 * hb), 0xFF3C5A));
            VampireGlass.disc(g, 0, SIGIL_Y, R * 2.6f, 28, 0.0045f,
                    VampireGlass.argb(Math.round(40 + 70 * hb), 0xFFD68C),
                    VampireGlass.argb(0, 0xFFD68C));
            flush(p, GLOW);
        } else if (!plain) {
            VampireGlass.Sink g = glow(p, ms);
            VampireGlass.disc(g, 0, SIGIL_Y, R * 2.6f, 28, 0.0045f,
                    VampireGlass.argb(40, 0xFFD68C), VampireGlass.argb(0, 0xFFD68C));
            flush(p, GLOW);
        }
    }

    /**
     * Cubic ease-in-out: 0.25 gives 0.0625, 0.5 gives 0.5 and 0.75 gives 0.9375.
     */
    private static float ease(float t) {
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2f;
    }

    /**
     * Eight rays start at the top and step clockwise by 45°, offset by `rot`. They alternate long
     * (2.3 R) and short (1.656 R) and grow from a base at 0.86 R that is 0.34 R wide. After the
     * rays come an outer ring, a translucent disc, four arcs spanning ±0.62π around points 0.36 R
     * out, and a dark centre disc.
     */
    private static void sigil(VampireGlass.Sink s, float cx, float cy, float R, float rot) {
        int core = VampireGlass.rgb(0xFFF6DC);
        int edge = VampireGlass.rgb(0xF2C25A);
        int void_ = VampireGlass.rgb(0xA8741C);

        for (int i = 0; i < 8; i++) {
            double a = Math.PI / 2 - i * Math.PI / 4 + rot;
            float L = (i % 2 == 1 ? 1.656f : 2.3f) * R;
            float bw = R * 0.17f;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float px = -sa, py = ca;
            float bx = cx + ca * R * 0.86f, by = cy + sa * R * 0.86f;
            VampireGlass.tri(s, bx + px * bw, by + py * bw, bx - px * bw, by - py * bw,
                    cx + ca * L, cy + sa * L, 0.0032f, core, core, VampireGlass.alpha(edge, 40));
        }

        VampireGlass.ring(s, cx, cy, R * 0.92f, R * 1.08f, 0, Math.PI * 2, 32, 0.0036f, core, core);

        VampireGlass.disc(s, cx, cy, R * 0.78f, 28, 0.0034f,
                VampireGlass.argb(140, 0xA8741C), VampireGlass.argb(140, 0xA8741C));

        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2 + rot;
            VampireGlass.ring(s, cx + (float) Math.cos(a) * R * 0.36f,
                    cy + (float) Math.sin(a) * R * 0.36f, R * 0.285f, R * 0.375f,
                    a - Math.PI * 0.62, a + Math.PI * 0.62, 12, 0.0038f, core, core);
        }

        VampireGlass.disc(s, cx, cy, R * 0.30f, 20, 0.004f,
                VampireGlass.argb(215, 0x1A0508), VampireGlass.argb(215, 0x1A0508));
    }

    /**
     * Each leaf is a W-wide rectangle turned about a vertical hinge at x = ±2.06 by up to 95°. The
     * far edge darkens toward deep brown by up to 60% as it opens.
     */
    private static void shutters(VampireGlass.Sink s, float e) {
        double th = SHUTTER_OPEN * e;
        float cos = (float) Math.cos(th);
        float sin = (float) Math.sin(th);
        float W = 2.05f;
        float top = 1.16f, bot = -1.0f;

        int near = VampireGlass.rgb(0x1A0D0A);
        int far = VampireGlass.mix(VampireGlass.rgb(0x3A2216), VampireGlass.rgb(0x120808),
                e * 0.6f);
        int goldc = VampireGlass.rgb(0xC9A24A);
        int iron = VampireGlass.rgb(0x2A2A30);

        for (int side = -1; side <= 1; side += 2) {
            float hinge = side * 2.06f;
            float sd = side;
            // Swings each leaf around its hinge line.
            VampireGlass.Sink b = (x, y, z, c) ->
                    s.v(hinge - sd * cos * x - sd * sin * z, y, 0.04f - sin * x + cos * z, c);

            // At e = 0 the right leaf's x from 0 to 2.05 maps to 2.06 down to 0.01, covering the
            // glass at z 0.04. At e = 1, cos ≈ -0.087 and sin ≈ 0.996, so the far edge lands near
            // z = -2.0, behind the panel.
            b.v(0, bot, 0, near);
            b.v(W, bot, 0, far);
            b.v(W, top, 0, far);
            b.v(0, top, 0, near);

            VampireGlass.outline(b, VampireGlass.rect(0, bot, W, top), 0.008f, 0.002f, goldc);

            for (float yy : new float[]{0.62f, -0.40f}) {
                float r = 0.30f;
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2;
                    VampireGlass.ring(b, W / 2 + (float) Math.cos(a) * r * 0.45f,
                            yy + (float) Math.sin(a) * r * 0.45f, r * 0.42f - 0.004f,
                            r * 0.42f + 0.004f, 0, Math.PI * 2, 20, 0.002f,
                            VampireGlass.alpha(goldc, 180), VampireGlass.alpha(goldc, 180));
                }
            }

            for (float yy : new float[]{0.85f, -0.75f}) {
                VampireGlass.quad(b, 0, yy - 0.03f, W * 0.45f, yy - 0.025f, W * 0.45f, yy + 0.025f,
                        0, yy + 0.03f, 0.003f, iron);
            }
        }
    }

    /**
     * Width and height are floored at 0.10. Hover nudges the panel forward and enlarges it 3%
     * before any geometry is built. The states are: `dim`, an unbound power costing more blood
     * than held; `mastered`, all pips filled; and `broke`, an upgrade with no points left.
     */
    private static void row(class_1799 stack, class_2487 n, class_4587 ms, class_4597 p, class_310 mc) {
        boolean plain = n.method_10577("plain");
        boolean chip = n.method_10577("chip");
        boolean bound = n.method_10577("bound");
        boolean donor = n.method_10577("donor");
        boolean empty = n.method_10577("empty");
        int tone = n.method_10550("tone");
        float w = Math.max(0.10f, n.method_10583("w"));
        float h = Math.max(0.10f, n.method_10583("h"));

        boolean hover = VampireHover.test(stack, n, ms.method_23760().method_23761());
        if (hover) {
            ms.method_46416(0, 0, 0.012f);
            ms.method_22905(1.03f, 1.03f, 1.0f);
        }

        float x0 = -w / 2, x1 = w / 2, y0 = -h / 2, y1 = h / 2;
        boolean power = n.method_10577("power");
        boolean upg = n.method_10577("upg");
        int cost = n.method_10550("cost");
        int pips = n.method_10550("pips"), pipmax = n.method_10550("pipmax");
        boolean dim = power && cost > 0 && n.method_10550("blood") < cost && !bound;
        boolean mastered = upg && pips >= pipmax && pipmax > 0;
        boolean broke = upg && !mastered && n.method_10550("points") < 1;

        float[] plate = VampireGlass.rrect(x0, y0, x1, y1, 0.030f);

        // Opaque backing shaded like the row's own fill, drawn only under a shader pack outside
        // its shadow pass.
        if (PackSafe.shaderPack() && !PackSafe.shadowPass()) {
            int backingColor = plain ? 0x120A0E : bound ? 0x2C0816
                    : tone == 2 ? 0x0E0A16 : 0x110C22;
            VampireGlass.fill(packFill(p, ms), plate, -0.0003f, VampireGlass.rgb(backingColor));
            flush(p, PACK_FILL);
        }

        VampireGlass.Sink s = solid(p, ms);
        if (plain) {
            if (!PackSafe.shaderPack()) {
                VampireGlass.fill(s, plate, 0f, VampireGlass.argb(210, 0x120A0E));
            }
            VampireGlass.outline(s, plate, 0.005f, 0.001f,
                    bound ? VampireGlass.rgb(0xFFD36A) : VampireGlass.argb(110, 0xE6C8D2));
        } else {
            int fillc = bound ? VampireGlass.rgb(0x2C0816)
                    : (tone == 2 ? VampireGlass.rgb(0x0E0A16) : VampireGlass.rgb(0x110C22));
            VampireGlass.fill(s, plate, 0f, fillc);
            if (bound) {
                VampireGlass.outline(s, plate, 0.010f, 0.001f, VampireGlass.rgb(0xFF5A7A));
            }
            VampireGlass.outline(s, plate, bound ? 0.0065f : 0.005f, 0.0016f,
                    bound ? VampireGlass.rgb(0xFFD36A)
                            : (tone == 2 ? VampireGlass.argb(110, 0xC9A24A)
                            : VampireGlass.argb(190, 0xC9A24A)));
        }

        // Medallion radius and centre, smaller and further left on chips. `tone` 3 tints the
        // medallion from the stored "tint", and `dim` or `broke` darkens all three colours by 45%.
        float mr = chip ? 0.085f : 0.105f;
        float mx = x0 + (chip ? 0.11f : 0.15f);
        if (!plain) {
            int center = 0xFFF3EEFF, mid, edge;
            if (tone == 3) {
                int t = 0xFF000000 | n.method_10550("tint");
                center = VampireGlass.mix(t, 0xFFFFFFFF, 0.60f);
                mid = VampireGlass.mix(t, 0xFFFFFFFF, 0.25f);
                edge = VampireGlass.mix(t, 0xFF000000, 0.40f);
            } else if (tone == 0) {
                mid = VampireGlass.rgb(0xD9C7E9);
                edge = VampireGlass.rgb(0x7A3A6A);
            } else {
                mid = VampireGlass.rgb(0xB9A6E6);
                edge = VampireGlass.rgb(0x5A4690);
            }
            if (dim || broke) {
                center = VampireGlass.mix(center, 0xFF000000, 0.45f);
                mid = VampireGlass.mix(mid, 0xFF000000, 0.45f);
                edge = VampireGlass.mix(edge, 0xFF000000, 0.45f);
            }
            VampireGlass.disc(s, mx, 0, mr * 0.7f, 24, 0.002f, center, mid);
            VampireGlass.ring(s, mx, 0, mr * 0.7f, mr, 0, Math.PI * 2, 24, 0.002f, mid, edge);
            VampireGlass.ring(s, mx, 0, mr - (bound ? 0.007f : 0.0045f),
                    mr + (bound ? 0.007f : 0.0045f), 0, Math.PI * 2, 28, 0.0026f,
                    bound ? VampireGlass.rgb(0xFF5A7A) : VampireGlass.rgb(0xC9A24A),
                    bound ? VampireGlass.rgb(0xFF5A7A) : VampireGlass.rgb(0xC9A24A));
            VampireGlass.ring(s, mx, 0, mr + (bound ? 0.007f : 0.0045f),
                    mr + (bound ? 0.009f : 0.0065f), 0, Math.PI * 2, 28, 0.0028f,
                    VampireGlass.rgb(0x120A18), VampireGlass.rgb(0x120A18));
        }

        // Text starts right of the medallion and is limited by whatever is placed on the right.
        // For example, w = 1.2 gives x1 = 0.6 and tx = -0.3, so titleMax = 0.84, dropping to 0.67
        // when the BOUND tag is shown.
        float tx = x0 + (chip ? 0.22f : 0.30f);
        float titleMax = x1 - 0.060f - tx;
        float subMax = x1 - 0.060f - tx;

        if (bound && !chip) {
            float[] tag = VampireGlass.rrect(x1 - 0.205f, -0.034f, x1 - 0.045f, 0.034f, 0.020f);
            VampireGlass.fill(s, tag, 0.003f, VampireGlass.rgb(0xFFD36A));
            VampireGlass.outline(s, tag, 0.004f, 0.0034f, VampireGlass.rgb(0x7A4A12));
            titleMax = x1 - 0.230f - tx;
            subMax = x1 - 0.230f - tx;
        }

        if (n.method_10577("arrow") && !bound) {
            titleMax = Math.min(titleMax, x1 - 0.140f - tx);
            subMax = Math.min(subMax, x1 - 0.140f - tx);
        }
        if (n.method_10545("records")) {
            int rec = n.method_10550("records");
            // Three record dots, filled red for indices below `records`.
            for (int i = 0; i < 3; i++) {
                float px = x1 - 0.20f + i * 0.06f;
                VampireGlass.disc(s, px, -0.045f, 0.018f, 14, 0.003f,
                        i < rec ? VampireGlass.rgb(0xE0304D) : VampireGlass.rgb(0x2A2238),
                        i < rec ? VampireGlass.rgb(0xE0304D) : VampireGlass.rgb(0x2A2238));
                VampireGlass.ring(s, px, -0.045f, 0.018f, 0.022f, 0, Math.PI * 2, 14, 0.0032f,
                        VampireGlass.rgb(0xC9A24A), VampireGlass.rgb(0xC9A24A));
            }
            subMax = x1 - 0.25f - tx;
        }

        // The health bar is 0.2 wide, filled by hp / maxhp clamped to 0 to 1, and drawn only when
        // maxhp is positive.
        if (donor && !empty && n.method_10577("hpbar") && n.method_10583("maxhp") > 0) {
            float k = Math.max(0, Math.min(1, n.method_10583("hp") / n.method_10583("maxhp")));
            VampireGlass.box(s, x1 - 0.26f, 0.03f, x1 - 0.06f, 0.05f, 0.003f, VampireGlass.rgb(0x1E1430));
            if (k > 0) {
                VampireGlass.box(s, x1 - 0.26f, 0.03f, x1 - 0.26f + 0.2f * k, 0.05f, 0.0034f,
                        VampireGlass.rgb(0xE0304D));
            }
            titleMax = Math.min(titleMax, x1 - 0.30f - tx);
        }

        if (upg) {
            // Pips are right-aligned: the last sits at x1 - 0.07, with the others 0.06 apart to
            // its left. For pipmax 3, the first is at x1 - 0.19.
            for (int i = 0; i < pipmax; i++) {
                float px = x1 - 0.07f - (pipmax - 1 - i) * 0.06f;
                float r = 0.022f;
                boolean on = i < pips;
                VampireGlass.quad(s, px, -r, px + r, 0, px, r, px - r, 0, 0.003f,
                        on ? VampireGlass.rgb(0xFFD36A) : VampireGlass.rgb(0x2A1A22));
                VampireGlass.outline(s, new float[]{px, -r, px + r, 0, px, r, px - r, 0},
                        0.004f, 0.0034f,
                        on ? VampireGlass.rgb(0x7A4A12) : VampireGlass.rgb(0x5A4030));
            }
            titleMax = Math.min(titleMax, x1 - 0.10f - pipmax * 0.06f - tx);
        }

        // The glint travels 0.4 of the plate's perimeter per second, one lap every 2.5 s. `s` is
        // re-taken afterwards because `glow` rebound the shared sink.
        if (hover && !plain) {
            VampireGlass.Sink g = glow(p, ms);
            float[] outer = VampireGlass.rrect(x0 - 0.004f, y0 - 0.004f, x1 + 0.004f, y1 + 0.004f,
                    0.034f);
            VampireGlass.outline(g, outer, 0.016f, 0.004f, VampireGlass.argb(70, 0xB9A6FF));
            VampireGlass.outline(g, plate, 0.006f, 0.0042f, VampireGlass.argb(170, 0xEFE6FF));
            float per = VampireGlass.perimeter(plate);
            VampireGlass.glint(g, plate, (float) ((clock(mc) * 0.4) % 1.0) * per,
                    0.30f, 0.009f, 0.0046f, VampireGlass.argb(255, 0xFFFFFF));
            flush(p, GLOW);
            s = solid(p, ms);
        } else if (hover) {
            VampireGlass.outline(s, plate, 0.007f, 0.0042f, VampireGlass.rgb(0xFFD9E2));
        }

        if (bound && !plain) {
            VampireGlass.Sink g = glow(p, ms);
            // Three widening halo outlines with alpha 110, 55 and 36.
            for (int i = 1; i <= 3; i++) {
                float d = 0.006f * i;
                VampireGlass.outline(g, VampireGlass.rrect(x0 - d, y0 - d, x1 + d, y1 + d,
                                0.030f + d), 0.008f, 0.003f,
                        VampireGlass.argb(110 / i, 0xFF3D6E));
            }
            flush(p, GLOW);
            s = solid(p, ms);
        }
        flush(p, SOLID);

        String title, sub;
        // A filled donor row has a null title, so the title comes from the "name" JSON. Overrides
        // for the sub-line apply in order of priority: bound, then dim, then mastered, then broke.
        if (donor) {
            title = empty ? n.method_10558("emptyTitle") : null;
            sub = empty ? n.method_10558("emptySub") : n.method_10558("status");
        } else {
            title = tokens(n.method_10558("title"), n);
            sub = tokens(n.method_10558("sub"), n);
        }
        int subColor = plain ? 0xFFEDCFD6 : 0xFFCFC2EE;
        boolean subBold = false;
        if (bound) {
            sub = n.method_10545("boundText") ? n.method_10558("boundText") : "★ On Secondary";
            subColor = plain ? 0xFFFFD27A : 0xFFFF9DB4;
            subBold = true;
        } else if (dim) {
            sub = "Needs " + cost + " blood";
            subColor = 0xFFFF7A8E;
        } else if (mastered) {
            sub = "★ Mastered";
            subColor = 0xFFFFD98A;
        } else if (broke) {
            sub = "Needs 1 point";
            subColor = 0xFFFF7A8E;
        }

        int titleColor = plain ? 0xFFF35B75 : (bound ? 0xFFFFE2EC : 0xFFF1EBFF);

        class_2561 titleText = title != null
                ? lit(title, true)
                : json(n.method_10558("name")).method_27661()
                .method_10862(class_2583.field_24360.method_10982(true));

        // With an empty sub-line, the title is centred vertically.
        boolean twoLines = !sub.isEmpty();
        text(ms, p, titleText, tx, twoLines ? (chip ? 0.035f : 0.040f) : 0, 0.005f,
                chip ? 0.17f : 0.21f, titleColor, LEFT, titleMax);
        if (twoLines) {
            text(ms, p, lit(sub, subBold), tx, chip ? -0.045f : -0.045f, 0.005f,
                    chip ? 0.12f : 0.15f, subColor, LEFT, subMax);
        }

        if (bound && !chip) {
            text(ms, p, lit("BOUND", true), x1 - 0.125f, 0, 0.0055f, 0.12f, 0xFF3A0A14,
                    CENTER, 0.15f);
        }

        if (n.method_10577("arrow") && !bound) {
            // A maxW of 0 leaves the arrow's size unclamped.
            text(ms, p, lit("→", true), x1 - 0.07f, 0, 0.005f, 0.17f, 0xFFD9C38A, CENTER, 0.0f);
        }

        class_1799 ic = icon(stack, n);
        // The halo is drawn slightly behind the icon (z 0.0045 against 0.007). With no icon, a "+"
        // placeholder is shown except on plain panels.
        if (n.method_10577("halo") && !plain) {
            item(ms, p, HALO, mx, 0, 0.0045f, mr * 1.75f);
        }
        if (!ic.method_7960()) {
            item(ms, p, ic, mx, 0, 0.007f, chip ? 0.105f : 0.13f);
        } else if (!plain) {
            text(ms, p, lit("+", true), mx, 0, 0.006f, 0.40f, 0xFF8A7AA8, CENTER, 0f);
        }
    }

    /**
     * The stud counts as off only when "on" is present and equal to 0. Hover enlarges it 8%.
     */
    private static void stud(class_1799 stack, class_2487 n, class_4587 ms, class_4597 p, class_310 mc) {
        boolean plain = n.method_10577("plain");
        boolean off = n.method_10545("on") && n.method_10550("on") == 0;
        boolean hover = VampireHover.test(stack, n, ms.method_23760().method_23761());
        if (hover) {
            ms.method_46416(0, 0, 0.012f);
            ms.method_22905(1.08f, 1.08f, 1.0f);
        }
        if (PackSafe.shaderPack() && !PackSafe.shadowPass()) {
            VampireGlass.Sink backing = packFill(p, ms);
            int color = plain ? 0x120A0E : 0x120C1E;
            VampireGlass.disc(backing, 0, 0, 0.085f, 28, -0.0003f,
                    VampireGlass.rgb(color), VampireGlass.rgb(color));
            flush(p, PACK_FILL);
        }
        float r = 0.085f;

        VampireGlass.Sink s = solid(p, ms);
        // With a shader pack on a plain stud, the opaque backing above replaces this translucent
        // disc.
        if (!plain || !PackSafe.shaderPack()) {
            VampireGlass.disc(s, 0, 0, r, 28, 0f,
                    plain ? VampireGlass.argb(210, 0x120A0E) : VampireGlass.rgb(0x120C1E),
                    plain ? VampireGlass.argb(210, 0x120A0E) : VampireGlass.rgb(0x120C1E));
        }
        VampireGlass.ring(s, 0, 0, r - 0.004f, r + 0.004f, 0, Math.PI * 2, 28, 0.001f,
                plain ? VampireGlass.argb(150, 0xE6C8D2)
                        : (off ? VampireGlass.rgb(0x6A5A7A) : VampireGlass.rgb(0xC9A24A)),
                plain ? VampireGlass.argb(150, 0xE6C8D2)
                        : (off ? VampireGlass.rgb(0x6A5A7A) : VampireGlass.rgb(0xC9A24A)));

        if (hover) {
            VampireGlass.Sink g = glow(p, ms);
            VampireGlass.ring(g, 0, 0, r + 0.004f, r + 0.05f, 0, Math.PI * 2, 28, 0.002f,
                    VampireGlass.argb(150, 0xD9C8FF), VampireGlass.argb(0, 0xD9C8FF));
            VampireGlass.ring(g, 0, 0, r - 0.006f, r + 0.006f, 0, Math.PI * 2, 28, 0.0024f,
                    VampireGlass.argb(200, 0xFFFFFF), VampireGlass.argb(200, 0xFFFFFF));
            flush(p, GLOW);
        }
        flush(p, SOLID);

        text(ms, p, lit(tokens(n.method_10558("label"), n), true), 0, -0.11f, 0.005f,
                0.13f, off ? 0xFF9A8FB3 : (plain ? 0xFFF35B75 : 0xFFE8DDFF), CENTER, 0.26f);
        item(ms, p, icon(stack, n), 0, 0, 0.006f, r);
    }

    public static long framesForTests() {
        return frames;
    }

    public static long rowsForTests() {
        return rows;
    }

    public static long studsForTests() {
        return studs;
    }

    public static long fallbackIconsForTests() {
        return fallbacks;
    }

    public static long errorsForTests() {
        return errors;
    }

    public static String lastErrorForTests() {
        return lastError;
    }

    /**
     * Builds the glass mesh if it has not been built yet, then reports its quad count.
     */
    public static int glassQuadsForTests() {
        return glassMesh().quads();
    }

    public static long geoShuttersForTests() {
        return geoShutters;
    }

    public static long geoColumnsForTests() {
        return geoColumns;
    }

    public static long geoSigilsForTests() {
        return geoSigils;
    }

    public static long notchesForTests() {
        return notches;
    }

    public static long stackLeaksForTests() {
        return stackLeaks;
    }
}
