/*
 * Loads a bone-based geometry file and an animation file from resources and rebuilds them as a
 * tree of parts. It then poses the tree and draws it twice per call, once with a base texture and
 * once with a glow texture. Two instances are built lazily, the main one by get() and a second one
 * by minionReady(). A reload listener, registered once, clears both instances and their failure
 * flags, so the next access rebuilds them; after a failed load no retry happens until that reload.
 * pose() picks and samples a clip, then overrides body, head and arm rotations from the followed
 * model. The transform helpers walk parent chains to place a matrix stack on a bone.
 */
package dev.prince.grimwake.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.slf4j.LoggerFactory;

/** Native renderer for the supplied Horseless Headsman GeckoLib asset. */
public final class HollowHarvestHeadsmanModel {
    /**
     * Resource ids of the main model's geometry, animation, base texture and glow texture; get()
     * passes all four to the constructor with a floor of 4.
     */
    public static final class_2960 GEOMETRY = new class_2960("grimwake_reborn",
            "models/hollow_harvest/luminous/geo/horselessheadsman.geo.json");
    public static final class_2960 ANIMATION = new class_2960("grimwake_reborn",
            "models/hollow_harvest/luminous/animations/horselessheadsman.animation.json");
    public static final class_2960 TEXTURE = new class_2960("grimwake_reborn",
            "textures/hollow_harvest/luminous/horselessheadsman.png");
    public static final class_2960 GLOW = new class_2960("grimwake_reborn",
            "textures/hollow_harvest/luminous/horselessheadsmanglow.png");
    public static final float VISUAL_HEIGHT = 2.5625F;
    /**
     * Null until get() builds it, and null again after each reload.
     */
    private static HollowHarvestHeadsmanModel cached;
    private static HollowHarvestHeadsmanModel minion;
    /**
     * Guards initialize() so the reload listener is added once.
     */
    private static boolean registered;
    /**
     * Set when a load throws; get() then returns null without retrying until the reload listener
     * clears it.
     */
    private static boolean failed;
    private static boolean minionFailed;
    /**
     * These counters only grow; draws and glowDraws are shared by both instances, because render()
     * is static-counted for the main model and the minion alike.
     */
    private static long draws;
    private static long glowDraws;
    private static long reloads;
    private static long floatingHeadDraws;
    /**
     * Top of the built tree; each bone's part is later looked up under it by name.
     */
    private final class_630 root;
    private final class_2960 texture;
    private final class_2960 glow;
    /**
     * Insertion order is build order, which always puts a parent before its children; bones keeps
     * that order as an array.
     */
    private final Map<String, Bone> names = new LinkedHashMap<>();
    private final Bone[] bones;
    private final Map<String, Clip> animations = new HashMap<>();
    private final int cubes;
    /**
     * Last value chosen by pose(); true until the first pose.
     */
    private boolean axeVisible = true;

    /**
     * Links one source bone to its parent, its builder data and later its built part; x, y and z
     * are the source pivot, or 0 each when "pivot" is absent, since value() returns 0 for a null
     * array.
     */
    private static final class Bone {
        final String name;
        final JsonObject source;
        final float x;
        final float y;
        final float z;
        final Bone parent;
        class_630 part;
        class_5610 data;

        Bone(String name, JsonObject source, Bone parent) {
            this.name = name;
            this.source = source;
            this.parent = parent;
            JsonArray pivot = source.getAsJsonArray("pivot");
            x = value(pivot, 0);
            y = value(pivot, 1);
            z = value(pivot, 2);
        }
    }

    /**
     * One bone's rotation, position and scale tracks within one clip.
     */
    private record Channel(Bone bone, Track rotation, Track position, Track scale) {
    }

    /**
     * The length is in seconds; loop is true only when "loop" is a primitive whose boolean reading
     * is true.
     */
    private record Clip(float length, boolean loop, Channel[] channels) {
    }

    /**
     * Keyframes are held as parallel arrays sorted by ascending time.
     */
    private static final class Track {
        final float[] time;
        final float[] x;
        final float[] y;
        final float[] z;

        /**
         * Accepts an absent channel (the fallback on all three axes at time 0), a bare array or an
         * object with "vector" (a constant), or an object keyed by time strings such as
         * {"0.0":[0,0,0],"0.5":[30,0,0]}. A key that is not a number makes parseFloat throw. Keys
         * that parse to the same time keep the later vector.
         */
        Track(JsonElement json, float fallback) {
            var points = new TreeMap<Float, float[]>();
            if (json == null) {
                points.put(0.0F, new float[] { fallback, fallback, fallback });
            } else if (json.isJsonArray() || (json.isJsonObject() && json.getAsJsonObject().has("vector"))) {
                points.put(0.0F, vector(json));
            } else if (json.isJsonObject()) {
                for (var entry : json.getAsJsonObject().entrySet()) {
                    float t = Float.parseFloat(entry.getKey());
                    if (!Float.isFinite(t) || t < 0.0F || t > 120.0F) {
                        throw new IllegalArgumentException("Invalid animation time");
                    }
                    points.put(t, vector(entry.getValue()));
                }
            } else {
                throw new IllegalArgumentException("Unsupported source channel");
            }
            // An object with no keys leaves points empty, and that case is rejected here like an
            // oversized track.
            if (points.isEmpty() || points.size() > 256) {
                throw new IllegalArgumentException("Invalid animation track size");
            }
            time = new float[points.size()];
            x = new float[time.length];
            y = new float[time.length];
            z = new float[time.length];
            int i = 0;
            // TreeMap iterates in ascending key order, so time[] comes out sorted with distinct
            // entries, which sample() relies on.
            for (var point : points.entrySet()) {
                time[i] = point.getKey();
                x[i] = point.getValue()[0];
                y[i] = point.getValue()[1];
                z[i] = point.getValue()[2];
                i++;
            }
        }

        /**
         * Before the first key it holds the first value, and after the last key the last value;
         * otherwise it interpolates between the two neighbouring keys. For example, times {0, 0.5}
         * with x {0, 30} at 0.25 s give a fraction of 0.5 and x = 15. Distinct times keep the
         * divisor above zero.
         */
        float sample(float seconds, int axis) {
            float[] values = axis == 0 ? x : axis == 1 ? y : z;
            if (seconds <= time[0]) return values[0];
            for (int i = 1; i < time.length; i++) {
                if (seconds <= time[i]) {
                    return class_3532.method_16439((seconds - time[i - 1]) / (time[i] - time[i - 1]), values[i - 1], values[i]);
                }
            }
            return values[values.length - 1];
        }
    }

    /**
     * Elements must read as numbers; a string element such as an expression makes getAsFloat
     * throw, which fails the whole load.
     */
    private static float[] vector(JsonElement json) {
        if (json.isJsonObject()) json = json.getAsJsonObject().get("vector");
        if (json == null || !json.isJsonArray() || json.getAsJsonArray().size() != 3) throw new IllegalArgumentException("Invalid source vector");
        JsonArray array = json.getAsJsonArray();
        return new float[] { value(array, 0), value(array, 1), value(array, 2) };
    }

    /**
     * A null array yields 0 for any index; an index past the end throws from JsonArray.get.
     */
    private static float value(JsonArray array, int index) {
        if (array == null) return 0.0F;
        float v = array.get(index).getAsFloat();
        if (!Float.isFinite(v) || Math.abs(v) > 1024.0F) throw new IllegalArgumentException("Non-finite or excessive source coordinate");
        return v;
    }

    /**
     * A missing resource throws FileNotFoundException carrying the id, and a root that is not an
     * object throws from getAsJsonObject; both callers catch IOException and RuntimeException
     * alike.
     */
    private static JsonObject read(class_3300 manager, class_2960 id) throws IOException {
        try (InputStream stream = manager.method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString())).method_14482();
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Only clears state on reload; the actual rebuild happens lazily on the next get() or
     * minionReady().
     */
    public static void initialize() {
        if (registered) return;
        registered = true;
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return new class_2960("grimwake_reborn", "hollow_headsman_model");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Resets both instances and both failure flags together, so a fixed asset loads
                // again after a resource reload.
                minion = null;
                cached = null;
                minionFailed = false;
                failed = false;
                reloads++;
            }
        });
    }

    /**
     * Returns null while a failed load is in effect; the error is logged once per failure, not on
     * every call.
     */
    public static HollowHarvestHeadsmanModel get() {
        initialize();
        if (cached == null && !failed) {
            try {
                cached = new HollowHarvestHeadsmanModel(class_310.method_1551().method_1478(), GEOMETRY, ANIMATION, TEXTURE, GLOW, 4.0F);
            } catch (IOException | RuntimeException exception) {
                failed = true;
                LoggerFactory.getLogger("HollowHarvestHeadsman").error("Cannot load supplied native Headsman visual assets", exception);
            }
        }
        return cached;
    }

    /**
     * The steps run in order: the textures are checked, the bones are built, the tree is baked,
     * the parts are resolved, and then the animations are read, which need the finished names map.
     */
    private HollowHarvestHeadsmanModel(class_3300 manager, class_2960 geometryId, class_2960 animationId,
            class_2960 texture, class_2960 glow, float floor) throws IOException {
        this.texture = texture;
        this.glow = glow;
        // Only the existence of the two textures is checked here; they are not read.
        if (manager.method_14486(texture).isEmpty() || manager.method_14486(glow).isEmpty()) throw new FileNotFoundException("Missing source model atlas");
        // Only the first geometry entry is used.
        var model = read(manager, geometryId).getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = model.getAsJsonObject("description");
        int width = description.get("texture_width").getAsInt();
        int height = description.get("texture_height").getAsInt();
        if (width < 16 || width > 512 || height < 16 || height > 512) throw new IllegalArgumentException("Invalid source atlas");
        JsonArray sourceBones = model.getAsJsonArray("bones");
        if (sourceBones.size() > 64) throw new IllegalArgumentException("Too many source bones");
        var remaining = new LinkedHashMap<String, JsonObject>();
        for (JsonElement element : sourceBones) {
            var bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            // Names longer than 64 characters are rejected with the same message as duplicates.
            if (name.length() > 64 || remaining.put(name, bone) != null) throw new IllegalArgumentException("Duplicate source bone");
        }
        class_5609 data = new class_5609();
        int count = 0;
        // Bones are added once their parent exists, so any source order is accepted.
        while (!remaining.isEmpty()) {
            // A pass that places no bone means every remaining bone names a missing parent or sits
            // in a cycle. For example, the list [arm (parent body), body] skips arm on the first
            // pass, adds body, and adds arm on the second pass.
            boolean progress = false;
            Iterator<Map.Entry<String, JsonObject>> iterator = remaining.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                JsonObject source = entry.getValue();
                String parentName = source.has("parent") ? source.get("parent").getAsString() : null;
                // Finds parents built in an earlier pass or earlier in this pass, because names is
                // filled as each bone is placed.
                Bone parent = parentName == null ? null : names.get(parentName);
                if (parentName != null && parent == null) continue;
                Bone bone = new Bone(entry.getKey(), source, parent);
                class_5606 part = class_5606.method_32108();
                JsonArray cubes = source.getAsJsonArray("cubes");
                List<JsonObject> individuallyRotated = new ArrayList<>();
                boolean mirror = source.has("mirror") && source.get("mirror").getAsBoolean();
                if (cubes != null) {
                    for (JsonElement cubeElement : cubes) {
                        JsonObject cube = cubeElement.getAsJsonObject();
                        // The count spans every bone and both kinds of cube, so the limit of 256
                        // covers the whole model.
                        if (++count > 256) throw new IllegalArgumentException("Too many source cubes");
                        // Rotated cubes wait until bone.data exists, because they are attached to
                        // it as children below.
                        if (cube.has("rotation")) individuallyRotated.add(cube);
                        else cuboid(part, cube, bone.x, bone.y, bone.z, mirror);
                    }
                }
                JsonArray rotation = source.getAsJsonArray("rotation");
                // The pivot is taken relative to the parent's pivot, with Y negated. A root bone's
                // Y is measured from floor: with floor 4, a root pivot at y = 24 gives py = -20,
                // and a child at y = 30 under it gives py = -6.
                float px = bone.x - (parent == null ? 0 : parent.x);
                float py = -(bone.y - (parent == null ? floor : parent.y));
                float pz = bone.z - (parent == null ? 0 : parent.z);
                // Source degrees become radians; the X and Z angles are negated and Y is kept; a
                // missing "rotation" gives 0 on each axis.
                bone.data = (parent == null ? data.method_32111() : parent.data).method_32117(bone.name, part,
                        class_5603.method_32091(px, py, pz, -value(rotation, 0) * 0.017453292F,
                                value(rotation, 1) * 0.017453292F,
                                -value(rotation, 2) * 0.017453292F));
                // Cubes with their own rotation become separate child parts around their own pivot.
                int index = 0;
                for (JsonObject cube : individuallyRotated) {
                    // Without a "pivot", the cube pivots at 0,0,0, so its offset from the bone is
                    // the bone pivot negated.
                    JsonArray pivot = cube.getAsJsonArray("pivot");
                    JsonArray cubeRotation = cube.getAsJsonArray("rotation");
                    float cx = value(pivot, 0), cy = value(pivot, 1), cz = value(pivot, 2);
                    class_5606 single = class_5606.method_32108();
                    cuboid(single, cube, cx, cy, cz, mirror);
                    // The index restarts for each bone, so child names are unique only within one
                    // bone.
                    bone.data.method_32117("cube_rotation_" + index++, single,
                            class_5603.method_32091(cx - bone.x, -(cy - bone.y), cz - bone.z,
                                    -value(cubeRotation, 0) * 0.017453292F,
                                    value(cubeRotation, 1) * 0.017453292F,
                                    -value(cubeRotation, 2) * 0.017453292F));
                }
                // The bone is registered after its data exists, so children found later in this
                // pass or in later passes can attach to it.
                names.put(bone.name, bone);
                iterator.remove();
                progress = true;
            }
            if (!progress) throw new IllegalArgumentException("Cyclic or absent bone parent");
        }
        // The tree is baked with the atlas size read above, which sets the texture scale for every
        // cube's UV.
        root = class_5607.method_32110(data, width, height).method_32109();
        // The parts are resolved in names order, so each parent's part is set before any child
        // looks itself up under it.
        for (Bone bone : names.values()) bone.part = (bone.parent == null ? root : bone.parent.part).method_32086(bone.name);
        bones = names.values().toArray(Bone[]::new);
        cubes = count;
        var animationRoot = read(manager, animationId).getAsJsonObject("animations");
        for (var entry : animationRoot.entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            float length = clip.get("animation_length").getAsFloat();
            if (!Float.isFinite(length) || length <= 0.0F || length > 120.0F) throw new IllegalArgumentException("Invalid clip length");
            List<Channel> channels = new ArrayList<>();
            // Animation entries for bones the geometry lacks are skipped rather than rejected.
            for (var boneEntry : clip.getAsJsonObject("bones").entrySet()) {
                Bone bone = names.get(boneEntry.getKey());
                if (bone == null) continue;
                JsonObject channel = boneEntry.getValue().getAsJsonObject();
                // Missing rotation and position channels default to 0, and a missing scale channel
                // defaults to 1.
                channels.add(new Channel(bone, new Track(channel.get("rotation"), 0.0F),
                        new Track(channel.get("position"), 0.0F), new Track(channel.get("scale"), 1.0F)));
            }
            animations.put(entry.getKey(), new Clip(length, clip.has("loop") && clip.get("loop").isJsonPrimitive() && clip.get("loop").getAsBoolean(),
                    channels.toArray(Channel[]::new)));
        }
    }

    /**
     * Converts a source cube, whose origin is its minimum corner in model space, into part-local
     * coordinates: X and Z are shifted by the pivot and Y is flipped. For example, origin y = 24,
     * h = 8 and pivot y = 24 give -24 - 8 + 24 = -8, so the box spans -8 to 0. A cube's own
     * "mirror" overrides the bone's. A "uv" that is not a two-element array fails the load.
     */
    private static void cuboid(class_5606 part, JsonObject cube, float px, float py, float pz, boolean mirror) {
        JsonArray origin = cube.getAsJsonArray("origin");
        JsonArray size = cube.getAsJsonArray("size");
        JsonArray uv = cube.getAsJsonArray("uv");
        float w = value(size, 0), h = value(size, 1), d = value(size, 2);
        if (w < 0 || h < 0 || d < 0 || uv == null || uv.size() != 2) throw new IllegalArgumentException("Unsupported source cuboid");
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0.0F;
        if (!Float.isFinite(inflate) || Math.abs(inflate) > 2.0F) throw new IllegalArgumentException("Invalid dilation");
        part.method_32101(uv.get(0).getAsInt(), uv.get(1).getAsInt()).method_32106(cube.has("mirror") ? cube.get("mirror").getAsBoolean() : mirror)
                .method_32098(value(origin, 0) - px, -value(origin, 1) - h + py, value(origin, 2) - pz, w, h, d, new class_5605(inflate));
    }

    /**
     * Requires clips named attack2, walk and idle, and bones named body, head, left_arm,
     * right_arm, bone4, bone5 and axe. Clips are chosen in priority order: attack2 when field_3447
     * exceeds 0.001, then walk when speed exceeds 0.035, otherwise idle.
     */
    public void pose(class_572<?> player, float age, float limb, float speed, boolean holdingLeft, boolean holdingRight) {
        Clip clip = animations.get(player.field_3447 > 0.001F ? "attack2" : speed > 0.035F ? "walk" : "idle");
        // For attack2, field_3447 is a fraction of the clip length; walk time follows limb times
        // 0.1, and idle time is age divided by 20.
        float seconds = player.field_3447 > 0.001F ? player.field_3447 * clip.length()
                : speed > 0.035F ? limb * 0.1F : age / 20.0F;
        // Looping clips wrap and other clips clamp to [0, length]; for example, an idle clip 2 s
        // long at age 50 gives 2.5 s, which wraps to 0.5 s.
        seconds = clip.loop() ? seconds % clip.length() : class_3532.method_15363(seconds, 0.0F, clip.length());
        apply(clip, seconds);
        class_630 body = names.get("body").part;
        // The body takes the followed model's field_3391 rotations outright, replacing the clip's
        // body rotation.
        body.field_3654 = player.field_3391.field_3654;
        body.field_3675 = player.field_3391.field_3675;
        body.field_3674 = player.field_3391.field_3674;
        class_630 head = names.get("head").part;
        head.field_3665 = true;
        // Head and arm values are stored with the body's rotation subtracted, and
        // followedPoseForTests adds it back, so the sum matches the followed model. The followed
        // head's field_3654 is clamped to [-1.1, 1.1] first.
        head.field_3675 = player.field_3398.field_3675 - body.field_3675;
        head.field_3654 = class_3532.method_15363(player.field_3398.field_3654, -1.1F, 1.1F) - body.field_3654;
        head.field_3674 = player.field_3398.field_3674 - body.field_3674;
        // Arm rotations are replaced and bone4 and bone5 are zeroed, discarding whatever the clip
        // set on them.
        copyHeldArm(names.get("left_arm").part, names.get("bone4").part, player.field_27433);
        copyHeldArm(names.get("right_arm").part, names.get("bone5").part, player.field_3401);
        for (String arm : List.of("left_arm", "right_arm")) {
            class_630 part = names.get(arm).part;
            part.field_3654 -= body.field_3654;
            part.field_3675 -= body.field_3675;
            part.field_3674 -= body.field_3674;
        }
        // The axe is hidden while either hand flag is set.
        axeVisible = !holdingLeft && !holdingRight;
        names.get("axe").part.field_3665 = axeVisible;
    }

    /**
     * Each call first runs method_41923 and sets scale 1 and visible on every bone. The += and -=
     * lines below build on that state, so without this step offsets would pile up from frame to
     * frame. Rotation is added with X and Z negated and position with Y negated, matching the
     * build; scale is assigned outright.
     */
    private void apply(Clip clip, float seconds) {
        for (Bone bone : bones) {
            bone.part.method_41923();
            bone.part.field_37940 = bone.part.field_37939 = bone.part.field_37938 = 1.0F;
            bone.part.field_3665 = true;
        }
        root.field_3665 = true;
        for (Channel channel : clip.channels()) {
            class_630 part = channel.bone().part;
            Track rotation = channel.rotation();
            Track position = channel.position();
            Track scale = channel.scale();
            part.field_3654 -= rotation.sample(seconds, 0) * 0.017453292F;
            part.field_3675 += rotation.sample(seconds, 1) * 0.017453292F;
            part.field_3674 -= rotation.sample(seconds, 2) * 0.017453292F;
            part.field_3657 += position.sample(seconds, 0);
            part.field_3656 -= position.sample(seconds, 1);
            part.field_3655 += position.sample(seconds, 2);
            part.field_37938 = scale.sample(seconds, 0);
            part.field_37939 = scale.sample(seconds, 1);
            part.field_37940 = scale.sample(seconds, 2);
        }
    }

    /**
     * Copies the three rotations of pose onto arm and zeroes the three rotations of elbow.
     */
    private static void copyHeldArm(class_630 arm, class_630 elbow, class_630 pose) {
        arm.field_3654 = pose.field_3654;
        arm.field_3675 = pose.field_3675;
        arm.field_3674 = pose.field_3674;
        elbow.field_3674 = elbow.field_3675 = elbow.field_3654 = 0.0F;
    }

    /** Shows or hides the head bone. */
    public void setHeadVisible(boolean visible) {
        names.get("head").part.field_3665 = visible;
    }

    /**
     * Both passes draw the same posed tree; the glow pass ignores the light argument and uses a
     * fixed value.
     */
    public void render(class_4587 matrices, class_4597 providers, int light, int overlay) {
        root.method_22698(matrices, providers.getBuffer(class_1921.method_23578(texture)), light, overlay);
        draws++;
        root.method_22698(matrices, providers.getBuffer(class_1921.method_23026(glow)), 0xF000F0, overlay);
        glowDraws++;
    }

    /** Renders only the head hierarchy of the Headsman model. */
    public static boolean renderFloatingHead(class_4587 matrices, class_4597 providers, int light) {
        var model = get();
        if (model == null) return false;
        Bone head = model.names.get("head");
        for (Bone bone : model.bones) {
            Bone ancestor = bone;
            while (ancestor != null && ancestor != head) ancestor = ancestor.parent;
            if (ancestor != head) continue;
            bone.part.method_41923();
            bone.part.field_37940 = bone.part.field_37939 = bone.part.field_37938 = 1.0F;
            bone.part.field_3665 = true;
        }
        matrices.method_22903();
        try {
            // Scale with Y flipped, then move the head pivot to the origin.
            matrices.method_22905(16.0F / 13.0F, -16.0F / 13.0F, 16.0F / 13.0F);
            // Translates by the head's position divided by 16, with fixed extra offsets of 6.5/16
            // in Y and -1/16 in Z.
            matrices.method_46416(-head.part.field_3657 / 16.0F,
                    -head.part.field_3656 / 16.0F + 6.5F / 16.0F,
                    -head.part.field_3655 / 16.0F - 1.0F / 16.0F);
            head.part.method_22698(matrices, providers.getBuffer(class_1921.method_23578(model.texture)),
                    light, class_4608.field_21444);
            head.part.method_22698(matrices, providers.getBuffer(class_1921.method_23026(model.glow)), 0xF000F0,
                    class_4608.field_21444);
            floatingHeadDraws++;
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    public static long floatingHeadDrawCountForTests() {
        return floatingHeadDraws;
    }

    /**
     * Builds the second instance with a floor of 0. A model without an idle clip is discarded and
     * counted as a failure, even though its construction succeeded.
     */
    public static boolean minionReady() {
        initialize();
        if (minion == null && !minionFailed) {
            try {
                minion = new HollowHarvestHeadsmanModel(class_310.method_1551().method_1478(),
                        new class_2960("grimwake_reborn", "models/hollow_harvest/luminous/geo/pumpkinminion.geo.json"),
                        new class_2960("grimwake_reborn", "models/hollow_harvest/luminous/animations/pumpkinminion.animation.json"),
                        new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/pumpkinminion.png"),
                        new class_2960("grimwake_reborn", "textures/hollow_harvest/luminous/pumpkinminionglow.png"), 0.0F);
                if (!minion.animations.containsKey("idle")) throw new IllegalArgumentException("Missing minion idle animation");
            } catch (IOException | RuntimeException exception) {
                minion = null;
                minionFailed = true;
                LoggerFactory.getLogger("HollowHarvestHeadsman")
                        .error("Cannot load supplied native minion preview", exception);
            }
        }
        return minion != null;
    }

    /**
     * Always plays idle, wrapping the time with modulo whatever the loop flag says; for example, a
     * clip 1.5 s long at age 40 gives 2.0 % 1.5 = 0.5 s.
     */
    public static boolean renderMinionPreview(class_4587 matrices, class_4597 providers, int light, float age) {
        if (!minionReady()) return false;
        Clip clip = minion.animations.get("idle");
        minion.apply(clip, age / 20.0F % clip.length());
        minion.render(matrices, providers, light, class_4608.field_21444);
        return true;
    }

    /**
     * Recurses to the root first, so each ancestor's method_22703 is applied before the bone's own
     * and the stack ends in the bone's frame.
     */
    private void transform(class_4587 matrices, Bone bone) {
        if (bone.parent != null) transform(matrices, bone.parent);
        bone.part.method_22703(matrices);
    }

    public void headTransform(class_4587 matrices) {
        transform(matrices, names.get("head"));
    }

    /**
     * class_1306.field_6182 selects bone4 and any other side selects bone5; the stack then moves
     * 0.5 along Y.
     */
    public void handTransform(class_4587 matrices, class_1306 side) {
        transform(matrices, names.get(side == class_1306.field_6182 ? "bone4" : "bone5"));
        matrices.method_46416(0.0F, 0.5F, 0.0F);
    }

    /**
     * Starts from the legs bone, then shifts 3/16 along X (negative for the other side) and 11/16
     * along Y.
     */
    public void ankleTransform(class_4587 matrices, class_1306 side) {
        transform(matrices, names.get("legs"));
        matrices.method_46416(side == class_1306.field_6182 ? 3.0F / 16.0F : -3.0F / 16.0F, 11.0F / 16.0F, 0.0F);
    }

    /**
     * This and the other model-reading accessors call get(), so calling them can trigger a load;
     * on failure they return zero, false or an empty array.
     */
    public static int sourceBoneCountForTests() {
        var model = get();
        return model == null ? 0 : model.bones.length;
    }

    public static int sourceCuboidCountForTests() {
        var model = get();
        return model == null ? 0 : model.cubes;
    }

    public static int sourceAnimationCountForTests() {
        var model = get();
        return model == null ? 0 : model.animations.size();
    }

    public static long drawCountForTests() {
        return draws;
    }

    public static long glowDrawCountForTests() {
        return glowDraws;
    }

    public static long reloadCountForTests() {
        return reloads;
    }

    public static boolean axeVisibleForTests() {
        var model = get();
        return model != null && model.axeVisible;
    }

    public static boolean readyForTests() {
        return get() != null;
    }

    /** Joint order: body, head, left arm, right arm; three rotations each in radians. */
    public static float[] followedPoseForTests() {
        var model = get();
        if (model == null) return new float[0];
        class_630 body = model.names.get("body").part;
        class_630 head = model.names.get("head").part;
        class_630 left = model.names.get("left_arm").part;
        class_630 right = model.names.get("right_arm").part;
        // Each head and arm angle has the body angle added back, undoing the subtraction done in
        // pose().
        return new float[] { body.field_3654, body.field_3675, body.field_3674, head.field_3654 + body.field_3654,
                head.field_3675 + body.field_3675, head.field_3674 + body.field_3674, left.field_3654 + body.field_3654,
                left.field_3675 + body.field_3675, left.field_3674 + body.field_3674, right.field_3654 + body.field_3654,
                right.field_3675 + body.field_3675, right.field_3674 + body.field_3674 };
    }

    /**
     * Calls minionReady(), which may build the second instance on first use.
     */
    public static int minionBoneCountForTests() {
        return minionReady() ? minion.bones.length : 0;
    }

    public static int minionCuboidCountForTests() {
        return minionReady() ? minion.cubes : 0;
    }
}
