package dev.prince.grimwake.client;

import dev.prince.grimwake.CeilingWalking;
import dev.prince.grimwake.geo.client.GeoLod;

import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2498;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Client side of ceiling walking: an eased twist per entity, first-person control inversion,
 * ceiling footsteps, and a per-tick loop that sends attach and detach requests.
 */
public final class CeilingClient implements ClientModInitializer {
    public static final float TURN_SECONDS = 0.3F;

    //0..180 degree twist per entity, eased on the client; weak keys so the
    //state of entities that are gone is dropped together with them
    private static final class Turn {
        boolean target;   //true = towards feet up, false = towards upright
        float from;
        long changed;     //nanoTime the target last flipped
    }

    private static final WeakHashMap<class_1297, Turn> TURNS = new WeakHashMap<>();

    /**
     * Smoothed 0..180 twist for an entity this frame. Eased over wall-clock
     * time so it is framerate independent; entities that never turned cost
     * one map lookup and no allocation.
     */
    public static float angle(class_1297 entity) {
        if (entity == null) return 0f;
        boolean want = CeilingWalking.active(entity);
        Turn turn = TURNS.get(entity);
        // A new entry starts upright with target false, so the flip below turns it toward 180 from
        // 0 starting this frame.
        if (turn == null) {
            if (!want) return 0f; //idle fast path
            turn = new Turn();
            turn.target = false;
            turn.from = 0f;
            turn.changed = System.nanoTime();
            TURNS.put(entity, turn);
        }
        long now = System.nanoTime();
        // Reversing mid-turn restarts from the current value. Going back from 120 to 0 then takes
        // 0.3 * 120 / 180 = 0.2 s.
        if (turn.target != want) {
            turn.from = at(turn, now);
            turn.target = want;
            turn.changed = now;
        }
        float value = at(turn, now);
        //settled back upright: drop the state so the map only holds entities
        //that are turned or turning
        if (!want && value == 0f) TURNS.remove(entity);
        return value;
    }

    //a partial turn takes the matching share of TURN_SECONDS
    private static float at(Turn turn, long now) {
        float goal = turn.target ? 180f : 0f;
        float tendency = Math.abs(goal - turn.from);
        // Remainders under 0.01 snap to the goal. This also keeps the duration below from being
        // zero.
        if (tendency < 0.01f) return goal;
        // Elapsed seconds divided by this leg's duration. A 90 degree leg lasts 0.15 s, and a
        // result at or past 1 gives the goal.
        float progress = CeilingWalking.ease(
                ((now - turn.changed) / 1e9f) / (TURN_SECONDS * tendency / 180f));
        return progress >= 1f ? goal : turn.from + (goal - turn.from) * progress;
    }

    //first-person perspective with a camera that is not in third person
    public static boolean firstPerson() {
        class_310 mc = class_310.method_1551();
        return mc.field_1690.method_31044().method_31034()
                && !mc.field_1773.method_19418().method_19333();
    }

    /**
     * Zero unless the entity is the camera entity. Unlike firstPerson(), only the perspective
     * option is checked here.
     */
    public static float viewRoll(class_1297 focused) {
        class_310 mc = class_310.method_1551();
        if (focused == null || focused != mc.method_1560()
                || !mc.field_1690.method_31044().method_31034()) return 0f;
        return angle(focused);
    }

    //true for the local player only: viewed in first person and turned at
    //least halfway over. other players' twist only affects their model.
    public static boolean controlsInverted() {
        class_310 mc = class_310.method_1551();
        // Inversion starts at 90 degrees, the halfway point of the 0..180 twist.
        return mc.field_1724 != null && mc.method_1560() == mc.field_1724
                && firstPerson() && angle(mc.field_1724) >= 90f;
    }

    //same check for a given entity; only the local player can be inverted
    public static boolean controlsInverted(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        return entity != null && entity == mc.field_1724 && controlsInverted();
    }

    //last reported view roll and last local body roll, readable afterwards
    private static float lastViewRoll;
    private static float lastBodyRoll;

    public static void noteViewRoll(float roll) {
        lastViewRoll = roll;
    }

    //turns a model body by its twist around its vertical middle. The pivot
    //is divided by the matrix stack's own scale so scaled models pivot at
    //the same place.
    public static void flipBody(class_1657 player, class_4587 matrices) {
        float roll = angle(player);
        // Recorded before the early return so a settled local player reads 0.
        if (player == class_310.method_1551().field_1724) lastBodyRoll = roll;
        if (roll == 0f) return;
        Matrix4f matrixPos = matrices.method_23760().method_23761();
        // Length of the matrix's second column, used as the vertical scale.
        float scale = (float) Math.sqrt(matrixPos.m10() * matrixPos.m10()
                + matrixPos.m11() * matrixPos.m11() + matrixPos.m12() * matrixPos.m12());
        // The negated test also sends NaN to the fallback of 1.
        if (!(scale > 0.05f && scale < 20f)) scale = 1f;
        // Translate up, rotate, translate back, which rotates about half the height. A height of
        // 1.8 pivots 0.9 up.
        float lift = player.method_17682() / 2f / scale;
        matrices.method_46416(0f, lift, 0f);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        matrices.method_46416(0f, -lift, 0f);
    }

    //cosine of the body twist: 1 upright, -1 fully turned over
    public static float headFactor(class_1657 player) {
        float roll = angle(player);
        // The zero shortcut returns exactly 1. At 90 degrees the factor is 0.
        return roll == 0f ? 1f : class_3532.method_15362(roll * (float) (Math.PI / 180.0));
    }

    //scales a model-space vertical offset by the cosine of the twist;
    //identity when not twisted
    public static double offsetY(class_1657 player, double modelY) {
        float roll = angle(player);
        if (roll == 0f || modelY == 0) return modelY;
        // At 180 degrees the offset is mirrored to -modelY.
        return modelY * class_3532.method_15362(roll * (float) (Math.PI / 180.0));
    }

    private static double camDistance(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        return mc.field_1773.method_19418().method_19326().method_1022(entity.method_19538());
    }

    //what the last posed frame of the local player applied, for tests
    private static final float[] POSE = new float[10];

    //records the local player's pose; other players and non-positive ages
    //are ignored
    public static void notePose(class_1657 player, float swing, float speed, float tick,
            float pitch, boolean sneak, class_630 head, class_630 rightArm,
            class_630 leftArm, class_630 rightLeg, class_630 leftLeg) {
        if (tick <= 0f) return;
        if (player != class_310.method_1551().field_1724) return;
        POSE[0] = swing;
        POSE[1] = speed;
        POSE[2] = rightLeg.field_3654;
        POSE[3] = leftLeg.field_3654;
        POSE[4] = rightArm.field_3654;
        POSE[5] = leftArm.field_3654;
        POSE[6] = head.field_3654;
        POSE[7] = pitch;
        POSE[8] = sneak ? 1f : 0f;
        POSE[9] = angle(player); //twist the pose was applied under
    }

    /**
     * A copy, so callers cannot change the recorded pose.
     */
    public static float[] lastPoseForTests() { return POSE.clone(); }

    //--- audible footsteps ------------------------------------------------
    //horizontal distance walked since the last step, counted once per tick
    private static final class Steps {
        double x, z;
        float walked;
        boolean seeded;
    }

    private static final WeakHashMap<class_1297, Steps> STEPS = new WeakHashMap<>();
    private static final boolean PRESENCE_FOOTSTEPS =
            FabricLoader.getInstance().isModLoaded("presencefootsteps");
    private static int clientSteps;

    public static int clientStepsForTests() { return clientSteps; }

    private static void steps(class_310 mc, class_1657 entity) {
        byte kind = CeilingWalking.kind(entity);
        // Dropping the state means the next nonzero kind starts from a fresh seed.
        if (kind == 0) {
            STEPS.remove(entity);
            return;
        }
        Steps state = STEPS.computeIfAbsent(entity, e -> new Steps());
        // The first sample only records the position, so nothing is counted until a second tick.
        if (!state.seeded) {
            state.x = entity.method_23317();
            state.z = entity.method_23321();
            state.seeded = true;
            return;
        }
        double dx = entity.method_23317() - state.x, dz = entity.method_23321() - state.z;
        // The position is updated before the teleport check, so after a long jump walking is
        // measured from the new place.
        state.x = entity.method_23317();
        state.z = entity.method_23321();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        //a jump this large in one tick is a teleport or respawn, not walking:
        //it is not counted towards the next step
        if (horizontal > 2.0) return;
        state.walked += (float) horizontal;
        if (state.walked < 1.7f) return;
        // The leftover past 1.7 is discarded, not carried: 1.9 walked leaves 0, not 0.2. A step
        // skipped below still uses up the distance.
        state.walked = 0f;
        //players rendered at a distant level of detail make no step sounds
        if (!GeoLod.moving(camDistance(entity))) return;
        //the surface walked on is the block just above the top of the box
        double top = entity.method_5829().field_1325;
        class_2680 above = mc.field_1687.method_8320(
                class_2338.method_49637(entity.method_23317(), top + 0.05, entity.method_23321()));
        if (above.method_26215()) return; //no surface touching the head this tick
        if (PRESENCE_FOOTSTEPS) {
            //play the block's own step sound quietly at our own cadence
            class_2498 sound = above.method_26231();
            mc.field_1687.method_8486(entity.method_23317(), top, entity.method_23321(), sound.method_10594(),
                    class_3419.field_15248, sound.method_10597() * 0.15f,
                    sound.method_10599(), false);
        }
        if (kind == 2)
            mc.field_1687.method_8486(entity.method_23317(), top, entity.method_23321(), class_3417.field_37363,
                    class_3419.field_15248, 0.12f,
                    0.85f + entity.method_6051().method_43057() * 0.3f, false);
        // Counts every step that found a surface, even when neither sound branch played.
        clientSteps++;
    }

    public static float lastAppliedViewRoll() {
        return lastViewRoll;
    }

    public static float lastBodyRoll() {
        return lastBodyRoll;
    }

    private static int requestsSent;

    public static int requestsSentForTests() {
        return requestsSent;
    }

    //attach state seen last tick, and the jump key state of last tick
    private static boolean wasActive;
    private static boolean prevJump;

    //ticks after a sneak-jump press during which a rising, sneaking player
    //may still ask to attach
    private static final int SNEAK_JUMP_GRACE = 8;
    //ticks attached before a jump press may detach
    private static final int ATTACH_GRACE = 3;
    //minimum ticks between automatic attach requests
    private static final int REQUEST_COOLDOWN = 5;
    //quiet period after an attach request that did not attach in time
    private static final int BACKOFF_TICKS = 40;

    public void onInitializeClient() {
        //ceiling toggle key, unbound by default
        toggle = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake.ceiling", class_3675.class_307.field_1668, -1,
                "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            class_746 player = client.field_1724;
            // Without a player or world, per-entity state is dropped. With wasActive false, the
            // next attach resets attachedTicks.
            if (player == null || client.field_1687 == null) {
                TURNS.clear();
                STEPS.clear();
                wasActive = false;
                return;
            }
            // All queued presses are drained. Presses made while a screen is open are consumed and
            // lost, not deferred.
            while (toggle.method_1436()) {
                if (client.field_1755 != null) continue; //no toggling inside GUIs
                request((byte) 0);
            }
            boolean active = CeilingWalking.active(player);
            //restart the attached/detached tick counters on every change
            if (active != wasActive) {
                wasActive = active;
                // The counter is zeroed on the change tick and incremented below in the same tick,
                // so it reads 1 on the first tick.
                if (active) attachedTicks = 0; else detachedTicks = 0;
            }
            boolean jump = client.field_1690.field_1903.method_1434();
            boolean sneak = client.field_1690.field_1832.method_1434();
            sinceRequest++;
            if (active) {
                attachedTicks++;
                //a fresh jump press detaches: ask the server and predict it locally
                if (client.field_1755 == null && jump && !prevJump
                        && attachedTicks >= ATTACH_GRACE) {
                    request((byte) 1);
                    // The local detach flips active next tick, which resets detachedTicks and so
                    // holds off automatic attach requests for six ticks.
                    CeilingWalking.detach(player, true); //predict; server confirms
                }
            } else {
                detachedTicks++;
                if (sneak && jump && !prevJump) sneakJumpTicks = 0;
                else if (sneakJumpTicks < 100) sneakJumpTicks++;
                //no attach within ten ticks of the request: back off for a while
                if (sinceRequest == ATTACH_GRACE + 7 && requestPending) {
                    requestPending = false;
                    backoff = BACKOFF_TICKS;
                }
                if (backoff > 0) backoff--;
                if (client.field_1755 == null && detachedTicks >= 6
                        && sinceRequest >= REQUEST_COOLDOWN && backoff == 0
                        && !player.method_7325() && !player.method_31549().field_7479
                        && !player.method_5765() && !player.method_6128()) {
                    boolean hold = sneak && jump && !prevJump;
                    //still rising shortly after a sneak-jump while holding sneak
                    boolean apex = !hold && sneak && sneakJumpTicks <= SNEAK_JUMP_GRACE
                            && !player.method_24828() && player.method_18798().field_1351 > -0.1;
                    //climbing in the air while pushing against a block
                    boolean climb = !hold && !apex && player.method_6101()
                            && !player.method_24828() && (player.field_5976 || player.field_5992);
                    // Reach passed to the ceiling search is widest for a fresh press and narrowest
                    // for climbing.
                    double climbReach = hold ? 1.75 : apex ? 0.6 : 0.35;
                    //only ask when a ceiling is within reach; the server checks again
                    if ((hold || apex || climb)
                            && !Double.isNaN(CeilingWalking.ceiling(player, climbReach, true))) {
                        request((byte) 2);
                        sinceRequest = 0;
                        requestPending = true;
                    }
                }
            }
            if (active) requestPending = false; //attached, nothing pending any more
            prevJump = jump;
            prevSneak = sneak;
            // Runs footsteps for every player in the world, not only the local one.
            for (class_1657 other : client.field_1687.method_18456()) steps(client, other);
        });
    }

    //client-side jump/sneak tracking
    private static boolean prevSneak, requestPending;
    /**
     * The counters start at 100 so automatic requests and the cooldown are not held back in the
     * first ticks.
     */
    private static int attachedTicks, detachedTicks = 100;

    private static int sinceRequest = 100;
    private static int sneakJumpTicks = 100;
    private static int backoff;
    private class_304 toggle;

    //mode 0 toggles, 1 detaches, 2 asks to attach; the server decides
    public static void request(byte mode) {
        // Nothing is sent or counted when the server cannot receive the channel.
        if (!ClientPlayNetworking.canSend(CeilingWalking.REQUEST)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(mode);
        ClientPlayNetworking.send(CeilingWalking.REQUEST, buf);
        requestsSent++;
    }

    /**
     * false sends a toggle, never an attach request.
     */
    public static void request(boolean detach) {
        request(detach ? (byte) 1 : (byte) 0);
    }

}
