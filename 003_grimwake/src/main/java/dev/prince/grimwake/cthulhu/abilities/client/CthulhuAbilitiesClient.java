/*
 * Wires the client side of the abilities: init registers three packet receivers, a tick hook, a
 * disconnect clear, a world-render hook and a HUD callback, and a second call does nothing.
 * Receivers decode on the network thread and apply on the client thread only if the connection has
 * not changed, and the STATE packet replaces the mirror and stamps its world tick. Readouts such
 * as holds, cooldownLeft and the HUD treat the mirror as stale once more than 200 ticks have
 * passed since that stamp, and count cooldowns down from it. The tick hook turns jump presses into
 * glide requests to the server and nudges vertical speed while the mirror says gliding.
 */
package dev.prince.grimwake.cthulhu.abilities.client;

import dev.prince.grimwake.cthulhu.abilities.CthNet;
import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.cthulhu.abilities.CthView;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Client hooks: the mirror of the view, the HUD, and the hold-spacebar
 * bridge. The server decides everything, the client shows it and
 * asks when the button goes down.
 */
public final class CthulhuAbilitiesClient {
    private CthulhuAbilitiesClient() {}

    /** Latest mirror from the server; null until one arrives or after a clear. */
    static volatile CthNet.State state;
    /** World tick this mirror arrived on, to count the cooldowns down between packets. */
    static volatile long stateAt;

    /** Packets taken and glide asks sent — the whole wire this class speaks. */
    public static long packets;
    /**
     * Counts only packets actually sent; a request whose channel cannot send is released and not
     * counted.
     */
    public static long glideAsks;

    /**
     * wasJump holds last tick's jump key for edge detection; airReleased turns true once the key
     * is up while airborne, and airTicks counts airborne ticks since last grounded.
     */
    private static boolean wasJump, airReleased;
    private static int airTicks;
    /**
     * Starting at −100 keeps a first press from being read as the second half of a double tap,
     * since that needs two presses at most 8 ticks apart.
     */
    private static long lastRise = -100;
    private static boolean inited;

    public static void init() {
        if (inited)
            return;
        inited = true;
        // The piranha renderer, only when the entity type exists.
        if (CthPiranhas.TYPE != null)
            EntityRendererRegistry.register(CthPiranhas.TYPE, PiranhaRenderer::new);
        // Each Reader returns a task, so decoding runs on the network thread and the task runs
        // later on the client thread.
        receive(CthNet.STATE, b -> {
            CthNet.State m = CthNet.readState(b);
            return c -> setState(c, m);
        });
        receive(CthNet.FX, b -> {
            CthNet.Fx m = CthNet.readFx(b);
            return c -> CthFx.packet(c, m);
        });
        // One broadcast for the whole berserk set.
        receive(CthNet.SET, b -> {
            CthNet.Ids m = CthNet.readIds(b);
            return c -> CthFx.setBerserk(m.ids());
        });
        // Exceptions and linkage errors are swallowed; if tick throws, CthFx.tick is skipped for
        // that tick.
        ClientTickEvents.END_CLIENT_TICK
                .register(client -> {
                    try {
                        tick(client);
                        CthFx.tick(client);
                    } catch (RuntimeException | LinkageError o) {}
                });
        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> clear());
        // Effects draw after the entities.
        WorldRenderEvents.AFTER_ENTITIES
                .register(ctx -> {
                    try {
                        CthFx.render(ctx);
                    } catch (RuntimeException | LinkageError o) {}
                });
        HudRenderCallback.EVENT
                .register(CthulhuAbilitiesClient::hud);
    }

    private interface Reader {
        Consumer<class_310> read(class_2540 b);
    }

    /** Decode on the network thread, apply on the render thread. */
    private static void receive(class_2960 id, Reader r) {
        ClientPlayNetworking
                .registerGlobalReceiver(id,
                        (client, handler, buf, sender) -> {
                            Consumer<class_310> task;
                            try {
                                task = r.read(buf);
                            } catch (RuntimeException e) {
                                return; // a short packet is dropped
                            }
                            client.execute(() -> {
                                // A packet that arrives for an old connection is neither applied
                                // nor counted.
                                if (client.method_1562() == handler) {
                                    packets++;
                                    task.accept(client);
                                }
                            });
                        });
    }

    private static void setState(class_310 c, CthNet.State s) {
        state = s;
        // With no world loaded the stamp is 0, so holds compares later world times against 0.
        stateAt = c.field_1687 == null ? 0 : c.field_1687.method_8510();
        CthView.glideLocal = s.glide();
        if (c.field_1724 != null)
            CthView.localId = c.field_1724.method_5628();
    }

    /** Wipe the mirror — on disconnect and whenever asked. */
    public static void clear() {
        state = null;
        CthView.glideLocal = false;
        CthView.localId = -1;
        CthFx.clear();
        wasJump = false;
        airReleased = false;
        airTicks = 0;
        lastRise = -100;
    }

    // ---- readouts for whatever screen asks ------------------------------

    public static boolean holds() {
        // Example: a mirror stamped at world tick 1000 holds through tick 1200 and goes stale at
        // 1201.
        class_310 c = class_310.method_1551();
        CthNet.State s = state;
        return s != null && c.field_1687 != null
                && c.field_1687.method_8510() - stateAt <= 200;
    }

    /** True while a fresh mirror says the player glides. */
    public static boolean gliding() {
        CthNet.State s = state;
        return holds() && s.glide();
    }

    public static String boundA() {
        CthNet.State s = state;
        return s == null ? "" : s.bindA();
    }

    public static String boundB() {
        CthNet.State s = state;
        return s == null ? "" : s.bindB();
    }

    /** Ticks left on one ability, extrapolated from the packet. */
    public static int cooldownLeft(String id) {
        // left() is indexed in TABLE order; with 100 ticks left at stamp time and 30 ticks since,
        // this returns 70, and an unknown id or one past the array returns 0.
        CthNet.State s = state;
        class_310 c = class_310.method_1551();
        if (s == null || c.field_1687 == null)
            return 0;
        for (int i = 0; i < CthulhuAbilities.TABLE.size()
                && i < s.left().length; i++) {
            if (CthulhuAbilities.TABLE.get(i).id()
                    .equals(id)) {
                return (int) Math.max(0,
                        s.left()[i] - (c.field_1687.method_8510() - stateAt));
            }
        }
        return 0;
    }

    /** The mirror, for tests. */
    public static CthNet.State stateForTests() {
        return state;
    }

    // ---- the hold-spacebar bridge ---------------------------------------

    private static void tick(class_310 c) {
        class_746 p = c.field_1724;
        // When any guard fails, wasJump resets, so the first press after the guard clears counts
        // as a new rise.
        if (p == null || c.field_1687 == null || !holds() || c.field_1755 != null) {
            wasJump = false;
            return;
        }
        CthView.localId = p.method_5628();
        boolean jump = c.field_1690.field_1903.method_1434();
        boolean rising = jump && !wasJump;
        // Releasing is never a message.
        wasJump = jump;
        long now = c.field_1687.method_8510();

        boolean gliding = CthView.glideLocal;
        // While gliding: hold jump to climb, sneak to sink.
        if (gliding && !p.method_5765() && !p.method_7325()) {
            class_243 vel = p.method_18798();
            if (jump)
                p.method_18800(vel.field_1352, vel.field_1351 + 0.06, vel.field_1350);
            else if (c.field_1690.field_1832.method_1434())
                p.method_18800(vel.field_1352, vel.field_1351 - 0.02, vel.field_1350);
        }

        // Any of these counts as grounded, which resets the air counters and skips the glide
        // request below.
        boolean onGround = p.method_24828() || p.method_5765() || p.method_7325()
                || p.method_31549().field_7479 || p.method_6101();
        if (onGround) {
            airTicks = 0;
            airReleased = false;
            // Example: a rise at tick 506 after one at 500 is 6 ≤ 8 ticks apart, so it asks the
            // server to stop gliding.
            if (gliding && rising) {
                if (now - lastRise <= 8)
                    ask(false);
                lastRise = now;
            } else if (rising) {
                lastRise = now;
            }
            return;
        }
        airTicks++;
        if (!jump)
            airReleased = true;

        if (gliding) {
            // A double tap stops it.
            if (rising) {
                if (now - lastRise <= 8)
                    ask(false);
                lastRise = now;
            }
            return;
        }
        // Holding jump from the ground never asks; the key must be let go in the air and pressed
        // again after at least 4 airborne ticks.
        if (rising && airReleased && airTicks >= 4) {
            ask(true);
            // Recording the rise lets a second tap soon after act as stop: asked at 100 and
            // gliding by 105, a press at 105 is 5 ticks apart and asks to stop.
            lastRise = now;
        }
    }

    /** Ask; the server answers, and its answer is what gets drawn. */
    private static void ask(boolean on) {
        // send takes the buffer; when the channel cannot send it is released here instead.
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(on ? 1 : 0);
        if (ClientPlayNetworking
                .canSend(CthNet.GLIDE)) {
            ClientPlayNetworking
                    .send(CthNet.GLIDE, buf);
            glideAsks++;
        } else {
            buf.release();
        }
    }

    // ---- the readout ----------------------------------------------------

    private static void hud(class_332 ctx, float delta) {
        class_310 c = class_310.method_1551();
        CthNet.State s = state;
        // Nothing draws for a missing or stale mirror, or while the options flag in the test is
        // set.
        if (s == null || c.field_1724 == null || c.field_1687 == null
                || c.field_1690.field_1842 || !holds())
            return;
        boolean ga = !s.bindA().isEmpty();
        boolean gb = !s.bindB().isEmpty();
        if (!ga && !gb && !s.glide())
            return;
        class_327 font = c.field_1772;
        int x = 8;
        int y = ctx.method_51443() - 44 - 26;
        if (s.glide()) {
            ctx.method_25303(font, "ABYSSAL GLIDE", x, y, 0xFF7FF5E8);
            y -= 10;
        }
        if (ga || gb) {
            // For example both binds give "A NAME 3s   B NAME", and a missing bind leaves its half
            // out.
            String line = (ga ? "A " + label(s.bindA()) : "") +
                    (ga && gb ? "   " : "") + (gb ? "B " + label(s.bindB()) : "");
            ctx.method_25303(font, line, x, y, 0xFFFFC9A8);
        }
    }

    private static String label(String id) {
        CthulhuAbilities.Def d =
                CthulhuAbilities.def(id);
        if (d == null)
            return "-";
        int left = cooldownLeft(id);
        String n = d.name().toUpperCase(Locale.ROOT);
        // Seconds round up: 21 ticks show 2s, 20 show 1s and 1 shows 1s.
        return left > 0 ? n + " " + (left + 19) / 20 + "s" : n;
    }
}
