/*
 * Lists every structure family a dimension can place, then locates the nearest site of each, one
 * family per serviced tick, for each reading player. families builds the work list and start
 * stores it as a Job. The tick handler finds sites for Jobs in turn and calls finish when a list
 * runs out. view groups the found sites by namespace and writes one page of them to lich:atlas.
 * select turns a menu row back into a site using the same grouping, and the command tree calls
 * into all of this.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6872;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Divination": reads the nearest instance of every structure family within 2,000 blocks of the
 * player, one locate every other tick so the server stays inside its budget, and writes the result
 * page by page to lich:atlas for the menu. A row on a page can be selected as the player's target.
 *
 * The structure registry, biome palette and mod names are resolved live, and a reading is
 * restarted when the player views it from another dimension.
 */
public final class LichDivinationAtlas {
    // ---- Grimwake tuning ----------------------------------------------------------------------
    /** Search radius in blocks. */
    public static final int RANGE = 2000;
    /** Mod groups per page. */
    public static final int PER_PAGE = 4;
    /** Sites kept per mod group: the nearest few, not the whole map. */
    public static final int SITES = 3;
    /** One locate call every this many ticks. */
    public static final int PACE = 2;
    /** Upper bound on the ring count passed to a locate. */
    public static final int MAX_RINGS = 16;
    /** Cooldown on starting a new reading. */
    public static final int COOLDOWN_TICKS = 6000;
    /** Cap on the number of families read. */
    public static final int MAX_FAMILIES = 4000;
    /** Value of the #choice score that selects the first divination row. */
    public static final int CHOICE = 16140;

    private LichDivinationAtlas() {}

    /**
     * Storage id that view overwrites on every call, so lich:atlas only ever holds the latest page
     * written for any player.
     */
    public static final class_2960 STORAGE = new class_2960("lich", "atlas");
    private static final Logger LOG = LoggerFactory.getLogger("grimwake/lich_divination");

    /** One structure family: a structure tag with two or more members, or a lone structure. */
    record Family(String ns, String key, String name,
                  class_6885<class_3195> structures, int rings) {}

    /** One found site. key == the family's id. */
    record Site(String ns, String name, String key, int x, int z, int d) {}

    /**
     * Sites are sorted by distance before a Group is built, and a group only exists when it has a
     * site, so nearest() reads the closest distance without an empty check.
     */
    record Group(String ns, String mod, List<Site> sites) {
        int nearest() { return sites.get(0).d(); }
    }

    /** One in-flight reading. */
    static final class Job {
        final UUID player;
        final class_5321<class_1937> dim;
        final class_2338 center;
        final List<Family> todo;
        final List<Site> found = new ArrayList<>();
        /**
         * Index of the next family to locate; it doubles as the progress count shown as "next /
         * size".
         */
        int next;
        /**
         * done is set both when the list is exhausted and when the reading is cancelled; cancelled
         * tells those two apart for the view footer and skips finish.
         */
        boolean done, cancelled;

        Job(UUID player, class_5321<class_1937> dim, class_2338 center, List<Family> todo) {
            this.player = player;
            this.dim = dim;
            this.center = center;
            this.todo = todo;
        }
    }

    /**
     * Keyed by player UUID. A LinkedHashMap keeps first-insertion order even when a key is put
     * again, which gives the round-robin in tick a stable order. Finished jobs stay here until the
     * server stops.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Raw page offset per player; page adds deltas without bounds and view folds the value back
     * into range.
     */
    private static final Map<UUID, Integer> PAGE = new HashMap<>();
    /**
     * Game time of each player's last started reading, used only for the cooldown on requested
     * starts.
     */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Labels already logged, so each failure label is warned about once; the server-stop handler
     * does not clear it.
     */
    private static final Set<String> WARNED = new HashSet<>();
    private static boolean started;
    /**
     * Game time before which tick does nothing; it is shared by all readers, so a slow locate
     * pauses every job.
     */
    private static long nextAt;
    /**
     * UUID of the job serviced last, the round-robin cursor.
     */
    private static UUID lastServed;
    /**
     * Counts locate calls that returned without throwing, whether or not they found anything.
     */
    public static volatile long locates;

    /**
     * Guarded by started, so repeat calls register nothing twice.
     */
    public static void init() {
        if (started) return;
        started = true;
        ServerTickEvents.END_SERVER_TICK.register(LichDivinationAtlas::tick);
        // Clears per-server state so a later server in the same process starts fresh; WARNED,
        // started and locates are left as they are.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            JOBS.clear();
            PAGE.clear();
            LAST_START.clear();
            nextAt = 0;
            lastServed = null;
        });
        // Every subcommand requires permission level 2 and passes the source entity through
        // player(), so a non-player source reaches each handler as null and gets 0.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
            dispatcher.register(class_2170.method_9247("lichatlas").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("start").executes(c -> start(player(c.getSource().method_9228()), true)))
                .then(class_2170.method_9247("view").executes(c -> view(player(c.getSource().method_9228()))))
                .then(class_2170.method_9247("page").then(class_2170.method_9244("delta", IntegerArgumentType.integer(-64, 64))
                    .executes(c -> page(player(c.getSource().method_9228()),
                        IntegerArgumentType.getInteger(c, "delta")))))
                .then(class_2170.method_9247("select").executes(c -> select(player(c.getSource().method_9228()))))
                .then(class_2170.method_9247("status").executes(c -> status(player(c.getSource().method_9228()))))));
    }

    /**
     * Maps any non-player entity, or null, to null.
     */
    private static class_3222 player(class_1297 e) {
        return e instanceof class_3222 p ? p : null;
    }

    // ---- fact layer: the family list ----------------------------------------------------------

    public static List<Family> families(class_3218 w) {
        // Reads the structure registry, the chunk generator, the placement calculator and the set
        // of biomes the generator can produce in this world.
        var reg = w.method_30349().method_30530(class_7924.field_41246);
        var gen = w.method_14178().method_12129();
        var calc = w.method_14178().method_46642();
        var palette = gen.method_12098().method_28443();

        // 1. Usable structures: placed in this world and allowed in at least one of its biomes.
        Map<class_2960, class_6880.class_6883<class_3195>> usable = new LinkedHashMap<>();
        // A structure that throws here is logged once and left out, so one broken entry does not
        // stop the whole list.
        for (var entry : reg.method_40270().toList()) {
            try {
                // No placements means the structure is never generated here.
                if (calc.method_46708(entry).isEmpty()) continue;
                // Dropped when none of the structure's allowed biomes are in this world's biome
                // set.
                if (entry.comp_349().method_41607().method_40239().noneMatch(palette::contains)) continue;
                usable.put(entry.method_40237().method_29177(), entry);
            } catch (RuntimeException e) {
                warn("structure " + entry.method_40237().method_29177(), e);
            }
        }

        // 2. Family: a tag of 2 to 64 members whose ids all extend its own id; the shortest tag id wins.
        Map<class_2960, class_2960> familyOf = new HashMap<>();
        // Each return inside this lambda skips only the current tag. For example, tag mymod:ruins
        // with members mymod:ruins_small and mymod:ruins_large qualifies, but a member from
        // another namespace rejects the tag.
        reg.method_40273().forEach(tag -> {
            class_2960 id = tag.comp_327();
            Optional<class_6885.class_6888<class_3195>> list = reg.method_40266(tag);
            if (list.isEmpty()) return;
            List<class_6880<class_3195>> members = list.get().method_40239().toList();
            // Tags with one member, or more than 64, are not treated as families.
            if (members.size() < 2 || members.size() > 64) return;
            List<class_2960> ids = new ArrayList<>();
            for (class_6880<class_3195> m : members) {
                Optional<class_5321<class_3195>> k = m.method_40230();
                if (k.isEmpty()) return;
                class_2960 mid = k.get().method_29177();
                if (!mid.method_12836().equals(id.method_12836()) || !mid.method_12832().startsWith(id.method_12832())) return;
                ids.add(mid);
            }
            for (class_2960 mid : ids) {
                if (!usable.containsKey(mid)) continue;
                class_2960 old = familyOf.get(mid);
                // Shortest tag path wins. On a tie the earlier tag keeps the member, so the result
                // depends on registry iteration order.
                if (old != null && old.method_12832().length() <= id.method_12832().length()) continue;
                familyOf.put(mid, id);
            }
        });

        // Structures with no family fall back to their own id. Order follows usable, which follows
        // registry order.
        Map<class_2960, List<class_6880<class_3195>>> grouped = new LinkedHashMap<>();
        for (var en : usable.entrySet())
            grouped.computeIfAbsent(familyOf.getOrDefault(en.getKey(), en.getKey()),
                k -> new ArrayList<>()).add(en.getValue());

        List<Family> out = new ArrayList<>();
        for (var en : grouped.entrySet()) {
            // Takes the widest spacing among the members' placements that are class_6872; with
            // none of them, spacing stays 1.
            int spacing = 1;
            for (class_6880<class_3195> m : en.getValue())
                for (class_6874 p : calc.method_46708(m))
                    if (p instanceof class_6872 r) spacing = Math.max(spacing, r.method_41632());
            // RANGE in units of 16 times the spacing, plus one, kept between 1 and MAX_RINGS.
            // Spacing 32 gives ceil(2000/512)+1 = 5 rings, and spacing 1 gives 126, capped to 16.
            int rings = Math.max(1, Math.min(MAX_RINGS, (int) Math.ceil((double) RANGE / (16.0 * spacing)) + 1));
            class_2960 key = en.getKey();
            out.add(new Family(key.method_12836(), key.toString(), siteName(key.method_12832()),
                class_6885.method_40242(en.getValue()), rings));
            // The cap is checked after adding, so the list holds at most MAX_FAMILIES entries.
            if (out.size() >= MAX_FAMILIES) break;
        }
        return out;
    }

    // ---- naming -------------------------------------------------------------------------------

    public static String words(String s) {
        StringBuilder b = new StringBuilder();
        // Runs of underscore, hyphen, dot, slash or space count as one break; a leading separator
        // yields an empty part, which the check below skips.
        for (String part : s.split("[_\\-./ ]+")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            // Only the first letter is upper-cased and the rest is kept as is, so "nether_fossil"
            // becomes "Nether Fossil".
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    /** Truncates to max characters, ending in an ellipsis. */
    static String fit(String s, int max) {
        // Keeps max-1 characters, trims trailing space, then adds the ellipsis, so the result is
        // at most max long; max must be at least 1.
        return s.length() <= max ? s : s.substring(0, max - 1).stripTrailing() + "…";
    }

    /**
     * Readable name for a structure path: "Parent Last" when the file name doesn't already contain
     * its directory and the pair fits in 16 characters, else the file name alone, shortened to 16.
     */
    public static String siteName(String path) {
        String[] seg = path.split("/");
        String last = words(seg[seg.length - 1]);
        if (seg.length > 1) {
            String parent = words(seg[seg.length - 2]);
            String both = parent + " " + last;
            // "village/plains" gives "Village Plains" (14 characters).
            // "ancient_city/ancient_city_main" repeats its parent, so it falls through and
            // "Ancient City Main" (17) is cut to "Ancient City Ma…".
            if (!last.toLowerCase(Locale.ROOT).contains(parent.toLowerCase(Locale.ROOT))
                && both.length() <= 16) return both;
        }
        // A last segment made only of separators, such as "_", words to empty, so the whole path
        // is used instead.
        return fit(last.isEmpty() ? words(path) : last, 16);
    }

    public static String modName(String ns) {
        if (ns.equals("minecraft")) return "Minecraft";
        try {
            Optional<ModContainer> c = net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer(ns);
            // Uses the loader's display name for the namespace when a mod with that id exists, cut
            // to 18; otherwise, or when the lookup throws, the namespace in words.
            if (c.isPresent()) return fit(c.get().getMetadata().getName(), 18);
        } catch (RuntimeException e) { /* fall back to the namespace */ }
        return fit(words(ns), 18);
    }

    // ---- reading lifecycle --------------------------------------------------------------------

    private static void say(class_3222 p, String text) {
        // Sends the text to the player as a colored message.
        p.method_7353(class_2561.method_43470(text).method_27694(s -> s.method_36139(0xB9D19A)), false);
    }

    /**
     * asked is true for the start command and false when view starts a reading by itself; only
     * asked starts are checked against a running reading and the cooldown. Returns 0 on refusal or
     * failure, otherwise at least 1.
     */
    public static int start(class_3222 p, boolean asked) {
        if (p == null || !LichBookmarks.eligible(p)) return 0;
        long now = p.method_5682().method_3780();
        Long last = LAST_START.get(p.method_5667());
        Job running = JOBS.get(p.method_5667());
        // A running job in another dimension does not block, so changing dimension lets a new
        // reading replace it at once.
        if (asked && running != null && !running.done && running.dim == p.method_37908().method_27983()) {
            say(p, "Divination is still reading: " + running.next + " / " + running.todo.size() + " structure families.");
            return 0;
        }
        if (asked && last != null && now - last < COOLDOWN_TICKS) {
            // Remaining ticks in seconds, rounded up by one: 1000 ticks after the last start,
            // (6000-1000)/20+1 = 251.
            say(p, "Divination can be read again in " + ((COOLDOWN_TICKS - (now - last)) / 20 + 1) + " seconds.");
            return 0;
        }
        class_3218 w = p.method_51469();
        List<Family> todo;
        try {
            todo = families(w);
        } catch (RuntimeException e) {
            warn("family list", e);
            return 0;
        }
        // Sorted by namespace, then by display name; this order only sets the locate sequence,
        // since view sorts again by distance.
        todo.sort(Comparator.comparing(Family::ns).thenComparing(Family::name));
        // Replaces any earlier job for this player, resets the page to the first one and restarts
        // the cooldown clock.
        JOBS.put(p.method_5667(), new Job(p.method_5667(), w.method_27983(), p.method_24515(), todo));
        PAGE.put(p.method_5667(), 0);
        LAST_START.put(p.method_5667(), now);
        long mods = todo.stream().map(Family::ns).distinct().count();
        say(p, "Divination reads " + todo.size() + " structure families from " + mods
            + (mods == 1 ? " mod" : " mods") + " in this dimension, the nearest of each within "
            + "2,000 blocks. The page updates when the reading is done.");
        return Math.max(1, todo.size());
    }

    /** One locate every PACE ticks, pausing longer after a slow one. */
    private static void tick(MinecraftServer server) {
        // Finished jobs stay in the map, so this early return only fires when no player has read
        // since the server started.
        if (JOBS.isEmpty()) return;
        long t = server.method_3780();
        // Serves odd game times never, and nothing until a slow-locate pause has passed.
        if (t < nextAt || t % PACE != 0) return;
        // Round-robin across readers.
        Job job = null;
        // Picks the first unfinished job after the one served last, in map order. If none comes
        // after it, the loop below wraps to the first unfinished job, so readers take turns one
        // locate each.
        boolean afterLast = lastServed == null;
        for (Job j : JOBS.values()) {
            if (j.done) continue;
            if (afterLast) { job = j; break; }
            if (j.player.equals(lastServed)) afterLast = true;
        }
        if (job == null)
            for (Job j : JOBS.values()) if (!j.done) { job = j; break; }
        if (job == null) return;
        lastServed = job.player;
        class_3222 p = server.method_3760().method_14602(job.player);
        // A cancelled job is marked done without finish, so the player gets no completion message.
        if (p == null || p.method_37908().method_27983() != job.dim) {
            // Player left or changed dimension: stop the reading.
            job.done = true;
            job.cancelled = true;
            return;
        }
        // Reached only by a job whose family list was empty from the start; the normal end is
        // handled after the locate below.
        if (job.next >= job.todo.size()) { job.done = true; finish(p, job); return; }

        class_3218 w = p.method_51469();
        Family f = job.todo.get(job.next++);
        // Times the locate so a slow one can delay the next.
        long t0 = System.nanoTime();
        try {
            // skipReferencedStructures = false
            var r = w.method_14178().method_12129()
                .method_12103(w, f.structures(), job.center, f.rings(), false);
            locates++;
            if (r != null) {
                // The first element of the locate result is the found position.
                class_2338 pos = r.getFirst();
                // d = the true horizontal distance from where the reading started.
                long dx = pos.method_10263() - job.center.method_10263(), dz = pos.method_10260() - job.center.method_10260();
                // Longs keep the squares from overflowing int. An offset of 300 and 400 gives 500.
                int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                // Ring searches can return sites beyond the radius, so those are dropped here.
                if (d <= RANGE)
                    job.found.add(new Site(f.ns(), f.name(), f.key(), pos.method_10263(), pos.method_10260(), d));
            }
        } catch (RuntimeException e) {
            warn("locate " + f.key(), e);
        }
        long ms = (System.nanoTime() - t0) / 1_000_000;
        // Over 50 ms, later locates wait ms/25+2 ticks, capped at 40. 200 ms gives a 10-tick
        // pause, and 1000 ms gives 42, held to 40.
        if (ms > 50) nextAt = t + Math.min(40, ms / 25 + 2);

        // Finishes on the same tick as the last locate, rather than one serviced tick later.
        if (job.next >= job.todo.size()) { job.done = true; finish(p, job); }
    }

    /**
     * The rerender runs as the player with permission level 2 and only when both menu scores are
     * 1; otherwise the page shows the results when it is next viewed.
     */
    private static void finish(class_3222 p, Job job) {
        long mods = job.found.stream().map(Site::ns).distinct().count();
        say(p, "Divination complete: " + job.found.size() + (job.found.size() == 1 ? " site" : " sites")
            + " in " + mods + (mods == 1 ? " mod" : " mods") + " within 2,000 blocks."
            + " Open the Divination page to read them.");
        // Refresh the menu if it is open on this page.
        if (score(p, "li.menu") == 1 && score(p, "li.page") == 1)
            p.method_5682().method_3734().method_44252(
                p.method_5671().method_9206(2).method_9217(), "function lich:menu/rerender");
    }

    // ---- view ---------------------------------------------------------------------------------

    static List<Group> groups(Job job) {
        // Groups by namespace in a HashMap; the sorts below make the order independent of that
        // map.
        Map<String, List<Site>> by = new HashMap<>();
        for (Site s : job.found) by.computeIfAbsent(s.ns(), k -> new ArrayList<>()).add(s);
        List<Group> out = new ArrayList<>();
        for (var en : by.entrySet()) {
            var l = new ArrayList<>(en.getValue());
            l.sort(Comparator.comparingInt(Site::d).thenComparing(Site::name));
            out.add(new Group(en.getKey(), modName(en.getKey()), l));
        }
        // Namespaces are unique per group, so this order is total. select relies on it to rebuild
        // the same layout from the same found list.
        out.sort(Comparator.comparingInt(Group::nearest).thenComparing(Group::ns));
        return out;
    }

    /** Writes lich:atlas; returns at least 1. */
    public static int view(class_3222 p) {
        if (p == null) return 0;
        Job job = JOBS.get(p.method_5667());
        // No reading for this dimension yet: start one.
        if (job == null || job.dim != p.method_37908().method_27983()) {
            // A non-asked start skips the cooldown, so opening the page in a new dimension always
            // tries to read it; job stays null if that start fails.
            start(p, false);
            job = JOBS.get(p.method_5667());
        }
        class_2487 out = new class_2487();
        class_2499 view = new class_2499();
        int pg = 0, pages = 1;
        String state, footer;
        if (job == null) {
            state = "none";
            footer = "Divination cannot read this dimension";
        } else {
            List<Group> gs = groups(job);
            // Ceiling division: 9 groups at 4 per page gives 3 pages, and no groups still gives 1.
            pages = Math.max(1, (gs.size() + PER_PAGE - 1) / PER_PAGE);
            // Wraps the stored offset into range, so -1 with 3 pages becomes page index 2. Writing
            // it back makes later deltas start from a valid page.
            pg = Math.floorMod(PAGE.getOrDefault(p.method_5667(), 0), pages);
            PAGE.put(p.method_5667(), pg);
            for (int i = pg * PER_PAGE; i < Math.min(gs.size(), pg * PER_PAGE + PER_PAGE); i++) {
                Group g = gs.get(i);
                class_2487 c = new class_2487();
                c.method_10582("ns", g.ns());
                c.method_10582("mod", g.mod());
                // n is the group's full site count, which may exceed the SITES entries written
                // below.
                c.method_10569("n", g.sites().size());
                class_2499 sites = new class_2499();
                for (int k = 0; k < Math.min(SITES, g.sites().size()); k++) {
                    Site s = g.sites().get(k);
                    class_2487 e = new class_2487();
                    e.method_10582("name", s.name());
                    e.method_10569("x", s.x());
                    e.method_10569("z", s.z());
                    e.method_10569("d", s.d());
                    sites.add(e);
                }
                c.method_10566("sites", sites);
                view.add(c);
            }
            // state is "none", "reading", "stopped" or "done", and the footer text matches it.
            if (!job.done) {
                state = "reading";
                footer = "Reading " + job.next + " / " + job.todo.size() + " structure families · "
                    + job.found.size() + " found · this dimension · 2,000 blocks";
            } else {
                state = job.cancelled ? "stopped" : "done";
                footer = job.found.size() + " sites in " + gs.size() + (gs.size() == 1 ? " mod" : " mods")
                    + " · nearest per family · this dimension · 2,000 blocks"
                    + (pages > 1 ? " · page " + (pg + 1) + " / " + pages : "")
                    + (job.cancelled ? " · stopped when you left" : "");
            }
        }
        out.method_10566("view", view);
        out.method_10582("footer", footer);
        out.method_10582("state", state);
        out.method_10569("page", pg + 1);
        out.method_10569("pages", pages);
        out.method_10567("many", (byte) (pages > 1 ? 1 : 0));
        p.method_5682().method_22827().method_22547(STORAGE, out);
        // Returns the number of groups on the page, or 1 when the page is empty.
        return Math.max(1, view.size());
    }

    public static int page(class_3222 p, int delta) {
        if (p == null) return 0;
        // Adds the delta to the stored offset, starting from it when absent; view applies the
        // wrap.
        PAGE.merge(p.method_5667(), delta, Integer::sum);
        return 1;
    }

    /** Copies the chosen row's site into the player's li.tx / li.tz / li.tdim scores. */
    public static int select(class_3222 p) {
        if (p == null) return 0;
        // Slot 0 is the first row. A missing score is Integer.MIN_VALUE, and subtracting CHOICE
        // wraps it to a large positive number that the range check below rejects.
        int slot = score(p.method_5682().method_3845(), "#choice", "li.tmp") - CHOICE;
        set(p, "li.tvalid", 0);
        Job job = JOBS.get(p.method_5667());
        // li.tvalid is already 0, so every refusal here leaves the target marked invalid. Slots
        // run from 0 to PER_PAGE*SITES-1, which is 11.
        if (job == null || slot < 0 || slot >= PER_PAGE * SITES || job.dim != p.method_37908().method_27983()) return 0;
        List<Group> gs = groups(job);
        // Same page wrap as view. Slot 5 on page 0 is group 5/3 = 1, and the next line makes it
        // row 5%3 = 2.
        int g = Math.floorMod(PAGE.getOrDefault(p.method_5667(), 0),
            Math.max(1, (gs.size() + PER_PAGE - 1) / PER_PAGE)) * PER_PAGE + slot / SITES;
        int row = slot % SITES;
        if (g >= gs.size() || row >= gs.get(g).sites().size()) return 0;
        Site s = gs.get(g).sites().get(row);
        // The three vanilla dimensions map to 0, 1 and 2, and any other dimension to 3.
        String dim = job.dim.method_29177().toString();
        set(p, "li.tx", s.x());
        set(p, "li.tz", s.z());
        set(p, "li.tdim", dim.equals("minecraft:overworld") ? 0 : dim.equals("minecraft:the_nether") ? 1
            : dim.equals("minecraft:the_end") ? 2 : 3);
        set(p, "li.tvalid", 1);
        return 1;
    }

    /** 0 none, 1 reading, 2 done. */
    public static int status(class_3222 p) {
        // A cancelled job counts as done, so it reports 2.
        Job job = p == null ? null : JOBS.get(p.method_5667());
        return job == null ? 0 : job.done ? 2 : 1;
    }

    /**
     * Integer.MIN_VALUE stands for a missing objective or a holder with no score; callers compare
     * it against real values.
     */
    private static int score(class_269 sb, String holder, String objective) {
        class_266 o = sb.method_1170(objective);
        return o != null && sb.method_1183(holder, o)
            ? sb.method_1180(holder, o).method_1126() : Integer.MIN_VALUE;
    }

    /**
     * Reads the player's own score entry.
     */
    private static int score(class_3222 p, String objective) {
        return score(p.method_5682().method_3845(), p.method_5820(), objective);
    }

    private static void set(class_3222 p, String objective, int value) {
        class_2995 sb = p.method_5682().method_3845();
        class_266 o = sb.method_1170(objective);
        // Does nothing when the objective does not exist, so a missing objective leaves the target
        // unset without an error.
        if (o != null) sb.method_1180(p.method_5820(), o).method_1128(value);
    }

    /**
     * Passing the exception as the last argument logs its stack trace.
     */
    private static void warn(String what, RuntimeException e) {
        if (WARNED.add(what)) LOG.warn("Lich Divination: {} failed", what, e);
    }

    // ---- test-only probes ---------------------------------------------------------------------

    public static Set<String> queuedNamespacesForTests(class_3222 p) {
        // Namespaces come back sorted and without duplicates; a missing job gives an empty set.
        Job job = JOBS.get(p.method_5667());
        var out = new TreeSet<String>();
        if (job != null) for (Family f : job.todo) out.add(f.ns());
        return out;
    }

    public static Set<String> foundNamespacesForTests(class_3222 p) {
        Job job = JOBS.get(p.method_5667());
        var out = new TreeSet<String>();
        if (job != null) for (Site s : job.found) out.add(s.ns());
        return out;
    }

    public static Set<String> usableNamespacesForTests(class_3218 w) {
        var out = new TreeSet<String>();
        for (Family f : families(w)) out.add(f.ns());
        return out;
    }

    /**
     * Lists every registry namespace, with no placement or biome filter, for comparison with
     * usableNamespacesForTests.
     */
    public static Set<String> registryNamespacesForTests(class_3218 w) {
        var out = new TreeSet<String>();
        w.method_30349().method_30530(class_7924.field_41246).method_10235().forEach(id -> out.add(id.method_12836()));
        return out;
    }

    /**
     * -1 means the player has no job at all, as distinct from an empty one.
     */
    public static int familiesForTests(class_3222 p) {
        Job job = JOBS.get(p.method_5667());
        return job == null ? -1 : job.todo.size();
    }

    public static int foundForTests(class_3222 p) {
        Job job = JOBS.get(p.method_5667());
        return job == null ? -1 : job.found.size();
    }

    /** Adds a hand-made site to the player's reading, marking it done; reset starts a fresh reading
     * first, as does a missing reading or one from another dimension. */
    public static void seedForTests(class_3222 p, boolean reset, String ns, String name,
                                    int x, int z) {
        Job job = JOBS.get(p.method_5667());
        // A fresh job has an empty family list, so seeded sites are the only ones it holds.
        if (reset || job == null || job.dim != p.method_37908().method_27983()) {
            job = new Job(p.method_5667(), p.method_37908().method_27983(), p.method_24515(), new ArrayList<>());
            JOBS.put(p.method_5667(), job);
            PAGE.put(p.method_5667(), 0);
        }
        // Marking it done keeps tick from serving or finishing this job.
        job.done = true;
        // d = the true distance, as in the live reading.
        long dx = x - job.center.method_10263(), dz = z - job.center.method_10260();
        // The key is built as ns:name. No RANGE check is made, so a seeded site can lie beyond the
        // radius.
        job.found.add(new Site(ns, name, ns + ":" + name, x, z, (int) Math.round(Math.sqrt(dx * dx + dz * dz))));
    }
}
