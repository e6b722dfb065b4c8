/*
 * Coordinates the return of soul-bound weapons to their creator by pairing a SoulReturnJournal on
 * disk with BlacksmithSoulLedger state. init registers lifecycle, entity, connection, tick and
 * command callbacks, and each resolves the per-server Context through context(), so work happens
 * only for the server captured in SERVER_STARTING until SERVER_STOPPED clears it. On each tick
 * that passes the interval check, tick picks one ledger soul round-robin, may queue and prepare a
 * return through request and source, and then drives SoulReturnDelivery.step with a
 * NativeDestination. NativeDestination places the payload in the creator's inventory and flushes
 * the saved player file before recording a receipt. Storage errors go through failed(), while
 * accepted and revokedIdentity consult the journal to refuse or revoke stale copies.
 */
package dev.prince.grimwake.blacksmith;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2653;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5242;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Bridges the return journal and native online and offline weapon storage. */
public final class BlacksmithSoulReturns {
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake Sinbound Returns");
    /**
     * currentServer and current are set together in SERVER_STARTING and cleared together only when
     * the stopping server is the one stored; context() needs both to match.
     */
    private static MinecraftServer currentServer;
    private static Context current;
    /**
     * Guards init so a second call does not register every callback twice.
     */
    private static boolean initialized;

    /**
     * Per-server state shared by every callback and by NativeDestination; a new instance replaces
     * the old one on each SERVER_STARTING.
     */
    private static final class Context {
        final MinecraftServer server;
        SoulReturnJournal journal;
        BlacksmithSoulLedger ledger;
        /**
         * Last failure message, reset to empty after a successful reload; failed() compares
         * against it to suppress repeated warnings.
         */
        String failure = "";
        /**
         * Round-robin index into ledger.all(). tick wraps it with floorMod, so even after the int
         * overflows to a negative value the index stays in range.
         */
        int cursor;
        /**
         * Both timestamps start at -1200 so the first throttle check passes at once: at counter 0,
         * 0 - (-1200) = 1200, which clears both the 200 warning gap and the 100 save gap.
         */
        int lastSave = -1200;
        int lastWarning = -1200;
        /**
         * Set only in SERVER_STARTED, after ledger is assigned; reload skips recover and
         * revokedIdentity answers false until then.
         */
        boolean started;
        /**
         * class_1542 entities whose method_6983 stack carries a ledger id, keyed by method_5667,
         * so loaded() can scan them without walking the worlds.
         */
        final Map<UUID, class_1542> drops = new HashMap<>();
        /**
         * Serialized stacks per soul that persistReceipt confirmed on disk; receipt() reports
         * DURABLE only while the live stack still serializes to the same compound. deliver and
         * recover clear entries, which forces a new confirmation.
         */
        final Map<UUID, class_2487> receipts = new HashMap<>();
        /**
         * Players whose journal presence record still has to be written; while it is non-empty,
         * tick runs recover instead of any delivery.
         */
        final Set<UUID> invalidatePresence = new HashSet<>();

        Context(MinecraftServer server) {
            this.server = server;
        }
    }

    private BlacksmithSoulReturns() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The journal is opened here, but recover waits for SERVER_STARTED because started is
        // still false.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            currentServer = s;
            current = new Context(s);
            reload(current);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            Context c = context(s);
            if (c != null) {
                // The ledger is assigned before started is set, so newerLedger and overlay see it
                // during the recover call below.
                c.ledger = BlacksmithSoulLedger.get(s);
                c.started = true;
                recover(c);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            BlacksmithSoulEquipment.clear(s);
            if (currentServer == s) {
                currentServer = null;
                current = null;
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register((e, w) -> {
            // Only entities whose stack has a ledger id are tracked, which keeps drops limited to
            // soul weapons.
            if (e instanceof class_1542 item && BlacksmithSoulLedger.id(item.method_6983()) != null) {
                Context c = context(w.method_8503());
                if (c != null) {
                    c.drops.put(item.method_5667(), item);
                }
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            if (e instanceof class_1542 item) {
                Context c = context(w.method_8503());
                if (c != null) {
                    // Two-argument remove deletes the mapping only while this id still maps to an
                    // equal entity, so an unload cannot drop a different entity stored under the
                    // same id.
                    c.drops.remove(item.method_5667(), item);
                }
            }
        });
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> {
            // If the login presence cannot be written, the handler's method_14367 is called with a
            // message asking the player to reconnect.
            if (!presence(s, h.field_14140, false)) {
                h.method_14367(class_2561.method_43470("Sinbound storage could not safely record your login. "
                        + "Please reconnect after the server storage issue is resolved."));
            }
        });
        // The result is ignored on disconnect; on failure the player stays in invalidatePresence
        // and recover retries the write later.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> presence(s, h.field_14140, true));
        // BlacksmithSoulEquipment.reconcile runs on both sides of tick, so any recall or delivery
        // that tick makes is reconciled within the same callback.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            BlacksmithSoulEquipment.reconcile(s);
            tick(s);
            BlacksmithSoulEquipment.reconcile(s);
        });
        // Two forms, "<smith> all" and "<smith> weapon <weapon>", both gated by method_9259(2).
        // The "all" form passes a null weapon id, which makes admin queue every soul from
        // ledger.created(smith).
        CommandRegistrationCallback.EVENT.register((d, r, e) -> d.register(
                class_2170.method_9247("grimwake_soul_return").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("smith", class_5242.method_27643())
                                .then(class_2170.method_9247("all")
                                        .executes(c -> admin((class_2168) c.getSource(),
                                                class_5242.method_27645(c, "smith"), null)))
                                .then(class_2170.method_9247("weapon")
                                        .then(class_2170.method_9244("weapon", class_5242.method_27643())
                                                .executes(c -> admin((class_2168) c.getSource(),
                                                        class_5242.method_27645(c, "smith"),
                                                        class_5242.method_27645(c, "weapon"))))))));
    }

    private static Context context(MinecraftServer s) {
        // Returns null for any other server instance and after stop. Callers then fall back to a
        // neutral answer: accepted returns true, pending returns false, and presence returns true.
        return currentServer == s && current != null ? current : null;
    }

    private static void failed(Context c, Exception ex) {
        // Always records the message. A warning is logged only when the message changed or at
        // least 200 counter units have passed: with the same message at 1000, a repeat at 1100 is
        // silent and one at 1200 logs again.
        String message = ex.getMessage() == null ? "Return storage unavailable" : ex.getMessage();
        if (!message.equals(c.failure)
                || c.server.method_3780() - c.lastWarning >= 200) {
            LOG.warn("Sinbound return paused safely: {}", message);
            c.lastWarning = c.server.method_3780();
        }
        c.failure = message;
    }

    /**
     * The first call builds the journal over the "data" directory beneath the
     * method_27050(field_24188) path; later calls reload it. On any exception the journal may stay
     * null or unready, and tick retries every 200 counter units.
     */
    private static void reload(Context c) {
        try {
            if (c.journal == null) {
                c.journal = new SoulReturnJournal(new SoulReturnFileStore(
                        c.server.method_27050(class_5218.field_24188).resolve("data")));
            } else {
                c.journal.reload();
            }
            c.failure = "";
            if (c.started) {
                recover(c);
            }
        } catch (IOException | RuntimeException ex) {
            failed(c, ex);
        }
    }

    /**
     * Replays journal state into the ledger. First it writes a presence record for every relevant
     * online player; then it overlays each entry, or pauses stale ones; then it raises
     * lastRecipientLogin from journal presence. Finally it clears receipts so every delivery must
     * be confirmed again.
     */
    private static void recover(Context c) {
        if (c.journal == null || !c.journal.ready()) {
            return;
        }
        for (class_3222 p : c.server.method_3760().method_14571()) {
            if (relevant(c, p.method_5667())) {
                c.invalidatePresence.add(p.method_5667());
            }
        }
        // The set is copied because ids are removed from it inside the loop. The first write
        // failure returns early, and the remaining ids are retried on a later tick.
        for (UUID id : List.copyOf(c.invalidatePresence)) {
            try {
                // Online players are recorded with the current time and an empty proof list.
                c.journal.presence(id, System.currentTimeMillis(), List.of());
                c.invalidatePresence.remove(id);
            } catch (IOException ex) {
                failed(c, ex);
                return;
            }
        }
        for (SoulReturnJournal.Entry entry : c.journal.entries()) {
            // The ledger already holds a newer epoch for the same creator, so the entry is not
            // applied; the weapon is recalled and the pause is reported on every recover.
            if (newerLedger(c, entry)) {
                BlacksmithSoulLedger.Soul soul = c.ledger.soul(entry.soul());
                BlacksmithSoulSummons.recall(c.server, soul, false);
                failed(c, new IOException(
                        "Return journal is older than the known weapon generation; this return remains paused"));
            } else {
                overlay(c.server, entry);
            }
        }
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(c.server);
        for (BlacksmithSoulLedger.Soul soul : ledger.all()) {
            SoulReturnJournal.Presence activity = c.journal.presence(soul.bonded);
            // The ledger value is only ever raised, never lowered, to the journal's lastSeen.
            if (activity != null && soul.lastRecipientLogin < activity.lastSeen()) {
                soul.lastRecipientLogin = activity.lastSeen();
                ledger.method_80();
            }
        }
        c.receipts.clear();
    }

    private static boolean relevant(Context c, UUID id) {
        // && binds tighter than ||, so a player counts as relevant if the journal holds a presence
        // record for them or any ledger soul is bonded to them.
        return c.journal != null && c.journal.presence(id) != null
                || BlacksmithSoulLedger.get(c.server).all().stream()
                .anyMatch(s -> id.equals(s.bonded));
    }

    /**
     * Returns true when there is nothing to record, and false when the journal is not ready or the
     * write fails. The player is added to invalidatePresence first and removed only after a
     * successful write, so a failure is retried through recover.
     */
    private static boolean presence(MinecraftServer server, class_3222 p, boolean logout) {
        Context c = context(server);
        if (c == null || !relevant(c, p.method_5667())) {
            return true;
        }
        c.invalidatePresence.add(p.method_5667());
        if (c.journal == null || !c.journal.ready()) {
            return false;
        }
        try {
            BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
            ArrayList<class_2487> proofs = new ArrayList<>();
            HashSet<UUID> seen = new HashSet<>();
            // On logout the souls held by the player are recalled, and every inventory stack that
            // ledger.valid accepts is serialized as an offline proof for source() to check later.
            if (logout) {
                for (BlacksmithSoulLedger.Soul soul : ledger.all()) {
                    if (p.method_5667().equals(soul.holder)) {
                        BlacksmithSoulSummons.recall(server, soul, false);
                    }
                }
                for (int i = 0; i < p.method_31548().method_5439(); i++) {
                    class_1799 stack = p.method_31548().method_5438(i);
                    BlacksmithSoulLedger.Soul soul = ledger.valid(stack);
                    if (soul == null) {
                        continue;
                    }
                    // Two inventory stacks with the same soul id abort the whole write; the player
                    // then remains pending in invalidatePresence.
                    if (!seen.add(soul.id)) {
                        throw new IOException("Duplicate logout weapon identity");
                    }
                    // The added binding is stripped before serialization, so the proof records the
                    // stack without it.
                    BlacksmithSoulSummons.removeAddedBinding(stack);
                    proofs.add(stack.method_7953(new class_2487()));
                }
            }
            c.journal.presence(p.method_5667(), System.currentTimeMillis(), proofs);
            c.invalidatePresence.remove(p.method_5667());
            return true;
        } catch (IOException | RuntimeException ex) {
            failed(c, ex);
            return false;
        }
    }

    /** Checks a serialized weapon's soul identity against the ledger and the return journal. */
    public static boolean revokedPayload(class_2487 weapon) {
        // Unpacks the GrimwakeSoul compound under "tag", along with the item "id" and "Count",
        // from a serialized stack and delegates to revokedIdentity.
        return revokedIdentity(weapon.method_10562("tag").method_10562("GrimwakeSoul"),
                weapon.method_10558("id"), weapon.method_10571("Count"));
    }

    /** Same decision from an already-extracted soul identity. */
    public static boolean revokedIdentity(class_2487 identity, String item, int count) {
        // Answers false, meaning not revoked, until the server has started and method_18854
        // returns true. After that, the ledger rule is checked first and then the journal barrier.
        MinecraftServer server = currentServer;
        Context c = current;
        if (server == null || c == null || !c.started || !server.method_18854()) {
            return false;
        }
        if (!identity.method_25928("id")) {
            return false;
        }
        UUID id = identity.method_25926("id");
        BlacksmithSoulLedger.Soul known = c.ledger == null ? null : c.ledger.soul(id);
        UUID creator = identity.method_25928("creator") ? identity.method_25926("creator") : null;
        if (known != null && SoulReturnRules.revokedByLedger(known.creator, known.epoch,
                creator, identity.method_10550("epoch"))) {
            return true;
        }
        if (c.journal == null) {
            return false;
        }
        SoulReturnJournal.Entry entry = c.journal.barrier(id);
        // A missing entry, or one the ledger has superseded, never revokes a copy.
        if (entry == null || newerLedger(c, entry)) {
            return false;
        }
        // While an entry is PENDING, every copy carrying this soul id is revoked.
        if (entry.phase() == SoulReturnJournal.Phase.PENDING) {
            return true;
        }
        // Past PENDING, only the issued copy survives: count 1, the same item id, a creator equal
        // to the entry's smith, the same returnRequest, and an equal epoch. A copy still stamped
        // with epoch 3 against an entry at epoch 4 is revoked.
        return count != 1 || !item.equals(entry.itemId())
                || !identity.method_25928("creator")
                || !entry.smith().equals(identity.method_25926("creator"))
                || !identity.method_25928("returnRequest")
                || !entry.request().equals(identity.method_25926("returnRequest"))
                || entry.epoch() != identity.method_10550("epoch");
    }

    /** Admission check for a stack; refused while the journal is unavailable or the stack's identity is revoked. */
    public static boolean accepted(MinecraftServer server, class_1799 stack) {
        // Without a context every stack is accepted. While the journal is unready every stack is
        // refused, whether or not it carries a soul id.
        Context c = context(server);
        if (c == null) {
            return true;
        }
        if (c.journal == null || !c.journal.ready()) {
            return false;
        }
        UUID id = BlacksmithSoulLedger.id(stack);
        SoulReturnJournal.Entry entry = id == null ? null : c.journal.entry(id);
        if (entry != null && newerLedger(c, entry)) {
            return false;
        }
        // Stacks without a journal entry, including those without any soul id, pass without the
        // revocation check.
        return entry == null || !revokedIdentity(stack.method_7941("GrimwakeSoul"),
                class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7947());
    }

    /**
     * True only when the ledger knows the soul under the same creator with a strictly greater
     * epoch. For example, ledger epoch 5 against entry epoch 4 gives true, while equal epochs give
     * false.
     */
    private static boolean newerLedger(Context c, SoulReturnJournal.Entry entry) {
        BlacksmithSoulLedger.Soul known = c.ledger == null ? null : c.ledger.soul(entry.soul());
        return known != null && known.creator.equals(entry.smith()) && known.epoch > entry.epoch();
    }

    public static boolean pending(MinecraftServer server, UUID soul) {
        Context c = context(server);
        if (c == null) {
            return false;
        }
        SoulReturnJournal.Entry entry = c.journal == null || !c.journal.ready() ? null : c.journal.entry(soul);
        // Precedence makes this requested(soul) OR an entry that is not ACKNOWLEDGED. requested is
        // still consulted when the journal exists but is not ready, in which case entry is null.
        return c.journal != null && c.journal.requested(soul) || entry != null
                && entry.phase() != SoulReturnJournal.Phase.ACKNOWLEDGED;
    }

    /**
     * Writes a journal entry's state onto its ledger soul. Missing, retired or other-creator souls
     * are skipped, and so are souls whose ledger epoch is newer. When the epochs are equal and the
     * entry is ACKNOWLEDGED there is nothing to change.
     */
    private static void overlay(MinecraftServer server, SoulReturnJournal.Entry entry) {
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        BlacksmithSoulLedger.Soul soul = ledger.soul(entry.soul());
        if (soul == null || soul.retired || !soul.creator.equals(entry.smith())
                || soul.epoch > entry.epoch()) {
            return;
        }
        // conflicted is reset only when the epoch actually advances; for example, ledger epoch 2
        // moving to entry epoch 3.
        boolean changed = soul.epoch < entry.epoch();
        if (!changed && entry.phase() == SoulReturnJournal.Phase.ACKNOWLEDGED) {
            return;
        }
        BlacksmithSoulSummons.recall(server, soul, false);
        soul.epoch = entry.epoch();
        soul.mode = 0;
        soul.holder = null;
        if (changed) {
            soul.conflicted = false;
        }
        // A PENDING entry stores the raw journal payload. Later phases store the payload stamped
        // with the entry's epoch and request, which is the form revokedIdentity accepts as the
        // issued copy.
        soul.weapon = entry.phase() == SoulReturnJournal.Phase.PENDING ? entry.weapon() : issuedPayload(entry);
        // Re-bonds the soul to its creator and persists the ledger through method_80.
        soul.bonded = soul.creator;
        soul.bondedName = soul.creatorName;
        ledger.method_80();
    }

    /** Completed deliveries keep the original payload stamped with the journal's return epoch and request. */
    private static class_2487 issuedPayload(SoulReturnJournal.Entry entry) {
        class_2487 weapon = entry.weapon();
        class_2487 identity = weapon.method_10562("tag").method_10562("GrimwakeSoul");
        identity.method_10569("epoch", entry.epoch());
        identity.method_25927("returnRequest", entry.request());
        return weapon;
    }

    /**
     * owner is set only for a player's main inventory and method_34255 stacks; method_7274
     * contents and drops have a null owner, so receiptStack never treats them as held by the
     * smith.
     */
    private record Location(class_1799 stack, class_3222 owner) {
    }

    /**
     * Collects every loaded stack carrying the soul id. It scans each online player's inventory,
     * the field_7512 method_34255 stack and method_7274, plus tracked drops not flagged by
     * method_31481.
     */
    private static List<Location> loaded(MinecraftServer server, UUID soul) {
        ArrayList<Location> result = new ArrayList<>();
        // The identity set means the same stack object reached through two scans is listed once;
        // equal but distinct stacks are still listed separately.
        Set<class_1799> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_3222 p : server.method_3760().method_14571()) {
            for (int i = 0; i < p.method_31548().method_5439(); i++) {
                add(result, seen, p.method_31548().method_5438(i), p, soul);
            }
            add(result, seen, p.field_7512.method_34255(), p, soul);
            for (int i = 0; i < p.method_7274().method_5439(); i++) {
                add(result, seen, p.method_7274().method_5438(i), null, soul);
            }
        }
        Context c = context(server);
        if (c != null) {
            for (class_1542 drop : c.drops.values()) {
                if (!drop.method_31481()) {
                    add(result, seen, drop.method_6983(), null, soul);
                }
            }
        }
        return result;
    }

    private static void add(List<Location> result, Set<class_1799> seen, class_1799 stack,
                            class_3222 owner, UUID soul) {
        if (soul.equals(BlacksmithSoulLedger.id(stack)) && seen.add(stack)) {
            result.add(new Location(stack, owner));
        }
    }

    /**
     * Chooses the host-specific save path in SoulReturnReceiptReader when the player is the
     * method_43824 profile.
     */
    private static boolean host(MinecraftServer server, UUID id) {
        return server.method_43824() != null && id.equals(server.method_43824().getId());
    }

    /**
     * Locates the single original copy. If exactly one loaded stack is valid for the soul, that
     * stack is returned, and two or more throw. With no loaded copy and the bonded player online,
     * the result is empty so request reports waiting. Otherwise the bonded player's saved snapshot
     * is searched.
     */
    private static class_1799 source(MinecraftServer server, BlacksmithSoulLedger.Soul soul) throws IOException {
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        List<Location> live = loaded(server, soul.id).stream()
                .filter(l -> ledger.valid(l.stack()) == soul).toList();
        if (live.size() > 1) {
            throw new IOException("Conflicting original copies; return paused");
        }
        if (live.size() == 1) {
            return live.get(0).stack();
        }
        if (server.method_3760().method_14602(soul.bonded) != null) {
            return class_1799.field_8037;
        }
        class_2487 player = SoulReturnReceiptReader.playerSnapshot(server.method_27050(class_5218.field_24188),
                host(server, soul.bonded), soul.bonded);
        class_1799 found = class_1799.field_8037;
        if (player != null) {
            for (class_2520 value : player.method_10554("Inventory", 10)) {
                class_2487 row = ((class_2487) value).method_10553();
                // The Slot key is removed so the row can be compared with the stack's fresh
                // serialization and checked against the offline proofs recorded at logout.
                row.method_10551("Slot");
                class_1799 candidate = class_1799.method_7915(row);
                if (ledger.valid(candidate) != soul) {
                    continue;
                }
                if (!context(server).journal.offlineProof(soul.bonded, row)) {
                    continue; // Skip saved copies the journal has no offline proof for.
                }
                // If reserializing the parsed stack no longer yields the saved row, the stored
                // original cannot be reproduced exactly, so the return pauses instead.
                if (!row.equals(candidate.method_7953(new class_2487()))) {
                    throw new IOException("Weapon provider changed offline original; return paused");
                }
                if (!found.method_7960()) {
                    throw new IOException("Conflicting saved originals; return paused");
                }
                found = candidate;
            }
        }
        return found;
    }

    /**
     * Returns a status message for the command or tick caller. The soul is queued before source
     * runs, so even when the original is unavailable, requested() stays true and tick retries
     * later.
     */
    private static String request(Context c, BlacksmithSoulLedger.Soul soul) {
        if (soul == null || soul.retired || soul.releasePending) {
            return "Unknown or released weapon.";
        }
        if (c.journal == null || !c.journal.ready()) {
            return "Return journal unavailable; no replacement issued.";
        }
        SoulReturnJournal.Entry prior = c.journal.entry(soul.id);
        if (prior != null && prior.phase() != SoulReturnJournal.Phase.ACKNOWLEDGED) {
            return "Return already queued.";
        }
        if (prior != null && newerLedger(c, prior)) {
            return "Return paused: journal is older than the known weapon generation.";
        }
        try {
            c.journal.queue(soul.id, soul.creator, System.currentTimeMillis());
            class_1799 exact = source(c.server, soul);
            if (exact.method_7960()) {
                return "Waiting for the original weapon's storage to become available.";
            }
            // The soul is recalled and its binding stripped before serialization, so the prepared
            // payload is the bare original. overlay then moves the ledger to the entry's epoch.
            BlacksmithSoulSummons.recall(c.server, soul, false);
            BlacksmithSoulSummons.removeAddedBinding(exact);
            SoulReturnJournal.Entry entry = c.journal.prepare(soul.id, soul.creator, soul.epoch,
                    System.currentTimeMillis(), exact.method_7953(new class_2487()));
            overlay(c.server, entry);
            return "Original weapon queued for safe return.";
        } catch (IOException | RuntimeException ex) {
            failed(c, ex);
            return "Return paused: " + c.failure;
        }
    }

    /**
     * Permission is re-checked inside the command. Admin only queues returns; the following ticks
     * look up the original and deliver it.
     */
    private static int admin(class_2168 actor, UUID smith, UUID id) {
        if (!actor.method_9259(2)) {
            return 0;
        }
        Context c = context(actor.method_9211());
        if (c == null) {
            actor.method_9213(class_2561.method_43470("Return service unavailable."));
            return 0;
        }
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(actor.method_9211());
        List<BlacksmithSoulLedger.Soul> souls = ledger.created(smith);
        if (id != null) {
            BlacksmithSoulLedger.Soul one = ledger.soul(id);
            if (one == null || one.retired || !one.creator.equals(smith)) {
                actor.method_9213(class_2561.method_43470("No original weapon with that ID belongs to this smith."));
                return 0;
            }
            souls = List.of(one);
        }
        if (souls.isEmpty()) {
            actor.method_9213(class_2561.method_43470("This smith has no active Sinbound weapons."));
            return 0;
        }
        int queued = 0;
        for (BlacksmithSoulLedger.Soul soul : souls) {
            try {
                if (c.journal == null || !c.journal.ready()) {
                    throw new IOException("Return journal unavailable");
                }
                SoulReturnJournal.Entry prior = c.journal.entry(soul.id);
                // Stale entries stop the loop, like a failed queue; souls queued before that stay
                // queued. Only IOException is caught here, so a RuntimeException propagates to the
                // command dispatcher.
                if (prior != null && newerLedger(c, prior)) {
                    throw new IOException("Return journal is older than the known weapon generation");
                }
                c.journal.queue(soul.id, soul.creator, System.currentTimeMillis());
                queued++;
                actor.method_9226(() -> class_2561.method_43470(BlacksmithSoulLedger.SINS.get(soul.sin)
                        + " · " + soul.id + ": queued"), false);
            } catch (IOException ex) {
                actor.method_9213(class_2561.method_43470("Return paused: " + ex.getMessage()));
                break;
            }
        }
        // The count of queued souls becomes the command result; 0 signals that nothing was queued.
        return queued;
    }

    private static void tick(MinecraftServer server) {
        Context c = context(server);
        // Runs only when the counter is a multiple of 20. An unready journal is reloaded on
        // multiples of 200, and pending presence writes take priority over deliveries.
        if (c == null || server.method_3780() % 20 != 0) {
            return;
        }
        if (c.journal == null || !c.journal.ready()) {
            if (server.method_3780() % 200 == 0) {
                reload(c);
            }
            return;
        }
        if (!c.invalidatePresence.isEmpty()) {
            recover(c);
            return;
        }
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        ArrayList<BlacksmithSoulLedger.Soul> souls = new ArrayList<>(ledger.all());
        if (souls.isEmpty()) {
            return;
        }
        // Handles one soul per run. For example, with three souls and cursor 7 it picks index 1,
        // and the cursor becomes 8.
        BlacksmithSoulLedger.Soul soul = souls.get(Math.floorMod(c.cursor++, souls.size()));
        SoulReturnJournal.Entry entry = c.journal.entry(soul.id);
        if (entry != null && newerLedger(c, entry)) {
            failed(c, new IOException(
                    "Return journal is older than the known weapon generation; this return remains paused"));
            return;
        }
        // With no active entry, a return starts if one was requested or SoulReturnRules.automatic
        // reports expiry. The entry is then re-read because request may have prepared one.
        if (entry == null || entry.phase() == SoulReturnJournal.Phase.ACKNOWLEDGED) {
            SoulReturnJournal.Presence presence = c.journal.presence(soul.bonded);
            // Uses the later of the ledger's and the journal's last-seen time for the bonded
            // player.
            long seen = presence == null ? soul.lastRecipientLogin
                    : Math.max(soul.lastRecipientLogin, presence.lastSeen());
            boolean expires = SoulReturnRules.automatic(soul.creator, soul.bonded, seen,
                    System.currentTimeMillis(), server.method_3760().method_14602(soul.bonded) != null,
                    soul.retired, false);
            if (c.journal.requested(soul.id) || expires) {
                request(c, soul);
            }
            entry = c.journal.entry(soul.id);
        }
        if (entry == null || entry.phase() == SoulReturnJournal.Phase.ACKNOWLEDGED) {
            return;
        }
        try {
            // A fresh SoulReturnDelivery advances the entry by one step, using NativeDestination
            // for all inventory and disk effects.
            SoulReturnDelivery.Result result = new SoulReturnDelivery(c.journal)
                    .step(soul.id, new NativeDestination(c, soul));
            if (result == SoulReturnDelivery.Result.RETURNED) {
                class_3222 smith = server.method_3760().method_14602(soul.creator);
                if (smith != null) {
                    smith.method_7353(class_2561.method_43470(BlacksmithSoulLedger.SINS.get(soul.sin)
                            + " returned safely to your inventory."), false);
                }
            }
        } catch (IOException | RuntimeException ex) {
            failed(c, ex);
        }
    }

    /**
     * Destination bound to one context and soul; the smith is always the soul's creator, looked up
     * among online players on each call.
     */
    private static final class NativeDestination implements SoulReturnDelivery.Destination {
        final Context context;
        final BlacksmithSoulLedger.Soul soul;

        NativeDestination(Context context, BlacksmithSoulLedger.Soul soul) {
            this.context = context;
            this.soul = soul;
        }

        private class_3222 smith() {
            return context.server.method_3760().method_14602(soul.creator);
        }

        /**
         * Returns the matching stack only when exactly one loaded copy matches the entry and it
         * sits with the smith (owner == smith); otherwise it returns field_8037.
         */
        private class_1799 receiptStack(SoulReturnJournal.Entry entry) {
            List<Location> all = loaded(context.server, soul.id).stream()
                    .filter(l -> SoulReturnDelivery.matches(entry, l.stack().method_7953(new class_2487())))
                    .toList();
            class_3222 p = smith();
            return all.size() == 1 && p != null && all.get(0).owner() == p ? all.get(0).stack() : class_1799.field_8037;
        }

        @Override
        public void revokeStale(SoulReturnJournal.Entry entry) throws IOException {
            if (!soul.creator.equals(entry.smith()) || soul.retired || soul.releasePending) {
                throw new IOException("Original soul no longer returnable");
            }
            overlay(context.server, entry);
            for (class_3222 p : context.server.method_3760().method_14571()) {
                boolean affected = false;
                for (int i = 0; i < p.method_31548().method_5439(); i++) {
                    if (quarantined(p.method_31548().method_5438(i), entry.soul())) {
                        affected = true;
                        break;
                    }
                }
                if (affected) {
                    p.method_31548().method_5431();
                    p.field_7498.method_34252();
                }
                if (quarantined(p.field_7512.method_34255(), entry.soul())) {
                    p.field_13987.method_14364(new class_2653(-1, p.field_7512.method_37422(), -1,
                            class_1799.field_8037));
                }
            }
        }

        private static boolean quarantined(class_1799 stack, UUID id) {
            // Quarantined means the stack still carries this soul id in GrimwakeSoul while
            // method_7960 reports it empty.
            class_2487 tag = stack.method_7941("GrimwakeSoul");
            return tag != null && tag.method_25928("id") && id.equals(tag.method_25926("id")) && stack.method_7960();
        }

        @Override
        public SoulReturnDelivery.Receipt receipt(SoulReturnJournal.Entry entry) {
            List<Location> all = loaded(context.server, soul.id).stream()
                    .filter(l -> SoulReturnDelivery.matches(entry, l.stack().method_7953(new class_2487())))
                    .toList();
            if (all.size() > 1) {
                return SoulReturnDelivery.Receipt.CONFLICT;
            }
            if (all.isEmpty()) {
                return SoulReturnDelivery.Receipt.ABSENT;
            }
            class_1799 stack = receiptStack(entry);
            if (stack.method_7960()) {
                return SoulReturnDelivery.Receipt.LIVE;
            }
            class_2487 stamp = context.receipts.get(soul.id);
            return stamp != null && stamp.equals(stack.method_7953(new class_2487()))
                    ? SoulReturnDelivery.Receipt.DURABLE : SoulReturnDelivery.Receipt.LIVE;
        }

        @Override
        public boolean canAccept(SoulReturnJournal.Entry entry) {
            class_3222 p = smith();
            if (p == null || !p.method_5805() || p.method_7325() || p.method_31481()) {
                return false;
            }
            class_2960 id = class_2960.method_12829(entry.weapon().method_10558("id"));
            if (id == null || !class_7923.field_41178.method_10250(id)) {
                return false;
            }
            return p.method_31548().field_7547.stream().anyMatch(class_1799::method_7960);
        }

        @Override
        public boolean deliver(SoulReturnJournal.Entry entry, class_2487 payload) throws IOException {
            if (!canAccept(entry)) {
                return false;
            }
            class_3222 p = smith();
            class_1799 stack = class_1799.method_7915(payload);
            if (stack.method_7960() || !payload.equals(stack.method_7953(new class_2487()))
                    || !SoulReturnDelivery.matches(entry, stack.method_7953(new class_2487()))) {
                throw new IOException("Weapon provider could not restore exact original");
            }
            for (int i = 0; i < p.method_31548().field_7547.size(); i++) {
                if (p.method_31548().field_7547.get(i).method_7960()) {
                    p.method_31548().field_7547.set(i, stack);
                    p.method_31548().method_5431();
                    p.field_7512.method_7623();
                    soul.weapon = stack.method_7953(new class_2487());
                    soul.bonded = p.method_5667();
                    soul.bondedName = p.method_5477().getString();
                    soul.lastRecipientLogin = System.currentTimeMillis();
                    BlacksmithSoulLedger.get(context.server).method_80();
                    context.receipts.remove(soul.id);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void persistReceipt(SoulReturnJournal.Entry entry) throws IOException {
            class_3222 p = smith();
            class_1799 stack = receiptStack(entry);
            if (p == null || stack.method_7960()) {
                return;
            }
            class_2487 payload = stack.method_7953(new class_2487());
            MinecraftServer server = context.server;
            Path root = server.method_27050(class_5218.field_24188);
            boolean host = host(server, p.method_5667());
            if (!SoulReturnReceiptReader.matchesReload(root, host, p.method_5667(), entry, payload)) {
                if (server.method_3780() - context.lastSave < 100) {
                    return;
                }
                context.lastSave = server.method_3780();
                server.method_3760().method_14617();
                if (host) {
                    server.method_3723(false, false, false);
                }
            }
            // The check is repeated because the save may not have produced a match, or the smith
            // may have changed; either case returns without a receipt.
            if (smith() != p || !SoulReturnReceiptReader.matchesReload(root, host, p.method_5667(), entry, payload)) {
                return;
            }
            Path file = SoulReturnReceiptReader.receiptPath(root, host, p.method_5667());
            // Symlinks are not followed, so only a regular file at the receipt path gets flushed.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Native online receipt file unavailable");
            }
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                // force(true) pushes the file's content and metadata to the storage device before
                // the receipt is recorded as durable.
                channel.force(true);
            }
            // A final check after the flush ensures the stored receipt describes what is on disk
            // now; a copy is stored so later changes to payload do not alter it.
            if (smith() == p && SoulReturnReceiptReader.matchesReload(root, host, p.method_5667(), entry, payload)) {
                context.receipts.put(soul.id, payload.method_10553());
            }
        }
    }
}
