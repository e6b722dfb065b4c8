package dev.prince.grimwake.hunterfix;

import com.mojang.brigadier.CommandDispatcher;

import dev.prince.grimwake.HunterRain;
import dev.prince.grimwake.hunterfix.mixin.MobGoalsAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1412;
import net.minecraft.class_1551;
import net.minecraft.class_1577;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5135;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** The Hunter-only bounty: a timed CONTRACT hunt on one named creature.
 *  Optional: offer → accept (clock starts) → claim on kill. The clock
 *  pauses in a Peaceful world. Failure costs 2 upgrade levels; a kept
 *  contract rewards +2 stat points. Decline costs nothing. A 1-second
 *  server clock + client HUD drive all of this. */
public final class HunterBounty {
    private HunterBounty() {
    }

    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "hunter_bounty");
    /** 90 minutes of play to run the contract, else it fails (-2 upgrades). */
    public static final int DURATION = 90 * 60 * 20;
    /** Wait between an expired/declined offer and the next. */
    public static final int OFFER_GAP = 10 * 60 * 20;
    /** Rest after a CLAIMED bounty. A declined or failed contract waits
     *  FAIL_GAP instead — only success rests. */
    public static final int CLAIM_COOLDOWN = 30 * 60 * 20;
    public static final int FAIL_GAP = 10 * 60 * 20;
    public static final int REWARD_POINTS = 2;
    public static final int PENALTY = 2;
    public static final int NEAR = 64; // blocks from the mark at which the mob is made
    public static final int RESPAWN_DELAY = 5 * 20; // ticks the spot must stay loaded before a missing mob is re-placed
    /** Beta testers (tag "gw.beta") count down the wait between offers this
     *  many times faster; the bounty clock itself runs at normal speed. */
    public static final int BETA_RATE = 5;
    public static final String BETA_TAG = "gw.beta";

    public static final int NONE = 0;
    public static final int POSTED = 1;
    public static final int ACTIVE = 2;
    /** ACTIVE but frozen: the world is Peaceful, the clock doesn't run. */
    public static final int PAUSED = 3;

    /** Spawn tag + UUID-keyed tag for the one accepted bounty. */
    static final String TAG = "ht.bounty";
    /**
     * A fixed ID, so the health modifier can be looked up and never added twice.
     */
    static final UUID HEALTH_ID = UUID.fromString("6b190001-341a-449e-b752-0000000b0017");
    /** The six ht.* holds, in board order, with display names: the bounty
     *  penalty takes one randomly among those above 0. */
    static final String[] STATS = {"ht.health", "ht.damage", "ht.armor", "ht.attack", "ht.speed", "ht.affliction"};
    static final String[] STAT_NAMES = {"Health", "Damage", "Armor", "Attack speed", "Speed", "Affliction"};

    static void init() {
    }

    static void reset() {
        // All four maps are in-memory only and are cleared together.
        SPOT_LOADED.clear();
        MADE.clear();
        PEACEFUL_GONE.clear();
        SHOWN.clear();
    }

    static boolean on(HunterFixState.Hunt h) {
        // PAUSED counts as a running bounty for accept, decline and the load and conversion hooks.
        return h.bountyState == ACTIVE || h.bountyState == PAUSED;
    }

    static boolean beta(class_3222 p) {
        return p.method_5752().contains(BETA_TAG);
    }

    /** Wait in REAL ticks: the beta rate applied once. */
    static long real(class_3222 p, long ticks) {
        // The wait is divided by BETA_RATE and rounded, at least 1. 12000 gives 2400 (2 minutes),
        // and 2 gives 0.4, which rounds to 0 and becomes 1.
        return beta(p) ? Math.max(1, Math.round(ticks / (double) BETA_RATE)) : ticks;
    }

    static void register(CommandDispatcher<class_2168> d) {
        d.register(class_2170.method_9247("hunter").then(
                class_2170.method_9247("bounty")
                        .executes(c -> show(c.getSource().method_9207()))
                        .then(class_2170.method_9247("accept")
                                .executes(c -> accept(c.getSource().method_9207())))
                        .then(class_2170.method_9247("decline")
                                .executes(c -> decline(c.getSource().method_9207())))
                        .then(class_2170.method_9247("board")
                                .executes(c -> HunterBountyBoard.open(c.getSource().method_9207())))
                        .then(class_2170.method_9247("skip")
                                .requires(s -> s.method_9259(2))
                                .executes(c -> skip(c.getSource(),
                                        List.of(c.getSource().method_9207())))
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(c -> skip(c.getSource(),
                                                class_2186.method_9312(c, "targets")))))));
    }

    /** Operator skip: collapses the bounty wait so the next offer comes
     *  through the standard flow within a second. Players with an offer
     *  waiting or a bounty running are left alone. */
    static int skip(class_2168 src, Collection<class_3222> targets) {
        int n = 0;
        for (class_3222 p : targets) {
            var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
            // Only idle players are skipped ahead. A posted offer or a running bounty is reported
            // and left unchanged.
            if (h.bountyState != NONE) {
                src.method_9226(() -> class_2561.method_43470(p.method_5820() + ": "
                        + (h.bountyState == POSTED ? "an offer is already waiting" : "a bounty is running")
                        + "; nothing to skip."), false);
                continue;
            }
            // With 1 tick left, the next second() drops it to 0 or below and posts an offer.
            h.bountyNext = 1;
            h.bountyRest = false;
            HunterFixState.get(p.method_5682()).method_80();
            n++;
            src.method_9226(() -> class_2561.method_43470(p.method_5820()
                    + ": the bounty wait is skipped; an offer comes within a second."), true);
        }
        return n;
    }

    /** Does this mob leave the world when difficulty is Peaceful? Monsters
     *  always do; other types are asked through the mob's disallowed-in-Peaceful
     *  hook on a throwaway instance. Cached per type; a failed check counts as
     *  staying (never over-claim a suspension). */
    private static final Map<class_1299<?>, Boolean> PEACEFUL_GONE = new HashMap<>();

    static boolean peacefulGone(class_1299<?> type, class_3218 w) {
        // The monster spawn group always counts as leaving in Peaceful, with no instance made.
        if (type.method_5891() == class_1311.field_6302) return true;
        return PEACEFUL_GONE.computeIfAbsent(type, t -> {
            try {
                // A throwaway instance is created but never added to the world. One answer per
                // type is cached until reset().
                class_1297 e = t.method_5883(w);
                return e instanceof class_1308 m
                        && ((MobGoalsAccessor) m).grimwake$disallowedInPeaceful();
            } catch (RuntimeException | LinkageError ex) {
                // A failed check counts as staying, so the bounty is never paused on an error.
                return false;
            }
        });
    }

    static boolean paused(MinecraftServer server, HunterFixState.Hunt h) {
        var w = world(server, h.bountyDim);
        // If the bounty's dimension is missing, difficulty is read from the world returned by
        // method_30002.
        if (w == null) w = server.method_30002();
        if (w.method_8407() != class_1267.field_5801) return false;
        var id = class_2960.method_12829(h.bountyType);
        // An unparsable or unregistered type never pauses.
        return id != null && class_7923.field_41177.method_10250(id)
                && peacefulGone(class_7923.field_41177.method_10223(id), w);
    }

    public record Target(String type, String dim, String place, int x, int y, int z) {}

    /** A target 350 to 1249 blocks away inside the world border, in a biome
     *  outside the excluded tags, chosen from that biome's monster and creature
     *  spawns by tier weight. Null after 32 misses. */
    static Target pick(class_3222 p) {
        class_3218 w = p.method_51469();
        if (HunterProgression.species == 0) HunterProgression.compute(p.method_5682());
        boolean peaceful = w.method_8407() == class_1267.field_5801;
        class_5819 r = p.method_6051();
        for (int attempt = 0; attempt < 32; attempt++) {
            double a = r.method_43058() * Math.PI * 2;
            // nextInt(900) gives 0–899, so the distance runs from 350 to 1249 blocks.
            int dist = 350 + r.method_43048(900);
            int x = (int) Math.floor(p.method_23317() + Math.cos(a) * dist);
            int z = (int) Math.floor(p.method_23321() + Math.sin(a) * dist);
            if (!w.method_8621().method_35317(x, z)) continue;
            // Worlds with a ceiling sample the biome at the player's Y. Others use the player's Y
            // but never below method_8615.
            int sampleY = w.method_8597().comp_643() ? (int) p.method_23318() : Math.max(w.method_8615(), (int) p.method_23318());
            class_6880<class_1959> biome = w.method_23753(new class_2338(x, sampleY, z));
            if (biome.method_40220(class_6908.field_36509) || biome.method_40220(class_6908.field_36508)
                    || biome.method_40220(class_6908.field_36511)) continue;
            List<class_1299<?>> kinds = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            for (var g : new class_1311[]{
                    class_1311.field_6302, class_1311.field_6294}) {
                // In Peaceful the monster group is skipped, and creatures that leave in Peaceful
                // are filtered below.
                if (peaceful && g == class_1311.field_6302) continue;
                for (var e : biome.comp_349().method_30966().method_31004(g).method_34994()) {
                    var t = e.field_9389;
                    // Types must be new to the list, pass method_5896, and have a tier entry.
                    // Duplicates across groups are dropped.
                    if (kinds.contains(t) || !t.method_5896() || !HunterProgression.TIERS.containsKey(t)
                            || (peaceful && peacefulGone(t, w))) continue;
                    // Bosses are never offered; rarer tiers weigh more.
                    HunterProgression.Tier tier = HunterProgression.tier(t);
                    if (tier == HunterProgression.Tier.BOSS) continue;
                    kinds.add(t);
                    weights.add(tier == HunterProgression.Tier.RARE ? 4
                            : tier == HunterProgression.Tier.UNCOMMON ? 2 : 1);
                }
            }
            if (kinds.isEmpty()) continue;
            int total = 0;
            for (int wgt : weights) total += wgt;
            // roll falls in 0 to total-1. With weights 1, 2 and 4 (total 7), 0 picks the first,
            // 1–2 the second and 3–6 the third.
            int roll = r.method_43048(total);
            class_1299<?> chosen = kinds.get(0);
            for (int i = 0; i < kinds.size(); i++) {
                roll -= weights.get(i);
                if (roll < 0) { chosen = kinds.get(i); break; }
            }
            String place = biome.method_40230().map(k ->
                            "biome." + k.method_29177().method_12836() + "." + k.method_29177().method_12832())
                    .orElse("");
            return new Target(class_7923.field_41177.method_10221(chosen).toString(),
                    w.method_27983().method_29177().toString(), place, x, sampleY, z);
        }
        return null;
    }

    static class_5250 buttons() {
        return class_2561.method_43470("[Accept]").method_27694(s -> s.method_36139(0x9CD86A).method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/hunter bounty accept"))
            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                class_2561.method_43470("Start the 90 minute hunt. If the time runs out, 2 upgrade levels are lost."))))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470("[Decline]").method_27694(s -> s.method_36139(0xE07A6A).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/hunter bounty decline"))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Free: nothing is lost. A new offer comes in 10 minutes of play.")))))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470("[Bounty Board]").method_27694(s -> s.method_36139(0xE8BB64).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/hunter bounty board"))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Open the offer on the Hunter's bounty board "
                                    + "(journal > Field Kit), with its Accept and Decline buttons.")))));
    }

    static class_5250 describe(HunterFixState.Hunt h) {
        var type = class_7923.field_41177.method_10223(new class_2960(h.bountyType));
        HunterProgression.Tier tier = HunterProgression.tier(type);
        return class_2561.method_43470(type.method_5897().getString())
                .method_27694(s -> s.method_36139(tier.color).method_10982(true))
                .method_10852(class_2561.method_43470(" (" + tier.label + ") at X " + h.bx + " Z " + h.bz + ", ")
                        .method_27694(s -> s.method_36139(0xD8D2C4).method_10982(false)))
                .method_10852(class_2561.method_43471(h.bountyPlace)
                        .method_27694(s -> s.method_36139(0xD8D2C4).method_10982(false)));
    }

    static void offer(class_3222 p, HunterFixState.Hunt h) {
        // In the field_25181 dimension no target is picked, and the offer retries like a miss.
        Target t = p.method_51469().method_27983() == class_1937.field_25181 ? null : pick(p);
        // 1200 ticks of countdown, a minute of play, or 12 s for a beta tester. The state stays
        // NONE.
        if (t == null) { h.bountyNext = 1200; return; } // retry in a minute
        h.bountyState = POSTED;
        h.bountyType = t.type();
        h.bountyDim = t.dim();
        h.bountyPlace = t.place();
        h.bx = t.x();
        h.by = t.y();
        h.bz = t.z();
        // The full window is shown while offered. accept() sets it again when the clock really
        // starts.
        h.bountyUntil = DURATION;
        h.bountyMob = null;
        h.bountyNext = 0;
        h.bountyRest = false;
        // The per-player make bookkeeping is cleared so nothing from the previous bounty gates
        // this one.
        SPOT_LOADED.remove(p.method_5667());
        MADE.remove(p.method_5667());
        HunterFixState.get(p.method_5682()).method_80();
        HunterBountyBoard.refresh(p);
        p.method_7353(class_2561.method_43470("BOUNTY OFFERED · ").method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                .method_10852(describe(h))
                .method_10852(class_2561.method_43470(". Accept it and you have 90 minutes of play to hunt it down: "
                                + "reward +2 stat points; if the time runs out, 2 upgrade levels "
                                + "are lost. Declining is free. ")
                        .method_27694(s -> s.method_36139(0xCABF9E).method_10982(false)))
                .method_10852(buttons()), false);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_17481,
                class_3419.field_15248, 0.9f, 0.8f);
        send(p, h);
    }

    /** Re-prints a waiting offer with its buttons; does nothing unless an
     *  offer is posted. */
    static void remind(class_3222 p, HunterFixState.Hunt h) {
        // An empty type string counts as no offer.
        if (h.bountyState != POSTED || h.bountyType.isEmpty()) return;
        p.method_7353(class_2561.method_43470("A bounty offer is waiting · ")
                .method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                .method_10852(describe(h))
                .method_10852(class_2561.method_43470(". ").method_27694(s -> s.method_36139(0xCABF9E)))
                .method_10852(buttons()), false);
    }

    static int accept(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        if (on(h)) {
            p.method_7353(class_2561.method_43470("Your bounty is already on: " + clock(h.bountyUntil) + " left.")
                    .method_27694(s -> s.method_36139(0xCABF9E)), false);
            return 0;
        }
        if (h.bountyState != POSTED) {
            p.method_7353(class_2561.method_43470("No bounty is offered right now. " + nextLine(p, h))
                    .method_27694(s -> s.method_36139(0xCABF9E)), false);
            return 0;
        }
        h.bountyState = ACTIVE;
        // Reset here because the offer's value is only for display, so time spent undecided is not
        // charged.
        h.bountyUntil = DURATION; // the 90-minute contract clock starts now
        h.bountyMob = null; // fresh window, fresh materialization
        SPOT_LOADED.remove(p.method_5667());
        // Clearing the last-make time lets the first make happen as soon as the player reaches the
        // mark.
        MADE.remove(p.method_5667());
        HunterFixState.get(p.method_5682()).method_80();
        p.method_7353(class_2561.method_43470("Bounty accepted: 90 minutes of play. Go to X " + h.bx
                + " Z " + h.bz + "; the marked creature shows itself within "
                + NEAR + " blocks.").method_27694(s -> s.method_36139(0xE8BB64)), false);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_14626,
                class_3419.field_15248, 0.9f, 0.9f);
        send(p, h);
        HunterBountyBoard.refresh(p);
        return 1;
    }

    static int decline(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        if (h.bountyState != POSTED) {
            p.method_7353(class_2561.method_43470(on(h)
                    ? "An accepted bounty cannot be declined: hunt it down in time, or when "
                    + "the time runs out 2 upgrade levels are lost."
                    : "No bounty is offered right now. " + nextLine(p, h))
                    .method_27694(s -> s.method_36139(0xCABF9E)), false);
            return 0;
        }
        h.bountyDeclines++;
        // A decline waits FAIL_GAP with no rest flag, and costs no stat levels.
        end(p, h, FAIL_GAP, false);
        p.method_7353(class_2561.method_43470("Bounty declined: nothing is lost. " + nextLine(p, h))
                .method_27694(s -> s.method_36139(0xCABF9E)), false);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_17481,
                class_3419.field_15248, 0.7f, 1.15f);
        return 1;
    }

    /** Wait to the next offer, in REAL ticks (beta: shorter). */
    static long waitLeft(class_3222 p, HunterFixState.Hunt h) {
        // A wait of 0 or less reports the full FAIL_GAP, matching the failsafe in second().
        return real(p, h.bountyNext <= 0 ? FAIL_GAP : h.bountyNext);
    }

    static String nextLine(class_3222 p, HunterFixState.Hunt h) {
        return (h.bountyRest
                ? "The board rests after your claim: bounty cooldown " + clock(waitLeft(p, h))
                : "Next bounty in " + clock(waitLeft(p, h))) + " of play"
                + (beta(p) ? " (beta tester: waits 80% shorter)" : "") + ".";
    }

    static int show(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        if (h.bountyState == NONE) {
            p.method_7353(class_2561.method_43470("BOUNTY · ").method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                    .method_10852(class_2561.method_43470(nextLine(p, h) + " Claimed " + h.bountyWins
                                    + ", failed " + h.bountyLosses + ", declined "
                                    + h.bountyDeclines + ". ")
                            .method_27694(s -> s.method_36139(0xCABF9E).method_10982(false)))
                    .method_10852(class_2561.method_43470("[Bounty Board]").method_27694(s -> s.method_36139(0xE8BB64)
                            .method_10982(true).method_10958(new class_2558(
                                    class_2558.class_2559.field_11750, "/hunter bounty board")))), false);
            return 1;
        }
        if (h.bountyState == POSTED) {
            // An offer is shown with its buttons.
            remind(p, h);
            return 1;
        }
        var type = class_7923.field_41177.method_10223(new class_2960(h.bountyType));
        String tail = h.bountyState == PAUSED
                ? " left (paused: the world is Peaceful)" : " left";
        p.method_7353(class_2561.method_43470("Bounty: " + type.method_5897().getString() + " at X " + h.bx
                        + " Z " + h.bz + " (" + h.bountyDim + ") · ")
                .method_10852(class_2561.method_43471(h.bountyPlace))
                .method_10852(class_2561.method_43470(" · " + clock(h.bountyUntil) + tail))
                .method_27694(s -> s.method_36139(0xE8BB64)), false);
        return 1;
    }

    static String clock(long ticks) {
        // Negative ticks show as 0. 108000 ticks is 5400 s, shown as "1:30:00", and 12000 ticks is
        // 600 s, shown as "10:00".
        long s = Math.max(0, ticks) / 20;
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Players whose client was sent bounty HUD data; one who stops being a
     *  Hunter gets a single clear. */
    private static final Set<UUID> SHOWN = new HashSet<>();
    /** Server tick when the bounty spot's chunk was first seen loaded for each
     *  player. A missing mob is not re-made until the spot has stayed loaded
     *  for RESPAWN_DELAY ticks. */
    private static final Map<UUID, Long> SPOT_LOADED = new HashMap<>();
    /** Server tick of the last bounty mob made for a player by materialize().
     *  No new one is made within REMAKE_GAP ticks of it. Cleared on
     *  offer/accept/end. */
    private static final Map<UUID, Long> MADE = new HashMap<>();
    /** Ticks between two makes of a bounty mob for one player. */
    public static final int REMAKE_GAP = 30 * 20;

    /** Runs once a second: each eligible Hunter gets second(); others get
     *  their HUD cleared once. */
    static void tick(MinecraftServer server) {
        // The tick count must be a multiple of 20, so each hunter gets exactly one second() per 20
        // server ticks.
        if ((server.method_3780() % 20) != 0) return; // once a second; every fire handles every hunter
        var st = HunterFixState.get(server);
        for (var p : server.method_3760().method_14571()) {
            boolean hunter;
            try {
                hunter = HunterRain.eligible(p);
            } catch (RuntimeException | LinkageError e) {
                hunter = false;
            }
            if (!hunter) {
                // The HUD is cleared only if it was shown, giving a single clear per player.
                if (SHOWN.remove(p.method_5667())) clear(p);
                continue;
            }
            second(server, st, p);
        }
    }

    /** One second for one Hunter: seed, the wait between offers, the
     *  accepted-bounty clock with its Peaceful pause, and making or
     *  confirming the bounty mob near the mark. */
    static void second(MinecraftServer server, HunterFixState st,
                       class_3222 p) {
        var h = st.hunt(p.method_5667());
        if (!h.seeded) HunterProgression.seed(p, h);
        if (h.bountyState == NONE) {
            // POSTED is the offer; ACTIVE is reachable only through accept().
            if (h.bountyNext <= 0) h.bountyNext = FAIL_GAP; // failsafe only
            // Beta testers lose 100 ticks per second instead of 20, so the 12000-tick FAIL_GAP
            // passes in 120 s. The stored value stays in normal-speed ticks.
            h.bountyNext -= 20L * (beta(p) ? BETA_RATE : 1);
            if (h.bountyNext <= 0) {
                h.bountyNext = 0;
                // offer() can fail to find a target and set bountyNext to 1200, leaving the state
                // NONE, so the countdown runs again.
                offer(p, h); // POSTED: waits for a decision, startable from chat or journal
            }
            // State is flushed every 200 ticks (10 s) rather than each second, since the wait
            // changes every second.
            if ((server.method_3780() % 200) == 0) st.method_80();
            send(p, h);
            return;
        }
        if (h.bountyState == POSTED) {
            send(p, h); // the offer waits for a decision
            return;
        }
        // ---- bounty ACTIVE: the clock pauses in a Peaceful world. ----
        boolean paused = paused(server, h);
        // The pause message and the state change happen only on the transition, never once per
        // second.
        if (paused && h.bountyState == ACTIVE) {
            h.bountyState = PAUSED;
            st.method_80();
            p.method_7353(class_2561.method_43470("The world is Peaceful: your bounty is paused "
                            + "(its clock stops and nothing is lost) until the difficulty is raised.")
                    .method_27694(s -> s.method_36139(0xCABF9E)), false);
        } else if (!paused && h.bountyState == PAUSED) {
            h.bountyState = ACTIVE;
            // After a pause the loaded-spot clock restarts, so a tracked mob gets RESPAWN_DELAY to
            // reload.
            SPOT_LOADED.remove(p.method_5667());
            st.method_80();
            p.method_7353(class_2561.method_43470("Your bounty resumes: " + clock(h.bountyUntil) + " left.")
                    .method_27694(s -> s.method_36139(0xE8BB64)), false);
        }
        if (paused) {
            send(p, h);
            return;
        }
        // The bounty clock runs at normal speed even for beta testers: 108000 ticks is 5400
        // seconds.
        h.bountyUntil -= 20L;
        if (h.bountyUntil <= 0) {
            fail(p, h);
            return;
        }
        // near the mark: materialize the ONE mob (or confirm it survived)
        materialize(p, h);
        if ((server.method_3780() % 200) == 0) st.method_80();
        send(p, h);
    }

    static class_3218 world(MinecraftServer server, String dim) {
        class_2960 id = class_2960.method_12829(dim);
        return id == null ? null : server.method_3847(
                class_5321.method_29179(class_7924.field_41223, id));
    }

    /** The owner UUID stamped on a bounty mob, from its ht.bounty.<uuid> tag;
     *  null if it carries none (or a malformed one). */
    static UUID owner(class_1297 e) {
        for (String t : e.method_5752()) {
            if (t.startsWith(TAG + ".")) {
                try {
                    // The part after "ht.bounty." must parse as a UUID. A malformed one is skipped
                    // and the next tag is tried, and a bare "ht.bounty" never matches.
                    return UUID.fromString(t.substring(TAG.length() + 1));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    /** The live mob carrying this hunter's bounty tag within 128 blocks of the
     *  mark: the one with the tracked UUID, else one of the bounty's type.
     *  Every other copy is discarded. */
    static class_1308 marked(class_3218 w,
            HunterFixState.Hunt h, UUID hunter) {
        // Radius 128, twice NEAR, over the full world height, so copies placed by earlier makes or
        // ring spots are still found.
        int r = 128;
        class_238 box = new class_238(
                h.bx - r, w.method_31607(), h.bz - r, h.bx + r, w.method_31600(), h.bz + r);
        String tag = TAG + "." + hunter;
        List<class_1308> all = w.method_8390(
                class_1308.class, box,
                e -> e.method_5805() && e.method_5752().contains(tag));
        // Preference order is the tracked UUID first, then the first tagged mob of the bounty's
        // type. Every other tagged mob in the box is discarded, including all of them when nothing
        // matches.
        class_1308 keep = null;
        for (var m : all) if (m.method_5667().equals(h.bountyMob)) keep = m;
        for (var m : all) if (keep == null && class_7923.field_41177.method_10221(m.method_5864())
                .toString().equals(h.bountyType)) keep = m;
        for (var m : all) if (m != keep) m.method_31472();
        return keep;
    }

    /** Make a freshly spawned or converted mob THIS hunter's bounty: persistent,
     *  both bounty tags, +50% max health (added once), current health set to
     *  the given fraction of the new max (clamped to 5%-100%, at least 1), a
     *  visible name and a glow. Shared by first spawn (full HP) and the
     *  conversion re-mark (preserved fraction). */
    static void mark(class_1308 mob, class_3222 p, float healthPart) {
        mob.method_5971(); // arrival/restart may never decide this target is gone
        mob.method_5780(TAG);
        mob.method_5780(TAG + "." + p.method_5667());
        class_1324 hp = mob.method_5996(class_5134.field_23716);
        // The fixed HEALTH_ID makes the +50% modifier a one-time addition. A re-mark after
        // conversion finds it and does not stack a second one.
        if (hp != null && hp.method_6199(HEALTH_ID) == null) {
            hp.method_26837(new class_1322(HEALTH_ID, "Hunter bounty",
                    0.5, class_1322.class_1323.field_6331));
        }
        // healthPart is clamped to 0.05–1 and the result to at least 1. For example, with part
        // 0.02 and max 30, 0.05 × 30 = 1.5.
        mob.method_6033(Math.max(1f, mob.method_6063() * Math.max(0.05f, Math.min(1f, healthPart))));
        mob.method_5665(class_2561.method_43470("Bounty: " + mob.method_5864().method_5897().getString())
                .method_27694(s -> s.method_36139(0xE8BB64)));
        mob.method_5880(true);
        mob.method_5834(true); // visible through walls
    }

    /** Spawn (once) or confirm the single bounty mob for this Hunter while
     *  the player is in its world within NEAR blocks of the loaded mark. A
     *  surviving tracked mob is left alone; a tagged one nearby is adopted;
     *  otherwise a new one is made, but not before the spot stayed loaded
     *  RESPAWN_DELAY ticks (when a mob was tracked) nor within REMAKE_GAP
     *  ticks of the last make. */
    static void materialize(class_3222 p, HunterFixState.Hunt h) {
        class_3218 w = world(p.method_5682(), h.bountyDim);
        // The mob is made or checked only while the player is in the bounty's dimension.
        if (w == null || p.method_51469() != w) return;
        long now = p.method_5682().method_3780();
        // Block coordinates shift by 4 to chunk coordinates, for example x 1000 gives chunk 62.
        boolean loaded = w.method_8393(h.bx >> 4, h.bz >> 4);
        // putIfAbsent keeps the earliest loaded tick, so the RESPAWN_DELAY measured from it keeps
        // growing. Removing the entry when unloaded resets that clock.
        if (loaded) SPOT_LOADED.putIfAbsent(p.method_5667(), now);
        else SPOT_LOADED.remove(p.method_5667());
        if (h.bountyMob != null) {
            class_1297 e = w.method_14190(h.bountyMob);
            // A tracked mob that is alive is left alone, so no copy is made while it exists.
            if (e != null && e.method_5805()) return; // the one bounty mob survives
        }
        // Mob missing: only act while the player is close and the spot is loaded.
        double dx = p.method_23317() - h.bx;
        double dz = p.method_23321() - h.bz;
        // Squared horizontal distance against NEAR squared: 64*64 = 4096.
        if (dx * dx + dz * dz > 64*64) return;
        if (!loaded) return;
        // If a mob with this hunter's tag already lives near the mark, adopt it
        // instead of making a second one.
        class_1308 found = marked(w, h, p.method_5667());
        if (found != null) {
            h.bountyMob = found.method_5667();
            HunterFixState.get(p.method_5682()).method_80();
            return;
        }
        // A tracked mob may still be loading: wait until the spot has stayed
        // loaded for RESPAWN_DELAY ticks.
        if (h.bountyMob != null && now - SPOT_LOADED.getOrDefault(p.method_5667(), now) < RESPAWN_DELAY) return;
        // Hard floor between makes for one player, measured from the last make.
        Long lastMade = MADE.get(p.method_5667());
        // A recorded tick later than now does not block the make.
        if (lastMade != null && now >= lastMade && now - lastMade < REMAKE_GAP) return;
        var type = class_7923.field_41177.method_10223(new class_2960(h.bountyType));
        // A type that does not produce a mob makes nothing and records nothing.
        class_1297 made = type.method_5883(w);
        if (made instanceof class_1308 mob) {
            class_2338 at = spot(w, h, mob, p);
            if (at == null) return;
            mob.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5,
                    w.field_9229.method_43057() * 360f, 0f);
            mob.method_5943(w, w.method_8404(at), class_3730.field_16467, null, null);
            mob.method_5738("grimwake.hunt_event");
            // The mob is tagged and boosted before it enters the world, so it never exists
            // untagged or at its base health.
            mark(mob, p, 1f); // fresh spawn: full HP
            // The UUID is recorded before the world accepts the mob, so the load hook sees it as
            // the tracked bounty and keeps it. A stale UUID left here would make that hook discard
            // the new mob.
            h.bountyMob = mob.method_5667();
            // The make time is stamped before the spawn attempt, so a spawn the world refuses
            // still waits REMAKE_GAP (600 ticks, 30 s) before another try.
            MADE.put(p.method_5667(), now);
            if (!w.method_8649(mob)) { h.bountyMob = null; return; } // the world refused the spawn
            // The spawn is real now: only now is the hunter told the quarry is here.
            HunterFixState.get(p.method_5682()).method_80(); // persist the UUID ledger entry
            p.method_7353(class_2561.method_43470("Your bounty is near: the marked "
                    + type.method_5897().getString() + " is here.").method_27694(s -> s.method_36139(0xE8BB64)), true);
            w.method_8396(null, mob.method_24515(), class_3417.field_15058,
                    class_3419.field_15251, 0.7f, 0.6f);
        }
    }

    /** A loaded mob with the bounty tag is kept only if it is its owner's
     *  live bounty (right type and dimension): an untracked one is adopted,
     *  the tracked one stays, anything else is discarded. */
    public static void onLoad(class_1297 entity, class_3218 world) {
        if (!(entity instanceof class_1308 mob)) return;
        if (!mob.method_5752().contains(TAG)) return;
        UUID hunter = owner(mob);
        var st = HunterFixState.get(world.method_8503());
        var h = hunter == null ? null : st.hunts.get(hunter);
        boolean live = h != null && on(h)
                && h.bountyType.equals(class_7923.field_41177.method_10221(mob.method_5864()).toString())
                && world.method_27983().method_29177().toString().equals(h.bountyDim);
        // An untracked tagged mob of the live bounty's type and dimension is adopted. A tagged mob
        // with no owner, an inactive bounty, the wrong type or dimension, or a different tracked
        // UUID is discarded as it loads.
        if (live && h.bountyMob == null) { // adopt the untracked bounty mob
            h.bountyMob = mob.method_5667();
            st.method_80();
            return;
        }
        // live implies h is non-null and bountyMob was checked non-null just above.
        if (live && h.bountyMob.equals(mob.method_5667())) return; // already the tracked bounty mob
        mob.method_31472();
    }

    /** A mob converted into another (zombie <-> drowned and the like): the
     *  hunt markers and bounty tags follow the new body. If the old mob was
     *  its owner's tracked bounty, the new one becomes it, keeping the old
     *  health fraction. */
    public static void onConvert(class_1308 previous, class_1308 converted) {
        if (previous == null || converted == null) return;
        // Hunt markers follow the converted body.
        for (String t : new String[] {"grimwake.hunt_farmed", "grimwake.hunt_event"}) {
            if (previous.method_5752().contains(t)) converted.method_5780(t);
        }
        if (!previous.method_5752().contains(TAG)) return;
        if (converted.method_5682() == null) return;
        UUID hunter = owner(previous);
        HunterFixState st = HunterFixState.get(converted.method_5682());
        HunterFixState.Hunt h = hunter == null ? null : st.hunts.get(hunter);
        // Not the tracked bounty: carry the tags over unchanged.
        if (h == null || !on(h) || !previous.method_5667().equals(h.bountyMob)) {
            converted.method_5780(TAG);
            if (hunter != null) converted.method_5780(TAG + "." + hunter);
            return;
        }
        var p = converted.method_5682().method_3760().method_14602(hunter);
        // The fraction is taken before re-marking. For example, 12 of 30 gives 0.4, and mark()
        // then applies 0.4 to the converted mob's boosted max. A max of 0 or less counts as full.
        float part = previous.method_6063() <= 0 ? 1f : previous.method_6032() / previous.method_6063();
        if (p != null) mark(converted, p, part); // re-mark with the old health fraction
        else { // owner offline: carry the tags, persistence and glow
            converted.method_5780(TAG);
            converted.method_5780(TAG + "." + hunter);
            converted.method_5971();
            converted.method_5834(true); // the converted entity does not inherit it
        }
        h.bountyMob = converted.method_5667();
        // The stored type follows the new body, so the later type checks in onLoad and marked()
        // match it instead of discarding it.
        h.bountyType = class_7923.field_41177.method_10221(converted.method_5864()).toString();
        st.method_80();
        if (p != null) {
            p.method_7353(class_2561.method_43470("Your marked " + previous.method_5864().method_5897().getString()
                    + " turned into a " + converted.method_5864().method_5897().getString()
                    + ": it is still your bounty.").method_27694(s -> s.method_36139(0xE8BB64)), true);
            send(p, h); // board the new identity
        }
    }

    /** Where to place the bounty mob. Open-sky worlds take the surface at the
     *  mark; for a land mob on a wet or unsolid top, the first dry loaded
     *  surface on rings 3 to 24 blocks out, else the top anyway. Worlds with
     *  a ceiling scan up and down from the player's Y at the mark. Null when
     *  nothing fits. */
    static class_2338 spot(class_3218 w, HunterFixState.Hunt h, class_1308 mob, class_3222 p) {
        if (!w.method_8597().comp_643()) {
            class_2338 top = w.method_8598(class_2902.class_2903.field_13203, new class_2338(h.bx, 0, h.bz));
            // A heightmap result at or below the minimum Y means the column has no terrain data
            // yet, so no spot is returned.
            if (top.method_10264() <= w.method_31607()) return null; // unresolved chunk: no terrain, no fake surface Y
            boolean aquatic = aquatic(mob);
            // Aquatic mobs take the top even if it is wet.
            if (aquatic || dry(w, top)) return top;
            // 8 rings from 3 to 24 blocks, 16 directions each: up to 128 probes. Unloaded chunks
            // are skipped, and the top is the fallback.
            for (int r = 3; r <= 24; r += 3) {
                for (int i = 0; i < 16; i++) {
                    double a = Math.PI * 2 * i / 16;
                    int x = h.bx + (int) Math.round(Math.cos(a) * r);
                    int z = h.bz + (int) Math.round(Math.sin(a) * r);
                    if (!w.method_8393(x >> 4, z >> 4)) continue;
                    class_2338 c = w.method_8598(class_2902.class_2903.field_13203, new class_2338(x, 0, z));
                    if (c.method_10264() > w.method_31607() && dry(w, c)) return c;
                }
            }
            return top;
        }
        // Ceiling: scan outward from the player's Y for a solid block below
        // and two air blocks above, up to 47 blocks each way.
        int base = (int) p.method_23318();
        // dy 0 tests the player's Y twice. At each distance the lower spot is tried before the
        // upper one, across the range base-47 to base+47.
        for (int dy = 0; dy < 48; dy++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                class_2338 at = new class_2338(h.bx, base + sign * dy, h.bz);
                // The spot needs a floor that passes method_26212 and two air blocks for the mob
                // to stand in.
                if (w.method_8320(at.method_10074()).method_26212(w, at.method_10074())
                        && w.method_22347(at) && w.method_22347(at.method_10084())) return at;
            }
        }
        return null;
    }

    static boolean aquatic(class_1308 mob) {
        class_1311 g = mob.method_5864().method_5891();
        return g == class_1311.field_6300
                || g == class_1311.field_24460
                || g == class_1311.field_30092
                || g == class_1311.field_34447
                || mob instanceof class_1551
                || mob instanceof class_1577
                || mob.method_5942() instanceof class_1412;
    }

    static boolean dry(class_3218 w, class_2338 at) {
        // "Dry" means no fluid at the spot, above it or below it, plus a floor that passes
        // method_26212.
        return w.method_8316(at).method_15769() && w.method_8316(at.method_10084()).method_15769()
                && w.method_8316(at.method_10074()).method_15769()
                && w.method_8320(at.method_10074()).method_26212(w, at.method_10074());
    }

    /** The claim: only a kill credited to the owner, of the tracked mob,
     *  while the bounty is ACTIVE, counts. */
    public static void onDeath(class_1309 victim, class_1282 source) {
        if (!(victim instanceof class_1308)
                || !victim.method_5752().contains(TAG)) return;
        class_3222 p = HunterFixHelpers.creditedPlayer(victim, source);
        if (p == null) return;
        if (!victim.method_5752().contains(TAG + "." + p.method_5667())) return; // another's bounty
        HunterFixState st = HunterFixState.get(p.method_5682());
        HunterFixState.Hunt h = st.hunt(p.method_5667());
        // A PAUSED bounty is not claimable, and a tagged copy that is not the tracked UUID does
        // not count.
        if (h.bountyState != ACTIVE || !victim.method_5667().equals(h.bountyMob)) return;
        h.bountyWins++;
        final String name = victim.method_5864().method_5897().getString();
        // end() runs before the credit, so the state is already NONE. The victim is no longer
        // alive, so end() does not discard it.
        end(p, h, CLAIM_COOLDOWN, true);
        HunterProgression.credit(p, h, 2000);
        st.method_80();
        // Minutes are rounded up from real ticks. 36000 gives 30 minutes; for a beta tester, 7200
        // gives 6.
        long min = Math.max(1, (real(p, CLAIM_COOLDOWN) + 1199) / 1200);
        p.method_7353(class_2561.method_43470("BOUNTY CLAIMED · " + name + " · +" + REWARD_POINTS + " stat points. ")
                .method_27694(s -> s.method_36139(0xE8BB64).method_10982(true))
                .method_10852(class_2561.method_43470("The board rests: bounty cooldown " + min
                                + " minutes of play before the next offer.")
                        .method_27694(s -> s.method_36139(0xCABF9E).method_10982(false))), false);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_15195,
                class_3419.field_15248, 0.8f, 1f);
    }

    static void fail(class_3222 p, HunterFixState.Hunt h) {
        h.bountyLosses++;
        // Penalties are taken before end(), while the old state is still readable, and the lost
        // list feeds the message.
        List<String> lost = penalize(p, PENALTY);
        end(p, h, FAIL_GAP, false);
        p.method_7353(class_2561.method_43470("BOUNTY FAILED · the time ran out. "
                        + (lost.isEmpty() ? "You had no upgrades to lose."
                        : "Lost: " + String.join(", ", lost) + ".") + " " + nextLine(p, h))
                .method_27694(s -> s.method_36139(0xE07A6A).method_10982(true)), false);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_15117,
                class_3419.field_15248, 0.7f, 0.7f);
    }

    /** n upgrade levels lost, one at a time, uniformly among the raised
     *  ht.* holds. Returns what was lost (for the message). */
    static List<String> penalize(class_3222 p, int n) {
        List<String> lost = new ArrayList<>();
        class_269 sb = p.method_7327();
        // Each step re-reads the holds, so the same stat can lose both levels if it is still above
        // 0 after the first.
        for (int k = 0; k < n; k++) {
            List<Integer> have = new ArrayList<>();
            for (int i = 0; i < STATS.length; i++) {
                class_266 o = sb.method_1170(STATS[i]);
                // A hold counts only if the objective exists, the player has a score in it, and
                // the score is above 0.
                if (o != null && sb.method_1183(p.method_5820(), o)
                        && sb.method_1180(p.method_5820(), o).method_1126() > 0) have.add(i);
            }
            // With fewer raised levels than n, the loop stops early and returns fewer entries.
            if (have.isEmpty()) break; // everything already at 0
            int i = have.get(p.method_6051().method_43048(have.size()));
            sb.method_1180(p.method_5820(), sb.method_1170(STATS[i])).method_1124(-1);
            lost.add(STAT_NAMES[i] + " -1");
        }
        // The function runs only when a score actually dropped, through the player's command
        // source at permission level 2.
        if (!lost.isEmpty()) // rebuild the derived modifiers off the lowered holds
            p.method_5682().method_3734().method_44252(
                    p.method_5671().method_9206(2).method_9217(), "function hunter:stats/apply");
        return lost;
    }

    /** Close out the current window and schedule the next offer. */
    static void end(class_3222 p, HunterFixState.Hunt h, long next, boolean rest) {
        var w = world(p.method_5682(), h.bountyDim);
        if (w != null && h.bountyMob != null) {
            var e = w.method_14190(h.bountyMob);
            // Only a living mob is discarded. A dead one, such as a claimed kill, is left alone.
            if (e != null && e.method_5805()) e.method_31472(); // never linger as an alive orphan
        }
        h.bountyState = NONE;
        // Forced to at least 1, so second()'s failsafe for a value of 0 or less never replaces the
        // chosen gap.
        h.bountyNext = Math.max(1, next);
        h.bountyRest = rest;
        h.bountyUntil = 0;
        h.bountyMob = null;
        SPOT_LOADED.remove(p.method_5667());
        MADE.remove(p.method_5667());
        HunterFixState.get(p.method_5682()).method_80();
        send(p, h); // update the client HUD in the same call
        HunterBountyBoard.refresh(p);
    }

    /** Pushes the bounty HUD to the client: the wait and its full span while
     *  idle; the target, clock and mob figures otherwise. Skipped for clients
     *  without the channel. */
    static void send(class_3222 p, HunterFixState.Hunt h) {
        try {
            // A client without the channel gets nothing, and a failure in the check is treated the
            // same way.
            if (!ServerPlayNetworking.canSend(p, PACKET)) return;
        } catch (RuntimeException e) { return; }
        if (h.bountyState == NONE) {
            class_2540 b = PacketByteBufs.create();
            // The idle packet is a kind byte (5 resting, 4 waiting) and two varints: the wait left
            // and the full span, both in real ticks.
            b.writeByte(h.bountyRest ? 5 : 4); // 5: resting after a claim, 4: normal wait
            // Clamped into the int range, because the varint carries an int.
            b.method_10804((int) Math.max(0, Math.min(Integer.MAX_VALUE, waitLeft(p, h)))); // real wait (compressed if beta)
            b.method_10804((int) Math.max(1, Math.min(Integer.MAX_VALUE, real(p, h.bountyRest ? CLAIM_COOLDOWN : FAIL_GAP)))); // full span of that wait
            ServerPlayNetworking.send(p, PACKET, b);
            SHOWN.add(p.method_5667());
            return;
        }
        class_2540 b = PacketByteBufs.create();
        // The field order here must match the client's reader: state, type, dimension, place, x,
        // z, time, health, damage, tier, two varints, spawned.
        b.writeByte(h.bountyState);
        b.method_10814(h.bountyType);
        b.method_10814(h.bountyDim);
        b.method_10814(h.bountyPlace);
        b.writeInt(h.bx);
        b.writeInt(h.bz);
        b.method_10804((int) Math.max(0, Math.min(Integer.MAX_VALUE,
                h.bountyState == POSTED ? DURATION : h.bountyUntil))); // time left, or the full window while offered
        // Mob figures: the live mob's max health once it exists.
        var type = class_7923.field_41177.method_10223(new class_2960(h.bountyType));
        float hp = (float) HunterProgression.maxHealth(type);
        float dmg = attack(type);
        boolean spawned = false;
        class_3218 w = world(p.method_5682(), h.bountyDim);
        if (w != null && h.bountyMob != null && w.method_14190(h.bountyMob) instanceof class_1309 live && live.method_5805()) {
            hp = live.method_6063(); spawned = true;
        } else hp *= 1.5f; // not spawned yet: show the boosted max health
        b.writeFloat(hp);
        b.writeFloat(dmg);
        b.writeByte(HunterProgression.tier(type).ordinal());
        b.method_10804(2);
        b.method_10804(2);
        b.writeBoolean(spawned);
        ServerPlayNetworking.send(p, PACKET, b);
        SHOWN.add(p.method_5667());
    }

    /** Default attack damage of the type from the attribute registry; 0 when
     *  it has none or the lookup fails. */
    static float attack(class_1299<?> type) {
        try {
            // The unchecked cast may fail for types without living attributes, and that failure
            // returns 0.
            class_1299<? extends class_1309> living = (class_1299<? extends class_1309>) type;
            class_5132 inst = class_5135.method_26873(living);
            return inst.method_27310(class_5134.field_23721)
                    ? (float) inst.method_26862(class_5134.field_23721) : 0f;
        } catch (RuntimeException | LinkageError e) { return 0f; }
    }

    /** Tell this client the bounty HUD is gone (the player is no longer a Hunter). */
    static void clear(class_3222 p) {
        try {
            if (!ServerPlayNetworking.canSend(p, PACKET)) return;
        } catch (RuntimeException e) { return; }
        class_2540 b = PacketByteBufs.create();
        // Kind 0 tells the client to drop the bounty HUD.
        b.writeByte(0);
        ServerPlayNetworking.send(p, PACKET, b);
    }

    // ---- test seams ----

    public static String offerForTests(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        offer(p, h);
        return h.bountyState + " " + h.bountyType + " " + h.bx + " " + h.bz + " " + h.bountyPlace;
    }

    /** Plant a deterministic offer near the player so probes don't wait on a
     *  random far pick. */
    public static String setForTests(class_3222 p, String type, int x, int z) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        // The offer is planted directly, without the save call that offer() makes.
        h.bountyState = POSTED;
        h.bountyType = type;
        h.bountyDim = p.method_51469().method_27983().method_29177().toString();
        h.bountyPlace = "biome.minecraft.plains";
        h.bx = x;
        h.bz = z;
        h.by = (int) p.method_23318();
        h.bountyUntil = DURATION;
        h.bountyNext = 0;
        h.bountyRest = false;
        h.bountyMob = null;
        SPOT_LOADED.remove(p.method_5667());
        MADE.remove(p.method_5667());
        send(p, h);
        HunterBountyBoard.refresh(p);
        return "ok";
    }

    /** Offer + accept in one call, skipping the random pick. */
    public static String setActiveForTests(class_3222 p, String type, int x, int z) {
        setForTests(p, type, x, z);
        accept(p);
        return stateForTests(p);
    }

    /** Clear this player's last-make time so the next materialize pass may
     *  make the marked mob at once. */
    public static void remakeNowForTests(class_3222 p) {
        MADE.remove(p.method_5667());
    }

    public static int acceptForTests(class_3222 p) { return accept(p); }

    public static int declineForTests(class_3222 p) { return decline(p); }

    public static String clearForTests(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        end(p, h, FAIL_GAP, false);
        return stateForTests(p);
    }

    public static boolean restForTests(class_3222 p) {
        return HunterFixState.get(p.method_5682()).hunt(p.method_5667()).bountyRest;
    }

    public static int skipForTests(class_3222 p) {
        // The skip runs as if a level-2 operator ran it, through the player's command source.
        return skip(p.method_5671().method_9206(2).method_9217(), List.of(p));
    }

    /** One second, synchronously: same offer/clock math as tick(). */
    public static void secondForTests(class_3222 p) {
        second(p.method_5682(), HunterFixState.get(p.method_5682()), p);
    }

    /** The idle packet's figures (kind, wait, span), or just the state once
     *  an offer or bounty exists. */
    public static String sideForTests(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        return h.bountyState == NONE
                ? (h.bountyRest ? 5 : 4) + " " + waitLeft(p, h) + " " + real(p, h.bountyRest ? CLAIM_COOLDOWN : FAIL_GAP)
                : String.valueOf(h.bountyState);
    }

    public static String stateForTests(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        return h.bountyState + " " + h.bountyType + " left " + h.bountyUntil
                + " mob " + h.bountyMob + " wins " + h.bountyWins
                + " losses " + h.bountyLosses + " next " + h.bountyNext;
    }

    public static void timeForTests(class_3222 p, int ticks) {
        HunterFixState.get(p.method_5682()).hunt(p.method_5667()).bountyUntil = ticks;
    }

    public static void nextForTests(class_3222 p, long ticks) {
        HunterFixState.get(p.method_5682()).hunt(p.method_5667()).bountyNext = ticks;
    }

    public static long nextOfForTests(class_3222 p) {
        return HunterFixState.get(p.method_5682()).hunt(p.method_5667()).bountyNext;
    }

    public static Object mobForTests(class_3222 p) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        class_3218 w = world(p.method_5682(), h.bountyDim);
        return w == null || h.bountyMob == null ? null : w.method_14190(h.bountyMob);
    }

    /** Point the ledger at a UUID no mob has. */
    public static void loseTrackForTests(class_3222 p) {
        // A random UUID that no mob carries makes the next materialize treat the mob as missing.
        HunterFixState.get(p.method_5682()).hunt(p.method_5667()).bountyMob = UUID.randomUUID();
    }

    /** How many live mobs carrying this player's bounty tag are near the player. */
    public static int markedForTests(class_3222 p) {
        String tag = TAG + "." + p.method_5667();
        // The count covers 160 blocks sideways and 200 vertically around the player.
        return p.method_51469().method_8390(class_1308.class,
                p.method_5829().method_1009(160, 200, 160),
                e -> e.method_5805() && e.method_5752().contains(tag)).size();
    }

    /** Where, if anywhere, spot() places a mob of this type at the planted
     *  mark, and whether that position is dry: "x y z dry <bool>", "none",
     *  or "no mob". */
    public static String spotForTests(class_3222 p, String type) {
        var h = HunterFixState.get(p.method_5682()).hunt(p.method_5667());
        class_1297 e = class_7923.field_41177.method_10223(new class_2960(type))
                .method_5883(p.method_51469());
        if (e instanceof class_1308 m) {
            class_2338 at = spot(p.method_51469(), h, m, p);
            // The probe mob is discarded at once, because it was never added to the world.
            e.method_31472();
            return at == null ? "none"
                    : at.method_10263() + " " + at.method_10264() + " " + at.method_10260() + " dry " + dry(p.method_51469(), at);
        }
        return "no mob";
    }
}
