/*
 * Keeps, per player, a paced structure search, a saved list of walked sites with rest clocks, and
 * pending trips that move the player to a chosen site. start queues a Job holding the player's
 * dimension, position and sorted family list. The end-of-tick handler serves one unfinished job
 * every PACE ticks in round-robin order, locating one family per turn and falling back to
 * nextUnwalked when the first hit is already remembered. Every 40 ticks, nearby turns found sites
 * the player stands close to into recorded roads. walk opens a Trip that the tick handler finishes
 * once the target chunk loads, then sets the rest clock and records the road; Store changes are
 * followed by method_80, while the job and trip maps live only in memory.
 */
package dev.prince.grimwake;

import com.mojang.datafixers.util.Pair;

import dev.prince.grimwake.betatester.BetaTester;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3449;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_4076;
import net.minecraft.class_5138;
import net.minecraft.class_5321;
import net.minecraft.class_6833;
import net.minecraft.class_6871;
import net.minecraft.class_6872;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_7869;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Divination's structure search, the player's remembered roads, and trips
 * along the Black Road to a chosen site.
 */
public final class LichRoads {
    private LichRoads() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("grimwake/lich_roads");
    /** The atlas will not read past this many blocks. */
    public static final int RANGE = 2000;
    /** Ticks between two family scans. */
    public static final int PACE = 2;
    /** Within this many blocks of a found site the player has walked it. */
    public static final int NEAR = 48;

    /**
     * Half-width, in blocks, of the square box within which two positions of the same family count
     * as one road. Both |dx| and |dz| must be at most 40, so the box is square rather than
     * circular.
     */
    public static final int SAME = 40;
    /** Rest after walking a new road, in ticks. */
    public static final long NEW_REST = 12000L;
    /** Rest after walking a road again, in ticks. */
    public static final long AGAIN_REST = 6000L;
    /** Rest between readings, in ticks. */
    public static final long READ_REST = 1200L;

    /**
     * Cap on remembered roads per player; record drops the oldest entries, which sit at the end of
     * the list, once it is exceeded.
     */
    public static final int MAX_ROADS = 60;

    /** Ticks a trip waits for safe ground before arriving by phase. */
    public static final int TRIP_TICKS = 60;

    /**
     * A search hit: d is the rounded horizontal distance from the job's center, and walked is true
     * once the site matches a remembered road.
     */
    public record Site(String key, String name, String ns, int x, int y, int z,
                        int d, String dim, boolean walked) {
    }

    /**
     * A remembered road; time is the server clock value from now when it was recorded.
     */
    public record Road(String key, String name, String ns, int x, int y, int z,
                        String dim, long time) {
    }

    /** Live search, one per player, paced. */
    static final class Job {
        /**
         * Jobs are keyed by this same UUID in JOBS, and tick uses it to resume the round-robin
         * after the last served player.
         */
        final UUID player;
        final class_5321<class_1937> dim;
        /**
         * Fixed search origin: the player's position when the reading started, not where they
         * stand later.
         */
        final class_2338 center;
        /**
         * Families still to be searched, in the order set by start; next indexes into this list.
         */
        final List<LichDivinationAtlas.Family> todo;
        /**
         * Filled one family at a time by tick; record and nearby may later replace entries with
         * walked copies.
         */
        final List<Site> found = new ArrayList<>();
        /**
         * Index of the next family to locate; doubles as the progress count shown by start and
         * progress.
         */
        int next;
        /**
         * Set once every family has been tried, or when the player leaves the game or the job's
         * dimension.
         */
        boolean done;

        Job(UUID player, class_5321<class_1937> dim, class_2338 center,
             List<LichDivinationAtlas.Family> todo) {
            this.player = player;
            this.dim = dim;
            this.center = center;
            this.todo = todo;
        }
    }

    /** One journey on the road. */
    static final class Trip {
        /**
         * Family key, display name and namespace, passed to record on arrival.
         */
        String key;
        String name;
        String ns;
        /**
         * Dimension id string, resolved through world on every tick of the trip.
         */
        String dim;
        /**
         * Target block x and z; the trip's chunk is x >> 4, z >> 4.
         */
        int x;
        int z;
        /**
         * Ticks since the trip opened; gates the chunk-load wait (240) and the ground wait
         * (TRIP_TICKS).
         */
        int age;
        /**
         * Picks which rest clock is checked in walk and set on arrival: againUntil when true,
         * newUntil otherwise.
         */
        boolean again;
        /**
         * True only when walk added the chunk force itself, so done releases only what this trip
         * claimed.
         */
        boolean forced;
    }

    /**
     * Insertion-ordered, so the round-robin in tick walks players in the order their jobs were
     * first put.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * At most one open trip per player; walk refuses a second one while this holds an entry.
     */
    private static final Map<UUID, Trip> TRIPS = new HashMap<>();
    private static boolean started;
    /**
     * Player of the job served on the previous paced tick; null means start from the first job.
     */
    private static UUID lastServed;
    /** Counters: locate calls, and searches past a walked first result. */
    public static volatile long locates;
    /**
     * Incremented when the first locate result was already walked and nextUnwalked had to search
     * further.
     */
    public static volatile long skipSearches;

    /**
     * Guarded by started so that repeated calls register the handlers only once.
     */
    public static void init() {
        if (started) return;
        started = true;
        ServerTickEvents.END_SERVER_TICK.register(LichRoads::tick);
        // On stopping, every open trip releases the chunk it forced, before the maps are cleared
        // on stop.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            for (Trip trip : TRIPS.values())
                done(world(s, trip.dim), trip);
        });
        // Static maps outlive a server in the same JVM, so they are emptied here to keep a later
        // server from inheriting jobs or trips.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            JOBS.clear();
            TRIPS.clear();
            lastServed = null;
        });
    }

    /**
     * Saved per-player state: the road list and the three rest clocks, written as a players
     * compound keyed by UUID string.
     */
    public static final class Store extends class_18 {

        /**
         * newUntil and againUntil are absolute times on the now clock; a value at or below the
         * current time means no rest remains.
         */
        static final class P {
            final List<Road> roads = new ArrayList<>();
            long newUntil;
            long againUntil;
            /** Time of the last reading, for the reading rest. */
            long readAt = -100000L;
        }

        /**
         * Created lazily by of, so looking up a player who has no entry adds an empty one.
         */
        final Map<UUID, P> players = new HashMap<>();

        public static Store get(MinecraftServer s) {
            // One store per server under the name grimwake_lich_roads, reached through the world
            // returned by method_30002, whatever dimension the player is in.
            return s.method_30002().method_17983().method_17924(Store::read, Store::new, "grimwake_lich_roads");
        }

        P of(UUID u) {
            return players.computeIfAbsent(u, k -> new P());
        }

        /**
         * Rebuilds the store from saved data; an entry whose key is not a valid UUID throws from
         * UUID.fromString and is skipped, while the rest still load.
         */
        static Store read(class_2487 n) {
            Store st = new Store();
            class_2487 all = n.method_10562("players");
            for (String id : all.method_10541()) {
                try {
                    UUID u = UUID.fromString(id);
                    class_2487 c = all.method_10562(id);
                    P p = st.of(u);
                    p.newUntil = c.method_10537("newUntil");
                    p.againUntil = c.method_10537("againUntil");
                    // A missing readAt falls back to the same far-past value as a new P, so the
                    // first asked reading is never held by the reading rest.
                    p.readAt = c.method_10545("readAt") ? c.method_10537("readAt") : -100000L;
                    class_2499 l = c.method_10554("roads", 10);
                    for (int i = 0; i < l.size(); i++) {
                        class_2487 r = l.method_10602(i);
                        p.roads.add(new Road(r.method_10558("key"), r.method_10558("name"), r.method_10558("ns"), r.method_10550("x"), r.method_10550("y"), r.method_10550("z"), r.method_10558("dim"), r.method_10537("time")));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return st;
        }

        /**
         * Writes every player, including empty entries created by of, with the same keys that read
         * expects.
         */
        @Override
        public class_2487 method_75(class_2487 n) {
            class_2487 all = new class_2487();
            players.forEach((u, p) -> {
                class_2487 c = new class_2487();
                c.method_10544("newUntil", p.newUntil);
                c.method_10544("againUntil", p.againUntil);
                c.method_10544("readAt", p.readAt);
                class_2499 l = new class_2499();
                for (Road r : p.roads) {
                    class_2487 e = new class_2487();
                    e.method_10582("key", r.key());
                    e.method_10582("name", r.name());
                    e.method_10582("ns", r.ns());
                    e.method_10569("x", r.x());
                    e.method_10569("y", r.y());
                    e.method_10569("z", r.z());
                    e.method_10582("dim", r.dim());
                    e.method_10544("time", r.time());
                    l.add(e);
                }
                c.method_10566("roads", l);
                all.method_10566(u.toString(), c);
            });
            n.method_10566("players", all);
            return n;
        }
    }

    /**
     * All rest clocks use this single world's time, so moving between dimensions does not change
     * how much rest remains.
     */
    private static long now(MinecraftServer s) {
        return s.method_30002().method_8510();
    }

    /**
     * Lets BetaTester.cd adjust a rest length; if that call throws a RuntimeException or a
     * LinkageError, the unadjusted ticks are used.
     */
    private static long rest(class_3222 p, long ticks) {
        try {
            return BetaTester.cd(p, ticks);
        } catch (RuntimeException | LinkageError ignored) {
            return ticks;
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list; calling this also creates an empty
     * entry for a new player.
     */
    public static List<Road> roads(class_3222 p) {
        return List.copyOf(Store.get(p.method_5682()).of(p.method_5667()).roads);
    }

    public static long newLeft(class_3222 p) {
        // Remaining new-road rest, clamped at zero; for example newUntil 24000 at time 23000 gives
        // 1000 ticks.
        return Math.max(0L, Store.get(p.method_5682()).of(p.method_5667()).newUntil - now(p.method_5682()));
    }

    public static long againLeft(class_3222 p) {
        return Math.max(0L, Store.get(p.method_5682()).of(p.method_5667()).againUntil - now(p.method_5682()));
    }

    /**
     * A null key matches roads of any family; otherwise the family key, the dimension and the SAME
     * box must all match. Example: a road at (100, 200) matches (140, 160) but not (141, 200).
     */
    static boolean walked(Store.P st, String key, String dim, int x, int z) {
        for (Road r : st.roads)
            if (r.dim().equals(dim) && (key == null || r.key().equals(key))
                    && Math.abs(r.x() - x) <= SAME && Math.abs(r.z() - z) <= SAME)
                return true;
        return false;
    }

    /** Remember a walked road. An existing nearby entry is replaced. */
    public static void record(class_3222 p, String key, String name, String ns, int x, int y, int z, String dim) {
        Store store = Store.get(p.method_5682());
        Store.P st = store.of(p.method_5667());
        // Drops any entry for the same family within the SAME box, so walking a site again
        // refreshes it instead of duplicating it.
        st.roads.removeIf(r -> r.dim().equals(dim) && r.key().equals(key) && Math.abs(r.x() - x) <= SAME && Math.abs(r.z() - z) <= SAME);
        // Newest first; the trim below therefore removes the oldest roads.
        st.roads.add(0, new Road(key, name, ns, x, y, z, dim, now(p.method_5682())));
        while (st.roads.size() > MAX_ROADS)
            st.roads.remove(st.roads.size() - 1);
        store.method_80();
        // Marks matching sites in the live job as walked, but only when the job is in the road's
        // dimension, so sites and the book agree without waiting for a new reading.
        Job job = JOBS.get(p.method_5667());
        if (job != null && job.dim.method_29177().toString().equals(dim))
            for (int i = 0; i < job.found.size(); i++) {
                Site s = job.found.get(i);
                if (s.key().equals(key) && Math.abs(s.x() - x) <= SAME && Math.abs(s.z() - z) <= SAME)
                    job.found.set(i, new Site(s.key(), s.name(), s.ns(), s.x(), s.y(), s.z(), s.d(), s.dim(), true));
            }
    }

    /** Forget one road, by index. */
    public static boolean forget(class_3222 p, int index) {
        // index follows the list order shown by roads, newest first; an out-of-range index changes
        // nothing and returns false.
        Store store = Store.get(p.method_5682());
        Store.P st = store.of(p.method_5667());
        if (index < 0 || index >= st.roads.size()) return false;
        st.roads.remove(index);
        store.method_80();
        return true;
    }

    /**
     * 0 means no job for the player's current dimension, 1 means still reading, 2 means finished.
     */
    public static int status(class_3222 p) {
        Job j = JOBS.get(p.method_5667());
        if (j == null || j.dim != p.method_37908().method_27983())
            return 0;
        return j.done ? 2 : 1;
    }

    /**
     * Reports {next, total} even for a job from another dimension; {0, 0} when there is none.
     */
    public static int[] progress(class_3222 p) {
        Job j = JOBS.get(p.method_5667());
        return j == null ? new int[]{0, 0} : new int[]{j.next, j.todo.size()};
    }

    /**
     * Starts a new reading in the player's dimension. An asked reading must
     * wait out the reading rest.
     *
     * @return a status line for the book.
     */
    public static String start(class_3222 p, boolean asked) {
        Store store = Store.get(p.method_5682());
        Store.P st = store.of(p.method_5667());
        long t = now(p.method_5682());
        Job running = JOBS.get(p.method_5667());
        // A running job in the same dimension blocks a new one, whether or not the reading was
        // asked for.
        if (running != null && !running.done && running.dim == p.method_37908().method_27983())
            return "Divination is still reading: " + running.next + " / " + running.todo.size() + " families.";
        // Only asked readings wait for the rest. Example: readAt 1000, now 1500 and an unadjusted
        // 1200-tick rest leaves 700 ticks, shown by secs as 0:35.
        if (asked && t - st.readAt < rest(p, 1200L))
            return "The pages are still settling: read again in " + secs(rest(p, 1200L) - (t - st.readAt)) + ".";
        List<LichDivinationAtlas.Family> todo;
        try {
            todo = new ArrayList<>(LichDivinationAtlas.families(p.method_51469()));
        } catch (RuntimeException e) {
            LOG.warn("Lich roads: family list failed", e);
            return "Divination cannot read this dimension.";
        }
        // Sorting by namespace, then name, fixes the order in which tick searches families, so
        // progress advances the same way each time.
        todo.sort(Comparator.comparing(LichDivinationAtlas.Family::ns).thenComparing(LichDivinationAtlas.Family::name));
        // Replaces any older job for this player, including a finished one or one from another
        // dimension, which discards its found sites.
        JOBS.put(p.method_5667(), new Job(p.method_5667(), p.method_37908().method_27983(), p.method_24515(), todo));
        // readAt is set even for unasked readings, so an automatic start also delays the next
        // asked one.
        st.readAt = t;
        store.method_80();
        return "Divination reads " + todo.size() + " structure families within 2,000 blocks.";
    }

    /**
     * Opens an unasked reading when the job is missing or belongs to another dimension; if start
     * returns early without putting a job, the list is empty.
     */
    public static List<Site> sites(class_3222 p) {
        Job j = JOBS.get(p.method_5667());
        if (j == null || j.dim != p.method_37908().method_27983()) {
            start(p, false);
            j = JOBS.get(p.method_5667());
        }
        if (j == null) return List.of();
        Store.P st = Store.get(p.method_5682()).of(p.method_5667());
        ArrayList<Site> out = new ArrayList<>();
        for (Site s : j.found) {
            // A site counts as walked if it was marked in the job or matches a saved road now, so
            // roads recorded after the search still show.
            out.add(s.walked() || walked(st, s.key(), s.dim(), s.x(), s.z()) ? new Site(s.key(), s.name(), s.ns(), s.x(), s.y(), s.z(), s.d(), s.dim(), true) : s);
        }
        // Unwalked sites come first because false sorts before true, then nearer ones, then by
        // name.
        out.sort(Comparator.comparing(Site::walked).thenComparingInt(Site::d).thenComparing(Site::name));
        return out;
    }

    private static void tick(MinecraftServer server) {
        // Trips advance every tick, arrival checks run every 40 ticks, and searching runs only on
        // ticks divisible by PACE.
        long t = server.method_3780();
        if (!TRIPS.isEmpty())
            trips(server);
        if (t % 40 == 0)
            nearby(server);
        if (JOBS.isEmpty() || t % PACE != 0)
            return;
        // Round-robin: the first unfinished job after the one served last.
        Job job = null;
        // With no previous player, the first unfinished job in the loop is taken at once.
        boolean after = lastServed == null;
        for (Job j : JOBS.values()) {
            if (j.done) continue;
            if (after) {
                job = j;
                break;
            }
            if (j.player.equals(lastServed)) after = true;
        }
        // Wraps around when nothing unfinished follows the last served player. Example: jobs A, B,
        // C with B served last give C; if C is done, A is taken.
        if (job == null)
            for (Job j : JOBS.values())
                if (!j.done) {
                    job = j;
                    break;
                }
        if (job == null) return;
        lastServed = job.player;
        class_3222 p = server.method_3760().method_14602(job.player);
        // A job whose player is offline or in another dimension is finished without searching, and
        // keeps whatever it found.
        if (p == null || p.method_37908().method_27983() != job.dim) {
            job.done = true;
            return;
        }
        if (job.next >= job.todo.size()) {
            job.done = true;
            return;
        }
        class_3218 w = p.method_51469();
        // next advances before the locate, so a family whose locate throws is still counted and
        // never retried.
        LichDivinationAtlas.Family f = job.todo.get(job.next++);
        try {
            Store.P st = Store.get(server).of(p.method_5667());
            String dim = job.dim.method_29177().toString();
            Pair<class_2338, class_6880<class_3195>> r = w.method_14178().method_12129()
                    .method_12103(w, f.structures(), job.center, f.rings(), false);
            locates += 1L;
            class_2338 pos = r == null ? null : r.getFirst();
            // The first result is checked against saved roads; if it is walked, the wider search
            // replaces it and may return null.
            if (pos != null && walked(st, f.key(), dim, pos.method_10263(), pos.method_10260())) {
                skipSearches += 1L;
                pos = nextUnwalked(w, f, job.center, st, dim);
            }
            if (pos != null) {
                // Deltas are longs so squaring cannot overflow an int. Example: center (0, 0) and
                // site (1200, 1600) give d = 2000, which is kept; a d of 2001 is dropped.
                long dx = pos.method_10263() - job.center.method_10263(), dz = pos.method_10260() - job.center.method_10260();
                int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                if (d <= RANGE)
                    job.found.add(new Site(f.key(), f.name(), f.ns(), pos.method_10263(), pos.method_10264(), pos.method_10260(), d, dim, false));
            }
        } catch (RuntimeException e) {
            // Failures are logged only at debug level; the job still moves on to the next family.
            LOG.debug("Lich roads: locate {} failed", f.key(), e);
        }
        if (job.next >= job.todo.size())
            job.done = true;
    }

    /**
     * Vanilla locate stops at its first result. If that is a walked road,
     * search the family's placements within RANGE for the nearest site that
     * is still unwalked.
     */
    static class_2338 nextUnwalked(class_3218 w, LichDivinationAtlas.Family f, class_2338 center,
                                   Store.P st, String dim) {
        // Structures of the family are grouped by their placement below, so every placement is
        // searched once with all the structures that share it.
        class_7869 calc = w.method_14178().method_46642();
        class_5138 acc = w.method_27056();
        long seed = calc.method_46714();
        Map<class_6874, List<class_6880<class_3195>>> by = new LinkedHashMap<>();
        for (class_6880<class_3195> e : f.structures())
            for (class_6874 pl : calc.method_46708(e))
                by.computeIfAbsent(pl, k -> new ArrayList<>()).add(e);
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        // Chunk coordinates of the center; the spread search steps from these in multiples of the
        // spacing.
        int cx = class_4076.method_18675(center.method_10263());
        int cz = class_4076.method_18675(center.method_10260());
        // Each placement yields at most one nearest candidate; best keeps the nearest across all
        // placements, by squared block distance.
        for (Map.Entry<class_6874, List<class_6880<class_3195>>> en : by.entrySet()) {
            class_6874 pl = en.getKey();
            if (pl instanceof class_6871 cr) {
                // Ring placements: walk the ring chunks nearest first.
                ArrayList<class_1923> list = new ArrayList<>(calc.method_46707(cr));
                list.sort(Comparator.comparingDouble(c1 -> sq(c1.method_33940() - center.method_10263(),
                        c1.method_33942() - center.method_10260())));
                for (class_1923 c : list) {
                    // Sorted order makes every later chunk at least as far, so the first one past
                    // RANGE ends this placement.
                    if (Math.sqrt(sq(c.method_33940() - center.method_10263(), c.method_33942() - center.method_10260())) > RANGE)
                        break;
                    class_2338 hit = check(w, acc, pl, en.getValue(), c);
                    if (hit != null && !walked(st, f.key(), dim, hit.method_10263(), hit.method_10260())) {
                        double d = sq(hit.method_10263() - center.method_10263(), hit.method_10260() - center.method_10260());
                        if (d < bestD) {
                            bestD = d;
                            best = hit;
                        }
                        break;
                    }
                }
                continue;
            }
            if (pl instanceof class_6872 rs) {
                // Spread placements: search square rings of cells outward, one ring past the first hit.
                int sp = rs.method_41632();
                // Ring count is enough to span RANGE at this spacing, clamped to 1..24. Example:
                // spacing 32 gives ceil(2000 / 512) + 1 = 5 rings.
                int rings = Math.max(1, Math.min(24, (int) Math.ceil(2000.0 / (16.0 * sp)) + 1));
                int foundRing = -1;
                // Goes one ring past the first ring with a hit, because a cell in the next ring
                // can still hold a site closer in block distance.
                for (int r = 0; r <= rings && (foundRing < 0 || r <= foundRing + 1); r++) {
                    for (int a = -r; a <= r; a++) {
                        for (int b = -r; b <= r; b++) {
                            // Only cells on the border of the square ring r are visited; inner
                            // cells were covered by smaller rings.
                            if (Math.abs(a) != r && Math.abs(b) != r) continue;
                            class_1923 c = rs.method_40169(seed, cx + sp * a, cz + sp * b);
                            class_2338 hit = check(w, acc, pl, en.getValue(), c);
                            if (hit == null || walked(st, f.key(), dim, hit.method_10263(), hit.method_10260()))
                                continue;
                            double d = sq(hit.method_10263() - center.method_10263(), hit.method_10260() - center.method_10260());
                            // Hits beyond RANGE are skipped but do not stop the ring loop, because
                            // other cells in the same ring may be nearer.
                            if (Math.sqrt(d) > RANGE) continue;
                            if (d < bestD) {
                                bestD = d;
                                best = hit;
                            }
                            if (foundRing < 0) foundRing = r;
                        }
                    }
                }
            }
        }
        return best;
    }

    private static double sq(double x, double z) {
        return x * x + z * z;
    }

    /** The locate position of a structure starting in this chunk, or null. */
    private static class_2338 check(class_3218 w, class_5138 acc, class_6874 pl, List<class_6880<class_3195>> es,
                                    class_1923 pos) {
        // Tries each structure sharing the placement and returns the first that answers for this
        // chunk.
        for (class_6880<class_3195> e : es) {
            class_6833 pr = acc.method_39783(pos, e.comp_349(), false);
            // The first constant skips this structure; the second returns the placement's position
            // for the chunk without loading it; any other answer falls through to loading the
            // chunk.
            if (pr == class_6833.field_36240) continue;
            if (pr == class_6833.field_36239) return pl.method_41636(pos);
            // Loading the chunk here is the slow path; it is used only when the earlier check
            // could not decide.
            class_2791 chunk = w.method_22342(pos.field_9181, pos.field_9180, class_2806.field_16423);
            class_3449 start = acc.method_26975(class_4076.method_33705(chunk), e.comp_349(), chunk);
            if (start != null && start.method_16657())
                return pl.method_41636(start.method_34000());
        }
        return null;
    }

    /** A site you stand near becomes a road walked. */
    private static void nearby(MinecraftServer server) {
        // Copies both lists because record, called inside the loop, replaces entries in the job's
        // found list.
        for (Job j : List.copyOf(JOBS.values())) {
            class_3222 p = server.method_3760().method_14602(j.player);
            if (p == null || p.method_37908().method_27983() != j.dim) continue;
            for (Site s : List.copyOf(j.found)) {
                if (s.walked()) continue;
                // Square box of NEAR blocks around the site in x and z; height is ignored, and the
                // player's own y is stored as the road's y.
                if (Math.abs(p.method_31477() - s.x()) <= NEAR && Math.abs(p.method_31479() - s.z()) <= NEAR) {
                    record(p, s.key(), s.name(), s.ns(), s.x(), p.method_31478(), s.z(), s.dim());
                    p.method_7353(class_2561.method_43470("Divination: " + s.name() + " is a road walked now. The next reading finds another.").method_27694(x -> x.method_36139(0xB9D19A)), true);
                }
            }
        }
    }

    /**
     * Walk the road. Opens a trip toward the site; the player arrives on a
     * later tick, once the destination is loaded.
     */
    public static String walk(class_3222 p, String key, String name, String ns, int x, int z, String dim, boolean again) {
        // Checks in order: an open trip, then the rest clock matching again, then whether the
        // target world loads; the first failing check decides the message.
        MinecraftServer server = p.method_5682();
        Store store = Store.get(server);
        Store.P st = store.of(p.method_5667());
        long t = now(server);
        if (TRIPS.containsKey(p.method_5667()))
            return "You are already on the Black Road.";
        long until = again ? st.againUntil : st.newUntil;
        if (until > t)
            return (again ? "A walked road rests " : "A new road rests ") + secs(until - t) + " more.";
        class_3218 world = world(server, dim);
        if (world == null)
            return "That road leads to a world that is not loaded.";
        Trip trip = new Trip();
        trip.key = key;
        trip.name = name;
        trip.ns = ns;
        trip.dim = dim;
        trip.x = x;
        trip.z = z;
        trip.again = again;
        // Arithmetic shift gives floor division by 16, so x = -1 maps to chunk -1 rather than 0.
        int cx = x >> 4, cz = z >> 4;
        // Force the destination chunk for the trip unless it is already forced.
        trip.forced = !world.method_17984().contains(class_1923.method_8331(cx, cz));
        if (trip.forced)
            world.method_17988(cx, cz, true);
        TRIPS.put(p.method_5667(), trip);
        p.method_51469().method_14199(class_2398.field_23114, p.method_23317(), p.method_23318() + 1.0, p.method_23321(), 24, 0.4, 0.8, 0.4, 0.02);
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.6f, 0.7f);
        return "The Black Road opens toward " + name + ".";
    }

    /**
     * Returns null both for an id that does not parse and for one the server cannot resolve.
     */
    public static class_3218 world(MinecraftServer s, String dim) {
        try {
            return s.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(dim)));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Iterates a copy of the entries because finished or cancelled trips are removed from TRIPS
     * inside the loop.
     */
    private static void trips(MinecraftServer server) {
        for (Map.Entry<UUID, Trip> en : List.copyOf(TRIPS.entrySet())) {
            class_3222 p = server.method_3760().method_14602(en.getKey());
            Trip trip = en.getValue();
            class_3218 world = world(server, trip.dim);
            // Cancelling releases any forced chunk and sets no rest, so a failed trip costs the
            // player nothing.
            if (p == null || world == null || !p.method_5805()) {
                done(world, trip);
                TRIPS.remove(en.getKey());
                continue;
            }
            trip.age++;
            // Wait for the destination chunk to load, for up to 240 ticks.
            if (!world.method_8393(trip.x >> 4, trip.z >> 4) && trip.age < 240)
                continue;
            int[] spot = ground(world, trip.x, trip.z);
            // Waits for ground until the trip is TRIP_TICKS old; after that a null spot means
            // arriving by phase.
            if (spot == null && trip.age < TRIP_TICKS)
                continue;
            boolean phase = spot == null;
            if (phase) {
                // No safe ground found: arrive by phase above the surface.
                int top = world.method_8624(class_2902.class_2903.field_13203, trip.x, trip.z);
                // At least 8 above the world's minimum height, plus 2 more except in the dimension
                // compared with field_25180, where y is then set to 100 outright.
                spot = new int[]{trip.x, Math.max(top, world.method_31607() + 8)
                        + (world.method_27983() == class_1937.field_25180 ? 0 : 2), trip.z};
                if (world.method_27983() == class_1937.field_25180) spot[1] = 100;
            }
            // Removed before the move, so the player already counts as not travelling when they
            // arrive.
            TRIPS.remove(en.getKey());
            p.method_14251(world, spot[0] + 0.5, spot[1], spot[2] + 0.5, p.method_36454(), p.method_36455());
            if (phase) {
                p.method_6092(new class_1293(class_1294.field_5906, 160, 0, true, false));
                try {
                    server.method_3734().method_44252(p.method_5671().method_9206(4).method_9217(),
                            "function grimwake:lich/travel_phase");
                } catch (RuntimeException ignored) {
                }
            }
            world.method_43128(null, spot[0], spot[1], spot[2], class_3417.field_14879, class_3419.field_15248, 0.6f, 0.6f);
            world.method_14199(class_2398.field_22246, spot[0] + 0.5, spot[1] + 1, spot[2] + 0.5, 30, 0.6, 1.0, 0.6, 0.02);

            Store store = Store.get(server);
            Store.P st = store.of(p.method_5667());
            long t = now(server);
            // The rest starts at arrival rather than at walk, and only the clock matching the trip
            // kind is set.
            if (trip.again) {
                st.againUntil = t + rest(p, AGAIN_REST);
            } else {
                st.newUntil = t + rest(p, NEW_REST);
            }
            store.method_80();
            // You have walked this road; remember it.
            record(p, trip.key, trip.name, trip.ns, trip.x, spot[1], trip.z, trip.dim);
            done(world, trip);
            p.method_7353(class_2561.method_43470("The Black Road ends at " + trip.name + ". "
                    + (trip.again ? "A walked road rests 5 min." : "A new road rests 10 min."))
                    .method_27694(x -> x.method_36139(0xB9D19A)), true);
        }
    }

    /**
     * A chunk that was already forced before the trip stays forced, because forced is false for
     * it.
     */
    private static void done(class_3218 world, Trip trip) {
        if (world != null && trip.forced)
            world.method_17988(trip.x >> 4, trip.z >> 4, false);
    }

    /** Find a safe standing spot near the destination, or null for a phase. */
    static int[] ground(class_3218 w, int x, int z) {
        // Tries the target first, then points 4 blocks away on each axis, then two diagonal points
        // 8 blocks away; offsets in unloaded chunks are skipped.
        int[][] offs = {{0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}, {8, 8}, {-8, -8}};
        for (int[] o : offs) {
            int bx = x + o[0], bz = z + o[1];
            if (!w.method_8393(bx >> 4, bz >> 4))
                continue;
            // This dimension has no usable top surface here, so it scans down from y 119 to 31 and
            // takes the highest spot that passes safe.
            if (w.method_27983() == class_1937.field_25180) {
                for (int y = 119; y >= 31; y--)
                    if (safe(w, bx, y, bz)) return new int[]{bx, y, bz};
            } else {
                int top = w.method_8624(class_2902.class_2903.field_13203, bx, bz);
                // A column whose top is within one block of the world's minimum height counts as
                // having no ground.
                if (top <= w.method_31607() + 1) continue;
                if (safe(w, bx, top, bz))
                    return new int[]{bx, top, bz};
            }
        }
        return null;
    }

    private static boolean safe(class_3218 w, int x, int y, int z) {
        class_2338 feet = new class_2338(x, y, z);
        class_2680 below = w.method_8320(feet.method_10074()), at = w.method_8320(feet), head = w.method_8320(feet.method_10084());
        // Both the feet and head cells must pass the shape test, so the player has two open blocks
        // to stand in.
        if (!at.method_26220(w, feet).method_1110() || !head.method_26220(w, feet.method_10084()).method_1110())
            return false;
        class_3610 fa = at.method_26227(), fb = below.method_26227();
        // Any fluid with this tag at the feet or just below rejects the spot, as well as the block
        // checks that follow.
        if (fa.method_15767(class_3486.field_15518) || fb.method_15767(class_3486.field_15518)) return false;
        // Hazardous blocks underfoot or at the feet.
        if (below.method_27852(class_2246.field_10092) || below.method_27852(class_2246.field_17350) || below.method_27852(class_2246.field_23860)
                || at.method_27852(class_2246.field_10036) || at.method_27852(class_2246.field_22089) || below.method_27852(class_2246.field_10029))
            return false;
        // Needs solid ground underfoot, or water.
        return !below.method_26220(w, feet.method_10074()).method_1110() || fb.method_15767(class_3486.field_15517);
    }

    /**
     * Rounds up to whole seconds and prints m:ss. Example: 1201 ticks gives (1201 + 19) / 20 = 61
     * seconds, shown as 1:01; negative ticks show 0:00.
     */
    public static String secs(long ticks) {
        long s = Math.max(0, (ticks + 19) / 20);
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Probe entry: stage a found site without searching the world. */
    public static void seedForTests(class_3222 p, boolean reset, String key, String name, int x, int z, String dim) {
        // Makes a new empty job when asked to reset or when none exists for the current dimension;
        // otherwise adds to the existing one.
        Job j = JOBS.get(p.method_5667());
        if (reset || j == null || j.dim != p.method_37908().method_27983()) {
            j = new Job(p.method_5667(), p.method_37908().method_27983(), p.method_24515(), new ArrayList<>());
            JOBS.put(p.method_5667(), j);
        }
        // Marking the job done keeps tick from searching, so only staged sites appear.
        j.done = true;
        long dx = x - j.center.method_10263(), dz = z - j.center.method_10260();
        // The namespace is the part of the key before the first colon, or minecraft when there is
        // none; y is fixed at 64 and dim defaults to the player's current dimension.
        j.found.add(new Site(key, name, key.contains(":") ? key.substring(0, key.indexOf(':')) : "minecraft", x, 64, z,
                (int) Math.round(Math.sqrt(dx * dx + dz * dz)), dim == null ? p.method_37908().method_27983().method_29177().toString() : dim, false));
    }

    /** Probe entry: a clean book. */
    public static void clearForTests(class_3222 p) {
        // Drops the live job and resets saved roads and clocks to the values a new P starts with.
        JOBS.remove(p.method_5667());
        Store store = Store.get(p.method_5682());
        Store.P st = store.of(p.method_5667());
        st.roads.clear();
        st.newUntil = 0;
        st.againUntil = 0;
        st.readAt = -100000L;
        store.method_80();
    }

    /** Probe entry: set raw trip rest clocks in ticks, for both gates. */
    public static void restsForTests(class_3222 p, long newUntil, long againUntil) {
        Store store = Store.get(p.method_5682());
        Store.P st = store.of(p.method_5667());
        st.newUntil = newUntil;
        st.againUntil = againUntil;
        store.method_80();
    }

    /** Probe entry: is a trip open right now? */
    public static boolean travelingForTests(class_3222 p) {
        // True from walk until arrival or cancellation in trips.
        return TRIPS.containsKey(p.method_5667());
    }

    /**
     * Probe entry: the raw first locate result and the nearest unwalked site,
     * as x, z pairs. Integer.MIN_VALUE means none exists.
     */
    public static int[] nextForTests(class_3222 p, String familyKey) {
        // Runs both searches from the player's current position, ignoring any job, and returns
        // null when no family has this key.
        class_3218 w = p.method_51469();
        for (LichDivinationAtlas.Family f : LichDivinationAtlas.families(w)) {
            if (f.key().equals(familyKey)) {
                Pair<class_2338, class_6880<class_3195>> r = w.method_14178().method_12129()
                        .method_12103(w, f.structures(), p.method_24515(), f.rings(), false);
                Store.P st = Store.get(p.method_5682()).of(p.method_5667());
                String dim = w.method_27983().method_29177().toString();
                class_2338 first = r == null ? null : r.getFirst();
                class_2338 next = nextUnwalked(w, f, p.method_24515(), st, dim);
                return new int[]{first == null ? Integer.MIN_VALUE : first.method_10263(), first == null ? Integer.MIN_VALUE : first.method_10260(), next == null ? Integer.MIN_VALUE : next.method_10263(), next == null ? Integer.MIN_VALUE : next.method_10260()};
            }
        }
        return null;
    }
}
