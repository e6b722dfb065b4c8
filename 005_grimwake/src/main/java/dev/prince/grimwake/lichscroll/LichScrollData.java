/*
 * Driven by server tick and damage events: every fifth tick it builds a Snap for each player from
 * scoreboard objectives, a cached lich check and the combat clock, and sends it only when it
 * differs from the copy in SENT. Hits restart the combat clock, and the setters write the
 * scoreboard and then push at once. The per-UUID maps are cleared on disconnect, and view() turns
 * LichTrialState into a View record, falling back to NONE.
 */
package dev.prince.grimwake.lichscroll;

import dev.prince.grimwake.LichMenuBridge;
import dev.prince.grimwake.lichmenu.LichMenuStore;
import dev.prince.grimwake.lichphyltrial.LichTrialState;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the conquest scroll HUD: keeps each player's scroll settings
 * on the scoreboard, tracks a combat clock and sends a snapshot to the client
 * whenever it changes.
 */
public final class LichScrollData {
    private LichScrollData() {
    }

    public static final class_2960 PACKET = new class_2960("grimwake", "lich_scroll");
    /**
     * Written first in every Snap; read() throws for any lower value, so a layout change needs a
     * higher number for old packets to be refused.
     */
    public static final int VERSION = 3;
    public static final int KILL_GOAL = 50;
    public static final int COMBAT_TICKS = 80;

    /** Scoreboard objectives holding each player's scroll preferences. */
    static final String THEME = "li.theme";
    /**
     * SEAL 1 means sealed and anything else means auto; FADE 1 means off, so a missing score, read
     * as 0, leaves fade on.
     */
    static final String SEAL = "li.scrollseal";
    static final String FADE = "li.scrollfade";

    public record Snap(boolean lich, boolean sealed, int theme, boolean fade,
                       boolean combat, int ink, int look) {
        void write(class_2540 b) {
            b.writeByte(VERSION);
            b.writeBoolean(lich);
            b.writeBoolean(sealed);
            b.writeByte(theme);
            b.writeBoolean(fade);
            b.writeBoolean(combat);
            b.writeByte(ink);
            b.writeByte(look);
        }

        public static Snap read(class_2540 b) {
            int v = b.readByte();
            // Newer versions pass and are read with this layout; only older ones throw.
            if (v < VERSION) {
                throw new IllegalArgumentException("old scroll packet " + v);
            }
            return new Snap(b.readBoolean(), b.readBoolean(), b.readByte(), b.readBoolean(),
                    b.readBoolean(), b.readByte(), b.readByte());
        }
    }

    /** state: 0 none, 1 active, 2 grace. */
    public record View(int state, int left, int full, int kills, int goal,
                       int area, int great, int result, String source) {
        public boolean live() {
            return state == 1 || state == 2;
        }
    }

    static final View NONE = new View(0, 0, 1, 0, KILL_GOAL, 0, 0, 0, "none");

    /**
     * Current trial state; NONE before the first trial packet or when the trial
     * classes are missing.
     */
    public static View view() {
        try {
            // reset() sets packets to 0, so this also covers the time after a reconnect until the
            // next trial packet.
            if (LichTrialState.packets <= 0) {
                return NONE;
            }
            int st = LichTrialState.state;
            // Any state but 1 or 2 becomes 0, and the goal is raised to at least 1, so a packet
            // with goal 0 shows 1.
            return new View(st == 1 || st == 2 ? st : 0,
                    LichTrialState.leftNow(),
                    LichTrialState.full,
                    LichTrialState.kills,
                    Math.max(1, LichTrialState.killGoal),
                    LichTrialState.area,
                    LichTrialState.great,
                    LichTrialState.result,
                    "trial");
        } catch (LinkageError noTrialRoot) {
            return NONE;
        }
    }

    /** Trial state packets received so far; 0 without the trial classes. */
    public static int trialPackets() {
        try {
            return LichTrialState.packets;
        } catch (LinkageError noTrialRoot) {
            return 0;
        }
    }

    static final Map<UUID, Snap> SENT = new ConcurrentHashMap<>();
    static final Map<UUID, Boolean> LICH = new ConcurrentHashMap<>();
    /** Server tick of each player's last hit given or taken: the combat-fade clock. */
    static final Map<UUID, Integer> HIT = new ConcurrentHashMap<>();

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(LichScrollData::tick);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            // Always returns true, so this hook only records hits and never cancels damage.
            attempt(target, source);
            return true;
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            // Removing the SENT entry means a player who reconnects is sent a fresh snapshot on
            // the next pass.
            UUID u = h.field_14140.method_5667();
            SENT.remove(u);
            LICH.remove(u);
            HIT.remove(u);
        });
    }

    /**
     * Server entry for the combat clock: marks a player hurt by an attacker or
     * a projectile, and a player who deals damage to someone else.
     */
    public static void attempt(class_1309 target, class_1282 source) {
        try {
            if (target.method_37908().method_8608()) {
                return;
            }
            class_1297 by = source.method_5529();
            // A player target counts only when the source has an attacker or method_5526 is
            // non-null, and not when that attacker is the player; an attacking player counts only
            // against someone else.
            if (target instanceof class_3222 p && (by != null || source.method_5526() != null)
                    && by != p) {
                hit(p);
            }
            if (by instanceof class_3222 q && q != target) {
                hit(q);
            }
        } catch (RuntimeException ignored) {
        }
    }

    static void hit(class_3222 p) {
        MinecraftServer s = p.method_5682();
        if (s == null) {
            return;
        }
        // Reading inCombat before the update makes push fire only on entering combat, and only for
        // cached liches; later hits just move the clock.
        boolean was = inCombat(p);
        HIT.put(p.method_5667(), s.method_3780());
        if (!was && Boolean.TRUE.equals(LICH.get(p.method_5667()))) {
            push(p);
        }
    }

    static boolean inCombat(class_3222 p) {
        Integer t = HIT.get(p.method_5667());
        MinecraftServer s = p.method_5682();
        // A hit at tick 1000 keeps the player in combat through tick 1079; at 1080 the difference
        // reaches 80 and combat ends.
        return t != null && s != null && s.method_3780() - t < COMBAT_TICKS;
    }

    static int get(class_269 b, String holder, String obj) {
        class_266 o = b.method_1170(obj);
        // Returns 0 when the objective or the holder's score is missing, so 0 is the default
        // meaning of SEAL and FADE.
        return o != null && b.method_1183(holder, o) ? b.method_1180(holder, o).method_1126() : 0;
    }

    static int get(class_3222 p, String obj) {
        return get(p.method_7327(), p.method_5820(), obj);
    }

    static boolean isLich(class_3222 p) {
        try {
            return LichMenuBridge.isLich(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Theme and look preference bits from the lich menu store, for the given form. */
    static int[] prefs(class_3222 p, int form) {
        try {
            LichMenuStore.P pr = LichMenuStore.get(p.method_5682()).of(p.method_5667());
            // With three entries, form 5 reads index 2; an empty array still indexes 0, throws,
            // and the catch returns {0, 0}.
            int f = Math.min(form, pr.theme.length - 1);
            return new int[]{pr.theme[Math.max(0, f)] & 1, pr.look & 1};
        } catch (RuntimeException | LinkageError e) {
            return new int[]{0, 0};
        }
    }

    static Snap read(class_3222 p, boolean lich) {
        int t = get(p, THEME);
        // Theme scores outside 0 to 6 fall back to 0 before also serving as the form index for
        // prefs.
        if (t < 0 || t > 6) {
            t = 0;
        }
        int[] pf = prefs(p, t);
        return new Snap(lich, get(p, SEAL) == 1, t, get(p, FADE) != 1,
                inCombat(p), pf[0], pf[1]);
    }

    static void tick(MinecraftServer s) {
        int ticks = s.method_3780();
        // Work happens only on every fifth tick, and multiples of 20 also refresh the lich check:
        // tick 40 refreshes it, while tick 45 reuses the cache.
        if (ticks % 5 != 0) {
            return;
        }
        // The lich check is cached between the slower refreshes.
        boolean second = ticks % 20 == 0;
        for (class_3222 p : new ArrayList<>(s.method_3760().method_14571())) {
            try {
                // Players whose client cannot receive PACKET are skipped, and nothing is cached
                // for them.
                if (!ServerPlayNetworking.canSend(p, PACKET)) {
                    continue;
                }
                Boolean lich = LICH.get(p.method_5667());
                if (lich == null || second) {
                    lich = isLich(p);
                    LICH.put(p.method_5667(), lich);
                }
                Snap n = read(p, lich);
                // Record equality compares all seven fields, so an unchanged snapshot is not
                // resent, and a missing SENT entry never matches.
                if (!n.equals(SENT.get(p.method_5667()))) {
                    send(p, n);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    static void push(class_3222 p) {
        try {
            if (ServerPlayNetworking.canSend(p, PACKET)) {
                Boolean l = LICH.get(p.method_5667());
                send(p, read(p, l != null ? l : isLich(p)));
            }
        } catch (RuntimeException ignored) {
        }
    }

    static void send(class_3222 p, Snap n) {
        SENT.put(p.method_5667(), n);
        class_2540 b = PacketByteBufs.create();
        n.write(b);
        ServerPlayNetworking.send(p, PACKET, b);
    }

    static boolean sealed(class_3222 p) {
        return get(p, SEAL) == 1;
    }

    static boolean fade(class_3222 p) {
        return get(p, FADE) != 1; // default on
    }

    static void setSealed(class_3222 p, boolean sealed) {
        set(p, SEAL, sealed ? 1 : 0);
    }

    static void setFade(class_3222 p, boolean on) {
        set(p, FADE, on ? 0 : 1);
    }

    static void set(class_3222 p, String obj, int v) {
        class_269 b = p.method_7327();
        class_266 o = b.method_1170(obj);
        if (o == null) {
            o = b.method_1168(obj, class_274.field_1468, class_2561.method_43470(obj),
                    class_274.class_275.field_1472);
        }
        b.method_1180(p.method_5820(), o).method_1128(v);
        push(p);
    }

    /** The last snapshot sent to this player. */
    public static String sentForTests(class_3222 p) {
        Snap s = SENT.get(p.method_5667());
        return s == null ? "" : s.toString();
    }

    /** What this player would be sent right now, without waiting a tick. */
    public static String readForTests(class_3222 p) {
        // Calls isLich directly and bypasses the LICH cache.
        return read(p, isLich(p)).toString();
    }

    public static boolean combatForTests(class_3222 p) {
        return inCombat(p);
    }
}
