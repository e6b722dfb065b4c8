/*
 * Plays the client half of a hunter capture. A packet on HunterSubdueFx.VISUAL is checked and
 * parsed, then handed to begin on the client thread, which replaces any running effect for the
 * same entity id and appends an Fx record to the shared FX list. At the end of each client tick,
 * tick ages every entry, drops stale ones, moves the puppet's limbs and fires one-shot sounds and
 * particles under a per-tick budget. Each render pass after entities, render draws the style's geo
 * props, procedural quads and the tinted, jittering puppet for entries near the camera. Every
 * phase is a function of age, measured in world ticks since the start tick from the server; the
 * fired bitmask on each entry keeps sounds from repeating, and disconnect empties the list.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterSubdueFx;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2392;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Client side of the hunter subdue: the caught creature is shown struggling,
 * bound and carried off to the hunter, with one look per capture style.
 *
 * 1 chains - a chain geo binds it, a soul orb and card fly to the hunter
 * 2 net    - a net geo drops over it and is drawn to the hunter on a rope
 * 3 runes  - a rune circle rises around it, a gold card flies home
 * 4 lasso  - a loop cinches it, soul motes stream into the hunter's journal
 * 5 ice    - ice shards freeze it and shatter, its trophy flies home
 *
 * Webbed captures also wrap the creature in a silk cocoon.
 */
public final class HunterSubdueFxClient {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private HunterSubdueFxClient() {
    }

    /**
     * Geo animation ids for styles 1, 2 and 3; forget and draw pass the same id with an entry's
     * key so GwGeoFx can find that entry's animation state again.
     */
    static final class_2960 CHAINS = new class_2960("grimwake_reborn", "fx/hunter_subdue_chains");
    static final class_2960 NET = new class_2960("grimwake_reborn", "fx/hunter_subdue_net");
    static final class_2960 RUNES = new class_2960("grimwake_reborn", "fx/hunter_subdue_runes");

    /**
     * Colours are 0xRRGGBB; the drawing helpers split them into channels with shifts and masks,
     * and ring and glowDisc skip their dark pass when the dark colour is negative.
     */
    private static final int SOUL = 0x7FE6FF;
    private static final int SOUL_DARK = 0x0E3A44;
    private static final int GOLD = 0xFFD27A;
    private static final int GOLD_DARK = 0x4A3410;
    private static final int AMBER = 0xFFC266;
    private static final int ROPE_DARK = 0x3A2A14;
    private static final int ICE = 0xBFEFFF;
    private static final int WHITE = 0xFFFFFF;
    private static final int RED = 0xFF5A5A;
    /**
     * Both distances are compared squared against camera distance: entries farther than RANGE get
     * no particles and are not drawn, and props closer than NEAR to the camera are skipped.
     */
    private static final double RANGE = 48.0;
    private static final double NEAR = 1.2;
    /**
     * The cocoon geo is keyed by the entry key plus 256, so its state in GwGeoFx is kept apart
     * from the style geo of the same entry.
     */
    static final class_2960 COCOON = new class_2960("grimwake_reborn", "fx/hunter_web_cocoon");
    private static final int SILK = 0xE6ECFF;
    /**
     * A single particle parameter, built once and shared by every web mote that particles spawns.
     */
    private static final class_2392 STRING_FX = new class_2392(class_2398.field_11218,
            new class_1799(class_1802.field_8276));
    /**
     * Cap on running effects; begin drops the entry at index 0, the earliest added, to make room.
     */
    private static final int MAX = 16;

    /**
     * One running capture. Its setup comes from the packet and stays fixed; only fired and the
     * random sequence change. The puppet is either the live entity (borrowed) or a fresh instance
     * made from the type, and may be null, in which case only the props play.
     */
    private static final class Fx {
        final int id;
        final int hunter;
        final int style;
        final class_2960 type;
        final class_1309 puppet;
        final boolean borrowed;
        final class_243 at;
        final float yaw;
        final float body;
        final float w;
        final float h;
        final long start;
        /**
         * Identifies this entry's geo state to GwGeoFx; computed from the entity id, so two
         * entries share a key only when they share an id, and begin never keeps two entries with
         * the same id.
         */
        final long key;
        /**
         * Seeded from id and start, so one capture replays the same random choices for a given
         * number of draws; tick and the burst code draw from it as they run.
         */
        final Random rand;
        /**
         * Bitmask of sounds already handled: bits 0 to 5 for capture cues, bits 20 to 24 for web
         * cues. Setting it to -1 marks every cue as played.
         */
        long fired;
        final class_1799 trophy;
        // Webbed captures also wrap the creature in a cocoon and run 60 ticks
        // instead of 44.
        final boolean web;

        /**
         * Length in ticks: render draws while age is within 0..len, and tick keeps the entry two
         * ticks longer before removing it.
         */
        int len() {
            return web ? 60 : 44;
        }

        Fx(int id, int hunter, int style, class_2960 type, class_1309 puppet, boolean borrowed,
           class_243 at, float yaw, float body, float w, float h, long start, boolean web) {
            this.web = web;
            this.id = id;
            this.hunter = hunter;
            this.style = style;
            this.type = type;
            this.puppet = puppet;
            this.borrowed = borrowed;
            this.at = at;
            this.yaw = yaw;
            this.body = body;
            this.w = w;
            this.h = h;
            this.start = start;
            this.key = 0x5B000000L + id;
            // Same seed for the same id and start, so repeated captures of one entity at different
            // starts vary.
            this.rand = new Random(id * 31L + start);
            // The trophy stack is built once here; card and trophyFlight render it on every frame.
            this.trophy = trophy(type);
        }

        /**
         * Horizontal scale relative to a 0.6-wide body, limited to 0.7..4.0. A 1.4-wide creature
         * gives about 2.33; a 0.3-wide one gives 0.5, which is raised to 0.7.
         */
        float sx() {
            return class_3532.method_15363(w / 0.6f, 0.7f, 4.0f);
        }

        /**
         * Vertical scale relative to a 1.95-tall body, limited to 0.45..4.0; a 0.5-tall creature
         * gives about 0.26 and is raised to 0.45.
         */
        float sy() {
            return class_3532.method_15363(h / 1.95f, 0.45f, 4.0f);
        }
    }

    /**
     * Shared by begin, tick, render, the disconnect hook and the test probes; all of them reach it
     * from the client thread, because the packet handler defers to client.execute.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Counts every effect begin has added; read by startedForTests.
     */
    private static int started;
    /**
     * Number of entries drawn in the latest render pass; reset at the start of each pass.
     */
    private static int drawn;

    /**
     * Registers the packet receiver, the disconnect cleanup, the tick hook and the render hook,
     * and also sets up HunterWebArrowsClient; it is meant to run once, as each call registers the
     * hooks again.
     */
    public static void init() {
        HunterWebArrowsClient.init();
        ClientPlayNetworking.registerGlobalReceiver(HunterSubdueFx.VISUAL, (client, handler, buf, response) -> {
            // The payload starts with a format byte that must be 1; an empty buffer or any other
            // value drops the packet before anything else is read.
            if (buf.readableBytes() < 1 || buf.readUnsignedByte() != 1) {
                return;
            }
            int id = buf.method_10816();
            // The hunter id arrives plus one, so a zero on the wire becomes -1 here, and home,
            // lasso and journalSpot treat any negative id as having no hunter.
            int hunter = buf.method_10816() - 1;
            class_2960 type = buf.method_10810();
            class_243 at = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            float yaw = buf.readFloat();
            float body = buf.readFloat();
            float w = buf.readFloat();
            float hh = buf.readFloat();
            long start = buf.readLong();
            int style = buf.readUnsignedByte();
            // The web flag is an optional trailing byte, and only its lowest bit counts; a packet
            // that ends after the style byte reads as not webbed.
            boolean web = buf.isReadable() && (buf.readUnsignedByte() & 1) != 0;
            // A non-finite position, width or height drops the packet, since these feed transforms
            // and distance checks; yaw and body are not checked.
            if (!Double.isFinite(at.field_1352) || !Double.isFinite(at.field_1351) || !Double.isFinite(at.field_1350)
                    || !Float.isFinite(w) || !Float.isFinite(hh)) {
                return;
            }
            // The receiver does not run on the client thread, so the work is posted there. Width
            // and height are limited to 0.2..8, and the style is capped at 5, so a style byte of 9
            // plays as ice.
            client.execute(() -> begin(client, id, hunter, type, at, yaw, body,
                    class_3532.method_15363(w, 0.2f, 8.0f), class_3532.method_15363(hh, 0.2f, 8.0f), start,
                    Math.min(5, style), web));
        });
        // On disconnect, each entry's geo state is released before the list is emptied, so no
        // GwGeoFx state outlives the session under these keys.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            for (Fx f : FX) {
                forget(f);
            }
            FX.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(HunterSubdueFxClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(HunterSubdueFxClient::render);
    }

    /**
     * Starts or replaces the effect for one entity id. It needs a loaded world, clears any older
     * entry for the id, finds or builds a puppet, and appends the new Fx.
     */
    private static void begin(class_310 c, int id, int hunter, class_2960 type, class_243 at,
                              float yaw, float body, float w, float h, long start, int style, boolean web) {
        // Without a world there is nothing to look up or spawn a puppet into, so the packet is
        // dropped.
        if (c.field_1687 == null) {
            return;
        }
        // Removes every entry with the same id and releases its geo first, so a resent capture
        // restarts cleanly rather than playing twice.
        for (var it = FX.iterator(); it.hasNext(); ) {
            Fx f = it.next();
            if (f.id == id) {
                forget(f);
                it.remove();
            }
        }
        if (style <= 0) {
            // Style 0 only clears an effect already running at this entity.
            return;
        }
        class_1309 puppet = null;
        boolean borrowed = false;
        // Prefers the live entity when it is still loaded (borrowed); otherwise it creates a new
        // one from the registered type and places it at the capture point, facing yaw.
        if (c.field_1687.method_8469(id) instanceof class_1309 live) {
            puppet = live;
            borrowed = true;
        } else {
            var t = class_7923.field_41177.method_17966(type);
            if (t.isPresent()) {
                try {
                    if (t.get().method_5883(c.field_1687) instanceof class_1309 made) {
                        made.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0.0f);
                        puppet = made;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // No puppet; the rest of the effect still plays.
                }
            }
        }
        // Sets current and previous body and head angles to the packet values so the first frame
        // does not blend from older angles; on a borrowed puppet this also changes the live
        // entity's fields.
        if (puppet != null) {
            puppet.method_5636(body);
            puppet.field_6220 = body;
            puppet.method_5847(yaw);
            puppet.field_6259 = yaw;
            puppet.field_6213 = 0;
        }
        // At the cap, the first entry in the list is forgotten and dropped, so the list never
        // exceeds MAX.
        if (FX.size() >= MAX) {
            forget(FX.get(0));
            FX.remove(0);
        }
        FX.add(new Fx(id, hunter, style, type, puppet, borrowed, at, yaw, body, w, h, start, web));
        started++;
    }

    /**
     * Releases the geo state this entry may own. Styles 1 to 3 have one geo each under f.key, and
     * the cocoon uses f.key + 256; styles 4 and 5 draw no geo, so only their cocoon, if any, is
     * released.
     */
    private static void forget(Fx f) {
        if (f.style == 1) {
            GwGeoFx.forget(CHAINS, f.key);
        } else if (f.style == 2) {
            GwGeoFx.forget(NET, f.key);
        } else if (f.style == 3) {
            GwGeoFx.forget(RUNES, f.key);
        }
        if (f.web) {
            GwGeoFx.forget(COCOON, f.key + 256L);
        }
    }

    /** Item shown as the catch's token: its head where one exists, else its spawn egg, else a fallback item. */
    private static class_1799 trophy(class_2960 type) {
        // The type id is matched as its full string, so only the listed vanilla types get a head
        // item; every other type falls through to the spawn-egg lookup.
        class_1792 head = switch (type.toString()) {
            case "minecraft:zombie", "minecraft:husk", "minecraft:drowned" -> class_1802.field_8470;
            case "minecraft:skeleton", "minecraft:stray" -> class_1802.field_8398;
            case "minecraft:wither_skeleton" -> class_1802.field_8791;
            case "minecraft:creeper" -> class_1802.field_8681;
            case "minecraft:piglin", "minecraft:piglin_brute" -> class_1802.field_41304;
            default -> null;
        };
        if (head != null) {
            return new class_1799(head);
        }
        var t = class_7923.field_41177.method_17966(type);
        // A type missing from the registry, or one with no egg, ends up with the field_8448 item,
        // so trophy never returns null.
        class_1826 egg = t.isPresent() ? class_1826.method_8019(t.get()) : null;
        return new class_1799(egg != null ? egg : class_1802.field_8448);
    }

    /**
     * Ticks since the start tick plus the partial tick, so motion stays smooth between ticks. With
     * world time 1010, start 1000 and delta 0.25 this is 10.25; it is negative while start is
     * still ahead.
     */
    private static double age(class_310 c, Fx f, float delta) {
        return (c.field_1687.method_8510() - f.start) + delta;
    }

    /**
     * Maps age onto 0..1 across the window from a to b and limits it to that range: seg(27, 24,
     * 30) is 0.5, anything before 24 is 0 and anything after 30 is 1. Callers always pass b
     * greater than a.
     */
    private static double seg(double age, double a, double b) {
        return class_3532.method_15350((age - a) / (b - a), 0.0, 1.0);
    }

    /**
     * Smoothstep: 0 gives 0, 0.5 gives 0.5, 1 gives 1, and the slope is zero at both ends, so
     * eased moves start and stop gently; ease(0.25) is 0.15625.
     */
    private static double ease(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /** How hard the creature is fighting at this age. */
    private static double struggle(Fx f, double age) {
        // Builds a base curve by age, then applies the style and web overrides in order. For
        // example, at age 18 the base is 1 - 0.5 * 0.6 = 0.7, and a webbed capture scales that to
        // 0.42.
        double s;
        if (age < 3.0) {
            s = age / 3.0;          // surprise: the first struggle builds
        } else if (age < 14.0) {
            s = 1.0;                // full thrash while the capture goes on
        } else if (age < 22.0) {
            s = 1.0 - ((age - 14.0) / 8.0) * 0.6; // tiring...
        } else {
            s = 0.4;                // ...but it still fights until caught
        }
        // The ice curve replaces the base curve outright; at age 7 it is 1 - 0.5 * 0.85 = 0.575,
        // and between 14 and 18 it is zero.
        if (f.style == 5) {
            // Ice drains the fight: the struggle is mostly gone by 14.
            s = age < 14.0 ? 1.0 - (age / 14.0) * 0.85 : (age >= 18.0 && age < 22.0 ? 0.25 : 0.0);
        }
        // The lasso fight overrides the ice curve too, because it runs after the style 5 branch.
        if (f.style == 4 && age >= 5.0 && age < 18.0) {
            s = 1.25;               // fighting the lasso
        }
        // Applied after every style case, so from age 30 on the struggle is zero for all styles.
        if (age >= 30.0) {
            s = 0.0;                // caught: only defeat left
        }
        return f.web ? s * 0.6 : s; // webbing smothers the thrashing
    }

    /** When the puppet flashes red as if hurt. */
    private static boolean redFlash(Fx f, double age) {
        // Ice flashes once, at ages 4 and 5. The lasso flashes on whole ages with remainder 0 or 1
        // after dividing by 4, inside 6..18: that is 8, 9, 12, 13, 16 and 17.
        if (f.style == 5) {
            return age >= 4.0 && age < 6.0;
        }
        if (f.style == 4) {
            return age >= 6.0 && age < 18.0 && ((int) age % 4 == 0 || (int) age % 4 == 1);
        }
        // Every other style flashes in three two-tick windows starting at 3, 8 and 12.
        return (age >= 3.0 && age < 5.0) || (age >= 8.0 && age < 10.0) || (age >= 12.0 && age < 14.0);
    }

    /** Hunter hold point for the journal / homing objects. */
    private static class_243 home(class_310 c, Fx f, float delta, class_243 from) {
        // Point 0.62 of the way up the hunter's height at the given partial tick. If no hunter is
        // set, or it is not loaded, it falls back to six blocks above from, so homing props still
        // fly upward.
        var e = f.hunter >= 0 ? c.field_1687.method_8469(f.hunter) : null;
        return e == null ? from.method_1031(0, 6, 0)
                : e.method_30950(delta).method_1031(0, e.method_17682() * 0.62, 0);
    }

    /** Flying token path: eases out of its spot and arcs up to the hunter. */
    private static class_243 flight(class_243 a, class_243 b, double t) {
        // Moves from a to b along the eased fraction and adds an arc of 1.4 * sin(pi * e), scaled
        // by the distance over 4 and capped at 1. For a 2-block gap at t = 0.5 the point sits 0.7
        // above the midpoint; the lift is zero at both ends, so the path ends exactly at b.
        double e = ease(t);
        return a.method_35590(b, e)
                .method_1031(0, 1.4 * Math.sin(Math.PI * e) * Math.min(1.0, a.method_1022(b) / 4.0), 0);
    }

    private static class_243 center(Fx f) {
        // Midpoint of the creature's height above the capture point; sounds and most props start
        // here.
        return f.at.method_1031(0, f.h * 0.5, 0);
    }

    // ---- World tick: particles + capture sounds -----------------------------

    private static void tick(class_310 c) {
        // With no world loaded, the list is emptied without calling forget.
        if (c.field_1687 == null) {
            FX.clear();
            return;
        }
        // Particles are measured from the camera position; with no camera, the world origin stands
        // in.
        class_4184 cam = c.field_1773.method_19418();
        class_243 eye = cam == null ? class_243.field_1353 : cam.method_19326();
        // One budget is shared by all entries in this tick: sounds and particles subtract from it,
        // and once it is spent, later entries spawn no particles.
        int budget = budget(c);
        for (var it = FX.iterator(); it.hasNext(); ) {
            Fx f = it.next();
            double age = c.field_1687.method_8510() - f.start;
            // Drops entries more than two ticks past their length, and entries whose start lies
            // over 40 ticks in the future, which render would never draw.
            if (age > f.len() + 2 || age < -40) {
                forget(f);
                it.remove();
                continue;
            }
            class_1309 p = f.puppet;
            if (p != null) {
                // A made puppet has its field_6012 advanced every tick; a borrowed one only when
                // method_31481 reports true.
                if (!f.borrowed || p.method_31481()) {
                    p.field_6012++;
                }
                // Limb motion follows the struggle: s * 1.1, capped at 1.2, so the lasso's 1.25
                // gives 1.2 rather than 1.375.
                double s = struggle(f, age);
                // Limb swing follows the struggle.
                p.field_42108.method_48568((float) Math.min(1.2, s * 1.1), 0.5f);
            }
            // Sounds play whatever the distance; the range check gates only particles.
            boolean near = eye.method_1025(f.at) < RANGE * RANGE;
            budget -= sounds(c, f, (int) age);
            // Web cues do not count against the budget.
            webSounds(c, f, (int) age);
            if (near && budget > 0) {
                budget -= particles(c, f, age, budget, eye);
            }
        }
    }

    /**
     * Particle allowance per tick: 20, 8 or 2 by the Performance.effects level, then 0 or half of
     * that for two of the client particle option values. Level 1 with the field_18198 option gives
     * 4.
     */
    private static int budget(class_310 c) {
        int fx = Performance.effects();
        int n = fx >= 2 ? 20 : (fx == 1 ? 8 : 2);
        class_4066 mode = c.field_1690.method_42475().method_41753();
        if (mode == class_4066.field_18199) {
            return 0;
        } else if (mode == class_4066.field_18198) {
            return n / 2;
        }
        return n;
    }

    /**
     * Skips any particle within two blocks of the eye (4 is the squared distance), so nothing
     * spawns right in the player's face.
     */
    private static void add(class_310 c, class_243 eye, class_2394 p, class_243 at, class_243 v) {
        if (eye.method_1025(at) < 4.0) {
            return;
        }
        c.field_1687.method_8406(p, at.field_1352, at.field_1351, at.field_1350, v.field_1352, v.field_1351,
                v.field_1350);
    }

    /**
     * Spawns this tick's particles for one entry and returns how many it used, so tick can charge
     * the shared budget. Most branches check budget - used before each spawn.
     */
    private static int particles(class_310 c, Fx f, double age, int budget, class_243 eye) {
        Random r = f.rand;
        int used = 0;
        class_243 ctr = center(f);
        switch (f.style) {
            case 1 -> {
                // Chains: wisps at the chain anchors, then a trail behind the flying token.
                if (age < 7.0 && budget - used > 0) {
                    // Picks one of four diagonal anchors, at 45, 135, 225 or 315 degrees, 0.56
                    // times sx out from the capture point.
                    double a = r.nextInt(4) * Math.PI / 2 + Math.PI / 4;
                    class_243 at = f.at.method_1031(Math.cos(a) * 0.56 * f.sx(), 0.05, Math.sin(a) * 0.56 * f.sx());
                    add(c, eye, class_2398.field_23114, at, new class_243(0, 0.06, 0));
                    used++;
                }
                if (age >= 30 && age < 44 && budget - used > 0) {
                    // The trail follows the same flight path as the orb and card, using partial
                    // tick 0 since this runs once per tick.
                    class_243 at = flight(f.at.method_1031(0, f.h * 0.3, 0), home(c, f, 0, ctr), seg(age, 30, 44));
                    add(c, eye, class_2398.field_22246, at, class_243.field_1353);
                    used++;
                }
            }
            case 2 -> {
                // Net: six puffs around the net as it lands.
                if ((int) age == 6) {
                    // Tick ages are whole numbers, so this burst of up to six puffs fires in
                    // exactly one tick, spaced 60 degrees apart and drifting outward.
                    for (int i = 0; i < 6 && used < budget; i++) {
                        double a = i * Math.PI / 3;
                        add(c, eye, class_2398.field_11203,
                                f.at.method_1031(Math.cos(a) * 0.7 * f.sx(), 0.1, Math.sin(a) * 0.7 * f.sx()),
                                new class_243(Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05));
                        used++;
                    }
                }
            }
            case 3 -> {
                // Runes: sparks climbing with the rune circle.
                if (age >= 2 && age < 26 && (int) age % 2 == 0 && budget - used > 0) {
                    double a = r.nextDouble() * Math.PI * 2;
                    // The sparks stay at ground level until age 14, then follow the rune circle up
                    // to the full height by age 24.
                    double y = age < 14 ? 0.05 : f.h * seg(age, 14, 24);
                    add(c, eye, class_2398.field_29642,
                            f.at.method_1031(Math.cos(a) * 0.7 * f.sx(), y, Math.sin(a) * 0.7 * f.sx()),
                            new class_243(0, 0.02, 0));
                    used++;
                }
            }
            case 4 -> {
                // Lasso: wisps rising off the body as it dissolves.
                if (age >= 18 && age < 36 && budget - used > 0) {
                    // Random points inside a box around the body centre, as wide as the creature
                    // and 0.8 of its height.
                    class_243 at = ctr.method_1031((r.nextDouble() - 0.5) * f.w, (r.nextDouble() - 0.5) * f.h * 0.8,
                            (r.nextDouble() - 0.5) * f.w);
                    add(c, eye, class_2398.field_23114, at, new class_243(0, 0.04, 0));
                    used++;
                }
            }
            case 5 -> {
                // Freeze: frost falling, then an ice burst and sparks at the shatter.
                if (age < 14 && (int) age % 2 == 0 && budget - used > 0) {
                    add(c, eye, class_2398.field_28013,
                            ctr.method_1031((r.nextDouble() - 0.5) * f.w * 1.4, (r.nextDouble() - 0.5) * f.h,
                                    (r.nextDouble() - 0.5) * f.w * 1.4),
                            new class_243(0, -0.01, 0));
                    used++;
                }
                if ((int) age == 22) {
                    class_2394 ice = new class_2388(class_2398.field_11217,
                            class_2246.field_10295.method_9564());
                    // The shatter burst may use up to twice the remaining budget, so the returned
                    // count can push the shared budget below zero and leave later entries with no
                    // particles this tick.
                    for (int i = 0; i < 24 && used < budget * 2; i++) {
                        class_243 v = new class_243(r.nextGaussian() * 0.15, 0.1 + r.nextDouble() * 0.2,
                                r.nextGaussian() * 0.15);
                        // Each shard starts two velocity lengths out from the centre and keeps
                        // moving along that velocity, so the burst looks like it comes from a
                        // shell around the body.
                        add(c, eye, ice, ctr.method_1019(v.method_1021(2.0)), v);
                        used++;
                    }
                }
                if (age >= 22 && age < 30 && budget - used > 0) {
                    add(c, eye, class_2398.field_29642,
                            ctr.method_1031(0, 0.4, 0).method_1031(r.nextGaussian() * 0.25, r.nextGaussian() * 0.2,
                                    r.nextGaussian() * 0.25),
                            class_243.field_1353);
                    used++;
                }
            }
            default -> {
            }
        }
        // Web: string particles drifting from the cocoon toward the hunter.
        if (f.web && age >= 34 && age < 56 && (int) age % 2 == 0 && budget - used > 0) {
            // Web motes spawn on even ticks from 34 to 54. The phase reaches 1 after 20 ticks, and
            // (age * 3) % 8 picks the spiral offset, so successive motes trace different spirals.
            double ph = Math.min(1.0, (age - 34.0) / 20.0);
            class_243 from = bundle(f, 36.0);
            add(c, eye, STRING_FX,
                    mote(from, home(c, f, 0, from), (int) (age * 3) % 8, ph), class_243.field_1353);
            used++;
        }
        return used;
    }

    // ---- Capture sounds -------------------------------------------------------

    private static int sounds(class_310 c, Fx f, int age) {
        // Each style fills matching tables: cue tick, sound id string, fallback sound, volume and
        // pitch, and whether the cue plays at the hunter. All five tables are indexed by cue
        // position, which is also the bit used in fired.
        int[] at;
        String[][] ids;
        class_3414[] fb;
        float[][] vp; // {volume, pitch}
        boolean[] home; // true = plays at the hunter
        switch (f.style) {
            case 1 -> { // chains
                at = new int[]{0, 8, 15, 24, 44};
                ids = new String[][]{{"dark_sword_unfold"}, {"magic_sword_parry_02"}, {"object_impact_thud"},
                        {"spell_misc_02"}, {"elemental_bow_holy_shoot_impact_01"}};
                fb = new class_3414[]{class_3417.field_24063, class_3417.field_24062,
                        class_3417.field_24065, class_3417.field_14858,
                        class_3417.field_14627};
                vp = new float[][]{{1f, 0.8f}, {0.6f, 1.1f}, {0.9f, 0.7f}, {0.7f, 1.3f}, {0.8f, 1.2f}};
                home = new boolean[]{false, false, false, false, true};
            }
            case 2 -> { // net
                at = new int[]{0, 6, 14, 30, 44};
                ids = new String[][]{{"swing_woosh"}, {"object_impact_thud"}, {"magic_sword_block_01"},
                        {"elemental_bow_wind_shoot_flyby_02"}, {"swing_small"}};
                fb = new class_3414[]{class_3417.field_14596, class_3417.field_15048,
                        class_3417.field_15226, class_3417.field_15093,
                        class_3417.field_15197};
                vp = new float[][]{{0.9f, 1f}, {0.5f, 1.2f}, {0.9f, 0.8f}, {0.8f, 1f}, {0.6f, 1.2f}};
                home = new boolean[]{false, false, false, true, true};
            }
            case 3 -> { // runes
                at = new int[]{0, 14, 24, 28, 44};
                ids = new String[][]{{"magic_shamanic_nordic_22"}, {"magic_sword_spell_02"}, {"magic_sword_parry_02"},
                        {"magic_sword_whoosh_03"}, {"magic_sword_whoosh_05"}};
                fb = new class_3414[]{class_3417.field_23116, class_3417.field_15119,
                        class_3417.field_26980, class_3417.field_17481,
                        class_3417.field_17482};
                vp = new float[][]{{0.8f, 1.1f}, {0.9f, 1f}, {0.9f, 1.3f}, {0.8f, 1f}, {0.7f, 1.2f}};
                home = new boolean[]{false, false, false, false, true};
            }
            case 4 -> { // lasso
                at = new int[]{0, 5, 10, 14, 18, 40};
                ids = new String[][]{{"swing_omen_one"}, {"magic_sword_block_02"}, {"dark_sword_attack_with_blood_01"},
                        {"dark_sword_attack_with_blood_02"}, {"dark_activation_distorted"}, {"spell_misc_02"}};
                fb = new class_3414[]{class_3417.field_14596, class_3417.field_15062,
                        class_3417.field_14625, class_3417.field_14625,
                        class_3417.field_23060, class_3417.field_17482};
                vp = new float[][]{{0.9f, 1f}, {0.8f, 1f}, {0.4f, 1f}, {0.4f, 0.9f}, {0.8f, 1f}, {0.9f, 1f}};
                home = new boolean[]{false, false, false, false, false, true};
            }
            case 5 -> { // ice
                at = new int[]{0, 8, 18, 22, 26, 44};
                ids = new String[][]{{"elemental_sword_ice_attack_02"}, {"elemental_sword_ice_attack_03"},
                        {"magic_sword_breaks"}, {"elemental_bow_ice_shoot_impact_03"}, {"elemental_bow_recharge"},
                        {"swing_small"}};
                fb = new class_3414[]{class_3417.field_14843, class_3417.field_27853,
                        class_3417.field_14583, class_3417.field_15081,
                        class_3417.field_14709, class_3417.field_15197};
                vp = new float[][]{{0.9f, 1.3f}, {0.6f, 1f}, {0.8f, 1.2f}, {1f, 1f}, {0.4f, 1.6f}, {0.6f, 1.2f}};
                home = new boolean[]{false, false, false, false, false, true};
            }
            default -> {
                return 0;
            }
        }
        // Each cue is handled at most once, through its bit in fired. One first seen more than
        // three ticks late is marked but stays silent; an entry first ticking at age 20 under
        // chains skips cues 0, 8 and 15 and still plays 24 and 44.
        int played = 0;
        for (int i = 0; i < at.length; i++) {
            if (age < at[i] || (f.fired & (1L << i)) != 0) {
                continue;
            }
            f.fired |= 1L << i;
            if (age > at[i] + 3) {
                continue;
            }
            // Cues marked home play at the hunter's point, with partial tick 0; the rest play at
            // the creature's centre.
            class_243 where = home[i] ? home(c, f, 0, center(f)) : center(f);
            // The id string and the fallback sound both go to HunterRainClient.play, which decides
            // which one is heard.
            HunterRainClient.play(c, where, ids[i][0], fb[i], vp[i][0], vp[i][1]);
            played++;
        }
        // The count of sounds played is charged against the particle budget in tick.
        return played;
    }

    // ---- Render: shared struggle, style-specific capture geo -----------------

    private static void render(WorldRenderContext context) {
        class_310 c = class_310.method_1551();
        // Skips the pass with no world, no entries, or a context missing its matrix stack or its
        // consumers.
        if (c.field_1687 == null || FX.isEmpty() || context.matrixStack() == null || context.consumers() == null) {
            return;
        }
        class_243 cam = context.camera().method_19326();
        float delta = context.tickDelta();
        drawn = 0;
        for (Fx f : FX) {
            // Unlike tick, the range test uses the render camera position and the capture point.
            if (f.at.method_1025(cam) > RANGE * RANGE) {
                continue;
            }
            double age = age(c, f, delta);
            // Entries whose start is still ahead or whose length has run out are skipped, though
            // tick may still hold them.
            if (age < 0 || age > f.len()) {
                continue;
            }
            try {
                draw(c, context, f, age, delta, cam);
                drawn++;
            } catch (RuntimeException | LinkageError e) {
                LoggerFactory.getLogger("Grimwake Hunter Subdue").warn("capture animation", e);
                f.fired = -1L;
            }
        }
    }

    /**
     * Draws one entry: the style's props first, then the cocoon if webbed, then the puppet last.
     * The light value is sampled at the block holding the body centre.
     */
    private static void draw(class_310 c, WorldRenderContext ctx, Fx f, double age,
                             float delta, class_243 cam) {
        class_4587 m = ctx.matrixStack();
        class_4597 vcp = ctx.consumers();
        int light = class_761.method_23794(c.field_1687, class_2338.method_49638(center(f)));
        int fx = Performance.effects();

        switch (f.style) {
            case 1 -> { // chains bind and fade; orb and card fly home
                // Chains fade out from 26 to 32; the animation clock is age / 20 capped at 32
                // ticks, so it holds on its final pose while fading.
                float a = (float) (1.0 - seg(age, 26, 32));
                if (a > 0.02f) {
                    geo(m, cam, f.at, f.sx(), f.sy(), CHAINS, "bind",
                            Math.min(age, 32) / 20.0, vcp, light, 0xFF7FE6FF, a, f.key);
                }
                // Webbed captures skip the orb and card; the cocoon's silk motes stand in for
                // them.
                if (age >= 22 && !f.web) {
                    orb(c, ctx, f, age, delta, cam);
                }
                if (age >= 27 && !f.web) {
                    card(c, ctx, f, age, delta, cam);
                }
            }
            case 2 -> { // net drops, lifts and is drawn home
                // The net and the puppet share netSpot and netScale, so the creature stays inside
                // the net as both lift and shrink.
                class_243 at = netSpot(c, f, age, delta);
                float s = netScale(age);
                // With webbing the net vanishes at 32, as the cocoon takes over.
                if (s > 0.03f && (!f.web || age < 32)) {
                    geo(m, cam, at, f.sx() * s, f.sy() * s, NET, "drop",
                            Math.min(age, 20) / 20.0, vcp, light, 0xFFFFC266, 1f, f.key);
                }
                // The drawstring shows from 16 to 43 and goes from slack to taut over 16..20.
                if (age >= 16 && age < 43 && !f.web) {
                    // Drawstring rope: from the top of the net to the hunter.
                    rope(c, ctx, f, at.method_1031(0, f.h * s * 0.9, 0), home(c, f, delta, center(f)),
                            age, delta, cam, AMBER, ROPE_DARK, seg(age, 16, 20));
                }
            }
            case 3 -> { // rune circle spins up the body, then seals
                // The ring sits on the ground until 14, then eases up to the top of the body by
                // 24; it grows in over the first four ticks.
                double y = age < 14 ? 0.03 : f.h * ease(seg(age, 14, 24)) + 0.03;
                float grow = (float) ease(seg(age, 0, 4));
                // The spin animation runs until 24, then seal starts from zero seconds; the ring
                // is gone from 28, as the card opens at 27.
                if (age < 28 && grow > 0.02f) {
                    geo(m, cam, f.at.method_1031(0, y, 0), f.sx() * grow * 1.05f, 1f, RUNES,
                            age < 24 ? "spin" : "seal",
                            age < 24 ? age / 20.0 : (age - 24) / 20.0, vcp, 0xF000F0, 0xFFFFD27A, 1f, f.key);
                }
                if (age >= 27 && !f.web) {
                    card(c, ctx, f, age, delta, cam);
                }
            }
            // The lasso draws its own loop, rope, motes and journal.
            case 4 -> lasso(c, ctx, f, age, delta, cam);
            case 5 -> {
                // Shards stop at 30, when their fly-out finishes; the trophy pops out from 22.
                if (age < 30) {
                    shards(c, ctx, f, age, fx);
                }
                if (age >= 22 && !f.web) {
                    trophyFlight(c, ctx, f, age, delta, cam);
                }
            }
            default -> {
            }
        }
        // The cocoon comes after the style props, and the puppet is drawn last so its tint state
        // is set just before use.
        if (f.web) {
            cocoon(c, ctx, f, age, delta, cam, light, fx);
        }
        if (f.puppet != null) {
            puppet(c, ctx, f, age, delta, cam, light);
        }
    }

    /** Draws a geo animation at a world position. */
    private static void geo(class_4587 m, class_243 cam, class_243 at, float sx, float sy, class_2960 id,
                            String anim, double seconds, class_4597 vcp, int light,
                            int tint, float alpha, long key) {
        // Moves to the camera-relative position and scales width and depth by sx and height by sy,
        // so the geo fits the creature; the push and pop keep the shared stack balanced.
        m.method_22903();
        m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
        m.method_22905(sx, sy, sx);
        GwGeoFx.draw(id, anim, seconds, m, vcp, light, class_1799.field_8037, tint, alpha, key);
        m.method_22909();
    }

    // ---- Puppet ----------------------------------------------------------------

    /** Wraps the consumers to tint the puppet and force its overlay. */
    private static final class Tint implements class_4597 {
        /**
         * The wrapped consumers; puppet sets this, together with the tint and overlay, right
         * before each puppet render.
         */
        class_4597 base;
        float r = 1f;
        float g = 1f;
        float b = 1f;
        int overlay = -1;

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_4588 d = base.getBuffer(layer);
            // When the tint is neutral and no overlay is forced, the buffer is returned untouched,
            // avoiding a wrapper per layer.
            return r == 1f && g == 1f && b == 1f && overlay < 0 ? d : new Tinted(d, r, g, b, overlay);
        }
    }

    /**
     * Buffer wrapper that multiplies colours by r, g and b and, when ov is zero or more, writes ov
     * in place of the model's overlay; other vertex data passes straight through.
     */
    private static final class Tinted implements class_4588 {
        private final class_4588 d;
        private final float r;
        private final float g;
        private final float b;
        private final int ov;

        Tinted(class_4588 d, float r, float g, float b, int overlay) {
            this.d = d;
            this.r = r;
            this.g = g;
            this.b = b;
            this.ov = overlay;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            d.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Integer channels are scaled and truncated, so a factor of 0.45 turns 255 into 114.
            d.method_1336((int) (red * r), (int) (green * g), (int) (blue * b), alpha);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            d.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            // A packed overlay, when set, replaces the model's own.
            if (ov >= 0) {
                // The packed overlay is split into its low and high 16 bits, the same two values
                // the caller would pass.
                d.method_22917(ov & 65535, ov >> 16 & 65535);
            } else {
                d.method_22917(u, v);
            }
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            d.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            d.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            d.method_1344();
        }

        @Override
        public void method_22901(int red, int green, int blue, int alpha) {
            // The default colour path is tinted as well, so models that set it are tinted the same
            // way.
            d.method_22901((int) (red * r), (int) (green * g), (int) (blue * b), alpha);
        }

        @Override
        public void method_35666() {
            d.method_35666();
        }

        @Override
        public void method_23919(float x, float y, float z, float red, float green, float blue, float alpha,
                                 float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The bulk vertex path applies the same tint and overlay, so models that use it match
            // those that build vertices step by step.
            d.method_23919(x, y, z, red * r, green * g, blue * b, alpha, u, v, ov >= 0 ? ov : overlay, light,
                    nx, ny, nz);
        }
    }

    /**
     * One shared instance, reset before every puppet render; safe only because rendering happens
     * on a single thread, one puppet at a time.
     */
    private static final Tint TINT = new Tint();

    /**
     * Works out per-style scale (kx, ky), vertical offset, tint and overlay from the age, returns
     * early once the creature is hidden, then adds struggle jitter and tilt and renders the puppet
     * through the shared Tint.
     */
    private static void puppet(class_310 c, WorldRenderContext ctx, Fx f, double age,
                               float delta, class_243 cam, int light) {
        class_1309 p = f.puppet;
        double s = struggle(f, age);
        double t = age;
        // Per style: how the body is treated over time (capture beat -> result).
        float kx = 1f;
        float ky = 1f;
        float dy = 0f;
        float r = 1f;
        float g = 1f;
        float b = 1f;
        int overlay = -1; // -1: keep the model's own overlay
        class_243 at = f.at;
        switch (f.style) {
            case 1 -> { // chains: pulled down and squashed, shrinking away, drained to soul blue
                // The pull runs 15..24 and the shrink 24..30. At t = 19.5 the pull is ease(0.5) =
                // 0.5, giving dy = -0.225 * h and ky = 0.8.
                double pull = ease(seg(t, 15, 24));
                double shrink = ease(seg(t, 24, 30));
                dy = (float) (-f.h * 0.45 * pull);
                ky = (float) (1.0 - 0.4 * pull);
                kx = (float) 1.0;
                float k = (float) (1.0 - shrink);
                kx *= k;
                ky *= k;
                // As the shrink grows, the sink blends into a rise of 0.3 * h, so the body lifts
                // toward the orb as it vanishes.
                dy = dy * (1f - (float) shrink) + (float) (f.h * 0.3 * shrink);
                if (t >= 20) {
                    float soul = (float) seg(t, 20, 28);
                    r = 1f - 0.55f * soul;
                    g = 1f - 0.1f * soul;
                    b = 1f;
                    // The overlay's first argument climbs from 0 to 9 as the soul tint runs from
                    // 20 to 28.
                    overlay = class_4608.method_23625((int) (soul * 9.0f), 10);
                }
            }
            case 2 -> { // net: cinched and shrunk with the net
                float cinch = (float) ease(seg(t, 14, 20));
                kx = 1f - 0.38f * cinch;
                ky = 1f - 0.15f * cinch; // flattened
                // The same netScale that sizes the net multiplies the cinch, so at age 25 a fully
                // cinched body has width 0.62 * 0.775.
                float s2 = netScale(t);
                kx *= s2;
                ky *= s2;
                // Follows the net as it lifts and flies, so the offset from the capture point is
                // replaced by the net's spot.
                at = netSpot(c, f, t, delta);
                dy = 0f;
            }
            case 3 -> { // runes: gold-lit, then folded flat
                double gold = seg(t, 14, 24);
                r = 1f;
                g = (float) (1.0 - 0.18 * gold);
                b = (float) (1.0 - 0.62 * gold);
                // The overlay ramps with the gold tint and jumps by 8 between 24 and 25.5, giving
                // a flash as the circle seals.
                overlay = class_4608.method_23625((int) (gold * 7.0 + (t >= 24 && t < 25.5 ? 8 : 0)), 10);
                double fold = ease(seg(t, 27, 30)); // squashed flat as the circle seals
                kx = (float) (1.0 - fold);
                // Once the fold is almost complete the body is skipped, rather than drawn with
                // zero width.
                if (fold >= 0.99) {
                    return;
                }
            }
            case 4 -> { // lasso: shrinks and pales as it dissolves
                double dis = ease(seg(t, 18, 30));
                kx = ky = (float) (1.0 - dis);
                r = (float) (1.0 - 0.5 * dis);
                g = (float) (1.0 - 0.1 * dis);
                // No overlay is forced until the dissolve starts; after that its first argument
                // rises to 12.
                overlay = dis > 0 ? class_4608.method_23625((int) (dis * 12.0), 10) : -1;
                if (dis >= 0.99) {
                    return;
                }
            }
            case 5 -> { // ice: frozen in place, tinted icy, gone by 22
                if (t >= 22) {
                    return;
                }
                double ice = seg(t, 0, 12);
                r = (float) (1.0 - 0.38 * ice);
                g = (float) (1.0 - 0.14 * ice);
                b = 1f;
                // The frost overlay ramps over 0..12 and adds 6 between 14 and 15.5 for a flash
                // before the shatter at 22.
                overlay = class_4608.method_23625((int) (ice * 6.0 + (t >= 14 && t < 15.5 ? 6 : 0)), 10);
            }
            default -> {
            }
        }
        // A webbed capture hides the body from 27, inside the finished cocoon.
        if (f.web && t >= 27) {
            return; // hidden inside the cocoon
        }
        if (t >= 30 && f.style != 2) {
            return; // styles 1/3/4/5 end with the token path; style 2 keeps the creature in the net until 43
        }
        if (f.style == 2 && t >= 43) {
            return;
        }
        // The body is skipped when its centre is within NEAR of the camera.
        if (at.method_1031(0, f.h * 0.5, 0).method_1025(cam) < NEAR * NEAR) {
            return;
        }

        Random rnd = f.rand;
        // Jitter scaled by the remaining fight.
        double amp = s * 0.07 * Math.max(0.8, f.w / 0.6);
        // Jitter amplitude is s * 0.07 * max(0.8, w / 0.6): 0.07 for a 0.6-wide creature at full
        // fight. Two sine frequencies mix, and phases depend on the id, so nearby captures move
        // out of step.
        double jx = Math.sin(t * 7.3 + f.id) * amp + Math.sin(t * 13.1) * amp * 0.4;
        double jz = Math.cos(t * 6.1 + f.id * 0.7) * amp;
        float jyaw = (float) (Math.sin(t * 5.2) * 9.0 * s);
        float tilt = (float) (Math.sin(t * 4.4 + 1.0) * 7.0 * s);
        // During the lasso fight the body also lurches horizontally away from the hunter, by up to
        // 0.12 in a pulsing rhythm, and rocks harder.
        if (f.style == 4 && t >= 5 && t < 18) {
            var hunter = f.hunter >= 0 ? c.field_1687.method_8469(f.hunter) : null;
            if (hunter != null) {
                // Pulls away from the hunter against the loop.
                class_243 away = f.at.method_1020(hunter.method_19538()).method_18805(1, 0, 1);
                // Skips the pull when the hunter stands almost exactly above or on the creature,
                // where the direction would not normalise.
                if (away.method_1027() > 1.0e-4) {
                    away = away.method_1029().method_1021(0.12 * Math.abs(Math.sin(t * 0.9)));
                    jx += away.field_1352;
                    jz += away.field_1350;
                }
            }
            tilt += (float) (10.0 * Math.sin(t * 1.7));
        }
        // These angle and state writes land on the puppet itself; for a borrowed puppet they
        // overwrite the live entity's values every frame.
        float bodyYaw = f.body + jyaw;
        p.field_6220 = bodyYaw;
        p.field_6283 = bodyYaw;
        p.field_6259 = f.yaw + jyaw * 1.4f;
        p.field_6241 = f.yaw + jyaw * 1.4f;
        p.method_36456(f.yaw);
        p.field_5982 = f.yaw;
        // field_6235 is 6 while redFlash holds and 0 otherwise.
        p.field_6235 = redFlash(f, t) ? 6 : 0;
        p.field_6213 = 0;

        class_4587 m = ctx.matrixStack();
        m.method_22903();
        m.method_22904(at.field_1352 - cam.field_1352 + jx, at.field_1351 - cam.field_1351 + dy,
                at.field_1350 - cam.field_1350 + jz);
        // Tilt is applied about the feet; the scale is applied about mid-height (translate up,
        // scale, translate back), so squashing keeps the body's centre in place.
        m.method_22907(class_7833.field_40714.rotationDegrees(tilt * 0.6f));
        m.method_22907(class_7833.field_40718.rotationDegrees(tilt * 0.4f));
        float mid = f.h * 0.5f;
        m.method_46416(0f, mid, 0f);
        // Rotating by -body, scaling x and rotating back makes the fold squash along the body's
        // own sideways axis, whatever way it faces.
        if (f.style == 3) {
            // Flatten across the body's facing, whatever its yaw.
            m.method_22907(class_7833.field_40716.rotationDegrees(-f.body));
            m.method_22905(Math.max(0.001f, kx), ky, 1f);
            m.method_22907(class_7833.field_40716.rotationDegrees(f.body));
        } else {
            m.method_22905(Math.max(0.001f, kx), Math.max(0.001f, ky), Math.max(0.001f, kx));
        }
        m.method_46416(0f, -mid, 0f);
        // Configures the shared Tint for this draw only.
        TINT.base = ctx.consumers();
        TINT.r = r;
        TINT.g = g;
        TINT.b = b;
        TINT.overlay = overlay;
        class_898 d = c.method_1561();
        boolean shadows = true;
        try {
            // Shadows are turned off for the puppet and set back to true in finally, even if
            // rendering throws; the exception then reaches render's catch.
            d.method_3948(false);
            // Runes from 14 and ice from 6 render with the fixed 0xF000F0 light instead of the
            // sampled value.
            d.method_3954(p, 0, 0, 0, f.yaw, delta, m, TINT,
                    (f.style == 3 && t >= 14) || (f.style == 5 && t >= 6) ? 0xF000F0 : light);
        } finally {
            d.method_3948(shadows);
            m.method_22909();
        }
    }

    // ---- Style props ---------------------------------------------------------

    /** The chains' soul orb: forms at the creature, then flies to the hunter. */
    private static void orb(class_310 c, WorldRenderContext ctx, Fx f, double age,
                            float delta, class_243 cam) {
        // The orb holds at 0.3 of the height until 30, then takes the flight path to the hunter
        // over 30..44.
        class_243 from = f.at.method_1031(0, f.h * 0.3, 0);
        class_243 at = age < 30 ? from : flight(from, home(c, f, delta, center(f)), seg(age, 30, 44));
        if (at.method_1025(cam) < NEAR * NEAR) {
            return;
        }
        // Base size is 0.45 times the width capped at 1.2, but at least 0.25; it grows in over
        // 22..28 and then shrinks to 45% along the flight.
        float size = (float) (Math.max(0.25, Math.min(f.w, 1.2) * 0.45) * (age < 28 ? ease(seg(age, 22, 28))
                : 1.0 - 0.55 * seg(age, 30, 44)));
        float pulse = 1f + 0.08f * (float) Math.sin(age * 1.3);
        // From 27 the orb shrinks to 70%, drops its dark base and white core and dims to alpha
        // 110, as the card opens over it.
        boolean silver = age >= 27;
        if (silver) {
            size *= 0.7f; // shrinks into the token
        }
        glowDisc(ctx, at.method_1020(cam), size * pulse, SOUL,
                silver ? -1 : SOUL_DARK, silver ? 110 : 220);
        if (!silver) {
            glowDisc(ctx, at.method_1020(cam), size * 0.45f, WHITE, -1, 240);
        }
    }

    /** Where the net sits: on the creature, lifting into the air, then away to the hunter. */
    private static class_243 netSpot(class_310 c, Fx f, double age, float delta) {
        // The net lifts 0.5 over 20..30, then eases to a point 0.3 of the creature's height below
        // the hunter's hold point over 30..44.
        class_243 lift = f.at.method_1031(0, 0.5 * ease(seg(age, 20, 30)), 0);
        if (age < 30 || f.web) {
            return lift; // a webbed capture keeps the net in place
        }
        class_243 home = home(c, f, delta, center(f)).method_1031(0, -f.h * 0.3, 0);
        return lift.method_35590(home, ease(seg(age, 30, 44)));
    }

    private static float netScale(double age) {
        // Shrinks by 45% during the lift and another 45% in flight: age 25 gives 1 - 0.45 * 0.5 =
        // 0.775, and from 44 on it stays at 0.1.
        return (float) (1.0 - 0.45 * ease(seg(age, 20, 30)) - 0.45 * ease(seg(age, 30, 44)));
    }

    /** A spinning framed card (chains / runes) that flies to the hunter. */
    private static void card(class_310 c, WorldRenderContext ctx, Fx f, double age,
                             float delta, class_243 cam) {
        // Chains use soul colours and start low, at 0.3 of the height; runes use gold and start at
        // the centre. Runes also show the trophy item.
        boolean chains = f.style == 1;
        int edge = chains ? SOUL : GOLD;
        int fill = chains ? SOUL_DARK : GOLD_DARK;
        class_243 from = chains ? f.at.method_1031(0, f.h * 0.3, 0) : center(f);
        class_243 at = age < 30 ? from : flight(from, home(c, f, delta, from), seg(age, 30, 44));
        if (at.method_1025(cam) < NEAR * NEAR) {
            return;
        }
        // Width opens over 27..30; both sizes shrink to half over the flight, 30..44.
        float open = (float) ease(seg(age, 27, 30));
        float shrink = 1f - 0.5f * (float) seg(age, 30, 44);
        float w = 0.36f * open * shrink;
        float h = 0.5f * shrink;
        // After 30 the card spins 26 degrees per tick. The camera-facing x axis is scaled by
        // cos(spin), so the flat billboard narrows to nothing when edge-on and looks like it
        // turns.
        float spin = age >= 30 ? (float) ((age - 30) * 26.0) : 0f;
        class_243 rel = at.method_1020(cam);
        Quaternionf rot = ctx.camera().method_23767();
        Vector3f x = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f y = new Vector3f(0, 1, 0).rotate(rot);
        float cs = (float) Math.cos(Math.toRadians(spin));
        x.mul(cs);
        Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
        // Dark fill, then bright frames; a billboard that yaws with `spin`.
        rect(ctx.consumers().getBuffer(class_1921.method_49042()), mat, rel, x, y,
                w, h, fill, 230);
        // The dark fill is drawn first in its own layer, then an outer and an inner frame in the
        // bright layer.
        class_4588 light = ctx.consumers().getBuffer(class_1921.method_23593());
        frame(light, mat, rel, x, y, w, h, 0.03f, edge, 230);
        frame(light, mat, rel, x, y, w * 0.82f, h * 0.86f, 0.012f, edge, 170);
        if (chains) {
            // d and e are the card axes turned 45 degrees; two small offset diamond frames, one
            // white and one in the edge colour, form a linked-chain mark.
            Vector3f d = new Vector3f(y).mul(0.7071f).sub(new Vector3f(x).mul(0.7071f));
            Vector3f e = new Vector3f(x).mul(0.7071f).add(new Vector3f(y).mul(0.7071f));
            class_243 step = new class_243(d.x, d.y, d.z).method_1021(h * 0.17);
            frame(light, mat, rel.method_1020(step), e, d, w * 0.3f, h * 0.3f, 0.016f * shrink, WHITE, 235);
            frame(light, mat, rel.method_1019(step), e, d, w * 0.3f, h * 0.3f, 0.016f * shrink, edge, 235);
        }
        // The trophy item spins with the card.
        if (!chains && Math.abs(cs) * open > 0.1f) {
            // The item is drawn only when the card is not nearly edge-on or closed (|cos| times
            // open above 0.1), since it cannot be squashed the same way.
            class_4587 m = ctx.matrixStack();
            m.method_22903();
            m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            m.method_22907(rot);
            m.method_22907(class_7833.field_40716.rotationDegrees(spin));
            float s = 0.42f * shrink;
            // Depth is scaled to 0.2 of the width, so the item lies flat against the card.
            m.method_22905(s, s, s * 0.2f);
            c.method_1480().method_23178(f.trophy, class_811.field_4319, 0xF000F0,
                    class_4608.field_21444, m, ctx.consumers(), c.field_1687, f.id);
            m.method_22909();
        }
    }

    /** The lasso loop and rope, then soul motes into the hunter's journal. */
    private static void lasso(class_310 c, WorldRenderContext ctx, Fx f, double age,
                              float delta, class_243 cam) {
        var hunter = f.hunter >= 0 ? c.field_1687.method_8469(f.hunter) : null;
        // The hand point is 0.45 along the hunter's look direction from its hold point; with no
        // hunter the loop comes from two blocks above the creature's top.
        class_243 hand = hunter == null ? f.at.method_1031(0, f.h + 2.0f, 0)
                : hunter.method_30950(delta).method_1031(0, hunter.method_17682() * 0.62, 0)
                .method_1019(hunter.method_5828(delta).method_1021(0.45));
        class_243 neck = f.at.method_1031(0, f.h * 0.82, 0);
        // The loop travels out, settles around the neck, then tightens.
        double out = ease(seg(age, 0, 5));
        // Over 0..5 the loop travels from the hand to the neck while its radius falls from 1.6 to
        // 1.0 times the base; then it tightens to 0.75 by 9. At age 2.5 it is halfway there at 1.3
        // times.
        class_243 loopAt = hand.method_35590(neck, out);
        float rad = (float) (Math.max(0.2, f.w * 0.55) * (age < 5 ? 1.6 - 0.6 * out
                : 1.0 - 0.25 * seg(age, 5, 9)));
        // The ring fades out over 24..30; the rope stays until 26, slack (taut 0.2) while the loop
        // flies and taut from 5.
        if (age < 30) {
            ring(ctx, loopAt.method_1020(cam), rad, SOUL, SOUL_DARK,
                    (int) (230 * (1.0 - seg(age, 24, 30))));
            if (age < 26) {
                rope(c, ctx, f, loopAt, hand, age, delta, cam, SOUL, SOUL_DARK,
                        age < 5 ? 0.2 : 1.0);
            }
        }
        // Soul motes streaming from the creature to the journal.
        if (!f.web && age >= 18 && age < 40) {
            class_243 journal = journalSpot(c, f, delta, hand);
            var buf = ctx.consumers().getBuffer(class_1921.method_23593());
            Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
            // Mote count follows the effects level: 14, 8 or 4.
            int motes = Performance.effects() >= 2 ? 14 : (Performance.effects() == 1 ? 8 : 4);
            for (int i = 0; i < motes; i++) {
                // Each mote launches 1.1 ticks after the one before and takes 12 ticks to arrive;
                // mote 3 launches at 21.3 and arrives at 33.3. Motes before launch or after
                // arrival are skipped.
                double ph = (age - 18 - i * 1.1) / 12.0; // 0 launch -> 1 arrived
                if (ph < 0 || ph > 1) {
                    continue;
                }
                // Start points are spread over the body by fixed sines and cosines of the mote
                // index, so each mote keeps the same origin from frame to frame.
                class_243 src = center(f).method_1031(Math.sin(i * 2.3) * f.w * 0.4, Math.cos(i * 1.7) * f.h * 0.35,
                        Math.cos(i * 2.9) * f.w * 0.4);
                // The motes arc up to 0.5 at mid-flight and fade to half alpha by arrival.
                class_243 p = src.method_35590(journal, ease(ph)).method_1031(0, 0.5 * Math.sin(Math.PI * ph), 0);
                if (p.method_1025(cam) < NEAR * NEAR) {
                    continue;
                }
                star(buf, mat, p.method_1020(cam), ctx, 0.09f, SOUL, (int) (230 * (1.0 - ph * 0.5)));
            }
        }
        // The journal beside the hunter opens, takes the catch and closes.
        if (!f.web && age >= 30 && age < 44) {
            class_243 journal = journalSpot(c, f, delta, hand);
            // The journal is skipped when the camera is nearly inside it, a tighter limit than
            // NEAR.
            if (journal.method_1025(cam) < 0.35 * 0.35) {
                return;
            }
            // The book opens over 30..33, shrinks by a quarter as it closes over 40..41, and fades
            // out over 41..44.
            float open = (float) ease(seg(age, 30, 33));
            float close = (float) seg(age, 40, 41);
            float fade = (float) (1.0 - seg(age, 41, 44));
            float s = 0.55f * open * fade * (1f - 0.25f * close);
            if (s <= 0.01f) {
                return;
            }
            class_4587 m = ctx.matrixStack();
            m.method_22903();
            class_243 rel = journal.method_1020(cam);
            m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
            if (hunter != null) {
                // Turned by the hunter's yaw so the book keeps facing it, then tipped back 20
                // degrees.
                m.method_22907(class_7833.field_40716.rotationDegrees(180f - hunter.method_5705(delta)));
            }
            m.method_22907(class_7833.field_40714.rotationDegrees(-20f));
            m.method_22905(s, s, s);
            c.method_1480().method_23178(new class_1799(class_1802.field_8674), class_811.field_4319,
                    0xF000F0, class_4608.field_21444, m, ctx.consumers(), c.field_1687, f.id);
            m.method_22909();
            // Closing flash at the shut cover.
            if (age >= 40 && age < 42) {
                // The flash reuses the camera-relative journal point, after the pop so no scaling
                // is left on the stack.
                class_4588 buf = ctx.consumers().getBuffer(class_1921.method_23593());
                star(buf, ctx.matrixStack().method_23760().method_23761(), rel, ctx, 0.35f, SOUL, 200);
            }
        }
    }

    /** Where the journal floats: in front of the hunter and to one side. */
    private static class_243 journalSpot(class_310 c, Fx f, float delta, class_243 hand) {
        // With no hunter, the journal sits at the given hand point.
        var hunter = f.hunter >= 0 ? c.field_1687.method_8469(f.hunter) : null;
        if (hunter == null) {
            return hand;
        }
        class_243 look = hunter.method_5828(delta);
        class_243 flat = new class_243(look.field_1352, 0, look.field_1350);
        // Looking straight up or down leaves no horizontal direction, so +z stands in to keep the
        // normalise well defined.
        flat = flat.method_1027() < 1.0e-4 ? new class_243(0, 0, 1) : flat.method_1029();
        // A horizontal vector perpendicular to the flat look; the journal sits 0.62 ahead, 0.32 to
        // this side and 0.55 of the hunter's height up.
        class_243 right = new class_243(-flat.field_1350, 0, flat.field_1352);
        return hunter.method_30950(delta).method_1031(0, hunter.method_17682() * 0.55, 0)
                .method_1019(flat.method_1021(0.62)).method_1019(right.method_1021(0.32));
    }

    /** Block states drawn as the ice shards. */
    private static final class_2680[] SHARD = {
            class_2246.field_10384.method_9564(), class_2246.field_10225.method_9564()};

    /**
     * Draws a ring of ice shards that grow up around the creature, then fly out and fall as it
     * shatters. The shard count follows the effects level: 10, 6 or 3.
     */
    private static void shards(class_310 c, WorldRenderContext ctx, Fx f, double age, int fx) {
        class_243 cam = ctx.camera().method_19326();
        class_4587 m = ctx.matrixStack();
        int n = fx >= 2 ? 10 : (fx == 1 ? 6 : 3);
        for (int j = 0; j < n; j++) {
            // Shards are evenly spaced around the ring, and the whole ring is turned by id * 0.37,
            // so different captures differ.
            double a = j * Math.PI * 2 / n + f.id * 0.37;
            // Each shard starts and finishes growing a little later than the one before: shard 0
            // over 0..10, shard 2 over 1.4..11.
            double grow = ease(seg(age, j * 0.7, 10 + j * 0.5));
            if (grow <= 0.01) {
                continue;
            }
            // Length varies through (7j) % 5 between 0.55 and 0.9 of the height; shard 1 gets 0.55
            // + 0.35 * 2 / 4 = 0.725.
            double len = f.h * (0.55 + 0.35 * ((j * 7) % 5) / 4.0) * grow;
            double rr = Math.max(0.25, f.w * 0.55);
            double fly = seg(age, 22, 30);
            class_243 base = f.at.method_1031(Math.cos(a) * rr, 0, Math.sin(a) * rr);
            // From 22 to 30 each shard flies 2.4 outward on a parabola; at the end its height
            // offset is 0.4 * len + 1.4 - 2.2, so it has fallen back below its start.
            if (fly > 0) {
                base = base.method_1031(Math.cos(a) * fly * 2.4, len * 0.4 + fly * 1.4 - fly * fly * 2.2,
                        Math.sin(a) * fly * 2.4);
            }
            if (base.method_1025(cam) < NEAR * NEAR) {
                continue;
            }
            // Thickness shrinks to zero by the end of the flight, so shards vanish rather than pop
            // out.
            float th = (float) (Math.max(0.1, f.w * 0.22) * (1.0 - fly));
            if (th < 0.01f) {
                continue;
            }
            m.method_22903();
            m.method_22904(base.field_1352 - cam.field_1352, base.field_1351 - cam.field_1351,
                    base.field_1350 - cam.field_1350);
            // The shard faces along its ring angle and leans 14 to 30 degrees; in flight,
            // alternate shards spin opposite ways.
            m.method_22907(class_7833.field_40716.rotationDegrees((float) -Math.toDegrees(a) + 90f));
            m.method_22907(class_7833.field_40718.rotationDegrees(14 + 8 * (j % 3) +
                    (float) (fly * 200.0 * (j % 2 == 0 ? 1 : -1))));
            m.method_22905(th, (float) len * (float) (1.0 - fly * 0.6), th);
            // The rendered block is one block wide; the -0.5 shift centres it on the base point
            // before the scale takes effect.
            m.method_22904(-0.5, 0, -0.5);
            // Shards alternate between the two SHARD block states.
            c.method_1541().method_3353(SHARD[j % 2], m, ctx.consumers(),
                    0xF000F0, class_4608.field_21444);
            m.method_22909();
        }
    }

    /** The ice style's trophy: it pops out of the freeze and flies to the hunter. */
    private static void trophyFlight(class_310 c, WorldRenderContext ctx, Fx f, double age,
                                     float delta, class_243 cam) {
        // The trophy rises 0.6 from the centre over 22..27, holds until 30, then takes the flight
        // path to the hunter.
        class_243 pop = center(f).method_1031(0, 0.6 * ease(seg(age, 22, 27)), 0);
        class_243 at = age < 30 ? pop : flight(pop, home(c, f, delta, pop), seg(age, 30, 44));
        if (at.method_1025(cam) < NEAR * NEAR) {
            return;
        }
        double t = seg(age, 22, 27);
        // Scale overshoots to 1.25 at 70% of the pop, settles to 1.0, then shrinks to 55% in
        // flight; at t = 0.35 it is 1.25 * ease(0.5) = 0.625.
        float s = (float) (t < 0.7 ? 1.25 * ease(t / 0.7) : 1.25 - 0.25 * ease((t - 0.7) / 0.3))
                * (float) (1.0 - 0.45 * seg(age, 30, 44));
        if (s < 0.02f) {
            return;
        }
        class_243 rel = at.method_1020(cam);
        // A gold glow sits behind the item, sized with it.
        glowDisc(ctx, rel, 0.42f * s, GOLD, GOLD_DARK, 140);
        class_4587 m = ctx.matrixStack();
        m.method_22903();
        m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
        // The item spins 14 degrees per tick about the vertical axis.
        m.method_22907(class_7833.field_40716.rotationDegrees((float) (age * 14.0)));
        m.method_22905(s * 0.7f, s * 0.7f, s * 0.7f);
        c.method_1480().method_23178(f.trophy, class_811.field_4319, 0xF000F0,
                class_4608.field_21444, m, ctx.consumers(), c.field_1687, f.id);
        m.method_22909();
    }

    // ---- Procedural auras ----------------------------------------------------

    /** A two-pass rope from a to b (wide dark base, thin bright core), sagging with slack. */
    private static void rope(class_310 c, WorldRenderContext ctx, Fx f, class_243 a, class_243 b,
                             double age, float delta, class_243 cam, int rgb, int dark, double taut) {
        Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
        // Twelve segments over thirteen points.
        int n = 12;
        // Sag runs from 0.66 when slack (taut 0) to 0.06 when taut (taut 1); the parabola 4t(1 -
        // t) puts exactly that drop at the midpoint.
        double sag = 0.6 * (1.0 - taut) + 0.06; // high slack -> sags more
        class_1921[] lays = {class_1921.method_49042(), class_1921.method_23593()};
        for (int pass = 0; pass < 2; pass++) {
            boolean back = pass == 0;
            class_4588 buf = ctx.consumers().getBuffer(lays[pass]);
            class_243 prev = null;
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                // Adds the sag to the straight line, so both ends stay fixed on a and b.
                class_243 p = a.method_35590(b, t).method_1031(0, -sag * 4.0 * t * (1.0 - t), 0);
                // Struggle tugs the rope.
                if (f.style == 4 && age >= 5 && age < 18) {
                    // While the lasso fight runs, the rope shivers up to 0.03, most in the middle
                    // and not at the ends.
                    p = p.method_1031(0, Math.sin(age * 9.0 + i) * 0.03 * Math.sin(Math.PI * t), 0);
                }
                // A segment is drawn only when both its ends lie beyond NEAR from the camera.
                if (prev != null && prev.method_1025(cam) > NEAR * NEAR
                        && p.method_1025(cam) > NEAR * NEAR) {
                    // The first pass draws a wide dark base and the second a thin bright core, in
                    // separate layers.
                    ribbon(buf, mat, prev.method_1020(cam), p.method_1020(cam), back ? 0.05f : 0.025f,
                            back ? dark : rgb, back ? 150 : 220);
                }
                prev = p;
            }
        }
    }

    private static void ribbon(class_4588 buf, Matrix4f m, class_243 a, class_243 b, float w, int rgb, int alpha) {
        // The side vector is the segment direction crossed with the camera-relative midpoint, so
        // the strip is widened across the line of sight and faces the viewer.
        class_243 dir = b.method_1020(a);
        class_243 side = dir.method_1036(a.method_1019(b).method_1021(0.5)).method_1029().method_1021(w);
        // A segment lined up with the view, or of zero length, gives a non-finite side after
        // normalising and is skipped.
        if (!Double.isFinite(side.field_1352)) {
            return;
        }
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int bl = rgb & 255;
        // Emits the four corners of one quad in order.
        for (class_243 v : new class_243[]{a.method_1020(side), b.method_1020(side), b.method_1019(side),
                a.method_1019(side)}) {
            buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                    .method_1336(r, g, bl, alpha).method_1344();
        }
    }

    /** A flat ring (two passes) at position relative to camera. */
    private static void ring(WorldRenderContext ctx, class_243 at, float r, int rgb, int dark, int alpha) {
        // Draws a flat annulus between radius r - w and r + w in the horizontal plane, with 24
        // segments, around a camera-relative point.
        Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
        for (int pass = 0; pass < 2; pass++) {
            boolean back = pass == 0;
            // A negative dark colour skips the wide back pass; otherwise it draws at half alpha
            // under the bright band.
            if (back && dark < 0) {
                continue;
            }
            var buf = ctx.consumers().getBuffer(back
                    ? class_1921.method_49042()
                    : class_1921.method_23593());
            float w = back ? 0.06f : 0.03f;
            int col = back ? dark : rgb;
            int n = 24;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n;
                double a1 = (i + 1) * Math.PI * 2 / n;
                float[][] q = {{(float) Math.cos(a0) * (r - w), 0, (float) Math.sin(a0) * (r - w)},
                        {(float) Math.cos(a1) * (r - w), 0, (float) Math.sin(a1) * (r - w)},
                        {(float) Math.cos(a1) * (r + w), 0, (float) Math.sin(a1) * (r + w)},
                        {(float) Math.cos(a0) * (r + w), 0, (float) Math.sin(a0) * (r + w)}};
                // Each quad goes out in both windings, so the ring shows from above and below.
                for (int wind = 0; wind < 2; wind++) { // double-sided so it's visible from any side
                    for (int k = 0; k < 4; k++) {
                        float[] p = q[wind == 0 ? k : 3 - k];
                        buf.method_22918(mat, (float) at.field_1352 + p[0], (float) at.field_1351 + p[1],
                                        (float) at.field_1350 + p[2])
                                .method_1336(col >> 16 & 255, col >> 8 & 255, col & 255, back ? alpha / 2 : alpha)
                                .method_1344();
                    }
                }
            }
        }
    }

    /** A soft camera-facing disc with a dark base and bright centre. */
    private static void glowDisc(WorldRenderContext ctx, class_243 at, float r, int rgb, int dark, int alpha) {
        // Builds the disc in the camera's own x and y axes, so it always faces the viewer.
        Quaternionf rot = ctx.camera().method_23767();
        Vector3f x = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f y = new Vector3f(0, 1, 0).rotate(rot);
        Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
        class_1921[] lays = {class_1921.method_49042(), class_1921.method_23593()};
        for (int pass = 0; pass < 2; pass++) {
            boolean back = pass == 0;
            if (back && dark < 0) {
                continue;
            }
            var buf = ctx.consumers().getBuffer(lays[pass]);
            int col = back ? dark : rgb;
            int n = 16;
            // The dark pass is 15% larger, leaving a dark rim around the bright pass.
            float rr = back ? r * 1.15f : r;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n;
                double a1 = (i + 1) * Math.PI * 2 / n;
                // Each wedge is a quad of the centre, two rim points and a mid-arc point, which
                // follows the circle more closely than a triangle would.
                float[][] q = {{0, 0}, {(float) Math.cos(a0) * rr, (float) Math.sin(a0) * rr},
                        {(float) Math.cos((a0 + a1) / 2) * rr, (float) Math.sin((a0 + a1) / 2) * rr},
                        {(float) Math.cos(a1) * rr, (float) Math.sin(a1) * rr}};
                // The centre vertex gets more alpha than the rim (alpha against alpha / 4 on the
                // bright pass), so the disc fades toward its edge.
                int[] al = {back ? alpha / 2 : alpha, back ? alpha / 3 : alpha / 4,
                        back ? alpha / 3 : alpha / 4, back ? alpha / 3 : alpha / 4};
                for (int wind = 0; wind < 2; wind++) {
                    for (int k = 0; k < 4; k++) {
                        int kk = wind == 0 ? k : 3 - k;
                        float[] p = q[kk];
                        buf.method_22918(mat, (float) at.field_1352 + x.x * p[0] + y.x * p[1],
                                        (float) at.field_1351 + x.y * p[0] + y.y * p[1],
                                        (float) at.field_1350 + x.z * p[0] + y.z * p[1])
                                .method_1336(col >> 16 & 255, col >> 8 & 255, col & 255, al[kk]).method_1344();
                    }
                }
            }
        }
    }

    /** Camera-facing four-point star (sparkle). */
    private static void star(class_4588 buf, Matrix4f m, class_243 at, WorldRenderContext ctx,
                             float size, int rgb, int alpha) {
        // Two crossed bars along the camera's x and y axes, each 2 * size long and 0.36 * size
        // thick.
        Quaternionf rot = ctx.camera().method_23767();
        Vector3f x = new Vector3f(1, 0, 0).rotate(rot);
        Vector3f y = new Vector3f(0, 1, 0).rotate(rot);
        for (int arm = 0; arm < 2; arm++) {
            Vector3f u = arm == 0 ? x : y;
            Vector3f v = arm == 0 ? y : x;
            float w = size * 0.18f;
            float[][] p = {{-size, -w}, {size, -w}, {size, w}, {-size, w}};
            // Both windings, so the star shows whichever side faces the camera.
            for (int wind = 0; wind < 2; wind++) {
                for (int k = 0; k < 4; k++) {
                    float[] q = p[wind == 0 ? k : 3 - k];
                    buf.method_22918(m, (float) at.field_1352 + u.x * q[0] + v.x * q[1],
                                    (float) at.field_1351 + u.y * q[0] + v.y * q[1],
                                    (float) at.field_1350 + u.z * q[0] + v.z * q[1])
                            .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
                }
            }
        }
    }

    /**
     * A double-sided rectangle spanning ±w and ±h along the given axes, around a camera-relative
     * centre.
     */
    private static void rect(class_4588 buf, Matrix4f m, class_243 at, Vector3f x, Vector3f y,
                             float w, float h, int rgb, int alpha) {
        float[][] p = {{-w, -h}, {w, -h}, {w, h}, {-w, h}};
        for (int wind = 0; wind < 2; wind++) {
            for (int k = 0; k < 4; k++) {
                float[] q = p[wind == 0 ? k : 3 - k];
                buf.method_22918(m, (float) at.field_1352 + x.x * q[0] + y.x * q[1],
                                (float) at.field_1351 + x.y * q[0] + y.y * q[1],
                                (float) at.field_1350 + x.z * q[0] + y.z * q[1])
                        .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
            }
        }
    }

    private static void frame(class_4588 buf, Matrix4f m, class_243 at, Vector3f x, Vector3f y,
                              float w, float h, float t, int rgb, int alpha) {
        // Four bars of thickness t along the inside of the ±w, ±h edges: top, bottom, left and
        // right, each double-sided.
        float[][][] bars = {{{-w, h - t}, {w, h - t}, {w, h}, {-w, h}},
                {{-w, -h}, {w, -h}, {w, -h + t}, {-w, -h + t}},
                {{-w, -h}, {-w + t, -h}, {-w + t, h}, {-w, h}},
                {{w - t, -h}, {w, -h}, {w, h}, {w - t, h}}};
        for (float[][] p : bars) {
            for (int wind = 0; wind < 2; wind++) {
                for (int k = 0; k < 4; k++) {
                    float[] q = p[wind == 0 ? k : 3 - k];
                    buf.method_22918(m, (float) at.field_1352 + x.x * q[0] + y.x * q[1],
                                    (float) at.field_1351 + x.y * q[0] + y.y * q[1],
                                    (float) at.field_1350 + x.z * q[0] + y.z * q[1])
                            .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
                }
            }
        }
    }

    // ---- Web cocoon: the creature is wrapped, then silk motes stream from the
    // cocoon to the hunter. -----------------------------------------------------

    /** Where the wrapped catch sits: rising above the creature as the wrap finishes. */
    private static class_243 bundle(Fx f, double age) {
        // The cocoon's centre rises from mid-height by up to 0.9 * sy, eased over 22..36; callers
        // pass 36 to get the final resting point.
        return f.at.method_1031(0, f.h * 0.5 + 0.9 * ease(seg(age, 22, 36)) * f.sy(), 0);
    }

    /** A strand mote spiralling along the flight path from the cocoon to the hunter. */
    private static class_243 mote(class_243 from, class_243 home, int i, double ph) {
        // A point on the flight path plus a spiral whose radius 0.35 * sin(pi * ph) is zero at
        // both ends, so motes leave the cocoon and reach the hunter exactly.
        class_243 q = flight(from, home, ph);
        // The index term (i * 2.4) offsets each mote's spiral angle, so streams of motes fan out.
        double a = i * 2.4 + ph * 9.0;
        double r = 0.35 * Math.sin(Math.PI * ph);
        return q.method_1031(Math.cos(a) * r, Math.sin(a * 1.3) * r * 0.7, Math.sin(a) * r);
    }

    private static void cocoon(class_310 c, WorldRenderContext ctx, Fx f, double age,
                               float delta, class_243 cam, int light, int fx) {
        class_4587 m = ctx.matrixStack();
        class_4597 vcp = ctx.consumers();

        // The cocoon geo stops at 35 and is skipped when its resting point is within NEAR of the
        // camera.
        if (age < 35 && bundle(f, Math.min(age, 36)).method_1025(cam) >= NEAR * NEAR) {
            boolean wrap = age < 14;
            // wrap plays over the first 14 ticks; finish then starts from zero seconds.
            double seconds = wrap ? age / 20.0 : (age - 14) / 20.0;
            // Keyed by f.key + 256, matching forget, so its state is released with the entry.
            geo(m, cam, f.at, f.sx() * 1.04f, f.sy(), COCOON,
                    wrap ? "wrap" : "finish", seconds, vcp, light, 0xFFE6ECFF, 1f, f.key + 256L);
        }

        Matrix4f mat = m.method_23760().method_23761();
        var glow = vcp.getBuffer(class_1921.method_23593());
        // A white flash as the cocoon seals.
        if (age >= 33 && age < 38) {
            class_243 at = bundle(f, 36);
            if (at.method_1025(cam) >= NEAR * NEAR) {
                star(glow, mat, at.method_1020(cam), ctx, (float) (0.5 - 0.08 * (age - 33)), WHITE,
                        (int) (235 - 40 * (age - 33)));
            }
        }
        // Silk motes streaming from the cocoon to the hunter.
        if (age >= 32 && age < f.len()) {
            // Mote count follows the effects level: 16, 9 or 4.
            int motes = fx >= 2 ? 16 : (fx == 1 ? 9 : 4);
            class_243 from = bundle(f, 36);
            class_243 home = home(c, f, delta, from);
            for (int i = 0; i < motes; i++) {
                // Motes launch 1.1 ticks apart and take 18 ticks each; with the 60-tick web
                // length, mote 0 arrives at 50 and the last are cut off when drawing stops at len.
                double ph = (age - 32 - i * 1.1) / 18.0;
                if (ph < 0 || ph > 1) {
                    continue;
                }
                class_243 p = mote(from, home, i, ph);
                if (p.method_1025(cam) < NEAR * NEAR) {
                    continue;
                }
                // Mote size wobbles with index and age; alpha falls to 60% on arrival.
                star(glow, mat, p.method_1020(cam), ctx,
                        0.08f + 0.035f * (float) Math.sin(i * 1.7 + age), SILK,
                        (int) (235 * (1.0 - ph * 0.4)));
            }
        }
    }

    /** One-shot sounds of the web cocoon. Bits 20 and up of fired keep them
     * apart from the capture sounds. */
    private static void webSounds(class_310 c, Fx f, int age) {
        // Only webbed captures have these cues.
        if (!f.web) {
            return;
        }
        // Cue ticks for the wrap, tighten, seal and the two homing sounds; the last, at 46, falls
        // beyond the capture cues, inside the 60-tick web length.
        int[] at = {1, 16, 26, 34, 46};
        float[][] vp = {{1.0f, 0.7f}, {0.9f, 1.4f}, {0.8f, 0.8f}, {0.8f, 1.6f}, {0.7f, 1.9f}};
        class_3414[] ev = {class_3417.field_15226, class_3417.field_15226,
                class_3417.field_14983, class_3417.field_15197,
                class_3417.field_26980};
        for (int i = 0; i < at.length; i++) {
            // The same once-only rule as sounds, on bits 20 + i, so both sets share one fired mask
            // without overlap.
            if (age < at[i] || (f.fired & (1L << (20 + i))) != 0) {
                continue;
            }
            f.fired |= 1L << (20 + i);
            if (age > at[i] + 3) {
                continue;
            }
            // The last two cues play at the hunter, as the silk motes arrive there.
            class_243 where = i >= 3 ? home(c, f, 0, center(f)) : center(f);
            // The id passed is "web_" plus the cue index.
            HunterRainClient.play(c, where, "web_" + i, ev[i], vp[i][0], vp[i][1]);
        }
    }

    // ---- QA probes -----------------------------------------------------------

    public static int activeForTests() {
        // Number of entries in FX, including ones tick keeps briefly past their length.
        return FX.size();
    }

    /**
     * Total effects begin has added since load; never reset.
     */
    public static int startedForTests() {
        return started;
    }

    /**
     * Entries drawn in the most recent render pass.
     */
    public static int drawnForTests() {
        return drawn;
    }

    /**
     * Describes the newest entry as one line: style, name, type, puppet source, age and phase,
     * struggle, red flash and trophy item id.
     */
    public static String stateForTests() {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || FX.isEmpty()) {
            return "none";
        }
        // Reads the last entry in the list, the one added most recently.
        Fx f = FX.get(FX.size() - 1);
        double age = c.field_1687.method_8510() - f.start;
        // Phase thresholds follow the main beats: struggle until 14, capture until 30, then the
        // homing or cocoon finish until len, then done.
        String phase = age < 14 ? "struggle" : (age < 30 ? "capture" : (age <= f.len() ? (f.web ? "cocoon finish" : "token home") : "done"));
        // Looks the style up in HunterSubdueFx.NAMES, and reports a borrowed puppet as the
        // creature's own copy and a made one as made from its type.
        return "SB" + f.style + " " + HunterSubdueFx.NAMES[f.style] + (f.web ? " + web cocoon" : "") + ", " + f.type + ", puppet "
                + (f.puppet == null ? "none" : (f.borrowed ? "the creature's own copy" : "made from its type"))
                + ", age " + (int) age + " (" + phase + ")"
                + ", struggle " + String.format(Locale.ROOT, "%.2f", struggle(f, age))
                + ", red " + redFlash(f, age)
                + ", trophy " + class_7923.field_41178.method_10221(f.trophy.method_7909());
    }
}
