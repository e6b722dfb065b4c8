/*
 * Keeps a persisted record of soul weapon returns, waiting return requests and per-player
 * presence, and checks each change with a read, compare, write and read-back cycle against a
 * Store. State lives in three insertion-ordered maps that are replaced only after a publish
 * succeeds. Any failed publish or reload clears the ready flag, so writes throw and the public
 * reads other than barrier give null or empty until reload() succeeds. A return runs queue
 * (optional request), then prepare (PENDING, new request id, epoch bumped), issue (ISSUED, epoch
 * bumped again) and acknowledge (ACKNOWLEDGED). Reload rejects stored data that drops an entry,
 * lowers an epoch or moves a phase backwards.
 */
package dev.prince.grimwake.blacksmith;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

/** Transactional journal preventing duplicate or rolled-back returned souls. */
public final class SoulReturnJournal {
    /**
     * Read on every reload and again before every publish, so the in-memory maps can be checked
     * against what is stored.
     */
    private final Store store;

    /**
     * verifyBarriers compares ordinals, so the declaration order PENDING, ISSUED, ACKNOWLEDGED is
     * the allowed direction of travel; reordering the constants changes which reloads are
     * rejected.
     */
    public enum Phase { PENDING, ISSUED, ACKNOWLEDGED }

    /**
     * read must give the whole journal root and publish must replace it. A null read is rejected
     * by decode, while an empty root loads as an empty journal.
     */
    public interface Store {
        class_2487 read() throws IOException;
        void publish(class_2487 value) throws IOException;
    }

    public record Request(UUID soul, UUID smith, long requestedAt) {
        public Request {
            Objects.requireNonNull(soul);
            Objects.requireNonNull(smith);
            // A zero or negative timestamp fails here, and queue turns that into an IOException.
            if (requestedAt <= 0) throw new IllegalArgumentException("Invalid pending return request");
        }
    }
    public record Presence(UUID player, long lastSeen, List<class_2487> offline) {
        /**
         * Each offline proof needs Count 1, a non-blank id and a GrimwakeSoul tag with id and
         * creator UUIDs and a positive epoch. A list longer than 41 entries, or two proofs with
         * the same soul id, fails the whole record.
         */
        public Presence {
            Objects.requireNonNull(player);
            if (lastSeen <= 0 || offline == null || offline.size() > 41) throw new IllegalArgumentException("Invalid recipient presence");
            HashSet<UUID> ids = new HashSet<>();
            ArrayList<class_2487> copy = new ArrayList<>();
            for (class_2487 proof : offline) {
                class_2487 identity = proof.method_10562("tag").method_10562("GrimwakeSoul");
                if (proof.method_10571("Count") != 1 || proof.method_10558("id").isBlank()
                        || !identity.method_25928("id") || !identity.method_25928("creator")
                        || identity.method_10550("epoch") <= 0 || !ids.add(identity.method_25926("id")))
                    throw new IllegalArgumentException("Invalid logout weapon proof");
                copy.add(proof.method_10553());
            }
            // The stored list is unmodifiable and is never handed out; the accessor below builds a
            // new list on each call.
            offline = List.copyOf(copy);
        }
        public List<class_2487> offline() { return offline.stream().map(class_2487::method_10553).toList(); }
    }
    public record Entry(UUID soul, UUID smith, UUID request, int previousEpoch, int epoch,
                        long requestedAt, Phase phase, class_2487 weapon) {
        /**
         * Example of the epoch rule: prepare at currentEpoch 3 builds previousEpoch 3 and epoch 4,
         * and the weapon snapshot must still carry epoch 3; issue then moves epoch to 5 and keeps
         * previousEpoch 3. The snapshot's id and creator must equal soul and smith.
         */
        public Entry {
            Objects.requireNonNull(soul); Objects.requireNonNull(smith); Objects.requireNonNull(request); Objects.requireNonNull(phase);
            if (previousEpoch <= 0 || epoch <= previousEpoch || requestedAt <= 0
                    || weapon == null || weapon.method_33133()) throw new IllegalArgumentException("Invalid return record");
            class_2487 identity = weapon.method_10562("tag").method_10562("GrimwakeSoul");
            if (weapon.method_10571("Count") != 1 || weapon.method_10558("id").isBlank()
                    || !identity.method_25928("id") || !soul.equals(identity.method_25926("id"))
                    || !identity.method_25928("creator") || !smith.equals(identity.method_25926("creator"))
                    || identity.method_10550("epoch") != previousEpoch)
                throw new IllegalArgumentException("Weapon snapshot identity differs");
            weapon = weapon.method_10553();
        }
        public class_2487 weapon() { return weapon.method_10553(); }
        public String itemId() { return weapon.method_10558("id"); }
    }

    /**
     * Insertion order matters. encode walks these maps in order, and publish compares encodings,
     * so decoded store order and in-memory order must match. Replacing an existing key keeps its
     * position, and new keys are appended.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Request> requests = new LinkedHashMap<>();
    private final Map<UUID, Presence> presence = new LinkedHashMap<>();
    /**
     * True only after a verified reload or a successful publish.
     */
    private boolean ready;

    public SoulReturnJournal(Store store) throws IOException {
        this.store = Objects.requireNonNull(store); reload();
    }

    public boolean ready() { return ready; }
    public Entry entry(UUID soul) { return ready ? entries.get(soul) : null; }
    /**
     * Unlike entry, this returns the stored entry even while the journal is not ready.
     */
    public Entry barrier(UUID soul) { return entries.get(soul); }
    public List<Entry> entries() { return ready ? List.copyOf(entries.values()) : List.of(); }
    public boolean requested(UUID soul) { return ready && requests.containsKey(soul); }
    public List<Request> requests() { return ready ? List.copyOf(requests.values()) : List.of(); }
    public Presence presence(UUID player) { return ready ? presence.get(player) : null; }
    /**
     * lastSeen never moves backwards: a previous 1000 and a now of 900 store 1000. The offline
     * list is replaced as a whole. Bad input becomes an IOException before any state changes.
     */
    public void presence(UUID player, long now, List<class_2487> offline) throws IOException {
        if (now <= 0) throw new IOException("Invalid recipient activity timestamp");
        requireReady(); Presence previous = presence.get(player);
        Presence value;
        try { value = new Presence(player, previous == null ? now : Math.max(now, previous.lastSeen()), offline); }
        catch (IllegalArgumentException | NullPointerException e) { throw new IOException("Invalid recipient presence", e); }
        LinkedHashMap<UUID, Presence> changed = new LinkedHashMap<>(presence); changed.put(player, value);
        publish(new LinkedHashMap<>(entries), new LinkedHashMap<>(requests), changed);
    }
    public boolean offlineProof(UUID player, class_2487 weapon) {
        // Gives false when not ready or when the player has no record. The match uses full
        // equality, so any differing field in the weapon gives false.
        Presence value = presence(player); return value != null && value.offline().stream().anyMatch(weapon::equals);
    }

    /**
     * All three sections are decoded and the barriers checked before any map is touched, so a
     * failed reload leaves the old maps in place but ready false. On the first call the maps are
     * empty, so verifyBarriers has nothing to compare.
     */
    public void reload() throws IOException {
        ready = false;
        try {
            class_2487 root = store.read();
            Map<UUID, Entry> loaded = decode(root);
            Map<UUID, Request> waiting = decodeRequests(root);
            Map<UUID, Presence> activity = decodePresence(root);
            verifyBarriers(loaded);
            entries.clear(); entries.putAll(loaded);
            requests.clear(); requests.putAll(waiting);
            presence.clear(); presence.putAll(activity);
            ready = true;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable return journal; verified reload required", e);
        }
    }

    /**
     * Every known entry must still exist for the same smith with an epoch no lower than before.
     * Entries that exist only in the stored data are accepted.
     */
    private void verifyBarriers(Map<UUID, Entry> loaded) throws IOException {
        for (Entry previous : entries.values()) {
            Entry next = loaded.get(previous.soul());
            if (next == null || !previous.smith().equals(next.smith()) || next.epoch() < previous.epoch())
                throw new IOException("Verified return barrier was removed or rolled back");
            // Same request id means the same transaction, so its payload must be unchanged.
            if (previous.request().equals(next.request())) {
                if (previous.previousEpoch() != next.previousEpoch() || previous.requestedAt() != next.requestedAt()
                        || !previous.weapon().equals(next.weapon()))
                    throw new IOException("Verified return payload changed");
                // Rejected cases: the phase moves back; an ACKNOWLEDGED entry changes phase or
                // epoch; a PENDING entry advances without changing epoch; a PENDING entry changes
                // epoch. Example: known PENDING at epoch 4, so stored ISSUED at 5 passes but
                // ISSUED at 4 fails.
                if (next.phase().ordinal() < previous.phase().ordinal()
                        || (previous.phase() == Phase.ACKNOWLEDGED
                        && (next.phase() != Phase.ACKNOWLEDGED || next.epoch() != previous.epoch()))
                        || (previous.phase() == Phase.PENDING && next.phase() != Phase.PENDING
                        && next.epoch() == previous.epoch())
                        || (next.phase() == Phase.PENDING && next.epoch() != previous.epoch()))
                    throw new IOException("Verified return phase regressed or skipped its issue barrier");
                continue;
            }
            // A new request id is allowed only after the old one was acknowledged, and only
            // starting from that generation. Example: acknowledged at epoch 5, so previousEpoch 5
            // and epoch 6 pass, while previousEpoch 4 fails.
            if (previous.phase() != Phase.ACKNOWLEDGED || next.previousEpoch() < previous.epoch()
                    || next.epoch() <= previous.epoch())
                throw new IOException("Verified return request changed before a new acknowledged generation");
        }
    }

    public void queue(UUID soul, UUID smith, long now) throws IOException {
        requireReady(); Request request;
        try { request = new Request(soul, smith, now); }
        catch (IllegalArgumentException | NullPointerException e) { throw new IOException("Invalid pending return request", e); }
        Entry entry = entries.get(soul); Request waiting = requests.get(soul);
        // A creator mismatch with either the entry or the waiting request throws before anything
        // else is checked.
        if ((entry != null && !entry.smith().equals(smith)) || (waiting != null && !waiting.smith().equals(smith)))
            throw new IOException("Return creator mismatch");
        // Silent no-op while a return is unfinished or a request is already waiting, so repeated
        // calls add nothing.
        if ((entry != null && entry.phase() != Phase.ACKNOWLEDGED) || waiting != null) return;
        LinkedHashMap<UUID, Request> changed = new LinkedHashMap<>(requests); changed.put(soul, request);
        publish(new LinkedHashMap<>(entries), changed);
    }

    /**
     * Retrying while an unfinished entry exists returns that entry unchanged and ignores
     * currentEpoch, now and exactWeapon.
     */
    public Entry prepare(UUID soul, UUID smith, int currentEpoch, long now, class_2487 exactWeapon) throws IOException {
        requireReady(); Entry previous = entries.get(soul); Request waiting = requests.get(soul);
        if (waiting != null && !waiting.smith().equals(smith)) throw new IOException("Return creator mismatch");
        if (previous != null) {
            if (!previous.smith().equals(smith)) throw new IOException("Return creator mismatch");
            if (previous.phase() != Phase.ACKNOWLEDGED) return previous;
            // A caller holding a generation older than the acknowledged one cannot restart a
            // return.
            if (currentEpoch < previous.epoch()) throw new IOException("Stale acknowledged weapon generation");
        }
        // nextEpoch gives 0 for a non-positive or maximal epoch, so currentEpoch 0 fails here as
        // well as Integer.MAX_VALUE.
        int epoch = SoulReturnRules.nextEpoch(currentEpoch); if (epoch == 0) throw new IOException("Weapon generation exhausted");
        Entry next;
        // A fresh random request id is what lets verifyBarriers tell this transaction from the
        // acknowledged one before it.
        try { next = new Entry(soul, smith, UUID.randomUUID(), currentEpoch, epoch, now, Phase.PENDING, exactWeapon); }
        catch (IllegalArgumentException | NullPointerException e) { throw new IOException("Invalid exact return payload", e); }
        commit(next); return next;
    }

    /**
     * Callers pass the request id and epoch of the entry they hold; a mismatch is stale. Calling
     * this again on an ISSUED entry with its current epoch bumps the epoch again.
     */
    public Entry issue(UUID soul, UUID request, int expectedEpoch) throws IOException {
        Entry current = expected(soul, request, expectedEpoch);
        if (current.phase() == Phase.ACKNOWLEDGED) throw new IOException("Return already acknowledged");
        int epoch = SoulReturnRules.nextEpoch(current.epoch()); if (epoch == 0) throw new IOException("Weapon generation exhausted");
        Entry next = new Entry(soul, current.smith(), request, current.previousEpoch(), epoch,
                current.requestedAt(), Phase.ISSUED, current.weapon());
        commit(next); return next;
    }

    public Entry acknowledge(UUID soul, UUID request, int expectedEpoch) throws IOException {
        Entry current = expected(soul, request, expectedEpoch);
        if (current.phase() == Phase.PENDING) throw new IOException("No delivery was issued");
        // Idempotent: a repeated acknowledge with matching request and epoch returns the entry
        // without publishing.
        if (current.phase() == Phase.ACKNOWLEDGED) return current;
        Entry next = new Entry(soul, current.smith(), request, current.previousEpoch(), current.epoch(),
                current.requestedAt(), Phase.ACKNOWLEDGED, current.weapon()); commit(next); return next;
    }

    private void requireReady() throws IOException { if (!ready) throw new IOException("Return journal requires verified reload"); }
    /**
     * Optimistic check: soul, request id and epoch must all match the in-memory entry.
     */
    private Entry expected(UUID soul, UUID request, int epoch) throws IOException {
        requireReady(); Entry current = entries.get(soul);
        if (current == null || !current.request().equals(request) || current.epoch() != epoch)
            throw new IOException("Stale return transaction");
        return current;
    }
    private void commit(Entry next) throws IOException {
        requireReady(); LinkedHashMap<UUID, Entry> changed = new LinkedHashMap<>(entries);
        changed.put(next.soul(), next); LinkedHashMap<UUID, Request> waiting = new LinkedHashMap<>(requests);
        // Committing any entry for a soul also drops that soul's waiting request in the same
        // publish.
        waiting.remove(next.soul()); publish(changed, waiting);
    }
    private void publish(Map<UUID, Entry> changed, Map<UUID, Request> waiting) throws IOException {
        publish(changed, waiting, new LinkedHashMap<>(presence));
    }
    /**
     * Order matters. The store is reread and its normalized encoding must equal the in-memory
     * state, which detects outside writes. Then the candidate is written and read back. Only after
     * both checks pass are the maps replaced. Any failure clears ready and needs a reload.
     */
    private void publish(Map<UUID, Entry> changed, Map<UUID, Request> waiting,
                         Map<UUID, Presence> activity) throws IOException {
        requireReady(); class_2487 snapshot = encode(changed, waiting, activity);
        try {
            class_2487 previous = store.read();
            if (!encode(decode(previous), decodeRequests(previous), decodePresence(previous))
                    .equals(encode(entries, requests, presence)))
                throw new IOException("Return journal changed outside this writer");
            store.publish(snapshot.method_10553()); if (!snapshot.equals(store.read())) throw new IOException("Return publication was not verified");
            entries.clear(); entries.putAll(changed); requests.clear(); requests.putAll(waiting); presence.clear(); presence.putAll(activity);
        } catch (IOException | RuntimeException e) { ready = false;
            throw e instanceof IOException io ? io : new IOException("Return publication failed", e);
        }
    }

    private static class_2487 encode(Map<UUID, Entry> entries, Map<UUID, Request> requests, Map<UUID, Presence> presence) {
        // The version written here is the only one decode accepts.
        class_2487 root = new class_2487(); root.method_10569("version", 1); class_2499 rows = new class_2499();
        for (Entry e : entries.values()) { class_2487 n = new class_2487(); n.method_25927("soul", e.soul()); n.method_25927("smith", e.smith());
            n.method_25927("request", e.request()); n.method_10569("previousEpoch", e.previousEpoch()); n.method_10569("epoch", e.epoch());
            n.method_10544("requestedAt", e.requestedAt()); n.method_10582("phase", e.phase().name()); n.method_10566("weapon", e.weapon()); rows.add(n); }
        root.method_10566("returns", rows); class_2499 waiting = new class_2499();
        for (Request request : requests.values()) {
            class_2487 n = new class_2487(); n.method_25927("soul", request.soul()); n.method_25927("smith", request.smith());
            n.method_10544("requestedAt", request.requestedAt()); waiting.add(n);
        }
        root.method_10566("requests", waiting); class_2499 activity = new class_2499();
        for (Presence value : presence.values()) {
            class_2487 n = new class_2487(); n.method_25927("player", value.player()); n.method_10544("lastSeen", value.lastSeen());
            class_2499 weapons = new class_2499(); for (class_2487 weapon : value.offline()) weapons.add(weapon); n.method_10566("offline", weapons);
            activity.add(n);
        }
        root.method_10566("presence", activity); return root;
    }
    private static Map<UUID, Entry> decode(class_2487 root) throws IOException {
        LinkedHashMap<UUID, Entry> result = new LinkedHashMap<>();
        // A null root is an error, while an empty root counts as a new journal.
        if (root == null) throw new IOException("Unreadable return journal");
        if (root.method_33133()) return result;
        if (root.method_10550("version") != 1 || !root.method_10573("returns", 9)) throw new IOException("Unsupported return journal");
        class_2520 raw = root.method_10580("returns"); if (!(raw instanceof class_2499 rows) || (!rows.isEmpty() && rows.method_10601() != 10)) throw new IOException("Invalid return rows");
        for (class_2520 value : rows) try { class_2487 n = (class_2487) value;
            if (!n.method_25928("soul") || !n.method_25928("smith") || !n.method_25928("request") || !n.method_10573("weapon", 10)) throw new IllegalArgumentException("Incomplete return");
            Entry e = new Entry(n.method_25926("soul"), n.method_25926("smith"), n.method_25926("request"), n.method_10550("previousEpoch"), n.method_10550("epoch"),
                    n.method_10537("requestedAt"), Phase.valueOf(n.method_10558("phase")), n.method_10562("weapon"));
            // Two rows for one soul reject the whole journal rather than keeping either.
            if (result.putIfAbsent(e.soul(), e) != null) throw new IllegalArgumentException("Duplicate return identity");
        } catch (IllegalArgumentException | ClassCastException e) { throw new IOException("Corrupt return journal; original must not be replaced", e); }
        return result;
    }
    private static Map<UUID, Request> decodeRequests(class_2487 root) throws IOException {
        LinkedHashMap<UUID, Request> result = new LinkedHashMap<>();
        if (root == null) throw new IOException("Unreadable return requests");
        // A root without this key loads with no waiting requests.
        if (!root.method_10545("requests")) return result; class_2520 raw = root.method_10580("requests");
        if (!(raw instanceof class_2499 rows) || (!rows.isEmpty() && rows.method_10601() != 10)) throw new IOException("Invalid pending return requests");
        for (class_2520 value : rows) try { class_2487 n = (class_2487) value;
            if (!n.method_25928("soul") || !n.method_25928("smith")) throw new IllegalArgumentException("Missing pending return identity");
            Request request = new Request(n.method_25926("soul"), n.method_25926("smith"), n.method_10537("requestedAt"));
            if (result.putIfAbsent(request.soul(), request) != null) throw new IllegalArgumentException("Duplicate pending return request");
        } catch (IllegalArgumentException | ClassCastException e) { throw new IOException("Corrupt pending return requests", e); }
        return result;
    }

    /**
     * No null check here: every caller decodes the same root with decode and decodeRequests first,
     * and both reject null.
     */
    private static Map<UUID, Presence> decodePresence(class_2487 root) throws IOException {
        LinkedHashMap<UUID, Presence> result = new LinkedHashMap<>();
        // A root without this key loads with no presence records.
        if (!root.method_10545("presence")) return result; class_2520 raw = root.method_10580("presence");
        if (!(raw instanceof class_2499 rows) || (!rows.isEmpty() && rows.method_10601() != 10))
            throw new IOException("Invalid recipient presence rows");
        for (class_2520 value : rows) try {
            class_2487 n = (class_2487) value;
            if (!n.method_25928("player") || !n.method_10573("offline", 9))
                throw new IllegalArgumentException("Missing recipient presence");
            class_2499 weapons = n.method_10554("offline", 10);
            // Both the type code check and the size comparison between the list from method_10554
            // and the raw list must pass, or the row is rejected as a whole.
            if ((!weapons.isEmpty() && weapons.method_10601() != 10)
                    || ((class_2499) n.method_10580("offline")).size() != weapons.size()) throw new IllegalArgumentException("Invalid offline weapons");
            ArrayList<class_2487> list = new ArrayList<>();
            for (class_2520 weapon : weapons) list.add((class_2487) weapon);
            Presence activity = new Presence(n.method_25926("player"), n.method_10537("lastSeen"), list);
            // A second row for the same player rejects the whole presence section.
            if (result.putIfAbsent(activity.player(), activity) != null)
                throw new IllegalArgumentException("Duplicate recipient presence");
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("Corrupt recipient presence", e);
        }
        return result;
    }
}
