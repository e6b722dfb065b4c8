/*
 * Receives bounty reports from the server over one custom packet, keeps the latest as a State, and
 * draws it in each HUD frame: a countdown bar for states 4 and 5, and a full panel for any other
 * non-zero state. The packet handler decodes into a fresh State, then publishes it through
 * client.execute and stamps it with the world time on arrival, so drawing can work out the ticks
 * left as ticks minus (now minus at). Connection events drop the state, and a disconnect also
 * empties the cached entity models. The /hunterhud command flips the on flag and saves it to a
 * one-key properties file, which is read once at startup.
 */
package dev.prince.grimwake.hunterfix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.joml.Quaternionf;

/**
 * The bounty side bar, drawn bottom left:
 *
 * <p>- a <b>panel</b> for a bounty on offer or under way, with a swaying model of the target mob,
 *   its name, tier, coordinates, distance and direction, health and damage, what the bounty pays
 *   or costs, and its time left;
 * <p>- a <b>waiting bar</b> at the same spot, in the same style, that counts down to the next
 *   bounty or through the cooldown after a claim.
 *
 * <p>The server owns the bounty and reports it. This only draws, and toggles itself with /hunterhud.
 */
public final class HunterBountyHud implements ClientModInitializer {
    /**
     * Channel id the receiver below is bound to; the server must send on this same namespace and
     * path.
     */
    static final class_2960 PACKET = new class_2960("grimwake_reborn", "hunter_bounty");
    /**
     * Resolved once, when the class loads; load and save both use it, under a grimwake_reborn
     * folder in the config directory.
     */
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn")
            .resolve("hunter_hud.properties");

    /**
     * Volatile because the command lambdas and the render callback both touch it; it starts true,
     * so the bar shows until a saved "off" is loaded.
     */
    static volatile boolean on = true;
    /**
     * Replaced whole, never edited in place: each packet builds a new State, so a reader that
     * copies this field into a local sees one consistent report.
     */
    static volatile State state; // null = no bounty, show nothing

    /** What the server reported for the bounty in hand. */
    static final class State {
        int state;          // 0 none, 1 offer, 2 tracking, 3 paused, 4 waiting, 5 cooldown
        String type = "";
        String dim = "";
        String place = "";
        int x, z;
        int ticks;          // ticks left when it arrived; states 1 and 3 do not count down
        float hp, dmg;
        int tier, reward, penalty;
        boolean spawned;
        long at;            // client world time when it arrived
        int total;          // states 4 and 5: the full wait, for the bar
    }

    /** Entities kept for rendering, by registry id, so the panel does not make one every frame. */
    private static final Map<String, class_1309> MODELS = new HashMap<>();
    /** Once rendering an entity has failed, stop trying: the egg is enough. */
    private static boolean modelBroken;

    // -- layout: drawn at 1/SCALE size and scaled down by SCALE on screen.
    static final float SCALE = 0.6f;
    static final int GOLD = 0xFFE8BB64;
    static final int GOLD_HI = 0xFFF6D48E;
    static final int GOLD_LO = 0xFFB8862E;
    static final int BONE = 0xFFE6DCC2;
    static final int PARCH = 0xFFCABF9E;
    static final int DIM = 0xFF9C8F72;
    static final int GREEN = 0xFFB9DC8E;
    static final int ROSE = 0xFFE07A6A;
    static final int RUST = 0xFFE39A5A;
    static final int PANEL = 0xB8141210;
    /**
     * Indexed by tier after panel clamps it to 0..3, so a tier byte out of range still picks a
     * colour; TIER_NAME follows the same index.
     */
    static final int[] TIER = {0xFFB9C7A0, 0xFF8FC3E8, 0xFFE0B65A, 0xFFE06A5A};
    static final String[] TIER_NAME = {"COMMON", "UNCOMMON", "RARE", "BOSS"};

    @Override
    public void onInitializeClient() {
        // Runs before any receiver or command is registered, so the first frame already honours a
        // saved "off".
        load();

        ClientPlayNetworking.registerGlobalReceiver(PACKET, (client, handler, buf, sender) -> {
            State n = new State();
            // The reads below must keep the server's write order: byte state, then either two
            // varints for waits, or the full bounty layout.
            n.state = buf.readByte();
            if (n.state == 4 || n.state == 5) {
                n.ticks = buf.method_10816();
                // Clamped to at least 1 so the fill fraction in waiting never divides by zero;
                // waiting clamps again with Math.max(1, s.total).
                n.total = Math.max(1, buf.method_10816());
            } else if (n.state != 0) {
                // String limits of 128, 128 and 256 characters cap the entity id, dimension id and
                // place key.
                n.type = buf.method_10800(128);
                n.dim = buf.method_10800(128);
                n.place = buf.method_10800(256);
                n.x = buf.readInt();
                n.z = buf.readInt();
                n.ticks = buf.method_10816();
                n.hp = buf.readFloat();
                n.dmg = buf.readFloat();
                n.tier = buf.readByte();
                n.reward = buf.method_10816();
                n.penalty = buf.method_10816();
                n.spawned = buf.readBoolean();
            }
            // All buffer reads finish in the handler, and only the finished State is handed to the
            // client thread, where the world time is read and the field is set.
            client.execute(() -> {
                if (client.field_1687 != null) {
                    // If no world is loaded, at stays 0, and draw treats the report as stale once
                    // the world time passes 200.
                    n.at = client.field_1687.method_8510();
                }
                // State 0 means the server withdrew the bounty; storing null makes draw return at
                // once.
                state = (n.state == 0) ? null : n;
            });
        });

        // A new connection starts blank, so a report from a previous server is never drawn.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> state = null);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            state = null;
            // Cached models belong to the old world; model also rebuilds any entity whose world
            // differs, but clearing here keeps them from being held once the world is gone.
            MODELS.clear();
        });

        HudRenderCallback.EVENT.register((ctx, delta) -> {
            try {
                // Any runtime or linkage error from drawing is swallowed here, so a failed frame
                // only loses the bar for that frame.
                draw(ctx, delta);
            } catch (RuntimeException | LinkageError ignored) {
                // a HUD must not take the frame down
            }
        });

        ClientCommandRegistrationCallback.EVENT.register((d, r) -> d.register(ClientCommandManager.literal("hunterhud")
                .executes(c -> {
                    // The bare command only reports the current setting; the on and off branches
                    // change it and save.
                    c.getSource().sendFeedback(class_2561.method_43470(
                            "Hunter bounty side bar: " + (on ? "on" : "off") + ". /hunterhud on | off"));
                    return 1;
                })
                .then(ClientCommandManager.literal("on").executes(c -> {
                    on = true;
                    save();
                    c.getSource().sendFeedback(class_2561.method_43470("Hunter bounty side bar: on (bottom left)."));
                    return 1;
                }))
                .then(ClientCommandManager.literal("off").executes(c -> {
                    on = false;
                    save();
                    c.getSource().sendFeedback(class_2561.method_43470("Hunter bounty side bar: off."));
                    return 1;
                }))));
    }

    // -- persistence, one line -----------------------------------------------------------------

    static void load() {
        Properties p = new Properties();
        try (java.io.InputStream in = Files.newInputStream(FILE)) {
            p.load(in);
            // Any value other than "off" (after trimming) counts as on; a missing or unreadable
            // file throws IOException and leaves the default true.
            on = !"off".equals(p.getProperty("hud", "on").trim());
        } catch (IOException ignored) {
            // first run: on
        }
    }

    static void save() {
        Properties p = new Properties();
        p.setProperty("hud", on ? "on" : "off");
        try {
            // Creates the folder first, so the first save on a fresh install can open the file.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Hunter bounty side bar");
            }
        } catch (IOException ignored) {
            // not persisted; the toggle still holds for the session
        }
    }

    // -- feeling -------------------------------------------------------------------------------

    static int mix(int from, int to, float amount) {
        // Each channel is interpolated separately: from + (to − from) × amount, truncated. For
        // example, red from 0xE8 (232) toward 0x14 (20) at 0.38 gives 232 − 80.56 = 151. The input
        // alpha is dropped and the result is always opaque.
        int r = (int) ((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * amount);
        int g = (int) ((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * amount);
        int bl = (int) ((from & 255) + ((to & 255) - (from & 255)) * amount);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    static String clock(long ticks) {
        // Negative ticks show as zero; at 20 ticks a second, 1500 ticks give 75 s, shown as
        // "1:15", and 73000 ticks give 3650 s, shown as "1:00:50".
        long s = Math.max(0, ticks) / 20;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    static String num(float v) {
        // Values within 0.05 of a whole number print as integers (3.02 gives "3"); others get one
        // decimal (2.5 gives "2.5").
        return Math.abs(v - Math.round(v)) < 0.05 ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** A compass word for a flat bearing, where north is -Z. */
    static String compass(double dx, double dz) {
        // With atan2(dx, −dz), north (−Z) is 0° and east (+X) is 90°; dx = 10, dz = −10 gives 45°,
        // which is NE.
        double a = Math.toDegrees(Math.atan2(dx, -dz));
        if (a < 0) a += 360;
        String[] n = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounding to the nearest 45° can give 8 for angles near 360 (350° gives 7.78, rounded to
        // 8), and % 8 folds that back to N.
        return n[(int) Math.round(a / 45) % 8];
    }

    static String dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "the Overworld";
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> {
                int i = dim.indexOf(':');
                // Unknown ids lose their namespace and underscores: "mymod:deep_caves" becomes
                // "deep caves"; an id with no colon is returned as is.
                yield i < 0 ? dim : dim.substring(i + 1).replace('_', ' ');
            }
        };
    }

    // -- drawing -------------------------------------------------------------------------------

    static void draw(class_332 ctx, float delta) {
        class_310 c = class_310.method_1551();
        State s = state;
        // Nothing is drawn while off, with no bounty, with no player or world, or when the option
        // tested in the last condition is set.
        if (!on || s == null || c.field_1724 == null || c.field_1687 == null || c.field_1690.field_1842) {
            return;
        }
        long now = c.field_1687.method_8510();
        // At 20 ticks a second, 200 ticks is ten seconds without a fresh report.
        if (now - s.at > 200) {
            return; // the server has gone quiet: say nothing rather than something stale
        }

        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        ms.method_22905(SCALE, SCALE, 1.0f);
        // The height is divided by SCALE to match the scaled drawing space, so the bottom anchor
        // lands on the real screen edge; a 240-high screen becomes 400 units.
        int screenH = (int) (ctx.method_51443() / SCALE);
        try {
            if (s.state == 4 || s.state == 5) {
                waiting(ctx, c, s, now, delta, screenH);
            } else {
                panel(ctx, c, s, now, delta, screenH);
            }
        } finally {
            // The scale pushed above is popped in finally, so an exception in waiting or panel
            // cannot leave later HUD drawing shrunk.
            ms.method_22909();
        }
    }

    /**
     * The bar shown between bounties: the wait for the next one, or the cooldown after a claim.
     */
    static void waiting(class_332 ctx, class_310 c, State s, long now, float delta, int screenH) {
        class_327 font = c.field_1772;
        boolean rest = s.state == 5;
        // Elapsed time since arrival is subtracted; for example, ticks 1200 received at 1000 and
        // drawn at 1300 leave 900, shown as "0:45".
        long left = Math.max(0, s.ticks - (now - s.at));
        String label = rest ? "BOUNTY COOLDOWN " : "NEXT BOUNTY IN ";
        String time = clock(left);
        String sub = rest ? "THE BOARD RESTS AFTER A CLAIM" : "ONLINE PLAY \u00b7 DECLINES ARE FREE";

        // 26 units are left for the icon column and 8 for right padding; the text width is the
        // wider of the label-plus-time line and the subtitle. The height is 31, and y0 sits 6
        // units above the bottom.
        int x0 = 6, w = 26 + Math.max(font.method_1727(label) + font.method_1727(time), font.method_1727(sub)) + 8,
                h = 5 + 12 + 14, y0 = screenH - 6 - h;
        // The frame colour is gold mixed 38% of the way toward the panel's dark base.
        int edge = mix(GOLD, 0xFF141210, 0.38f);
        ctx.method_25294(x0, y0, x0 + w, y0 + h, PANEL);
        ctx.method_25294(x0, y0, x0 + w, y0 + 1, edge);
        ctx.method_25294(x0, y0 + h - 1, x0 + w, y0 + h, edge);
        ctx.method_25294(x0, y0, x0 + 1, y0 + h, edge);
        ctx.method_25294(x0 + w - 1, y0, x0 + w, y0 + h, edge);
        // These four rectangles form two gold corner brackets, 9 by 2 and 2 by 9, at the top-left
        // and bottom-right corners.
        ctx.method_25294(x0, y0, x0 + 9, y0 + 2, GOLD);
        ctx.method_25294(x0, y0, x0 + 2, y0 + 9, GOLD);
        ctx.method_25294(x0 + w - 9, y0 + h - 2, x0 + w, y0 + h, GOLD);
        ctx.method_25294(x0 + w - 2, y0 + h - 9, x0 + w, y0 + h, GOLD);
        ctx.method_51427(new class_1799(rest ? class_1802.field_17346 : class_1802.field_8557), x0 + 5, y0 + (h - 16) / 2);

        int x = x0 + 26, y = y0 + 4;
        float t = (now + delta) / 20f;
        // A sine that swings between 0 and 1, used to blend pulsing colours.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2.4);
        ctx.method_25303(font, label, x, y, rest ? mix(GOLD, DIM, 0.35f) : GOLD);
        ctx.method_25303(font, time, x + font.method_1727(label), y,
                left <= 600 ? mix(GREEN, 0xFFFFFFFF, pulse * 0.3f) : BONE);
        y += 10;
        ctx.method_25303(font, sub, x, y, DIM);
        y += 10;
        // progress through the wait: the bar fills as the wait runs out
        int bw = w - 26 - 8;
        // The fraction already waited: with 900 left of 1200 it is 0.25, so a quarter of the bar
        // is filled; min caps it at 1 if ticks exceeds total.
        double done = 1.0 - Math.min(1.0, (double) left / Math.max(1, s.total));
        int fillW = (int) Math.round(bw * done);
        ctx.method_25294(x, y, x + bw, y + 3, 0xFF4A4234);
        ctx.method_25294(x + 1, y + 1, x + bw - 1, y + 2, 0xFF1A1712);
        if (fillW > 0) {
            ctx.method_25296(x, y, x + fillW, y + 3,
                    rest ? mix(GOLD_HI, DIM, 0.4f) : GOLD_HI, rest ? mix(GOLD_LO, 0xFF141210, 0.4f) : GOLD_LO);
        }
    }

    static void panel(class_332 ctx, class_310 c, State s, long now, float delta, int screenH) {
        class_327 font = c.field_1772;
        // The entity type is looked up from the reported id string, and its display name and spawn
        // egg come from this lookup.
        class_1299<?> type = class_7923.field_41177.method_10223(new class_2960(s.type));
        boolean posted = s.state == 1, paused = s.state == 3;
        // Offers and paused bounties show the received ticks unchanged; only other states count
        // down from arrival.
        long left = paused || posted ? Math.max(0, s.ticks) : Math.max(0, s.ticks - (now - s.at));
        int tier = Math.max(0, Math.min(3, s.tier));

        // every line, measured, before anything is drawn, so the panel is the size of its words
        String l1 = posted ? "BOUNTY OFFERED" : "BOUNTY";
        String l1r = posted ? clock(left) + " HUNT" : paused ? clock(left) + " PAUSED" : clock(left);
        String l2 = type.method_5897().getString().toUpperCase(Locale.ROOT);
        String l2r = TIER_NAME[tier];
        String l3 = "X " + s.x + "   Z " + s.z;
        // Distance and a compass point are only shown when the player's current dimension id
        // matches the bounty's exact string; otherwise the dimension name is shown.
        boolean here = c.field_1687.method_27983().method_29177().toString().equals(s.dim);
        String where;
        if (here) {
            // The +0.5 aims at the centre of the target block; a distance of 64 or less reads as
            // already there.
            double dx = s.x + 0.5 - c.field_1724.method_23317(), dz = s.z + 0.5 - c.field_1724.method_23321();
            int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            where = d <= 64 ? "YOU ARE THERE" : d + " M " + compass(dx, dz);
        } else {
            where = "IN " + dimName(s.dim).toUpperCase(Locale.ROOT);
        }
        // place is used as a translation key, so the server sends a key rather than finished text.
        String l4 = class_2561.method_43471(s.place).getString().toUpperCase(Locale.ROOT);
        // l5 is only used to size the panel; the HP and DMG text is drawn separately further down.
        String l5 = "HP " + num(s.hp) + "   DMG " + num(s.dmg);
        // The last line shows, in order: the offer prompt, the pause note, the marked notice once
        // the target has spawned, and otherwise the reward and penalty.
        String l6 = posted ? "ACCEPT / DECLINE \u00b7 BOARD OR CHAT"
                : paused ? "PAUSED \u00b7 PEACEFUL WORLD"
                : s.spawned ? "MARKED \u00b7 HUNT IT DOWN"
                : "REWARD +" + s.reward + " PTS \u00b7 FAIL -" + s.penalty + " UPGRADES";

        // Paired lines add a 10-unit gap, because their right half is drawn right-aligned.
        int text = Math.max(Math.max(font.method_1727(l1) + font.method_1727(l1r) + 10,
                font.method_1727(l2) + font.method_1727(l2r) + 10),
                Math.max(Math.max(font.method_1727(l3), font.method_1727(where)),
                        Math.max(Math.max(font.method_1727(l4), font.method_1727(l5)), font.method_1727(l6))));
        // 50 units hold the model column and 8 are padding; the height is fixed at 82 whatever the
        // text.
        int x0 = 6, w = 50 + text + 8, h = 82, y0 = screenH - 6 - h;
        w = Math.max(w, 50 + 120); // a minimum width, however short the lines are

        int edge = mix(GOLD, 0xFF141210, 0.38f);
        ctx.method_25294(x0, y0, x0 + w, y0 + h, PANEL);
        ctx.method_25294(x0, y0, x0 + w, y0 + 1, edge);
        ctx.method_25294(x0, y0 + h - 1, x0 + w, y0 + h, edge);
        ctx.method_25294(x0, y0, x0 + 1, y0 + h, edge);
        ctx.method_25294(x0 + w - 1, y0, x0 + w, y0 + h, edge);
        ctx.method_25294(x0, y0, x0 + 9, y0 + 2, GOLD);
        ctx.method_25294(x0, y0, x0 + 2, y0 + 9, GOLD);
        ctx.method_25294(x0 + w - 9, y0 + h - 2, x0 + w, y0 + h, GOLD);
        ctx.method_25294(x0 + w - 2, y0 + h - 9, x0 + w, y0 + h, GOLD);

        // the mob on its stand, swaying; its spawn egg is the fallback
        int cx = x0 + 25, feet = y0 + h - 14;
        // t is in seconds, including the partial tick, so the sway and pulse move smoothly between
        // ticks.
        float t = (now + delta) / 20f;
        // The stand under the mob takes the tier colour, darkened by 55%, with a narrower ring 40%
        // darker still.
        int ring = mix(TIER[tier], 0xFF141210, 0.55f);
        ctx.method_25294(cx - 16, feet + 2, cx + 16, feet + 3, ring);
        ctx.method_25294(cx - 11, feet + 4, cx + 11, feet + 5, mix(ring, 0xFF141210, 0.4f));
        model(ctx, c, type, cx, feet, t);

        int x = x0 + 50, y = y0 + 4;
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 3.2);
        ctx.method_25303(font, l1, x, y, GOLD);
        // The time is drawn right-aligned 6 units from the edge; under 12000 ticks (ten minutes)
        // it pulses rose.
        ctx.method_25303(font, l1r, x0 + w - 6 - font.method_1727(l1r), y,
                posted ? mix(PARCH, GOLD_HI, pulse * 0.6f)
                        : paused ? DIM : left < 12000 ? mix(ROSE, 0xFFFFE0D8, pulse * 0.35f) : BONE);
        y += 10;

        ctx.method_25303(font, l2, x, y, TIER[tier]);
        ctx.method_25303(font, l2r, x0 + w - 6 - font.method_1727(l2r), y, mix(TIER[tier], 0xFF141210, 0.25f));
        y += 10;
        ctx.method_25303(font, l3, x, y, BONE);
        y += 10;
        ctx.method_25303(font, where, x, y, here ? GREEN : PARCH);
        y += 10;
        ctx.method_25303(font, l4, x, y, PARCH);
        y += 10;
        ctx.method_25303(font, "HP " + num(s.hp), x, y, ROSE);
        ctx.method_25303(font, "DMG " + num(s.dmg), x + font.method_1727("HP " + num(s.hp)) + 12, y, RUST);
        y += 11;

        // time left, turning red in its last ten minutes
        int bw = w - 50 - 8;
        // 20 × 3 × 1800 = 108000 ticks; a bounty with 54000 left fills half the bar, and longer
        // ones are capped at full.
        long total = (long) 20 * 3 * 1800; // the bar's full length: 90 minutes in ticks
        int fillW = (int) Math.round(bw * Math.min(1.0, (double) left / total));
        ctx.method_25294(x, y, x + bw, y + 3, 0xFF4A4234);
        ctx.method_25294(x + 1, y + 1, x + bw - 1, y + 2, 0xFF1A1712);
        if (fillW > 0) {
            ctx.method_25296(x, y, x + fillW, y + 3,
                    left < 12000 ? ROSE : GOLD_HI, left < 12000 ? mix(ROSE, 0xFF141210, 0.4f) : GOLD_LO);
        }
        y += 5;
        ctx.method_25303(font, l6, x, y,
                posted ? mix(GREEN, 0xFFFFFFFF, pulse * 0.3f)
                        : paused ? PARCH : s.spawned ? mix(GOLD, 0xFFFFF0C8, pulse * 0.5f) : DIM);
    }

    /** The live target, or its egg when that cannot render. */
    static void model(class_332 ctx, class_310 c, class_1299<?> type, int cx, int feet, float t) {
        // The model is cached per registry id; a cached entity is built again when its world is
        // not the current one.
        class_1309 e = null;
        if (!modelBroken) {
            try {
                String key = class_7923.field_41177.method_10221(type).toString();
                e = MODELS.get(key);
                if (e == null || e.method_37908() != c.field_1687) {
                    var made = type.method_5883(c.field_1687);
                    // Types whose instance is not a class_1309, or that come back null, leave e
                    // null, so the egg is drawn instead.
                    e = made instanceof class_1309 l ? l : null;
                    if (e != null) MODELS.put(key, e);
                }
            } catch (RuntimeException | LinkageError ex) {
                e = null;
            }
        }
        if (e != null) {
            try {
                // The yaw swings by ±28° around 210° at 0.6 radians a second; the head gets an
                // extra ±8° on its own beat.
                float yaw = 210f + (float) Math.sin(t * 0.6) * 28f; // sways around a three-quarter view
                float nod = (float) Math.sin(t * 1.7) * 3f;
                e.field_6283 = e.field_6220 = yaw;
                e.field_6241 = e.field_6259 = yaw + (float) Math.sin(t * 1.1) * 8f;
                e.method_36456(yaw);
                e.field_5982 = yaw;
                e.method_36457(6f + nod);
                e.field_6004 = 6f + nod;
                e.field_6012 = (int) (t * 20);
                // big is the larger of the two entity measurements, with the second scaled by 1.1,
                // floored at 0.3. size is 24 / big, clamped to 4..18: big 2.0 gives 12, 0.5 gives
                // 48 (clamped to 18), and 6 gives 4.
                float big = Math.max(e.method_17682(), e.method_17681() * 1.1f);
                int size = (int) Math.max(4, Math.min(18, 24f / Math.max(0.3f, big)));
                Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
                Quaternionf tilt = new Quaternionf().rotateX(0.12f);
                class_4587 ms = ctx.method_51448();
                ms.method_22903();
                try {
                    // The bob and the model drawing sit inside their own push and pop, so the
                    // offset does not leak into the panel text.
                    ms.method_22904(0, Math.sin(t * 2.2) * 0.3, 0); // a slow bob
                    class_490.method_48472(ctx, cx, feet, size, flip, tilt, e);
                } finally {
                    ms.method_22909();
                }
                // A successful draw returns here and skips the egg.
                return;
            } catch (RuntimeException | LinkageError ex) {
                // One render failure clears the cache and sets the flag; nothing here clears it,
                // so later frames go straight to the egg.
                MODELS.clear();
                modelBroken = true;
            }
        }
        class_1826 egg = class_1826.method_8019(type);
        // Types with no spawn egg draw nothing in this spot.
        if (egg != null) ctx.method_51427(new class_1799(egg), cx - 8, feet - 18);
    }

    // -- tests ---------------------------------------------------------------------------------

    public static String stateForTests() {
        State s = state;
        if (s != null && (s.state == 4 || s.state == 5)) {
            // Wait states read like "5 cooldown 1200 of 6000", using the raw received ticks rather
            // than the time left.
            return s.state + " " + (s.state == 5 ? "cooldown" : "next") + " " + s.ticks + " of " + s.total;
        }
        return s == null ? "none"
                : s.state + " " + s.type + " " + s.x + " " + s.z + " left " + s.ticks
                        + " hp " + s.hp + " dmg " + s.dmg + " spawned " + s.spawned;
    }

    public static String lineForTests() {
        class_310 c = class_310.method_1551();
        State s = state;
        if (s == null || c.field_1687 == null) {
            return "none";
        }
        long now = c.field_1687.method_8510();
        if (s.state == 4 || s.state == 5) {
            // Mirrors the text of the waiting bar, counting down from the arrival time, for checks
            // without drawing.
            return (s.state == 5 ? "BOUNTY COOLDOWN " : "NEXT BOUNTY IN ") + clock(Math.max(0, s.ticks - (now - s.at)));
        }
        // Offers and paused bounties return fixed text; other states give "BOUNTY" plus the
        // countdown clock.
        return s.state == 1 ? "BOUNTY OFFERED \u00b7 ACCEPT / DECLINE \u00b7 BOARD OR CHAT"
                : s.state == 3 ? "BOUNTY PAUSED" : "BOUNTY " + clock(Math.max(0, s.ticks - (now - s.at)));
    }

    public static boolean onForTests() {
        return on;
    }
}
