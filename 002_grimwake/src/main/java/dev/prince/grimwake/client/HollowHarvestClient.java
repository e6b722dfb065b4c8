/*
 * Mirrors a server-sent Hollow Harvest state on the client, lets the local player view through a
 * borrowed entity, and turns key presses into small input packets. The STATE packet replaces the
 * shared state snapshot and re-runs the camera step. The end-of-tick handler re-runs that step,
 * times key holds and streams movement controls while borrowing. The static fields are only read
 * and written on the client thread: packet handlers hand their parsed data to it through
 * client.execute. cameraWorld ties the state and borrowed camera to one world, so both are dropped
 * when the world changes.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestOrigin;

import java.io.IOException;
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

/**
 * Holds only static state, so every accessor below reads the one client-wide session rather than
 * an instance.
 */
public final class HollowHarvestClient implements ClientModInitializer {
    /**
     * One eye position sent by the server; the list of these is what visible() casts sight lines
     * from while banished.
     */
    public record Eye(class_2338 pos, boolean lure, boolean temporary) {}

    /**
     * Immutable snapshot decoded from one STATE packet; camera is an entity id in the current
     * world, and any negative value means no borrowed view.
     */
    public record State(boolean selected, boolean awakened, boolean banished, int dread, int anchors, int hosts,
                        int effigies, int selectedEye, int anchorCd, int manifestCd, int rootCd, int fearCd,
                        int effigyCd, int rescueCd, String message, int camera, List<Eye> eyes) {}

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("grimwake-hollow-harvest.properties");
    /**
     * Entity ids the server last listed in a VISUALS packet; maskedHost checks membership, and a
     * new packet replaces the whole set.
     */
    private static final Set<Integer> HOSTS = new HashSet<>();
    private static State state;
    private static boolean primaryDown, secondaryDown;
    /**
     * A key held for this many ticks counts as a hold rather than a tap; at 8 ticks, a press
     * lasting seven ticks and then released still sends the tap action.
     */
    public static final int HOLD_TICKS = 8;
    private static int primaryHeld;
    /**
     * Set once a press has already sent its action, so the release that follows sends nothing
     * more.
     */
    private static boolean primaryFired;
    private static boolean primaryShift;
    private static int secondaryHeld;
    private static boolean secondaryFired;
    /**
     * Overlay level: 0 off, 1 reduced, 2 thematic; load clamps it to this range and save writes it
     * back.
     */
    private static int lens = 2;
    /**
     * Counts ticks in which the borrowed entity cannot be found; 20 such ticks send the view home.
     */
    private static int missingCameraTicks;
    /**
     * World the current state belongs to; a mismatch with the client's world ends borrowing at
     * once.
     */
    private static class_638 cameraWorld;
    /**
     * Set after returnToBody so the camera step stops borrowing even while the state still names a
     * camera, until a state with no camera or a new world clears it.
     */
    private static boolean returning;

    public static State state() { return state; }

    /**
     * Borrowing needs a selected, awakened state with a camera id, a living player, no pending
     * return, and the world that state was received in.
     */
    public static boolean borrowing() {
        class_310 client = class_310.method_1551();
        return !returning && state != null && state.selected && state.awakened && state.camera >= 0
            && client.field_1724 != null && client.field_1724.method_5805() && client.field_1687 == cameraWorld;
    }

    public static boolean isBorrowedCamera(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Only true for the entity the view is currently set to, never the local player itself.
        return entity != null && entity != client.field_1724 && client.method_1560() == entity && borrowing();
    }

    public static boolean banished() { return state != null && state.selected && state.awakened && state.banished; }

    /**
     * Whether the rendered entity is the local player while banished; their own body is then drawn translucent.
     */
    public static boolean ownerGhost(class_1297 entity) {
        class_310 client = class_310.method_1551();
        return banished() && entity != null && entity == client.field_1724
            && entity.method_37908() == client.field_1687 && entity.method_5805();
    }

    /** Translucency of the self-render while {@link #ownerGhost} holds. */
    public static float ownerGhostAlpha() { return 0.35f; }

    public static boolean maskedHost(class_1297 entity) {
        // Id lookup only; an id from a previous world could match a different entity until the
        // next VISUALS packet.
        return entity != null && HOSTS.contains(entity.method_5628());
    }

    public static int lens() { return lens; }
    /**
     * Steps downward and wraps: 2 becomes 1, 1 becomes 0, 0 becomes 2, saving after each step.
     */
    public static void cycleLens() { lens = (lens + 2) % 3; save(); }
    public static String lensName() { return lens == 0 ? "Off" : lens == 1 ? "Reduced" : "Thematic"; }

    @Override
    public void onInitializeClient() {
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
        HollowHarvestHostGlow.initialize();
        HollowHarvestEssentialCompat.init(); // hides Essential cosmetics on night-transformed players when enabled
        // Lens is loaded before any handler is registered, so the first render already uses the
        // saved value.
        load();
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestOrigin.STATE, (client, handler, buffer, sender) -> {
            try {
                // Leading boolean is read and discarded so the fields after it line up with the
                // sender's layout.
                buffer.readBoolean();
                boolean selected = buffer.readBoolean(), awakened = buffer.readBoolean();
                boolean banished = buffer.readBoolean();
                int dread = buffer.method_10816(), anchors = buffer.method_10816(), hosts = buffer.method_10816();
                int effigies = buffer.method_10816(), selectedEye = buffer.method_10816(), anchorCd = buffer.method_10816();
                int manifestCd = buffer.method_10816(), rootCd = buffer.method_10816(), fearCd = buffer.method_10816();
                int effigyCd = buffer.method_10816(), rescueCd = buffer.method_10816();
                // Message length is capped at 240 characters by the read call.
                String message = buffer.method_10800(240); int camera = buffer.method_10816();
                // At most eight eyes are kept, whatever count the sender claims.
                int count = Math.min(8, buffer.method_10816()); List<Eye> eyes = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    eyes.add(new Eye(buffer.method_10811(), buffer.readBoolean(), buffer.readBoolean()));
                State next = new State(selected, awakened, banished, dread, anchors, hosts, effigies, selectedEye,
                    anchorCd, manifestCd, rootCd, fearCd, effigyCd, rescueCd, message, camera, List.copyOf(eyes));
                client.execute(() -> {
                    // The packet belongs to the current world, so it is tied to that world before the camera runs.
                    if (cameraWorld != client.field_1687) { cameraWorld = client.field_1687; returning = false; missingCameraTicks = 0; }
                    state = next; camera(client);
                    // Closes a HollowHarvestScreen whenever a new state arrives.
                    if (client.field_1755 instanceof HollowHarvestScreen) client.method_1507(null); });
            } catch (RuntimeException ignored) {}
        });
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestOrigin.VISUALS, (client, handler, buffer, sender) -> {
            try {
                // Caps the host list at 128 ids; the set is built off-thread and swapped in on the
                // client thread.
                int count = Math.min(128, buffer.method_10816()); Set<Integer> next = new HashSet<>();
                for (int i = 0; i < count; i++) next.add(buffer.method_10816());
                client.execute(() -> { HOSTS.clear(); HOSTS.addAll(next); });
            } catch (RuntimeException ignored) {}
        });
        ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Leaving a server clears every session field and hands the view back to the player so
            // nothing carries into the next connection.
            state = null; HOSTS.clear(); cameraWorld = null; returning = false; missingCameraTicks = 0;
            secondaryDown = primaryDown = false; secondaryHeld = primaryHeld = 0;
            secondaryFired = primaryFired = false;
            if (client.field_1724 != null) client.method_1504(client.field_1724);
        });
    }

    /**
     * Decides every time whether the view sits on the borrowed entity or on the player, and is
     * safe to call repeatedly each tick.
     */
    private static void camera(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null || HollowHarvestLanternHop.holdsCamera(client)) return; // camera hop owns it
        if (cameraWorld != client.field_1687) {
            // Entity ids belong to the old world, so a stale session must not borrow an entity in the new one.
            if (cameraWorld != null) state = null;
            cameraWorld = client.field_1687;
            returning = false;
            missingCameraTicks = 0;
        }
        // With no camera in the state, a pending return is finished and the grace counter is
        // cleared.
        if (state == null || state.camera < 0) { returning = false; missingCameraTicks = 0; }
        if (!returning && state != null && state.selected && state.awakened && state.camera >= 0
                && client.field_1724.method_5805()) {
            class_1297 eye = client.field_1687.method_8469(state.camera);
            if (eye != null && eye.method_5805()) {
                // Copies the player's rotation onto the borrowed entity, so moving the mouse turns
                // the borrowed view.
                eye.method_36456(client.field_1724.method_36454()); eye.method_36457(client.field_1724.method_36455());
                eye.field_5982 = client.field_1724.field_5982; eye.field_6004 = client.field_1724.field_6004;
                if (eye instanceof class_1309 living) {
                    living.method_5847(client.field_1724.method_36454()); living.field_6259 = client.field_1724.field_5982;
                }
                // Returns early so the fallback below does not snap the view back to the player.
                client.method_1504(eye); return;
            }
        }
        // Only resets the view when it is not already on the player, which avoids a redundant call
        // every tick.
        if (client.method_1560() != client.field_1724) client.method_1504(client.field_1724);
    }

    /** Re-apply the eye's current look without waiting for a new state packet. */
    public static void refreshBorrowedLook() { if (borrowing()) camera(class_310.method_1551()); }

    /**
     * A non-null fallback binding wins; otherwise the key is matched by its id among all option
     * bindings, and false if none has it.
     */
    private static boolean key(class_310 client, String id, class_304 fallback) {
        if (fallback != null) return fallback.method_1434();
        for (class_304 key : client.field_1690.field_1839)
            if (id.equals(key.method_1431())) return key.method_1434();
        return false;
    }

    private static void tick(class_310 client) {
        // Without a player or world the press state is cleared, so a key held through loading
        // cannot fire on arrival.
        if (client.field_1724 == null || client.field_1687 == null) {
            secondaryDown = primaryDown = false; primaryHeld = 0; primaryFired = false; return;
        }
        camera(client);
        boolean primary = key(client, "key.origins.primary_active", GrimwakeClient.primary);
        boolean secondary = key(client, "key.origins.secondary_active", GrimwakeClient.secondary);
        // If the borrowed entity has vanished, no packet may arrive to bring the camera home,
        // so return after a short grace period.
        if (borrowing()) {
            class_1297 eye = client.field_1687.method_8469(state.camera);
            if (eye == null || !eye.method_5805()) {
                // Twenty consecutive missing ticks trigger the return; one tick with the entity
                // present resets the count.
                if (++missingCameraTicks >= 20) returnToBody(client);
            } else { missingCameraTicks = 0; sendControl(client); }
        } else if (state != null && state.camera >= 0 && !client.field_1724.method_5805()) {
            returnToBody(client);
        }
        if (state != null && state.selected && client.field_1755 == null) {
            // Shift+primary sends its own request; otherwise a hold fires after HOLD_TICKS and a tap fires on release.
            if (primary && !primaryDown) { primaryShift = class_437.method_25442(); primaryHeld = 0; primaryFired = false; if (primaryShift) request(3); }
            // Example: held for eight ticks, primaryHeld reaches 8 and action 300 is sent once.
            if (primary && !primaryShift && !primaryFired && ++primaryHeld >= HOLD_TICKS) { primaryFired = true; request(300); }
            if (!primary && primaryDown && !primaryShift && !primaryFired) request(2);
            // Shift+tap, or any tap while borrowing, fires at once; otherwise a hold fires after HOLD_TICKS
            // and a tap fires on release.
            if (secondary && !secondaryDown) {
                secondaryHeld = 0; secondaryFired = false;
                // Marking the press fired here stops the hold and release branches from also
                // sending 306 or 13.
                if (borrowing() || class_437.method_25442()) { secondaryFired = true; request(0); }
            }
            if (secondary && !secondaryFired && ++secondaryHeld >= HOLD_TICKS) { secondaryFired = true; request(306); }
            if (!secondary && secondaryDown && !secondaryFired) request(13);
        } else { secondaryHeld = 0; primaryHeld = 0; secondaryFired = primaryFired = true; }
        // Stored after all checks so the next tick can detect press and release edges.
        primaryDown = primary; secondaryDown = secondary;
    }

    private static void returnToBody(class_310 client) {
        // Sets returning before moving the view, so the camera step does not re-borrow the entity
        // before the server answers action 10.
        returning = true; client.method_1504(client.field_1724); request(10);
    }

    private static void sendControl(class_310 client) {
        if (!ClientPlayNetworking.canSend(HollowHarvestOrigin.CONTROL)) return;
        // Forward and sideways are each -1, 0 or 1 from the opposing key pair; with a screen open
        // they and both booleans are zero or false.
        boolean input = client.field_1755 == null; float forward = input ? (client.field_1690.field_1894.method_1434() ? 1 : 0) - (client.field_1690.field_1881.method_1434() ? 1 : 0) : 0;
        float sideways = input ? (client.field_1690.field_1913.method_1434() ? 1 : 0) - (client.field_1690.field_1849.method_1434() ? 1 : 0) : 0;
        class_2540 out = PacketByteBufs.create(); out.writeFloat(forward); out.writeFloat(sideways);
        // The player's own rotation is sent, which the camera step has already copied onto the
        // borrowed entity.
        out.writeFloat(client.field_1724.method_36454()); out.writeFloat(client.field_1724.method_36455());
        out.writeBoolean(input && client.field_1690.field_1903.method_1434()); out.writeBoolean(input && client.field_1690.field_1886.method_1434());
        ClientPlayNetworking.send(HollowHarvestOrigin.CONTROL, out);
    }

    public static void request(int action) {
        if (!ClientPlayNetworking.canSend(HollowHarvestOrigin.INPUT)) return;
        class_2540 out = PacketByteBufs.create();
        // Actions from 300 up go as a short and smaller ones as a byte, so 306 uses two bytes and
        // 13 uses one.
        if (action >= 300) out.writeShort(action); else out.writeByte(action);
        ClientPlayNetworking.send(HollowHarvestOrigin.INPUT, out);
    }

    public static boolean visible(class_1297 entity) {
        // Hiding only applies while banished, and never to the local player, non-living entities
        // or armor stands.
        if (!banished() || entity instanceof class_1657 && entity == class_310.method_1551().field_1724
            || !(entity instanceof class_1309) || entity instanceof class_1531) return true;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || state == null) return true; // fails open
        // Visible only when some eye within 12 blocks has a clear line to the entity's centre.
        class_243 target = entity.method_5829().method_1005();
        for (Eye eye : state.eyes()) {
            // Ray starts slightly above the centre of the eye's block.
            class_243 from = class_243.method_24953(eye.pos()).method_1031(0, 0.35, 0);
            // Squared distance test: 144 is 12 squared, so eyes farther than 12 blocks are skipped
            // without a ray cast.
            if (from.method_1025(target) <= 144.0) {
                class_239 hit = client.field_1687.method_17742(new class_3959(from, target,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, entity));
                // A miss result means nothing blocked the ray, which is enough for the entity to
                // be shown.
                if (hit.method_17783() == class_239.class_240.field_1333) return true;
            }
        }
        // No eyes, or every ray blocked, hides the entity.
        return false;
    }

    public static void renderLens(class_332 draw, int width, int height, float tickDelta) {
        if (!banished() || lens == 0) return;
        // Reduced mode applies either from the lens setting or when the performance level is 0,
        // and disables the pulse and the two full-screen tints.
        int quality = Performance.effects(); boolean reduced = lens == 1 || quality == 0;
        // The pulse runs from 0 to 1 with a period of about 2π × 850 ≈ 5341 ms.
        long now = System.currentTimeMillis(); double pulse = reduced ? 0 : (Math.sin(now / 850.0) + 1) * .5;
        if (!reduced) {
            draw.method_25294(0, 0, width, height, 0x58686666);
            draw.method_25294(width / 5, height / 5, width * 4 / 5, height * 4 / 5, 0x14ff8a24);
        }
        // Border thickness is 10.5 percent of the shorter side: on 1920×1080 that is 113 pixels,
        // growing by at most about 8 more at the pulse peak.
        int edge = (int)(Math.min(width, height) * (.105 + (reduced ? 0 : pulse * .008)));
        draw.method_25294(0, 0, width, edge, 0xb8090504);
        draw.method_25294(0, height - edge, width, height, 0xc0090504);
        draw.method_25294(0, edge, edge, height - edge, 0xb0090504);
        draw.method_25294(width - edge, edge, width, height - edge, 0xb0090504);
        // On 1920×1080 each eye is 213 wide and 60 tall, centred 137 plus half its width either
        // side of centre.
        int eyeY = height / 2 - 22, eyeW = Math.max(38, width / 9), eyeH = Math.max(14, height / 18);
        int gap = Math.max(24, width / 14), cx = width / 2;
        for (int side : new int[]{-1, 1}) {
            int x = cx + side * (gap + eyeW / 2);
            for (int y = 0; y < eyeH; y++) {
                // Each row is inset by y × eyeW / (eyeH × 3) on both sides, so the bottom row of
                // that eye is about 69 pixels narrower on each side.
                int inset = y * eyeW / (eyeH * 3);
                draw.method_25294(x - eyeW / 2 + inset, eyeY + y, x + eyeW / 2 - inset, eyeY + y + 1, 0x9a100705);
            }
        }
        int mouthY = height * 3 / 4;
        for (int i = -3; i <= 3; i++) {
            int x = cx + i * Math.max(9, width / 55);
            // Math.abs is needed because i % 2 is -1 for negative odd i; odd teeth drop by five
            // pixels, giving the jagged row.
            draw.method_25294(x - 4, mouthY + Math.abs(i % 2) * 5, x + 5, mouthY + 10 + Math.abs(i % 2) * 5,
                0x86100705);
        }
    }

    private static void load() { var p = new Properties();
        // A missing file, bad number or any other failure falls back to 2; a readable value is
        // clamped into 0 to 2.
        try (var in = Files.newInputStream(FILE)) { p.load(in); lens = Math.max(0, Math.min(2, Integer.parseInt(p.getProperty("lens", "2")))); }
        catch (Exception ignored) { lens = 2; } }
    private static void save() { var p = new Properties(); p.setProperty("lens", lens + "");
        // Write failures are ignored, so the lens still changes for this session but may not
        // persist.
        try { Files.createDirectories(FILE.getParent());
            try (var out = Files.newOutputStream(FILE)) { p.store(out, "Hollow Harvest client lens: 0 off, 1 reduced, 2 thematic"); } }
        catch (IOException ignored) {} }
}
