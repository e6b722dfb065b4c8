package dev.prince.grimwake.goblin.client;

import dev.prince.grimwake.goblin.GoblinHudSync;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1306;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * The Loot Goblin side panel, drawn locally (client side) in the bottom-left corner
 * from the facts the server sends in {@link GoblinHudSync} packets.
 *
 * The HUD's on/off switch is the {@code mode} value: the panel shows only when it
 * is {@code 1}. /goblinhud on | off flips it and remembers the choice in
 * config/grimwake_reborn/goblin_hud.properties; /goblinhud demo fills the panel with
 * sample numbers for thirty seconds, until {@code demoUntil}.
 */
public final class GoblinHud implements ClientModInitializer {

    /** Tiny on/off switch, kept with the mod's other config files. */
    static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("grimwake_reborn").resolve("goblin_hud.properties");
    /** 0 = hidden, 1 = the panel. */
    static volatile int mode = 1;

    /** What the panel draws. Filled straight from the packet (or the demo). */
    static final class State {
        boolean demo;
        // The panel clock: the world time when a packet arrived, taken on the client.
        // Every countdown below expires at `at + count`; left() ages it against the
        // current world time and clamps at 0.
        long at;
        int gold;
        float base;      // BASE Dodge
        float hp;        // Dodge from Health
        float speed;     // Dodge from Speed
        float passive;   // base + hp + speed
        float eff;
        float lost;      // HP given up
        float max;
        float boost;     // % faster
        float cap = 45f; // Dodge ceiling shown as MAX; the default only holds before the first packet
        float rushPct = 55f; // Rushdown's own Dodge %
        // Tick countdowns, each expiring at `at + count`.
        int trick;       // Rushdown dodge window
        int rush;        // Rushdown speed window
        int rushCd;      // Rushdown cooldown
        int blade;
        int volley;      // Volley cooldown
        int volleyOn;    // >0: Volley is active
        int steal;
        int patch;
        int choice;     // 0 = Rushdown, 1..3 = Blade, Volley, Steal (the filled bullet)
        int seen;       // SEEN countdown
        int dodges;     // Dodge count - an increase flashes the DODGE line
        boolean hidden;
        float luck;     // extra loot roll %

        /** When gold last changed and whether it went up, for the GOLD RESERVES flash. */
        long goldAt = -999;
        boolean goldUp = true;
        /** When the dodge count last rose, for the DODGE line's flash. */
        long dodgeAt = -999;

        /** Extra rows drawn under the base panel, built by {@link #forgeRows}. */
        List<class_2561> forge = List.of();
    }

    static volatile State state;
    /** The newest real packet, kept beside {@link #state} so an expired demo falls
     *  back to true values. */
    static volatile State real;
    private static long demoUntil;
    /** Turns the packet's extra block into rows (see {@link State#forge}). */
    public static volatile java.util.function.Function<class_2540, List<class_2561>> forgeRows;

    // Palette ------------------------------------------------------------------

    static final int SLAB_RGB = 0xFF0B170F;  // dark panel colour
    static final int SLAB = 0xB8000000 | (SLAB_RGB & 0xFFFFFF); // translucent panel body
    static final int GOLD = 0xFFF3D179;      // frame accent + bracket
    static final int COIN = 0xFFFFCF4A;      // GOLD RESERVES line
    static final int DODGE = 0xFFE9F0C4;     // DODGE line
    static final int PALE = 0xFFD4DDA7;      // BASE + extra rows
    static final int ROSE = 0xFFE58A8F;      // Health
    static final int MINT = 0xFF8FD6A0;      // Speed
    static final int LUCK = 0xFFA6CF6E;      // extra loot roll line
    static final int DIM = 0xFF8C8A74;       // separators + MAX
    static final int RUSH = 0xFFF0A04B;      // Rushdown
    static final int BLADE = 0xFFB9C7D6;     // Blade
    static final int VOLLEY = 0xFFE9D27A;    // Volley
    static final int STEAL = 0xFFB89CDB;     // Steal
    static final int PATCH = 0xFFC9A36B;     // Patch
    static final int HIDE = 0xFF7FBFA4;      // stealth row
    static final int RIM = 0xFFFFD350;       // coin rim
    static final int RIM_IN = 0xFFE7BB47;    // coin inner rim
    static final int FACE = 0xFF795216;      // coin fill
    static final int FACE_DK = 0xFF6F4811;   // coin shade
    static final int RING = 0xFF93681C;      // centre ring
    static final int EDGE_C = 0xFFB8862B;    // coin edge
    static final int EDGE_DK = 0xFF7A5215;   // coin backside

    /** The scale the panel draws at when it has room. */
    static final float SCALE = 0.6f;
    /** The smallest the panel will shrink to fit left of the hotbar. */
    static final float MIN_SCALE = 0.45f;
    static final int X0 = 6;          // panel left, scaled px
    static final int TEXT_X = X0 + 46; // text column offset from the panel left
    static final int BAR_W = 135;     // fixed bar width
    static final int COL = 84;        // second column of the ability grid
    static final String SEP = " / ";  // the BASE / HEALTH separator
    static final int R = 11;          // coin radius

    /** Registers the packet receiver, connection resets, the HUD renderer and /goblinhud. */
    public void onInitializeClient() {
        load();
        ClientPlayNetworking.registerGlobalReceiver(GoblinHudSync.ID, (client, handler, buf, sender) -> {
            // Anything below version 1 means the server has no panel to show. The stored states
            // are cleared on the client thread, the same thread that draws and reads them.
            int ver = buf.method_10816();
            if (ver < 1) {
                // No panel data: drop the real state, but leave a running demo alone.
                client.execute(() -> {
                    real = null;
                    State s = state;
                    if (s != null && !s.demo) state = null;
                });
                return;
            }
            // Every field is parsed into a fresh State on the receiving thread. The shared fields
            // only see it once it is handed over through client.execute, so a frame never draws a
            // half-filled state.
            State n = new State();
            n.gold = buf.method_10816();
            n.base = buf.readFloat();
            n.hp = buf.readFloat();
            n.speed = buf.readFloat();
            n.passive = buf.readFloat();
            n.eff = buf.readFloat();
            n.lost = buf.readFloat();
            n.max = buf.readFloat();
            n.boost = buf.readFloat();
            n.cap = buf.readFloat();
            n.rushPct = buf.readFloat();
            n.trick = buf.method_10816();
            n.rush = buf.method_10816();
            n.rushCd = buf.method_10816();
            n.blade = buf.method_10816();
            n.volley = buf.method_10816();
            n.steal = buf.method_10816();
            n.patch = buf.method_10816();
            n.choice = buf.method_10816();
            n.hidden = buf.readBoolean();
            n.seen = buf.method_10816();
            n.luck = buf.readFloat();
            n.dodges = buf.method_10816();
            // Optional tail: a length-prefixed block for the extra rows, then volleyOn.
            byte[] forge = null;
            // The tail is optional: the length is checked against the readable bytes before
            // anything is copied. A bad length skips the block and volleyOn, which then stays 0.
            // Any read failure drops only the block, and the base fields above are kept.
            try {
                if (buf.isReadable()) {
                    int len = buf.method_10816();
                    if (len >= 0 && len <= buf.readableBytes()) {
                        if (len > 0) {
                            forge = new byte[len];
                            buf.readBytes(forge);
                        }
                        if (buf.isReadable()) n.volleyOn = buf.method_10816();
                    }
                }
            } catch (RuntimeException e) {
                forge = null;
            }
            // The lambda needs an effectively final copy, because forge is reassigned above.
            byte[] block = forge;
            client.execute(() -> {
                // The stamp is taken from client world time, not server time, so countdowns age
                // against the same clock draw() uses. With no world, at stays 0.
                if (client.field_1687 != null) n.at = client.field_1687.method_8510();
                // The volatile hook is read once, so the null check and the call see the same
                // function.
                Function<class_2540, List<class_2561>> hook = forgeRows;
                if (block != null && hook != null) {
                    try {
                        // The hook parses its own copy of the bytes. A throwing hook, a null
                        // element (List.copyOf rejects those) or a missing class all leave the
                        // extra rows empty, and the rest of the packet still shows. A null return
                        // keeps the default empty list.
                        List<class_2561> rows = hook.apply(new class_2540(Unpooled.wrappedBuffer(block)));
                        if (rows != null) n.forge = List.copyOf(rows);
                    } catch (RuntimeException | LinkageError e1) {
                        n.forge = List.of();
                    }
                }
                // Carry the flash stamps over and restart them when the values change.
                State old = real;
                if (old != null) {
                    n.goldAt = old.goldAt;
                    n.goldUp = old.goldUp;
                    n.dodgeAt = old.dodgeAt;
                    if (n.gold != old.gold) {
                        n.goldAt = n.at;
                        n.goldUp = n.gold > old.gold;
                    }
                    // The flash fires only when the count rises. A lower count, for example after
                    // a reset, does not flash.
                    if (n.dodges > old.dodges) n.dodgeAt = n.at;
                }
                real = n;
                State s = state;
                // A running demo keeps the screen until demoUntil. real is still updated above, so
                // the demo falls back to the newest packet when it ends.
                if (s == null || !s.demo || n.at > demoUntil) state = n;
            });
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Both states are dropped on join and on disconnect, because their stamps belong to
            // the old world's clock.
            state = null;
            real = null;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            state = null;
            real = null;
        });
        HudRenderCallback.EVENT.register((ctx, delta) -> {
            try {
                draw(ctx, delta);
            } catch (RuntimeException | LinkageError e) {
                // This only sets the field and never calls save(), so the stored mode comes back
                // on the next launch.
                mode = 0; // a failing draw switches the panel off
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
                ClientCommandManager.literal("goblinhud")
                        .executes(c -> {
                            c.getSource().sendFeedback(class_2561.method_43470(status()));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("on").executes(c -> {
                            set(1);
                            c.getSource().sendFeedback(class_2561.method_43470("Loot Goblin side bar: on (bottom left)."));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("off").executes(c -> {
                            set(0);
                            c.getSource().sendFeedback(class_2561.method_43470("Loot Goblin side bar: off. /goblinhud on brings it back."));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("demo").executes(c -> {
                            demo();
                            c.getSource().sendFeedback(class_2561.method_43470("Loot Goblin side bar: sample numbers for 30 seconds."));
                            return 1;
                        }))));
    }

    private static String status() {
        return "Loot Goblin side bar: " + (mode == 0 ? "off" : "on (bottom left, Loot Goblins only)")
                + ". /goblinhud on | off | demo";
    }

    private static void set(int m) {
        mode = m;
        save();
    }

    private static void load() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            p.load(in);
        } catch (IOException e) {
            // With a missing or unreadable file, the default mode 1 stays.
            return;
        }
        try {
            // The value is clamped into 0..1: "5" becomes 1, "-3" becomes 0, and a missing key
            // reads as 1.
            mode = Math.max(0, Math.min(1, Integer.parseInt(p.getProperty("mode", "1").trim())));
        } catch (NumberFormatException e) {
            // keep the default
        }
    }

    private static void save() {
        Properties p = new Properties();
        p.setProperty("mode", "" + mode);
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Loot Goblin side bar: mode 1 = the panel (bottom left), 0 = hidden");
            }
        } catch (IOException e) {
            // not saved; the setting still holds for this session
        }
    }

    /** Shows sample numbers for 600 ticks. */
    public static void demo() {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return;
        State s = new State();
        s.demo = true;
        s.gold = 12840;
        s.base = 10f;
        s.lost = 45f;
        s.max = 255f;
        // Sample values: hp ≈ 10.55, speed ≈ 11.05, so passive ≈ 31.6, which the panel shows as
        // "DODGE 31.6%".
        s.hp = (float) (20.0 * (1.0 - Math.exp(-0.75)));
        s.boost = 40f;
        s.speed = (float) (15.0 * (1.0 - Math.exp(-1.3333333333333333)));
        s.passive = s.base + s.hp + s.speed;
        s.eff = s.passive;
        s.trick = 0;
        s.rush = 0;
        s.rushCd = 640;
        s.blade = 30;
        s.volley = 0;
        s.volleyOn = 220;
        s.steal = 2100;
        s.patch = 0;
        s.choice = 2;
        s.hidden = true;
        s.seen = 0;
        s.luck = 60f;
        s.at = c.field_1687.method_8510();
        // 600 ticks is 30 seconds at 20 ticks a second, matching the feedback text.
        demoUntil = s.at + 600L;
        state = s;
    }

    static String f1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** Whole numbers without a decimal, others with one. */
    static String f0(double v) {
        // The tolerance absorbs float noise: 45.00003 prints "45", while 45.5 prints "45.5".
        return Math.abs(v - Math.rint(v)) < 0.0001 ? String.valueOf((long) Math.rint(v)) : f1(v);
    }

    /** Ticks as seconds rounded up, or m:ss from a minute on. */
    static String time(int ticks) {
        // Rounds up, so a countdown reads 1s until it is over. 20 ticks gives "1s", 21 gives "2s",
        // 2100 gives 105 s, shown as "1:45".
        int s = (ticks + 19) / 20;
        return s < 60 ? s + "s" : s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Ticks left of a countdown stamped at {@code at}, never below 0. */
    static int left(int ticks, long at, long now) {
        // Example: 640 ticks stamped at 1000 read at 1100 gives 540, and at 1700 gives 0.
        return (int) Math.max(0L, ticks - (now - at));
    }

    static String hpGiven(double v) {
        // At 99.95 one decimal would print "100.0", so from there on the value switches to a
        // grouped whole number: 1234.4 gives "1,234".
        return v < 99.95 ? f1(v) : String.format(Locale.ROOT, "%,d", Math.round(v));
    }

    /** Every text line, built once from the live state and the current tick. Both the
     *  width pass and {@link #panel} read from here, so the panel can never be sized
     *  for one set of words and drawn with another. */
    static String[] texts(State s, long now) {
        int trick = left(s.trick, s.at, now);
        int rush = left(s.rush, s.at, now);
        int rushCd = left(s.rushCd, s.at, now);
        int seen = left(s.seen, s.at, now);
        int vol = left(s.volleyOn, s.at, now);
        boolean win = trick > 0;
        // Indexes 0..14 are shared with rows() and panelWidth(). Moving one means changing all
        // three.
        String[] t = new String[15];
        t[0] = "GOLD RESERVES " + String.format(Locale.ROOT, "%,d", s.gold);
        // During the dodge window the larger of Rushdown's % and the passive Dodge is shown.
        t[1] = "DODGE " + f1(win ? Math.max(s.rushPct, s.passive) : s.passive) + "%";
        t[2]  = win ? "  RUSHDOWN" : "  MAX " + f0(s.cap);
        t[3] = "BASE " + f0(s.base);
        t[4] = "HEALTH +" + f1(s.hp);
        t[5] = "SPEED +" + f1(s.speed);
        t[6] = "HP GIVEN -" + hpGiven(s.lost) + " HP -> +" + f1(s.hp) + "%";
        t[7] = "EXTRA LOOT ROLL " + f0(s.luck) + "%";
        t[8] = win ? "RUSHDOWN " + f0(s.rushPct) + "% DODGE " + time(trick)
                : rush > 0 ? "RUSHDOWN SPEED " + time(rush)
                : rushCd > 0 ? "RUSHDOWN " + time(rushCd) : "RUSHDOWN READY";
        String[] n = {"BLADE", "VOLLEY", "STEAL", "PATCH"};
        int[] cd = {s.blade, s.volley, s.steal, s.patch};
        for (int i = 0; i < 4; i++) {
            // While Volley is active its slot counts the active time, not the cooldown.
            int l = i == 1 && vol > 0 ? vol : left(cd[i], s.at, now);
            t[9 + i] = n[i] + (l > 0 ? " " + time(l) : "");
        }
        t[13] = s.hidden ? "HIDDEN" : seen > 0 ? "SEEN " + time(seen) : "STEALTH READY";
        // A negative boost shows as "+0%".
        t[14] = "(+" + Math.round(Math.max(0f, s.boost)) + "% FASTER)";
        return t;
    }

    /** The panel's rows as plain text, in the order the panel draws them, extra rows last. */
    static List<String> rows(State s, String[] t) {
        // The joins and separators must match what panel() draws and panelWidth() measures.
        ArrayList<String> out = new ArrayList<>(List.of(
                t[0],                               // GOLD RESERVES <n>
                t[1] + t[2],                        // DODGE x% + MAX/RUSHDOWN
                t[3] + SEP + t[4],                  // BASE x / HEALTH +x
                t[5] + " " + t[14],   // SPEED +x + faster-%
                t[6],                               // HP GIVEN detail
                t[7],                               // Extra loot roll %
                t[8],      // RUSHDOWN timer / label
                t[9] + " | " + t[10],
                t[11] + " | " + t[12],
                t[13]));                            // stealth row
        for (class_2561 f : s.forge) out.add(f.getString());
        return out;
    }

    /** Test hook: the live state's panel rows for the current tick. Empty unless a real packet
     *  (or the timed demo) is present. No rendering happens here. */
    public static List<String> rowsForTests() {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return List.of();
        long now = c.field_1687.method_8510();
        State s = current(now);
        if (s == null) return List.of();
        return rows(s, texts(s, now));
    }

    /** Test hook - the Volley state as a word: active, cooling, or ready. */
    public static String volleyForTests() {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return "none";
        long now = c.field_1687.method_8510();
        State s = current(now);
        if (s == null) return "none";
        return left(s.volleyOn, s.at, now) > 0 ? "active"
                : left(s.volley, s.at, now) > 0 ? "cooling" : "ready";
    }

    /** Test hook: { scale, screenRightPx, limitX, panelWidth } for the current state at a
     *  given scaled display width. */
    public static double[] fitForTests(int scaledW, boolean offLeft) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null) return new double[] {-1, -1, -1, -1};
        long now = c.field_1687.method_8510();
        State s = current(now);
        if (s == null) return new double[] {-1, -1, -1, -1};
        int w = panelWidth(c.field_1772, s, texts(s, now));
        float sc = fit(scaledW, offLeft, w);
        return new double[] {sc, (X0 + w) * sc, limit(scaledW, offLeft), w};
    }

    /** Test hook: whether an off-hand item sits on the left of the hotbar. */
    public static boolean offhandLeftForTests() {
        return offhandLeft(class_310.method_1551());
    }

    /** Test hook: whether the panel draws right now (a live/demo state + HUD enabled). */
    public static boolean shownForTests() {
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null || c.field_1687 == null) return false;
        long now = c.field_1687.method_8510();
        State s = current(now);
        // The same visibility rules as draw(): a real state shows for 80 ticks after its packet,
        // and the demo ignores age.
        return mode == 1 && s != null && (s.demo || now - s.at <= 80L);
    }

    /** The state the panel draws right now - the demo, until it runs out, then the
     *  newest real packet. */
    static State current(long now) {
        State s = state;
        // After the demo, the newest real packet is returned, which may be null.
        if (s != null && s.demo && now > demoUntil) return real;
        return s;
    }

    /** Test hook: the current on/off mode (0 = off, 1 = on). */
    public static int modeForTests() { return mode; }
    /** Test hook: end the demo immediately. */
    public static void demoOffForTests() { demoUntil = 0; }

    // Draw -----------------------------------------------------------------------

    /** a-to-b blend per channel; the result is opaque. */
    static int mix(int a, int b, float f) {
        // Alpha of both inputs is ignored. mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF7F7F7F.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int bl = (int) ((a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * f));
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Mute a colour toward the dark - the "spent / not ready" shade. */
    static int dim(int c) { return mix(c, 0xFF2A2523, 0.5f); }

    /** A soft 0..1 pulse over time. */
    static float pulse(float t, float speed) {
        // At speed 9 the period is 2π/9 ≈ 0.7 s.
        return 0.5f + 0.5f * (float) Math.sin(t * speed);
    }

    /** The per-frame draw - skipped when the panel is off, there is no state, no player or
     *  world, or the HUD is hidden. */
    static void draw(class_332 ctx, float delta) {
        class_310 c = class_310.method_1551();
        State s = state;
        if (mode != 1 || s == null || c.field_1724 == null || c.field_1687 == null
                || c.field_1690.field_1842) return;
        long now = c.field_1687.method_8510();
        if (s.demo && now > demoUntil) {
            // An expired demo drops to the newest real state, or to nothing.
            state = s = current(now);
            if (s == null) return;
        }
        // A real state older than 80 ticks is stale.
        if (!s.demo && now - s.at > 80L) return;

        String[] t = texts(s, now); // one set, reused below for both the fit and the draw
        int w = panelWidth(c.field_1772, s, t);
        float sc = fit(ctx.method_51421(), offhandLeft(c), w);
        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        ms.method_22905(sc, sc, 1f);
        // The panel lays out on the scaled screen, so its bottom stays anchored.
        try { panel(ctx, c, s, now, delta, (int) (ctx.method_51443() / sc), t, w); }
        finally { ms.method_22909(); }
    }

    /** The panel width: the widest text line (or the bar / ability grid), plus the text
     *  column offset and a right margin. */
    static int panelWidth(class_327 font, State s, String[] t) {
        int w = Math.max(Math.max(font.method_1727(t[0]), font.method_1727(t[1] + t[2])),
                Math.max(font.method_1727(t[3] + SEP + t[4]), font.method_1727(t[5] + " " + t[14])));
        w = Math.max(w, Math.max(font.method_1727(t[6]), font.method_1727(t[7])));
        // The +6 covers the bullet in front of the Rushdown and stealth rows.
        w = Math.max(w, Math.max(font.method_1727(t[8]) + 6, font.method_1727(t[13]) + 6));
        // The right-hand grid column starts at COL and its text at COL + 6.
        w = Math.max(w, Math.max(BAR_W, COL + 6 + Math.max(
                font.method_1727(t[10]), font.method_1727(t[12]))));
        for (class_2561 f : s.forge) w = Math.max(w, font.method_27525(f));
        // Example: a widest line of 150 gives 52 + 150 + 8 = 210.
        return TEXT_X + w + 8;
    }

    /** Where the panel's right edge may land: left of the hotbar, and left of the
     *  off-hand slot when that sits on the left. */
    static float limit(int scaledW, boolean offLeft) {
        // Example: a scaled width of 480 gives 240 − 91 − 2 = 147, or 118 with the off-hand slot
        // on the left.
        return scaledW / 2f - 91f - (offLeft ? 29 : 0) - 2f;
    }

    /** The scale that fits the panel within {@link #limit}, clamped to MIN_SCALE..SCALE. */
    static float fit(int scaledW, boolean offLeft, int w) {
        // Example: w = 200 against 147 gives 147 / 206 ≈ 0.71, clamped to 0.6. Against 118 it
        // gives ≈ 0.57. On narrow screens the 0.45 floor wins, and the panel may then reach past
        // the limit.
        return Math.max(MIN_SCALE, Math.min(SCALE, limit(scaledW, offLeft) / (X0 + w)));
    }

    /** Whether the player's off-hand item is drawn left of the hotbar. */
    static boolean offhandLeft(class_310 c) {
        return c.field_1724 != null && !c.field_1724.method_6079().method_7960()
                && c.field_1724.method_6068() == class_1306.field_6183;
    }

    /** Draws the panel: frame, coin pile, text rows, bar, ability grid and extra rows. */
    private static void panel(class_332 ctx, class_310 c, State s, long now, float delta,
                              int screenH, String[] t, int w) {
        final class_327 font = c.field_1772;
        final float tt = (now + delta) / 20f; // continuous seconds - smooth pulses
        boolean win = left(s.trick, s.at, now) > 0;
        // 113 is 4 top padding plus the base rows (10+10+8+10+10+10+10+1+10+20+10 = 109). Two
        // extra rows give 113 + 20 + 4 = 137.
        final int h = 113 + 10 * s.forge.size() + 4; // rows + top padding, extra rows, bottom margin

        final int x0 = X0, y0 = screenH - 6 - h; // anchored bottom-left

        // ---- frame: dark slab + gold edge + top-left bracket ----
        int edge = mix(GOLD, SLAB_RGB, 0.35f);
        ctx.method_25294(x0, y0, x0 + w, y0 + h, SLAB);
        ctx.method_25294(x0, y0, x0 + w, y0 + 1, edge);
        ctx.method_25294(x0, y0 + h - 1, x0 + w, y0 + h, edge);
        ctx.method_25294(x0, y0, x0 + 1, y0 + h, edge);
        ctx.method_25294(x0 + w - 1, y0, x0 + w, y0 + h, edge);
        ctx.method_25294(x0, y0, x0 + 9, y0 + 2, GOLD); // top-left bracket
        ctx.method_25294(x0, y0, x0 + 2, y0 + 9, GOLD);

        // The coin pile sits in the left column, left of the text.
        coin(ctx, x0 + 27, y0 + h - 9, s, now, delta);

        final int x = x0 + TEXT_X;
        int y = y0 + 4;
        // GOLD RESERVES flashes for 12 ticks after the gold changes, one tint for up, another for down.
        float gf = Math.max(0f, 1f - (now + delta - s.goldAt) / 12f);
        ctx.method_25303(font, t[0], x, y, gf > 0
                ? mix(COIN, s.goldUp ? 0xFFFFF6D0 : 0xFFE0785A, gf * 0.8f) : COIN);
        y += 10;

        // DODGE flashes for 10 ticks after a dodge; MAX / RUSHDOWN trails it.
        float df = Math.max(0f, 1f - (now + delta - s.dodgeAt) / 10f);
        ctx.method_25303(font, t[1], x, y,
                df > 0 ? mix(DODGE, 0xFFFFFFFF, df * 0.8f) : DODGE);
        // MAX / RUSHDOWN is drawn immediately after the DODGE text, using its measured width.
        ctx.method_25303(font, t[2], x + font.method_1727(t[1]), y, win
                ? mix(RUSH, 0xFFFFE6B0, 0.2f + 0.3f * pulse(tt, 9f)) : DIM);
        y += 10;
        bar(ctx, x, y, s, win, tt);
        y += 8;
        // ---- "BASE x / HEALTH +x", then speed with its % faster ----
        int px = x;
        px = seg(ctx, font, t[3], px, y, PALE);
        px = seg(ctx, font, SEP, px, y, DIM);
        seg(ctx, font, t[4], px, y, ROSE);
        y += 10;
        px = seg(ctx, font, t[5], x, y, MINT);
        seg(ctx, font, " " + t[14], px, y, mix(MINT, DIM, 0.55f));
        y += 10;
        ctx.method_25303(font, t[6], x, y, ROSE);
        y += 10;
        ctx.method_25303(font, t[7], x, y, LUCK);
        y += 10;
        y++; // small gap above the Rushdown row
        {
            // Pulsing while the dodge window runs, dimmed while cooling down.
            int rc = RUSH;
            if (win) rc = mix(RUSH, 0xFFFFE6B0, 0.15f + 0.3f * pulse(tt, 9f));
            else if (left(s.rush, s.at, now) <= 0) {
                rc = left(s.rushCd, s.at, now) > 0 ? dim(RUSH) : rc;
            }
            boolean filled = s.choice == 0;
            bullet(ctx, x, y, rc, filled);
            ctx.method_25303(font, t[8], x + 6, y, rc);
            y += 10;

            // ---- two-column grid: BLADE | VOLLEY, STEAL | PATCH ----
            String[] n = {"BLADE", "VOLLEY", "STEAL", "PATCH"};
            int[] tc = {BLADE, VOLLEY, STEAL, PATCH}; // each ability's base colour (word + dot)
            int[] cd = {s.blade, s.volley, s.steal, s.patch};
            boolean volleyOn = left(s.volleyOn, s.at, now) > 0;
            for (int i = 0; i < 4; i++) {
                int tx = x + (i % 2) * COL, ty = y + (i / 2) * 10;
                int rem = i == 1 && volleyOn ? left(s.volleyOn, s.at, now) : left(cd[i], s.at, now);
                int col = i == 1 && volleyOn
                        ? mix(VOLLEY, 0xFFFFF6D0, 0.15f + 0.3f * pulse(tt, 6f)) // active Volley pulses
                        : rem > 0 ? dim(tc[i]) : tc[i]; // cooling -> dim; ready -> full colour
                // choice 1..3 maps to indexes 0..2. choice 0 belongs to the Rushdown row above.
                boolean armed = i < 3 && s.choice == i + 1; // Patch is never the chosen one
                bullet(ctx, tx, ty, col, armed);
                ctx.method_25303(font, n[i] + (rem > 0 ? " " + time(rem) : ""), tx + 6, ty, col);
            }
            y += 20;
            // Stealth row: pulsing while hidden, dimmed while SEEN counts down.
            {
                int hc = s.hidden ? mix(HIDE, 0xFFE6FFF4, 0.15f * pulse(tt, 4f))
                        : left(s.seen, s.at, now) > 0 ? dim(HIDE) : HIDE;
                bullet(ctx, x, y, hc, false);
                ctx.method_25303(font, t[13], x + 6, y, hc);
            }
            y += 10;

            // ---- extra rows from forgeRows, beneath the base panel ----
            for (class_2561 f : s.forge) {
                ctx.method_27535(font, f, x, y, PALE);
                y += 10;
            }
        }
    }

    /** One plain text run; returns the x just past it, so chains need no width math. */
    private static int seg(class_332 ctx, class_327 font,
                           String s, int x, int y, int col) {
        ctx.method_25303(font, s, x, y, col);
        return x + font.method_1727(s);
    }

    /** The row bullet - a small square, or a right-pointing mark for the chosen ability. */
    private static void bullet(class_332 ctx, int x, int y, int col, boolean armed) {
        if (!armed) { ctx.method_25294(x, y + 2, x + 3, y + 5, col); return; }
        ctx.method_25294(x, y + 1, x + 1, y + 6, col);
        ctx.method_25294(x + 1, y + 2, x + 2, y + 5, col);
        ctx.method_25294(x + 2, y + 3, x + 3, y + 4, col);
    }

    /** The Dodge bar: base, health and speed slices scaled to the cap, a pulsing overlay
     *  while Rushdown's dodge window runs, and a notch every 5%. */
    private static void bar(class_332 ctx, int x, int y, State s, boolean win,
                            float tt) {
        final int w4 = BAR_W;
        // Denominator guard: a cap of 0 can't divide.
        final float cap = Math.max(1f, s.cap);
        final float k = w4 / cap;
        ctx.method_25294(x, y, x + w4, y + 4, 0xFF4A4A36);   // frame
        ctx.method_25294(x + 1, y + 1, x + w4 - 1, y + 3, 0xFF121810); // inner dark track

        // Each slice end is clamped to the cap. Demo values give a = 30, b = round(61.7) = 62, e =
        // round(94.8) = 95.
        int a = Math.round(Math.min(cap, s.base) * k);               // the BASE slice ends here
        int b = Math.round(Math.min(cap, s.base + s.hp) * k);        // the health slice ends here
        int e = Math.round(Math.min(cap, s.base + s.hp + s.speed) * k); // the speed slice ends here

        if (a > 0) {
            ctx.method_25296(x, y, x + a, y + 4, mix(PALE, 0xFFFFFFFF, 0.20f), mix(PALE, 0xFF2A2523, 0.25f));
        }
        if (b > a) {
            ctx.method_25296(x + a, y, x + b, y + 4, mix(ROSE, 0xFFFFFFFF, 0.20f), mix(ROSE, 0xFF2A2523, 0.30f));
        }
        if (e > b) {
            ctx.method_25296(x + b, y, x + e, y + 4, mix(MINT, 0xFFFFFFFF, 0.20f), mix(MINT, 0xFF2A2523, 0.30f));
        }

        // Translucent overlay over the whole bar while the dodge window runs.
        if (win) {
            int hiOpaque = mix(RUSH, 0xFFFFE6B0, 0.15f + 0.35f * pulse(tt, 9f));
            // Alpha 0xD0 lets the slices show faintly through the overlay.
            ctx.method_25296(x, y, x + w4, y + 4, 0xD0000000 | (hiOpaque & 0xFFFFFF),
                    0xD0000000 | (mix(RUSH, 0xFF2A2523, 0.3f) & 0xFFFFFF));
        }

        // A notch every 5% below the cap.
        for (int p = 5; p < cap; p += 5) {
            int nx = x + Math.round(p * k);
            ctx.method_25294(nx, y, nx + 1, y + 4, 0xA00B170F);
        }
    }

    // ---- gold reserves: a coin pile of up to four coins by gold amount -------------

    /** Smoothstep: zero velocity at both ends. */
    private static double smooth(double v) {
        v = Math.max(0.0, Math.min(1.0, v));
        return v * v * (3.0 - 2.0 * v);
    }

    /** The coin pile (one more coin per order of magnitude of gold) with a floating coin
     *  above it that bobs, spins once when gold changes and every six seconds, and shows
     *  a glint sweep while it rests. */
    private static void coin(class_332 ctx, int cx, int groundY, State s, long now, float delta) {
        final double t = (now + delta) / 20.0; // seconds
        // One coin per order of magnitude, capped at four: 50 gives 1, 12840 gives 4, and 0 or
        // less gives none.
        final int n = s.gold <= 0 ? 0 : s.gold < 100 ? 1 : s.gold < 1000 ? 2 : s.gold < 10000 ? 3 : 4;
        final int[] off = {0, 1, -1, 1};
        int top = groundY;
        // Each coin sits 3 px above the last, nudged sideways by off[i] so the stack looks uneven.
        for (int i = 0; i < n; i++) { disc(ctx, cx + off[i], top, 8); top -= 3; }
        final double since = now + delta - s.goldAt;
        final double ph = t % 6.0; // idle cycle: one spin every 6 seconds
        double spin;
        // A gold change restarts the spin and takes precedence over the idle cycle for 14 ticks.
        if (since >= 0 && since < 14.0) spin = smooth(since / 14.0) * Math.PI * 2; // the gold-change spin (14 ticks)
        else if (ph < 1.2) spin = smooth(ph / 1.2) * Math.PI * 2;                  // the idle spin
        else spin = 0.0;                                                            // at rest

        final float bob = (float) Math.sin(t * 2.4) * 1.2f;
        final float cy = top - 4 - 11 + bob; // the coin floats above the pile
        final int sw = (int) Math.round(7.0 - bob * 0.8); // shadow width follows the bob
        ctx.method_25294(cx - sw, top - 1, cx + sw, top, 0x48000000);
        final class_4587 ms = ctx.method_51448();
        final float cs = (float) Math.cos(spin);
        final float sn = (float) Math.sin(spin);
        // The 0.07 floor keeps the face a sliver wide at the quarter turn instead of vanishing.
        final float sx = Math.max(0.07f, Math.abs(cs)); // the x-squeeze is the spin
        // The edge is drawn before the face so the face covers it. It is skipped when the coin
        // faces front.
        if (sx < 0.995f) { // edge, offset sideways while turning
            ms.method_22903();
            ms.method_46416(cx + sn * 2.4f, cy, 0);
            ms.method_22905(sx, 1f, 1f);
            disk(ctx, 11, EDGE_C);
            disk(ctx, 10, EDGE_DK);
            ms.method_22909();
        }
        ms.method_22903();
        ms.method_46416(cx, cy, 0);
        ms.method_22905(sx, 1f, 1f);
        final float shade = (1f - sx) * 0.35f; // the face darkens as it turns
        disk(ctx, 11, mix(RIM, EDGE_DK, shade));
        disk(ctx, 10, mix(RIM_IN, EDGE_DK, shade));
        disk(ctx, 9, mix(FACE_DK, EDGE_DK, shade));
        disk(ctx, 8, mix(FACE, EDGE_DK, shade));
        disk(ctx, 5, mix(RING, EDGE_DK, shade));    // centre ring
        disk(ctx, 4, mix(FACE, EDGE_DK, shade));
        ctx.method_25294(-1, -2, 1, 2, mix(RING, EDGE_DK, shade)); // centre cross
        ctx.method_25294(-2, -1, 2, 1, mix(RING, EDGE_DK, shade));
        ctx.method_25294(-6, -9, -3, -8, 0xC0FFF4C0); // highlights
        ctx.method_25294(-8, -7, -7, -5, 0xA0FFF4C0);
        // Glint sweep across the face while the coin rests.
        if (spin == 0.0 && ph >= 2.0 && ph < 2.9) {
            double gx = -11.0 + ((ph - 2.0) / 0.9) * (2.0 * 11.0);
            for (int dy = -9; dy < 9; dy++) {
                double yc = dy + 0.5, hw = Math.sqrt(81.0 - yc * yc);
                int gxi = (int) Math.round(gx - dy * 0.55);
                // Only glint pieces fully inside the radius-9 face are drawn.
                if (gxi >= -hw && gxi + 2 <= hw) ctx.method_25294(gxi, dy, gxi + 2, dy + 1, 0x70FFF6D0);
            }
        }
        ms.method_22909();
    }


    /** A filled disk of radius r at the current pose, drawn as scanlines. */
    private static void disk(class_332 ctx, int r, int col) {
        for (int dy = -r; dy < r; dy++) {
            double yc = dy + 0.5;
            // Each scanline's half-width is measured at the row centre. max(0, …) keeps the square
            // root defined at the poles.
            int hw = (int) Math.round(Math.sqrt(Math.max(0.0, r * r - yc * yc)));
            if (hw > 0) ctx.method_25294(-hw, dy, hw, dy + 1, col);
        }

    }

    /** One coin of the pile, seen edge-on, centred at x=cx. */
    private static void disc(class_332 ctx, int cx, int y, int rx) {
        ctx.method_25294(cx - rx, y, cx + rx, y + 2, EDGE_C);                  // edge
        ctx.method_25294(cx - rx + 1, y + 2, cx + rx - 1, y + 3, EDGE_DK);     // shadow below
        ctx.method_25294(cx - rx + 2, y - 2, cx + rx - 2, y - 1, RIM);          // top rim
        ctx.method_25294(cx - rx, y - 1, cx + rx, y, RIM_IN);
        ctx.method_25294(cx - rx + 3, y - 1, cx + rx - 3, y, RING);

    }

}
