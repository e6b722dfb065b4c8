package dev.prince.grimwake.geo;

import dev.prince.grimwake.LichGeoFx;
import dev.prince.grimwake.VampireBloodguard;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Model assets and the roster of player accessories.
 */
public final class GeoModels {

    private GeoModels() {}

    public static final String NS = "grimwake_reborn";
    public static class_2960 id(String path) { return new class_2960(NS, path); }

    // ---- assets ----

    /** A model asset: geometry, animations, textures and how it is lit. */
    public record Asset(
        class_2960 id, class_2960 model, class_2960 animation, class_2960 texture, class_2960 glow,
        /** The animation it plays by default, usually "idle". */
        String idle,
        /** Animation clips that can be triggered. */
        List<String> triggers,
        /** Peak emissive level. */
        float glowLevel,
        /** The block-light floor for the model, 0 to 15. */
        int minLight,
        /** Named detail prefixes, empty for none. */
        List<String> details) {

        /** An asset without details. */
        public Asset(class_2960 id, class_2960 model, class_2960 animation, class_2960 texture,
                     class_2960 glow, String idle, List<String> triggers, float glowLevel, int minLight) {
            // Details default to an empty list, never null.
            this(id, model, animation, texture, glow, idle, triggers, glowLevel, minLight, List.of());
        }

        public Asset withTexture(class_2960 texture, class_2960 glow) {
            return new Asset(id, model, animation, texture, glow, idle, triggers, glowLevel, minLight, details);
        }

        public Asset withDetails(String... keywords) {
            // List.of copies the keywords and throws NullPointerException if any keyword is null.
            return new Asset(id, model, animation, texture, glow, idle, triggers, glowLevel, minLight, List.of(keywords));
        }
    }

    // ---- placement ----

    /** Where on the entity a piece sits. */
    public enum Attach { HEAD, BODY, BACK, HIP, LEFT_SHOULDER, RIGHT_SHOULDER, FLOAT, NECK }

    // ---- accessory flags ----

    public static final int FLAG_APPEAR = 1;
    /** The wearer is currently hunting. */
    public static final int FLAG_HUNT = 2;
    /**
     * Worn.flags goes on the wire as one byte, so every flag bit must fit in 0 to 255. 128 is the
     * highest single bit that fits.
     */
    public static final int FLAG_HIDDEN = 128;

    // ---- player accessories ----
    //
    // These follow a player and are limited by origin and time of day. Each has a
    // toggle key its wearer can switch it off with.

    public enum When {
        ALWAYS, NIGHT, DAY
    }

    /**
     * How a piece looks around, sways, reacts to attacks and hits, fades in and
     * out, and the embers it gives off.
     */
    public record Motion(float lookFreq, float lookDamp, float pitchFollow,
                         float swayFreq, float swayDamp, float swayMax,
                         float bank, float hitKick, float attackLunge,
                         int fadeIn, int fadeOut,
                         /** Embers per second, 0 off. */
                         float emberRate, int emberColor, float emberRadius,
                         /** Where the embers start, relative to the piece's own origin. */
                         float centerX, float centerY, float centerZ) {}

    /**
     * One player accessory.
     */
    public record Accessory(class_2960 id, String title, Asset asset, Attach attach,
                            /** The origin that earns it, empty for any. */
                            String origin,
                            /** When it shows. */
                            When when,
                            /** The /grimwake accessory command key. */
                            String toggle,
                            Motion motion,
                            /** The animation held while the piece is shown. */
                            String modeAnim,
                            /** Played on attack, or null. */
                            String attackAnim,
                            /** Played when hit, or null. */
                            String hitAnim,
                            /** Played while hunting, or null. */
                            String huntAnim,
                            /** Flag bits for one wearer. */
                            ToIntFunction<class_3222> flags,
                            /** The piece colour for one wearer, 0xRRGGBB, or null. */
                            ToIntFunction<class_3222> color) {

        /** An accessory without a colour function. */
        public Accessory(class_2960 id, String title, Asset asset, Attach attach, String origin, When when,
                         String toggle, Motion motion, String modeAnim, String attackAnim, String hitAnim,
                         String huntAnim, ToIntFunction<class_3222> flags) {
            this(id, title, asset, attach, origin, when, toggle, motion, modeAnim, attackAnim, hitAnim,
                huntAnim, flags, null);
        }
    }

    /**
     * Insertion order is kept. It sets the order of the accessory listing, the toggle commands,
     * and which title toggleTitle finds first.
     */
    private static final Map<class_2960, Asset> ASSETS = new LinkedHashMap<>();
    private static final Map<class_2960, Accessory> ACCESSORIES = new LinkedHashMap<>();

    /**
     * An asset whose files sit under geo/, animations/ and textures/ at the id's path.
     */
    public static Asset conventional(class_2960 id, String idle, List<String> triggers,
                                     float glowLevel, int minLight) {
        // For grimwake_reborn:accessory/wraith_shroud this gives
        // geo/accessory/wraith_shroud.geo.json, animations/accessory/wraith_shroud.animation.json,
        // textures/accessory/wraith_shroud.png and textures/accessory/wraith_shroud_glow.png, all
        // in the same namespace.
        String ns = id.method_12836();
        String path = id.method_12832();
        return new Asset(id,
            new class_2960(ns, "geo/" + path + ".geo.json"),
            new class_2960(ns, "animations/" + path + ".animation.json"),
            new class_2960(ns, "textures/" + path + ".png"),
            new class_2960(ns, "textures/" + path + "_glow.png"),
            idle, List.copyOf(triggers), glowLevel, minLight);
    }

    public static Asset register(Asset a) {
        // Unlike accessories, a second asset with the same id silently replaces the first.
        ASSETS.put(a.id(), a);
        return a;
    }

    public static Accessory register(Accessory a) {
        // A duplicate accessory id is an error instead of a replacement.
        if (ACCESSORIES.containsKey(a.id())) {
            throw new IllegalArgumentException("accessory " + a.id() + " twice");
        }
        // The key becomes a command literal, so it is limited to 1 to 24 lowercase letters, digits
        // or underscores.
        if (!a.toggle().matches("[a-z0-9_]{1,24}")) {
            throw new IllegalArgumentException("bad toggle key " + a.toggle());
        }
        ACCESSORIES.put(a.id(), a);
        return a;
    }

    public static Asset asset(class_2960 id) {
        Asset a = ASSETS.get(id);
        // An unregistered id falls back to the conventional layout with "idle", no triggers, glow
        // 1 and light floor 0. The fallback is not stored, so registered() stays false for it.
        return a != null ? a : conventional(id, "idle", List.of(), 1, 0);
    }

    public static boolean registered(class_2960 id) {
        return ASSETS.containsKey(id);
    }

    public static Accessory accessory(class_2960 id) {
        return ACCESSORIES.get(id);
    }

    public static Collection<Accessory> accessories() {
        // This is a read-only view of the live map, not a copy.
        return Collections.unmodifiableCollection(ACCESSORIES.values());
    }

    /** The set of toggle keys, one command each. */
    public static Set<String> toggles() {
        // Each call builds a fresh set. Keys used by several accessories appear once, in
        // first-registration order.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Accessory a : ACCESSORIES.values()) s.add(a.toggle());
        return s;
    }

    /** The title of the first accessory behind a toggle key, or the key itself. */
    public static String toggleTitle(String key) {
        for (Accessory a : ACCESSORIES.values()) if (a.toggle().equals(key)) return a.title();
        return key;
    }

    // ---- the roster ----

    public static final Asset BAT_WREATH = register(conventional(id("accessory/vampire_bat_wreath"), "idle",
        List.of("attack", "hit", "scatter"), 0.9f, 6));

    public static final Asset BLOOD_SIGIL = register(conventional(id("fx/blood_sigil"), "idle", List.of("burst"), 1f,
        15));

    public static final Asset VAMPIRE_BAT = register(conventional(id("vampire_bat"), "flap", List.of("fold", "attack"),
        1f, 6));

    public static final Asset VAMPIRE_SIGIL = register(conventional(id("vampire_sigil"), "idle",
        List.of("turn_notch", "stamp"), 1f, 10));

    public static final Asset RIG_TEST = register(conventional(id("fx/rig_test"), "spin", List.of("swing"), 1f, 15));

    /** Worn on the head by vampires from dusk to dawn. */
    public static final Accessory VAMPIRE_BAT_WREATH = register(new Accessory(id("vampire_bat_wreath"),
        "Bat Wreath",
        BAT_WREATH, Attach.HEAD, "basic_origins:vampire", When.NIGHT, "halo",
        new Motion(4.2f, 0.5f, 0.55f, 7.5f, 0.45f, 0.14f, 0.35f, 1.5f, 1.1f, 40, 30,
            1.4f, 0xC0284A, 8.5f, 0f, 8.5f, 8f),
        "hunting", "attack", "hit", "scatter",
        // The hunt flag while the bloodguard hunts.
        p -> VampireBloodguard.hunting(p) ? FLAG_HUNT : 0));

    /**
     * Static fields initialise in text order. Each asset must be declared above the accessory that
     * uses it, or that accessory would receive null.
     */
    public static final Asset WRAITH_SHROUD = register(conventional(id("accessory/wraith_shroud"), "idle", List.of(), 1f, 8));

    /**
     * This accessory has no attack, hit or hunt animation, and it supplies a per-wearer colour
     * function.
     */
    public static final Accessory LICH_WRAITH_SHROUD = register(new Accessory(id("lich_wraith_shroud"),
        "Shoulder Spirits",
        WRAITH_SHROUD, Attach.BODY, "lich:lich", When.ALWAYS, "shroud",
        new Motion(4.2f, 0.5f, 0.4f, 6.0f, 0.5f, 0.12f, 0f, 0f, 0f, 14, 16, 0f, 0xBFE9D6, 5f, 0f, 1f, 2f),
        "dive", null, null, null,
        // Flags from the lich's swim state, colour from its theme.
        p -> LichGeoFx.swimFlags(p),
        p -> LichGeoFx.themeRgb(p)));
}
