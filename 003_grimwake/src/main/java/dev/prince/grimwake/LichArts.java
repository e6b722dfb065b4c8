/*
 * Runs the lich abilities: a cooldown-gated three-wave blade barrage, single hunt blades, recall
 * and void rescue teleports, Sinner Shell attribute bonuses, a structure site marker, and a saved
 * hive point. The rain and hunt commands only queue work: `rain` stores a Cast, the end-of-tick
 * handler fires each wave on schedule, and each wave or hunt blade adds Strike entries and sends
 * watchers a packet describing the blades. Strikes deal their damage on the tick they reach
 * `hitAt`, which is `FALL` ticks after they were queued. Cast, strike, cooldown and
 * shell-timestamp maps are static, shared by all players, and emptied when the server stops. The
 * shell bonuses stay alive only while `shell` keeps being called, because `shellCleanup` strips
 * bonuses that have not been refreshed recently.
 */
package dev.prince.grimwake;

import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Lich abilities: the Darkness Rain barrage, phylactery recall, Sinner Shell attributes,
 *  void rescue, site markers and hive teleports. */
public final class LichArts {

    /**
     * Channel id for the blade packet; `huntBlade` and `wave` only send to players whose client
     * can receive on it.
     */
    public static final class_2960 RAIN = new class_2960("grimwake_reborn", "lich_rain");

    /**
     * Timings in server ticks: waves start 10 ticks after the cast and then every `WAVE_GAP`
     * ticks, each blade lands `FALL` ticks after it is queued, and `COOLDOWN` is the wait before
     * `rain` can start another cast.
     */
    static final int WAVES = 3, WAVE_GAP = 14, FALL = 8, COOLDOWN = 280;
    static final int FILL = 18, MAX_TARGETS = 32;
    static final double RADIUS = 6.0;
    /**
     * Base blade damage, plus `PER_20_LEVELS` for each full 20 of the caster's field_7520 value
     * (see `rainAt`).
     */
    static final float DAMAGE = 35F, PER_20_LEVELS = 5F;

    /**
     * Records cannot reassign fields, so the one-element `waves` array serves as the mutable count
     * of waves already fired.
     */
    record Cast(UUID owner, class_5321<class_1937> dim, class_243 center, class_1799 item,
                long start, int[] waves, float damage) {}
    /** A pending blade hit on one target, applied once hitAt is reached. */
    record Strike(UUID owner, UUID target, long hitAt, float damage) {}

    /**
     * Key of the rain damage type; `tick` looks it up in the world's registry and uses it only if
     * it is present.
     */
    static final class_5321<class_8110> RAIN_DAMAGE =
            class_5321.method_29179(class_7924.field_42534, new class_2960("grimwake", "lich_rain"));
    /**
     * At most one pending cast per player, keyed by owner UUID; `rain` refuses to start another
     * while one is stored.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Blades in flight, from waves and hunts alike, checked and applied in insertion order each
     * tick.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Tick at which each player may cast Darkness Rain again, on the same clock `rain` reads.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    static boolean striking; // set while a rain blade deals its damage

    /**
     * Both tick handlers are registered here, so `rain` and `shell` do nothing lasting unless
     * `init` has run; stopping the server wipes all four static maps so nothing carries into the
     * next server.
     */
    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(LichArts::tick);
        ServerTickEvents.END_SERVER_TICK.register(LichArts::shellCleanup);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { CASTS.clear(); STRIKES.clear(); READY.clear(); SHELL_SEEN.clear(); });
        LichElements.init();
        LichPhylactery.init();
        LichGeoFx.init();
    }

    /** @return 1 cast started, 0 not eligible. */
    static int rain(class_3222 p) {
        // Time comes from `method_30002`'s clock, the same one `tick` and `huntBlade` use, so
        // `start` and `hitAt` compare consistently whatever dimension the player is in.
        long now = p.method_5682().method_30002().method_8510();
        // A cast that still has waves to fire blocks a new one, even when the cooldown has already
        // run out.
        if (CASTS.containsKey(p.method_5667())) return 0;
        long ready = READY.getOrDefault(p.method_5667(), 0L);
        if (ready > now) {
            // Adding 19 before dividing by 20 rounds ticks up to whole seconds: 21 ticks left
            // shows 2s, and 20 ticks shows 1s.
            p.method_7353(class_2561.method_43470("Darkness Rain is recovering: " + (ready - now + 19) / 20
                    + "s").method_27694(s -> s.method_36139(0xB9D19A)), true);
            return 0;
        }
        // The shared `DarknessAid` busy state is checked only after the cooldown, so a player on
        // cooldown sees the cooldown message first.
        if (!DarknessAid.free(p)) {
            p.method_7353(class_2561.method_43470("Her Darkness is busy: " + DarknessAid.secondsLeft(p)
                    + "s").method_27694(s -> s.method_36139(0xB9D19A)), true);
            return 0;
        }
        // The cast is centered on the block hit within 32 blocks of the player's look; a miss of
        // any kind falls back to the player's own position.
        class_239 hit = p.method_5745(32, 1.0f, false);
        class_243 center = (hit instanceof class_3965 bhr && hit.method_17783() == class_239.class_240.field_1332)
                ? bhr.method_17784() : p.method_19538();
        // The cooldown and the `DarknessAid` occupation are recorded before the cast is queued, so
        // a cast that is later dropped still costs the full wait.
        READY.put(p.method_5667(), now + COOLDOWN);
        DarknessAid.occupy(p, 50);
        rainAt(p, center, now);
        p.method_51469().method_8396(null, class_2338.method_49638(center), class_3417.field_23060,
                class_3419.field_15248, 1.2f, 0.6f);
        p.method_7353(class_2561.method_43470("Her blades gather overhead.").method_27694(s -> s.method_36139(0x9EC65C)), true);
        return 1;
    }

    static void rainAt(class_3222 p, class_243 center, long now) {
        // `field_7520 / 20` is integer division: a value of 45 gives 2 steps, so 35 + 2 × 5 = 45
        // damage; values below 20 keep the base 35.
        float damage = DAMAGE + PER_20_LEVELS * (p.field_7520 / 20);
        // Recording the caster's dimension lets `tick` drop the cast once the caster is in a
        // different one; the blade item is fixed here, at cast time.
        CASTS.put(p.method_5667(), new Cast(p.method_5667(), p.method_37908().method_27983(),
                center, rainItem(p.method_5682()), now, new int[1], damage));
    }

    /** Sends a single blade at one target with the same packet the rain uses; the server
     *  applies the damage when it lands. */
    static void huntBlade(class_3222 p, class_1309 target,
                          class_1799 item, float damage) {
        // Queues one strike at `now + FALL` directly, with no Cast and no cooldown check; whoever
        // calls this handles eligibility.
        long now = p.method_5682().method_30002().method_8510();
        STRIKES.add(new Strike(p.method_5667(), target.method_5667(), now + FALL, damage));
        // Same layout `wave` writes: item raw id, CustomModelData or 0, fall ticks, target count,
        // target entity ids, loose blade count, loose blade coordinates, theme byte. Here it
        // carries one target and zero loose blades.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(class_7923.field_41178.method_10206(item.method_7909()));
        buf.writeInt(item.method_7985() ? item.method_7969().method_10550("CustomModelData") : 0);
        buf.method_10804(FALL); buf.method_10804(1); buf.method_10804(target.method_5628());
        buf.method_10804(0); // no loose blades
        buf.writeByte(LichGeoFx.theme(p));
        // Only players within 96 blocks of the target (squared distance below 9216) who have the
        // `RAIN` channel get the packet, and each one gets its own copy of the buffer.
        for (class_3222 watcher : p.method_51469().method_18456()) {
            if (watcher.method_5858(target) < 96 * 96
                    && ServerPlayNetworking.canSend(watcher, RAIN))
                ServerPlayNetworking.send(watcher, RAIN, PacketByteBufs.copy(buf));
        }
    }

    /** The blade shown for the rain: the item stored under "rain" in the grimwake:lich storage,
     *  keeping only its CustomModelData; a netherite sword otherwise. */
    static class_1799 rainItem(MinecraftServer server) {
        // Reads command storage `grimwake:lich`; tag type 10 is a compound, so a `rain` entry of
        // any other type falls back to the netherite sword.
        class_2487 data = server.method_22827().method_22546(new class_2960("grimwake", "lich"));
        if (data.method_10573("rain", 10)) {
            class_2487 tag = data.method_10562("rain").method_10553();
            // Count is forced to 1 so that only the stored item id decides whether the parsed
            // stack comes out empty.
            tag.method_10567("Count", (byte) 1);
            class_1799 stack = class_1799.method_7915(tag);
            if (!stack.method_7960()) {
                // A fresh stack of the same item carries only an int (tag type 3) CustomModelData,
                // so the packet never depends on the stored item's other NBT.
                class_1799 look = new class_1799(stack.method_7909());
                if (stack.method_7985() && stack.method_7969().method_10573("CustomModelData", 3))
                    look.method_7948().method_10569("CustomModelData", stack.method_7969().method_10550("CustomModelData"));
                return look;
            }
        }
        return new class_1799(class_1802.field_22022);
    }

    static class_1799 huntItem(class_3222 p) {
        class_1799 held = p.method_6047();
        // Only a main-hand item whose `HerDarkness` boolean is true lends its look to the hunt
        // blade; anything else uses the rain item.
        if (!held.method_7960() && held.method_7985() && held.method_7969().method_10577("HerDarkness")) {
            class_1799 look = new class_1799(held.method_7909());
            if (held.method_7969().method_10573("CustomModelData", 3))
                look.method_7948().method_10569("CustomModelData", held.method_7969().method_10550("CustomModelData"));
            return look;
        }
        return rainItem(p.method_5682());
    }

    private static void tick(MinecraftServer server) {
        // The early return skips the timing call entirely on idle ticks.
        if (CASTS.isEmpty() && STRIKES.isEmpty()) return;
        long start = System.nanoTime();
        try {
        long now = server.method_30002().method_8510();
        // Iterates a snapshot because casts are removed from `CASTS` inside the loop.
        for (Cast cast : List.copyOf(CASTS.values())) {
            class_3222 p = server.method_3760().method_14602(cast.owner());
            // A caster who is offline, dead or in another dimension loses the rest of the cast;
            // strikes already queued from earlier waves still land.
            if (p == null || !(p.method_5805()) || p.method_37908().method_27983() != cast.dim()) {
                CASTS.remove(cast.owner());
                continue;
            }
            long age = now - cast.start();
            // Waves fire at ages 10, 24 and 38 ticks; the while loop fires every wave that is
            // overdue, so a late tick at age 30 fires waves 0 and 1 together.
            while (cast.waves()[0] < WAVES && age >= (10 + cast.waves()[0] * WAVE_GAP)) {
                cast.waves()[0]++;
                wave(p, cast, now);
            }
            // A cast is finished once all three waves are fired, which also frees the player to
            // cast again after the cooldown.
            if (cast.waves()[0] >= WAVES) CASTS.remove(cast.owner());
        }
        Iterator<Strike> it = STRIKES.iterator();
        while (it.hasNext()) {
            Strike strike = it.next();
            // A strike that is not yet due stays queued; a due strike is removed before it is
            // checked, so a failed check drops it for good.
            if (now < strike.hitAt()) continue;
            it.remove();
            class_3222 p = server.method_3760().method_14602(strike.owner());
            // The target must be found in the owner's current world, alive, and still an eligible
            // victim when the blade lands, not only when it was queued.
            if (p == null || !(p.method_51469().method_14190(strike.target())
                    instanceof class_1309 target) || !target.method_5805()
                    || !CombatArts.eligibleVictim(p, target, false)) continue;
            // If the custom damage type is missing from the registry, the damage source is built
            // from the player's own damage sources instead.
            var type = p.method_51469().method_30349()
                    .method_30530(class_7924.field_42534).method_40264(RAIN_DAMAGE);
            class_1282 source = type.isPresent()
                    ? new class_1282(type.get(), p)
                    : p.method_48923().method_48802(p);
            striking = true;
            boolean landed;
            // `striking` is true only while this one damage call runs, and the finally block
            // clears it even if the call throws.
            try { landed = target.method_5643(source, strike.damage()); } finally { striking = false; }
            // Particles and sound play only when the damage call returns true.
            if (landed) {
                class_3218 world = p.method_51469();
                world.method_14199(class_2398.field_38002,
                        target.method_23317(), target.method_23323(0.6), target.method_23321(), 6, 0.2, 0.3, 0.2, 0.02);
                world.method_14199(class_2398.field_22246,
                        target.method_23317(), target.method_23323(0.5), target.method_23321(), 8, 0.25, 0.3, 0.25, 0.02);
                world.method_8396(null, target.method_24515(),
                        class_3417.field_14898,
                        class_3419.field_15248, 0.5f, 0.7f);
            }
        }
        } finally { ServerTiming.grimwake(start); }
    }

    private static void wave(class_3222 p, Cast cast, long now) {
        class_3218 world = p.method_51469();
        List<class_1309> found = new ArrayList<>();
        // The first pass takes at most 64 eligible entities from a box reaching from 3 blocks
        // below the center to 6 above it and 6 blocks out on each side.
        world.method_47575(class_5575.method_31795(class_1309.class),
                new class_238(cast.center().method_1031(-RADIUS, -3, -RADIUS),
                        cast.center().method_1031(RADIUS, 6, RADIUS)),
                e -> CombatArts.eligibleVictim(p, e, false), found, 64);
        // Trims the square box to a horizontal circle: an entity at dx = 5, dz = 5 has 50 > 36 and
        // is dropped.
        found.removeIf(e -> {
            class_243 vec = e.method_19538();
            double dx = vec.field_1352 - cast.center().field_1352, dz = vec.field_1350 - cast.center().field_1350;
            return dx * dx + dz * dz > RADIUS * RADIUS;
        });
        // Nearest targets come first, so if there are more than 32, the farthest are left without
        // a blade.
        found.sort(Comparator.comparingDouble(e -> e.method_5707(cast.center())));
        if (found.size() > MAX_TARGETS) found = found.subList(0, MAX_TARGETS);
        List<Integer> ids = new ArrayList<>();
        // The flight is server-timed: each victim's blade lands at its own hitAt.
        for (class_1309 target : found) {
            // Every wave gives each target its own strike, so a target that stays in the area can
            // be hit by all three waves.
            STRIKES.add(new Strike(p.method_5667(), target.method_5667(), now + FALL, cast.damage()));
            ids.add(target.method_5628());
        }
        // Untargeted blades fall on a Fermat spiral over the area, turned each wave so it
        // covers new ground.
        int loose = FILL;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(class_7923.field_41178.method_10206(cast.item().method_7909()));
        buf.writeInt(cast.item().method_7985() ? cast.item().method_7969().method_10550("CustomModelData") : 0);
        buf.method_10804(FALL); buf.method_10804(ids.size());
        for (int id : ids) buf.method_10804(id);
        buf.method_10804(loose);
        // Each wave turns the spiral by 1.1 radians more, so the three waves put loose blades in
        // different places.
        double turn = cast.waves()[0] * 1.1;
        for (int i = 0; i < loose; i++) {
            // Spread grows with the square root of the index, which gives even area coverage: with
            // 18 blades, blade 0 sits 5.7 × √(0.5/18) ≈ 0.95 blocks out and blade 17 about 5.62
            // blocks out.
            double spread = RADIUS * 0.95 * Math.sqrt((i + 0.5) / loose);
            // Consecutive blades step 2.39996 radians around the center; loose blades keep the
            // center's height and only their x and z vary.
            double angle = i * 2.39996 + turn;
            buf.writeDouble(cast.center().field_1352 + Math.cos(angle) * spread);
            buf.writeDouble(cast.center().field_1351);
            buf.writeDouble(cast.center().field_1350 + Math.sin(angle) * spread);
        }
        buf.writeByte(LichGeoFx.theme(p));
        // Here the 96-block range is measured from the rain center, not from a target as in
        // `huntBlade`.
        for (class_3222 watcher : world.method_18456()) {
            if (watcher.method_5707(cast.center()) < 96 * 96
                    && ServerPlayNetworking.canSend(watcher, RAIN))
                ServerPlayNetworking.send(watcher, RAIN, PacketByteBufs.copy(buf));
        }
        world.method_8396(null, class_2338.method_49638(cast.center()),
                class_3417.field_38831,
                class_3419.field_15248, 0.35f, 1.6f);
    }

    /** Teleports the player to their phylactery anchor, respecting the world border and
     *  dismounting first. */
    static int recall(class_3222 p) {
        class_2487 anchors = p.method_5682().method_22827()
                .method_22546(new class_2960("lich", "anchors"));
        // The player's UUID as an int array is compared with each entry's `uuid` int array.
        int[] mine = class_2512.method_25929(p.method_5667()).method_10588();
        // Anchors are kept in 16 lists, `b0` to `b15`, in storage `lich:anchors`, and every list
        // is scanned in order.
        for (int b = 0; b < 16; b++) {
            class_2499 list = anchors.method_10554("b" + b, 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                // The first entry whose UUID matches decides the result; a malformed match fails
                // without searching the lists that follow.
                if (!Arrays.equals(e.method_10561("uuid"), mine)) continue;
                class_2499 pos = e.method_10554("pos", 6);
                class_2960 dim = class_2960.method_12829(e.method_10558("dim"));
                // `pos` must be a list of exactly three doubles (tag type 6), and `dim` must parse
                // as an identifier.
                if (pos.size() != 3 || dim == null) return fail(p, "Your phylactery can't be found.");
                class_3218 world = p.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, dim));
                if (world == null) return fail(p, "Your phylactery is in a dimension that isn't loaded.");
                double x = pos.method_10611(0), y = pos.method_10611(1), z = pos.method_10611(2);
                // The anchor position is checked against the target world's border before any
                // teleport happens.
                if (!world.method_8621().method_11952(class_2338.method_49637(x, y, z)))
                    return fail(p, "Your phylactery is outside the world border.");
                // Dismounting comes before the teleport, and field_6017 is reset to 0 after every
                // teleport in this class.
                if (p.method_5765()) p.method_5848();
                p.method_14251(world, x, y, z, p.method_36454(), p.method_36455());
                p.field_6017 = 0;
                world.method_14199(class_2398.field_23114,
                        x, y + 1, z, 24, 0.4, 0.8, 0.4, 0.02);
                world.method_8396(null, class_2338.method_49637(x, y, z),
                        class_3417.field_43154,
                        class_3419.field_15248, 1.0f, 0.6f);
                return 1;
            }
        }
        return fail(p, "Your phylactery can't be found.");
    }

    private static int fail(class_3222 p, String why) {
        // Unlike the rain messages, these failure messages are sent with `false` rather than
        // `true` as the second argument.
        p.method_7353(class_2561.method_43470(why).method_27694(s -> s.method_36139(0xB9D19A)), false);
        return 0;
    }

    // Sinner Shell: worn pieces tagged SinnerShell give back the armor their own modifiers
    // remove from the item's default, plus the item's toughness and knockback resistance,
    // as bonus attributes on the player.
    static final UUID SHELL_ARMOR = UUID.fromString("69690000-ef60-40d9-8fe2-000000000010");
    static final UUID SHELL_TOUGH = UUID.fromString("69690000-ef60-40d9-8fe2-000000000011");
    static final UUID SHELL_KNOCKBACK = UUID.fromString("69690000-ef60-40d9-8fe2-000000000012");
    /**
     * Armor slots checked for shell pieces; main hand and offhand are never counted.
     */
    static final class_1304[] SLOTS = {
            class_1304.field_6169, class_1304.field_6174,
            class_1304.field_6172, class_1304.field_6166};

    /** Server tick at which each player's shell was last updated. */
    private static final Map<UUID, Integer> SHELL_SEEN = new HashMap<>();

    /**
     * Always returns 1. Each call stamps the current server tick into `SHELL_SEEN`, which `isLich`
     * and `shellCleanup` read, even when no bonus changes.
     */
    static int shell(class_3222 p) {
        var board = p.method_5682().method_3845();
        SHELL_SEEN.put(p.method_5667(), p.method_5682().method_3780());
        // A failure in `LichEnchants` is logged so that the shell update still runs.
        try { LichEnchants.apply(p); } catch (RuntimeException e) {
            LoggerFactory.getLogger("Grimwake").warn("lich enchants", e); }
        int state = score(board, p, "la.state"), plates = score(board, p, "la.plates");
        // A `la.state` of 2 strips all three bonuses and zeroes `la.shellmax`; a `la.plates` value
        // below 4 leaves any existing bonuses as they are.
        if (state == 2) { clearShell(p); setScore(board, p, "la.shellmax", 0); return 1; }
        if (plates < 4) return 1;
        int durability = 0;
        double armor = 0, tough = 0, knockback = 0;
        for (class_1304 slot : SLOTS) {
            class_1799 s = p.method_6118(slot);
            if (s.method_7960() || !s.method_7985() || !s.method_7969().method_10577("SinnerShell")) continue;
            durability += s.method_7936();
            // Compares the item's default armor with the stack's own modifiers: a piece whose
            // default is 8 but whose stack modifiers give 2 adds 6, and a stack that gives more
            // than the default adds 0.
            double real = sum(s.method_7909().method_7844(slot), class_5134.field_23724);
            double suit = sum(s.method_7926(slot), class_5134.field_23724);
            // Toughness and knockback resistance use only the item's defaults; armor is the only
            // attribute reduced by the stack's own modifiers.
            armor += Math.max(0, real - suit);
            tough += sum(s.method_7909().method_7844(slot),
                    class_5134.field_23725);
            knockback += sum(s.method_7909().method_7844(slot),
                    class_5134.field_23718);
        }
        setScore(board, p, "la.shellmax", durability);
        bonus(p, class_5134.field_23724, SHELL_ARMOR, armor);
        bonus(p, class_5134.field_23725, SHELL_TOUGH, tough);
        bonus(p, class_5134.field_23718,
                SHELL_KNOCKBACK, knockback);
        return 1;
    }

    /**
     * Counts only modifiers whose operation is `field_6328`, the same operation `bonus` uses for
     * the modifiers it adds.
     */
    private static double sum(Multimap<class_1320,
            class_1322> mods,
            class_1320 attr) {
        double total = 0;
        for (var mod : mods.get(attr))
            if (mod.method_6182() == class_1322.class_1323.field_6328)
                total += mod.method_6186();
        return total;
    }

    private static void bonus(class_3222 p, class_1320 attr,
                              UUID id, double value) {
        var inst = p.method_5996(attr);
        if (inst == null) return;
        var old = inst.method_6199(id);
        // A modifier already within 1e-4 of the wanted value is kept, so calling `shell` every
        // tick does not replace modifiers that have not changed.
        if (old != null && Math.abs(old.method_6186() - value) < 1.0e-4) return;
        inst.method_6200(id);
        // The old modifier is always removed, and a new one is added only for a positive value, so
        // a value of 0 leaves the attribute without a shell bonus.
        if (value > 0) inst.method_26837(new class_1322(
                id, "Lich shell", value, class_1322.class_1323.field_6328));
    }

    private static void clearShell(class_3222 p) {
        // Removes by fixed UUID, so it only affects the modifiers `bonus` added and is harmless
        // when none are present.
        for (Object[] pair : new Object[][] {
                {class_5134.field_23724, SHELL_ARMOR},
                {class_5134.field_23725, SHELL_TOUGH},
                {class_5134.field_23718,
                        SHELL_KNOCKBACK}}) {
            var inst = p.method_5996((class_1320) pair[0]);
            if (inst != null) inst.method_6200((UUID) pair[1]);
        }
    }

    /** Every 100 ticks, strips the shell attributes from players whose shell hasn't been
     *  updated within the last 100 ticks. */
    static void shellCleanup(MinecraftServer server) {
        // Runs once every 100 server ticks.
        if (server.method_3780() % 100 != 0) return;
        for (class_3222 p : server.method_3760().method_14571()) {
            var inst = p.method_5996(class_5134.field_23724);
            // A player is skipped when the armor attribute is missing, or when neither the armor
            // nor the toughness shell modifier is present.
            if (inst == null || inst.method_6199(SHELL_ARMOR) == null
                    && p.method_5996(class_5134.field_23725)
                    .method_6199(SHELL_TOUGH) == null) continue;
            // Recently updated shells stay.
            Integer seen = SHELL_SEEN.get(p.method_5667());
            // A shell refreshed within the last 100 ticks is kept; a player never seen by `shell`,
            // or one not refreshed within that window, loses all three bonuses.
            if (seen != null && server.method_3780() - seen <= 100) continue;
            clearShell(p);
        }
    }

    /** True if the player's shell was updated within the last 60 ticks. */
    static boolean isLich(class_3222 p) {
        Integer seen = SHELL_SEEN.get(p.method_5667());
        // `shell` must run at least every 60 ticks for this to stay true, a shorter window than
        // the 100 ticks `shellCleanup` allows.
        return seen != null && p.method_5682().method_3780() - seen <= 60;
    }

    static int score(class_269 board,
                     class_3222 p, String objective) {
        // Returns 0 when the objective does not exist or the player, looked up by `method_5820`,
        // has no score in it.
        var o = board.method_1170(objective);
        return o != null && board.method_1183(p.method_5820(), o)
                ? board.method_1180(p.method_5820(), o).method_1126() : 0;
    }

    private static void setScore(class_269 board,
                                 class_3222 p, String objective, int value) {
        var o = board.method_1170(objective);
        // Does nothing when the objective does not exist.
        if (o != null) board.method_1180(p.method_5820(), o).method_1128(value);
    }

    /** Void rescue: once the player is more than 16 blocks below the world's bottom, sends them
     *  to their bound phylactery, else their respawn point, else the top of the overworld
     *  spawn. */
    static int rescue(class_3222 p) {
        // For a world whose bottom is at -64, the rescue triggers only below y = -80; returns 0
        // otherwise.
        if (p.method_23318() >= p.method_37908().method_31607() - 16) return 0;
        // If recall fails, its failure message has already been shown and the rescue falls through
        // to the respawn point.
        if (score(p.method_5682().method_3845(), p, "li.bound") == 1 && recall(p) > 0) {
            p.field_6017 = 0;
            return 1;
        }
        MinecraftServer server = p.method_5682();
        class_3218 w = server.method_3847(p.method_26281());
        class_2338 bed = p.method_26280();
        // With no loaded respawn world, no respawn position, or no valid spot found there, the
        // rescue uses the overworld fallback.
        Optional<class_243> at = (w == null || bed == null) ? Optional.empty()
                : class_1657.method_26091(w, bed, p.method_30631(), p.method_26282(), true);
        if (at.isPresent()) {
            if (p.method_5765()) p.method_5848();
            p.method_14251(w, at.get().field_1352, at.get().field_1351, at.get().field_1350, p.method_36454(), p.method_36455());
            p.field_6017 = 0;
            return 1;
        }
        // The fallback is the top block (heightmap `field_13203`) at the overworld's spawn
        // position, offset by 0.5 to the block's center.
        class_3218 over = server.method_30002();
        class_2338 top = over.method_8598(class_2902.class_2903.field_13203,
                over.method_43126());
        if (p.method_5765()) p.method_5848();
        p.method_14251(over, top.method_10263() + 0.5, top.method_10264(), top.method_10260() + 0.5,
                p.method_36454(), p.method_36455());
        p.field_6017 = 0;
        return 1;
    }

    /** Moves the player's li.cx/li.cy/li.cz site marker onto the center of the structure named
     *  by their site's predicate, trying the marker and the two blocks below it. */
    static int site(class_3222 p) {
        var sb = p.method_5682().method_3845();
        int n = score(sb, p, "li.site");
        // A `li.site` score that is missing or not positive means there is no site, and the method
        // returns 0.
        if (n <= 0) return 0;
        class_2960 id = siteStructure(p.method_5682(), n);
        if (id == null) return 0;
        var w = p.method_51469();
        // An id whose structure is not in this world's registry returns 0 and leaves the marker
        // unchanged.
        var structure = w.method_30349().method_30530(class_7924.field_41246).method_10223(id);
        if (structure == null) return 0;
        class_2338 pos = new class_2338(score(sb, p, "li.cx"), score(sb, p, "li.cy"),
                score(sb, p, "li.cz"));
        // The marker and the two blocks below it are tried in order; the first one that yields a
        // start passing `method_16657` wins.
        for (class_2338 at : new class_2338[] {pos, pos.method_10074(), pos.method_10087(2)}) {
            var start = w.method_27056().method_28388(at, structure);
            // The three marker scores are overwritten with the center of that start's bounding
            // box.
            if (start != null && start.method_16657()) {
                class_2338 c = start.method_14969().method_22874();
                setScore(sb, p, "li.cx", c.method_10263());
                setScore(sb, p, "li.cy", c.method_10264());
                setScore(sb, p, "li.cz", c.method_10260());
                return 1;
            }
        }
        return 0;
    }

    private static class_2960 siteStructure(MinecraftServer server, int n) {
        try {
            // The structure id comes from the `structure` field of the `predicate` object in data
            // resource `lich:predicates/conquest/site_<n>.json`.
            var res = server.method_34864()
                    .method_14486(new class_2960("lich", "predicates/conquest/site_" + n + ".json"));
            if (res.isEmpty()) return null;
            try (var reader = res.get().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("predicate");
                // A missing `predicate` object or `structure` field, or a value that does not
                // parse as an identifier, gives null.
                return json != null && json.has("structure")
                        ? class_2960.method_12829(json.get("structure").getAsString()) : null;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the resource also gives null, which makes
            // `site` return 0.
            return null;
        }
    }

    /** Saves the player's current dimension, position and yaw as their hive point. */
    static int hiveSave(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        // Overwrites any earlier hive point; pitch is not saved, and `store.method_80()` is called
        // after the change.
        c.hiveDim = p.method_37908().method_27983().method_29177().toString();
        c.hiveX = p.method_23317();
        c.hiveY = p.method_23318();
        c.hiveZ = p.method_23321();
        c.hiveYaw = p.method_36454();
        store.method_80();
        return 1;
    }

    /** Teleports the player to their saved hive point, dismounting first, and clears it. */
    static int hiveBack(class_3222 p) {
        CharacterStore store = CharacterStore.get(p.method_5682());
        CharacterStore.Character c = store.player(p.method_5667());
        // An empty `hiveDim` means no point is saved.
        if (c.hiveDim.isEmpty()) return 0;
        class_2960 dim = class_2960.method_12829(c.hiveDim);
        class_3218 world = dim == null ? null
                : p.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, dim));
        // An unparsable or unloaded dimension returns 0 and leaves the saved point in place for a
        // later try.
        if (world == null) return 0;
        if (p.method_5765()) p.method_5848();
        // Uses the saved yaw but keeps the player's current pitch.
        p.method_14251(world, c.hiveX, c.hiveY, c.hiveZ, c.hiveYaw, p.method_36455());
        p.field_6017 = 0;
        c.hiveDim = ""; // the saved point is single-use
        store.method_80();
        return 1;
    }
}
