package dev.prince.grimwake.hunterfix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;

/**
 * Durable per-player HUNTER state keyed by UUID, saved with the overworld's persistent state.
 */
public final class HunterFixState extends class_18 {

    /**
     * One player's saved Hunter record. Counts read back from a save are never negative, and
     * seedSpecies is -1 when no species was seeded.
     */
    public static final class Hunt {
        public int marks;                       // assigned targets still owed
        public int kills;                        // total kill credit
        public int paid;
        public boolean seeded;                   // one-shot species seed fired?
        public int seedSpecies = -1;             // seeded species, -1 when none
        public final Set<String> credited = new LinkedHashSet<>(); // ids already granted (once-ever)
        public final Set<String> crafted = new LinkedHashSet<>();  // craft keys that awarded the token
        public int bountyState;                  // bounty stage
        public String bountyType = "";           // entity type id of the bounty target
        public String bountyDim = "";            // resource id of the dim where it was posted
        public String bountyPlace = "";          // where it was last seen
        public int bx, by, bz;
        public long bountyUntil;                 // when the contract expires
        public long bountyNext;                  // when the next one may be posted
        public UUID bountyMob;                   // the specific marked individual
        public int bountyWins, bountyLosses;     // running record
        public int bountyDeclines;               // unanswered postings
        public boolean bountyRest;               // resting after a declined offer
        public boolean midairOff;                // the mid-air second jump is OFF
        public boolean sealNotice;               // already warned that the seal hunting them has crossed
    }

    public final Map<UUID, Hunt> hunts = new HashMap<>();
    /** Seals that have been broken. */
    public final Set<UUID> brokenSeals = new HashSet<>();
    /** Seals that have been seen in the dark. */
    public final Set<UUID> darkSeen = new HashSet<>();
    /** Seals that have been lost. */
    public final Set<UUID> lostSeals = new LinkedHashSet<>();
    /** Seals whose dark event is still pending. */
    public final Set<UUID> darkPending = new LinkedHashSet<>();
    /** Offers the v1→v2 migration converted back to offered. */
    public int migratedOffers;

    /**
     * Creates an empty record on first use, so even a read-only lookup through here adds the
     * player to the saved map. Use hunts.get to check without creating one.
     */
    public Hunt hunt(UUID id) {
        return hunts.computeIfAbsent(id, k -> new Hunt());
    }

    public static HunterFixState get(MinecraftServer server) {
        // A single shared record is kept on the overworld under "grimwake_hunterfix", whichever
        // dimension the player is in. read loads an existing save, and the constructor is used
        // when none exists.
        return server.method_30002().method_17983()
                .method_17924(HunterFixState::read, HunterFixState::new, "grimwake_hunterfix");
    }

    /** Saved-shape version. */
    public static final int FORMAT = 3;

    /**
     * Builds the state from saved NBT and applies the version upgrades in order. A v1 save runs
     * the v1→v2 step first and then the v2→v3 check.
     */
    public static HunterFixState read(class_2487 n) {
        HunterFixState s = new HunterFixState();
        var format = n.method_10550("format"); // absent on pre-migration saves, which reads as 0
        class_2487 players = n.method_10562("players");
        for (String key : players.method_10541()) {
            try {
                // A key that is not a UUID throws here and skips that player's whole entry. The
                // other players still load.
                UUID id = UUID.fromString(key);
                class_2487 p = players.method_10562(key);
                Hunt h = s.hunt(id);
                h.marks = Math.max(0, p.method_10550("marks"));
                h.kills = Math.max(0, p.method_10550("kills"));
                h.paid = Math.max(0, p.method_10550("paid"));
                h.seeded = p.method_10577("seeded");
                // Type 3 is the NBT int tag. If seedSpecies is missing or not an int it becomes
                // -1, not 0, so a missing value cannot look like a seeded species.
                h.seedSpecies = p.method_10573("seedSpecies", 3) ? Math.max(-1, p.method_10550("seedSpecies")) : -1;
                // Type 8 is the NBT string tag, so entries of any other type are dropped.
                for (class_2520 e : p.method_10554("credited", 8)) h.credited.add(e.method_10714());
                for (class_2520 e : p.method_10554("crafted", 8)) h.crafted.add(e.method_10714());

                // A missing bounty compound reads as empty, so every bounty field gets its zero or
                // empty default.
                class_2487 b = p.method_10562("bounty");
                h.bountyState = b.method_10550("state");
                h.bountyType = b.method_10558("type");
                h.bountyDim = b.method_10558("dim");
                h.bountyPlace = b.method_10558("place");
                h.bx = b.method_10550("x");
                h.by = b.method_10550("y");
                h.bz = b.method_10550("z");
                h.bountyUntil = b.method_10537("until");
                h.bountyNext = Math.max(0, b.method_10537("next")); // no negative timers from a bad save
                // A missing mob id stays null, matching the save side, which leaves the key out
                // when there is no marked mob.
                h.bountyMob = b.method_25928("mob") ? b.method_25926("mob") : null;
                h.bountyWins = b.method_10550("wins");
                h.bountyLosses = b.method_10550("losses");
                h.bountyDeclines = b.method_10550("declines");
                h.midairOff = p.method_10577("midairOff");
                h.sealNotice = p.method_10577("sealNotice");
                h.bountyRest = b.method_10577("rest");
                // v1 -> v2: turn claimed bounties back into offers and cap the wait.
                if (format < 2) {
                    s.migratedOffers += migrateBounty(h);
                }
                // v2 -> v3: an idle bounty waiting longer than the post delay is a rest.
                if (format < 3 && h.bountyState == 0 && h.bountyNext > 12000L) {
                    h.bountyRest = true;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // Seal lists skip bad entries one at a time, so a single malformed id does not drop the
        // rest of the list.
        for (class_2520 e : n.method_10554("broken", 8)) {
            try { s.brokenSeals.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        for (class_2520 e : n.method_10554("darkSeen", 8)) {
            try { s.darkSeen.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        for (class_2520 e : n.method_10554("lostSeals", 8)) {
            try { s.lostSeals.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        for (class_2520 e : n.method_10554("darkPending", 8)) {
            try { s.darkPending.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        // Save the migrated offers back.
        if (format < 2 && s.migratedOffers > 0) s.method_80();
        return s;
    }

    /** Moves a v1 bounty into the v2 shape. Returns 1 if an active bounty was turned back into an offer. */
    static int migrateBounty(Hunt h) {
        // Returns 1 only for state 2 or 3. Example: state 2 with until 50000 and next 24000
        // becomes state 1 with until 108000 and next 12000, and the method returns 1. The paid
        // count is left alone.
        int turned = 0;
        if (h.bountyState == 2 || h.bountyState == 3) {
            h.bountyState = 1;                               // open again, NOT awarded
            h.bountyUntil = 108000L;                         // a fresh window, not the stale posted one
            h.bountyMob = null;
            turned = 1;
        } else if (h.bountyState == 1) {
            h.bountyUntil = 108000L;
        }
        // The wait cap applies whatever the state, including idle bounties.
        if (h.bountyNext > 12000L) h.bountyNext = 12000L;
        return turned;
    }

    /**
     * Writes every field that read knows about. seedSpecies is always written, so -1 survives a
     * round trip.
     */
    public class_2487 method_75(class_2487 n) {
        class_2487 players = new class_2487();
        hunts.forEach((id, h) -> {
            class_2487 p = new class_2487();
            p.method_10569("marks", h.marks);
            p.method_10569("kills", h.kills);
            p.method_10569("paid", h.paid);
            p.method_10556("seeded", h.seeded);
            p.method_10569("seedSpecies", h.seedSpecies);
            class_2499 credited = new class_2499();
            for (String s : h.credited) credited.add(class_2519.method_23256(s));
            p.method_10566("credited", credited);
            class_2499 crafted = new class_2499();
            for (String s : h.crafted) crafted.add(class_2519.method_23256(s));
            p.method_10566("crafted", crafted);

            class_2487 b = new class_2487();
            b.method_10569("state", h.bountyState);
            b.method_10582("type", h.bountyType);
            b.method_10582("dim", h.bountyDim);
            b.method_10582("place", h.bountyPlace);
            b.method_10569("x", h.bx);
            b.method_10569("y", h.by);
            b.method_10569("z", h.bz);
            b.method_10544("until", h.bountyUntil);
            b.method_10544("next", h.bountyNext);
            // Left out when null, because read treats a missing key as "no marked mob".
            if (h.bountyMob != null) b.method_25927("mob", h.bountyMob);
            b.method_10569("wins", h.bountyWins);
            b.method_10569("losses", h.bountyLosses);
            b.method_10569("declines", h.bountyDeclines);
            b.method_10556("rest", h.bountyRest);
            p.method_10566("bounty", b);
            p.method_10556("midairOff", h.midairOff);
            p.method_10556("sealNotice", h.sealNotice);
            players.method_10566(id.toString(), p);
        });
        n.method_10566("players", players);
        class_2499 broken = new class_2499();
        for (UUID id : brokenSeals) broken.add(class_2519.method_23256(id.toString()));
        n.method_10566("broken", broken);
        class_2499 seen = new class_2499();
        for (UUID id : darkSeen) seen.add(class_2519.method_23256(id.toString()));
        n.method_10566("darkSeen", seen);
        class_2499 lost = new class_2499();
        for (UUID id : lostSeals) lost.add(class_2519.method_23256(id.toString()));
        n.method_10566("lostSeals", lost);
        class_2499 pending = new class_2499();
        for (UUID id : darkPending) pending.add(class_2519.method_23256(id.toString()));
        n.method_10566("darkPending", pending);
        // Stamps the current version so the next load skips every migration.
        n.method_10569("format", FORMAT);
        return n;
    }

    /** Test hook: write-then-read round-trip for one player. */
    public static String roundTripForTests(MinecraftServer server, UUID id) {
        // Runs a full write and read on the live state without changing it. Only the copy that was
        // read back is inspected.
        HunterFixState back = read(get(server).method_75(new class_2487()));
        Hunt h = back.hunts.get(id);
        return h == null ? "none" : "midairOff " + h.midairOff + ", bounty " + h.bountyState
                 + " next " + h.bountyNext + " until " + h.bountyUntil + ", seedSpecies " + h.seedSpecies
                 + ", paid " + h.paid + ", declines " + h.bountyDeclines;
    }

    /** Test hook: write-then-read the bounty fields. */
    public static String bountyRoundTripForTests(MinecraftServer server, UUID id) {
        HunterFixState back = read(get(server).method_75(new class_2487()));
        Hunt h = back.hunts.get(id);
        return h == null ? "none" : "state " + h.bountyState + " type " + h.bountyType
                + " next " + h.bountyNext + " rest " + h.bountyRest + " until " + h.bountyUntil
                + " wins " + h.bountyWins + " losses " + h.bountyLosses + " declines " + h.bountyDeclines;
    }

    /** Test hook: read a synthetic v2 save with one long and one short bounty wait,
     *  and report where each landed. */
    public static String migrate3ForTests() {
        // Two idle v2 bounties, one waiting more than 12000 and one waiting less, to show that
        // only the longer one is turned into a rest.
        class_2487 b = new class_2487();
        b.method_10569("state", 0);
        b.method_10544("next", 30_000L);
        b.method_10569("wins", 4);
        class_2487 b2 = new class_2487();
        b2.method_10569("state", 0);
        b2.method_10544("next", 9_000L);
        class_2487 players = new class_2487();
        java.util.UUID a = java.util.UUID.randomUUID();
        java.util.UUID c = java.util.UUID.randomUUID();
        class_2487 pa = new class_2487();
        pa.method_10566("bounty", b);
        pa.method_10569("paid", 9);
        players.method_10566(a.toString(), pa);
        class_2487 pc = new class_2487();
        pc.method_10566("bounty", b2);
        players.method_10566(c.toString(), pc);
        class_2487 root = new class_2487();
        root.method_10566("players", players);
        root.method_10569("format", 2);
        HunterFixState s = read(root);
        Hunt ha = s.hunts.get(a);
        Hunt hc = s.hunts.get(c);
        return "claimed: next " + ha.bountyNext + " rest " + ha.bountyRest + " wins " + ha.bountyWins + " paid " + ha.paid
             + " | declined: next " + hc.bountyNext + " rest " + hc.bountyRest;
    }

    /** Test hook: read a synthetic v1 save. */
    public static String migrateForTests() {
        class_2487 b = new class_2487();
        b.method_10569("state", 2);
        b.method_10582("type", "minecraft:zombie");
        b.method_10544("until", 50_000L);
        b.method_10544("next", 24_000L);
        class_2487 p = new class_2487();
        p.method_10566("bounty", b);
        p.method_10569("paid", 7);
        class_2487 players = new class_2487();
        java.util.UUID id = java.util.UUID.randomUUID();
        players.method_10566(id.toString(), p);
        class_2487 root = new class_2487();
        root.method_10566("players", players);
        root.method_10569("format", 1);
        HunterFixState s = read(root);
        Hunt h = s.hunts.get(id);
        return "state " + h.bountyState + ", until " + h.bountyUntil + ", next " + h.bountyNext
            + ", paid " + h.paid + ", migrated " + s.migratedOffers;
    }
}
