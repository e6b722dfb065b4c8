/*
 * Keeps the client's copy of the possession state and turns it into camera, input and overlay
 * behaviour. STATE packets are parsed into a State snapshot and VISUALS packets into a set of host
 * entity ids, and both are applied on the client thread. At the end of each tick, camera hands the
 * view to the entity named by state.camera when the conditions allow it. While the view is
 * borrowed, the client streams CONTROL packets with movement and look. The primary and secondary
 * keys are turned into numbered INPUT requests by edge, hold and shift detection. If the borrowed
 * entity stays missing or the player dies, returnToBody takes the view back. The overlay lens
 * setting is loaded from and saved to a properties file.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_437;
import net.minecraft.class_638;

public final class HollowHarvestClient implements ClientModInitializer {
    /**
     * One watching point from the STATE packet: a block position plus two flags read in this
     * order.
     */
    public record Eye(class_2338 pos, boolean lure, boolean temporary) {}
    /**
     * Fields are in the order the STATE packet is read. camera is an entity id, and any negative
     * value means no borrowed view.
     */
    public record State(boolean selected, boolean awakened, boolean banished, int dread,
            int anchors, int hosts, int effigies, int selectedEye, int anchorCd, int manifestCd,
            int rootCd, int fearCd, int effigyCd, int rescueCd, String message, int camera,
            List<Eye> eyes) {}

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("grimwake-hollow-harvest.properties");
    /**
     * Entity ids from the latest VISUALS packet. Each packet replaces the whole set.
     */
    private static final Set<Integer> HOSTS = new HashSet<>();
    private static State state;
    private static boolean primaryDown;
    private static boolean secondaryDown;
    /**
     * Number of ticks a key must stay down before its hold action fires.
     */
    public static final int HOLD_TICKS = 8;
    private static int primaryHeld;
    /**
     * Set once a press has produced its hold or immediate action, which stops a second action on
     * release.
     */
    private static boolean primaryFired;
    private static boolean primaryShift;
    private static int secondaryHeld;
    private static boolean secondaryFired;
    private static int lens = 2; // Off, Reduced, Thematic
    /**
     * Counts consecutive ticks in which the borrowed entity could not be found.
     */
    private static int missingCameraTicks;
    /**
     * The world the current state was received in. borrowing requires the live world to be this
     * one.
     */
    private static class_638 cameraWorld;
    /**
     * Once set, it blocks re-borrowing until a world change or a state with a negative camera
     * clears it.
     */
    private static boolean returning;

    public static State state() { return state; }

    /**
     * True only when a camera is assigned, the mode is selected and awakened, the player exists
     * and is alive, the world matches, and no return is in progress.
     */
    public static boolean borrowing() {
        class_310 client = class_310.method_1551();
        return !returning && state != null && state.selected && state.awakened && state.camera >= 0
            && client.field_1724 != null && client.field_1724.method_5805() && client.field_1687 == cameraWorld;
    }

    public static boolean banished() {
        return state != null && state.selected && state.awakened && state.banished;
    }

    /**
     * Matches only the local player entity, alive and in the current world, while banished.
     */
    public static boolean ownerGhost(class_1297 entity) {
        class_310 client = class_310.method_1551();
        return banished() && entity != null && entity == client.field_1724
            && entity.method_37908() == client.field_1687 && entity.method_5805();
    }

    public static float ownerGhostAlpha() {
        return 0.35F;
    }

    public static boolean maskedHost(class_1297 entity) {
        return entity != null && HOSTS.contains(entity.method_5628());
    }

    public static int lens() { return lens; }
    /**
     * Adding 2 mod 3 steps backwards (2 → 1 → 0 → 2). Every change is written to disk at once.
     */
    public static void cycleLens() { lens = (lens + 2) % 3; save(); }
    public static String lensName() { return switch (lens) { case 0 -> "Off"; case 1 -> "Reduced"; default -> "Thematic"; }; }

    @Override public void onInitializeClient() {
        HollowHarvestGlassRenderer.init();
        HollowHarvestTarotGlassClient.initialize();
        HollowHarvestAbilityPanelsClient.initialize();
        HollowHarvestAbilityBookFrameClient.initialize();
        HollowHarvestCompanionRenderer.init();
        HollowHarvestRavensClient.initialize();
        HollowHarvestStakeRenderer.initialize();
        HollowHarvestBookClient.initialize();
        HollowHarvestNightRenderer.init();
        HollowHarvestFateScrollClient.initialize();
        HollowHarvestPumpkinHeadsClient.initialize();
        HollowHarvestTravelSigilClient.initialize();
        HollowHarvestTarotPactsClient.initialize();
        HollowHarvestArmoryClient.initialize();
        HollowHarvestPumpkinSkinsClient.initialize();
        HollowHarvestStillnessClient.initialize();
        HollowHarvestMinionRenderer.initialize();
        HollowHarvestKitFx.initialize();
        // Loads the lens before any packet can arrive.
        load();
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestOrigin.STATE, (client, handler, data, responder) -> {
            try {
                // The first boolean is read only to advance the buffer; every read below must keep
                // the writer's order.
                data.readBoolean();
                boolean selected = data.readBoolean();
                boolean awakened = data.readBoolean();
                boolean banished = data.readBoolean();
                int dread = data.method_10816(), anchors = data.method_10816();
                int hosts = data.method_10816(), effigies = data.method_10816();
                int selectedEye = data.method_10816();
                int anchorCd = data.method_10816(), manifestCd = data.method_10816();
                int rootCd = data.method_10816(), fearCd = data.method_10816();
                int effigyCd = data.method_10816(), rescueCd = data.method_10816();
                String message = data.method_10800(240);
                int camera = data.method_10816();
                // At most 8 eyes are read however many are announced.
                int count = Math.min(8, data.method_10816());
                List<Eye> eyes = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    eyes.add(new Eye(data.method_10811(), data.readBoolean(), data.readBoolean()));
                State next = new State(selected, awakened, banished, dread, anchors, hosts, effigies, selectedEye,
                    anchorCd, manifestCd, rootCd, fearCd, effigyCd, rescueCd, message,
                    camera, List.copyOf(eyes));
                // Parsing happens where the packet arrives, while the shared fields are touched
                // only inside this task on the client thread.
                client.execute(() -> {
                    // The packet belongs to the current world, so it is tied to that world before the camera runs.
                    if (cameraWorld != client.field_1687) { cameraWorld = client.field_1687; returning = false; missingCameraTicks = 0; }
                    state = next;
                    camera(client);
                    // A fresh state closes an open HollowHarvestScreen.
                    if (client.field_1755 instanceof HollowHarvestScreen) client.method_1507(null);
                });
            } catch (RuntimeException ignored) {}
        });
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestOrigin.VISUALS, (client, handler, data, responder) -> {
            try {
                // At most 128 host ids are read per packet.
                int count = Math.min(128, data.method_10816());
                Set<Integer> next = new HashSet<>();
                for (int i = 0; i < count; i++) next.add(data.method_10816());
                client.execute(() -> { HOSTS.clear(); HOSTS.addAll(next); });
            } catch (RuntimeException ignored) {}
        });
        ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestClient::tick);
        // Leaving a server drops all possession and input state and gives the camera back to the player.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            state = null;
            HOSTS.clear();
            cameraWorld = null;
            returning = false;
            missingCameraTicks = 0;
            secondaryDown = false;
            primaryDown = false;
            secondaryHeld = 0;
            primaryHeld = 0;
            secondaryFired = false;
            primaryFired = false;
            // The camera is handed back to the player if one still exists.
            if (client.field_1724 != null) client.method_1504(client.field_1724);
        });
    }

    /**
     * Decides each call which entity the camera follows: the eye entity when all borrowing
     * conditions hold and it is alive, otherwise the player.
     */
    private static void camera(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (cameraWorld != client.field_1687) {
            // A state received in an earlier world no longer applies after a world change. The
            // very first world seen keeps its state.
            if (cameraWorld != null) state = null;
            cameraWorld = client.field_1687;
            returning = false;
            missingCameraTicks = 0;
        }
        // Without a camera there is nothing to return from, so the return flag and miss counter
        // start over.
        if (state == null || state.camera < 0) {
            returning = false;
            missingCameraTicks = 0;
        }
        if (!returning && state != null && state.selected && state.awakened && state.camera >= 0
            && client.field_1724.method_5805()) {
            class_1297 eye = client.field_1687.method_8469(state.camera);
            if (eye != null && eye.method_5805()) {
                // Mirrors the player's rotation onto the eye entity so the borrowed view turns
                // with the player's mouse movement.
                eye.method_36456(client.field_1724.method_36454()); eye.method_36457(client.field_1724.method_36455());
                eye.field_5982 = client.field_1724.field_5982; eye.field_6004 = client.field_1724.field_6004;
                client.method_1504(eye); return;
            }
        }
        // Restores the player as camera only when something else currently holds it.
        if (client.method_1560() != client.field_1724) client.method_1504(client.field_1724);
    }

    public static void refreshBorrowedLook() {
        if (borrowing()) camera(class_310.method_1551());
    }

    /**
     * A non-null fallback binding is used directly. Otherwise the binding whose id equals the
     * given string is searched for, and none found counts as not pressed.
     */
    private static boolean key(class_310 client, String id, class_304 fallback) {
        if (fallback != null) return fallback.method_1434();
        for (class_304 key : client.field_1690.field_1839) if (id.equals(key.method_1431())) return key.method_1434();
        return false;
    }

    private static void tick(class_310 client) {
        // With no player or world, key state is reset so a press cannot carry over into the next
        // session.
        if (client.field_1724 == null || client.field_1687 == null) {
            primaryDown = secondaryDown = false;
            primaryHeld = 0;
            primaryFired = false;
            return;
        }
        // Runs before input handling so borrowing() reflects this tick's camera.
        camera(client);
        boolean primary = key(client, "key.origins.primary_active", GrimwakeClient.primary);
        boolean secondary = key(client, "key.origins.secondary_active", GrimwakeClient.secondary);
        if (borrowing()) {
            class_1297 eye = client.field_1687.method_8469(state.camera);
            if (eye != null && eye.method_5805()) {
                missingCameraTicks = 0;
                sendControl(client);
            } else if (++missingCameraTicks >= 20) returnToBody(client);
        } else if (state != null && state.camera >= 0 && !client.field_1724.method_5805()) returnToBody(client);
        // Each key sends a different action for shift-press, long hold and short tap.
        if (state != null && state.selected && client.field_1755 == null) {
            // Primary press edge: shift held at press sends 3 at once and marks the whole press as
            // shifted, which suppresses both the hold and the tap actions.
            if (primary && !primaryDown) {
                primaryShift = class_437.method_25442();
                primaryHeld = 0; primaryFired = false;
                if (primaryShift) request(3);
            }
            // Without shift, the eighth held tick sends 300 once.
            if (primary && !primaryShift && !primaryFired && ++primaryHeld >= HOLD_TICKS) {
                primaryFired = true; request(300);
            }
            // Release before the hold fires sends 2, e.g. released after 5 ticks. After a hold
            // fired, release sends nothing.
            if (!primary && primaryDown && !primaryShift && !primaryFired) request(2);

            if (secondary && !secondaryDown) {
                secondaryHeld = 0; secondaryFired = false;
                // Pressing secondary while borrowing or with shift sends 0 at once and consumes
                // the press.
                if (borrowing() || class_437.method_25442()) {
                    secondaryFired = true; request(0);
                }
            }
            // Otherwise, holding for 8 ticks sends 306; releasing earlier sends 13.
            if (secondary && !secondaryFired && ++secondaryHeld >= HOLD_TICKS) {
                secondaryFired = true; request(306);
            }
            if (!secondary && secondaryDown && !secondaryFired) request(13);
        } else { secondaryHeld = 0; primaryHeld = 0; secondaryFired = true; primaryFired = true; }
        // Stored for next tick's press and release edge detection.
        primaryDown = primary; secondaryDown = secondary;
    }

    private static void returnToBody(class_310 client) {
        // Set before the camera switch so the next camera() call does not borrow again.
        returning = true;
        client.method_1504(client.field_1724);
        request(10);
    }

    /**
     * Each borrowed tick sends forward and strafe values from −1 to 1 (opposite keys cancel to 0),
     * the player's two rotation angles, and two key flags. Inputs are zeroed while a screen is
     * open.
     */
    private static void sendControl(class_310 client) {
        if (!ClientPlayNetworking.canSend(HollowHarvestOrigin.CONTROL)) return;
        boolean gameplay = client.field_1755 == null;
        float forward = gameplay ? (client.field_1690.field_1894.method_1434() ? 1 : 0)
            - (client.field_1690.field_1881.method_1434() ? 1 : 0) : 0.0F;
        float strafe = gameplay ? (client.field_1690.field_1913.method_1434() ? 1 : 0)
            - (client.field_1690.field_1849.method_1434() ? 1 : 0) : 0.0F;
        class_2540 out = PacketByteBufs.create();
        out.writeFloat(forward); out.writeFloat(strafe);
        out.writeFloat(client.field_1724.method_36454()); out.writeFloat(client.field_1724.method_36455());
        out.writeBoolean(gameplay && client.field_1690.field_1903.method_1434());
        out.writeBoolean(gameplay && client.field_1690.field_1886.method_1434());
        ClientPlayNetworking.send(HollowHarvestOrigin.CONTROL, out);
    }

    /**
     * Silently does nothing when the server does not accept the INPUT channel.
     */
    public static void request(int action) {
        if (!ClientPlayNetworking.canSend(HollowHarvestOrigin.INPUT)) return;
        class_2540 out = PacketByteBufs.create();
        // Actions from 300 up do not fit a byte and are written as a short.
        if (action >= 300) out.writeShort(action);
        else out.writeByte(action);
        ClientPlayNetworking.send(HollowHarvestOrigin.INPUT, out);
    }

    /**
     * Filters rendering only while banished. The local player, non-class_1309 entities and
     * class_1531 entities always stay visible.
     */
    public static boolean visible(class_1297 entity) {
        if (!banished() || entity instanceof class_1657
            && entity == class_310.method_1551().field_1724) return true;
        if (!(entity instanceof class_1309)
            || entity instanceof class_1531)
            return true;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || state == null) return true;
        class_243 target = entity.method_5829().method_1005();
        for (Eye source : state.eyes) {
            class_243 eye = class_243.method_24953(source.pos)
                .method_1031(0, 0.35, 0);
            // Eyes beyond the 144 threshold from the entity's bounding-box centre are skipped
            // before any ray is cast.
            if (eye.method_1025(target) > 144) continue;
            // A ray runs from 0.35 above the eye's block centre to the entity's centre. The entity
            // counts as visible as soon as one ray returns type field_1333.
            class_239 hit = client.field_1687.method_17742(new class_3959(
                eye, target, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, entity));
            if (hit.method_17783() == class_239.class_240.field_1333) return true;
        }
        return false;
    }

    public static void renderLens(class_332 draw, int width, int height, float delta) {
        if (!banished() || lens == 0) return;
        // Lens 1, or an effects level of 0, disables the tint and the pulse.
        int effects = Performance.effects(); boolean reduced = lens == 1 || effects == 0;
        // The pulse moves between 0 and 1 with a period of 2π × 850 ms, about 5.3 s.
        long now = System.currentTimeMillis(); double pulse = reduced ? 0 : (Math.sin(now / 850.0) + 1) * .5;
        if (!reduced) {
            draw.method_25294(0, 0, width, height, 0x58686666);
            draw.method_25294(width / 5, height / 5, width * 4 / 5, height * 4 / 5, 0x14FF8A24);
        }
        // Border thickness is 10.5% of the shorter side plus up to 0.8% when pulsing: 113 px on a
        // 1080-high screen at rest.
        int eye = (int) (Math.min(width, height) * (0.105 + (reduced ? 0 : pulse * .008)));
        draw.method_25294(0, 0, width, eye, 0xB8090504);
        draw.method_25294(0, height - eye, width, height, 0xC0090504);
        draw.method_25294(0, eye, eye, height - eye, 0xB0090504);
        draw.method_25294(width - eye, eye, width, height - eye, 0xB0090504);
        int cy = height / 2 - 22, ew = Math.max(38, width / 9), eh = Math.max(14, height / 18), sp = Math.max(24, width / 14);
        int cx = width / 2;
        for (int side : new int[] { -1, 1 }) {
            int ox = cx + side * (sp + ew / 2);
            for (int row = 0; row < eh; row++) {
                // The inset grows by row, so each eye narrows from full width at the top to about
                // a third narrower on each side at the bottom.
                int inset = row * ew / (eh * 3);
                draw.method_25294(ox - ew / 2 + inset, cy + row, ox + ew / 2 - inset, cy + row + 1, 0x9A100705);
            }
        }
        int mouthY = height * 3 / 4;
        for (int i = -3; i <= 3; i++) {
            int x = cx + i * Math.max(9, width / 55);
            // abs is needed because i % 2 is −1 for odd negative i; even offsets sit high and odd
            // ones 5 px lower, giving seven staggered teeth.
            boolean high = Math.abs(i % 2) == 0;
            draw.method_25294(x - 4, mouthY + (high ? 0 : 5), x + 5, mouthY + 10 + (high ? 0 : 5), 0x86100705);
        }
    }

    private static void load() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            // Clamps the stored value to 0–2. A missing file or unparsable value falls back to 2.
            p.load(in); lens = Math.max(0, Math.min(2, Integer.parseInt(p.getProperty("lens", "2"))));
        } catch (Exception ignored) { lens = 2; }
    }

    private static void save() {
        Properties p = new Properties(); p.setProperty("lens", lens + "");
        try { Files.createDirectories(FILE.getParent());
            // Creates the config directory first. A write failure leaves the in-memory lens
            // unchanged.
            try (OutputStream out = Files.newOutputStream(FILE)) { p.store(out, "Hollow Harvest client lens: 0 off, 1 reduced, 2 thematic"); }
        } catch (IOException ignored) {}
    }
}
