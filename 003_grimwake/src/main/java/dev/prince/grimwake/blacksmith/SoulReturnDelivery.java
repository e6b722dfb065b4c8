/*
 * Drives one soul's return from a journal entry to an acknowledged delivery. step checks that the
 * journal is ready and the entry exists, then reads the destination's receipt. If a delivery was
 * already issued it finishes that one; otherwise it records the issue in the journal before it
 * delivers. finish turns a LIVE receipt into a DURABLE one, and only a DURABLE receipt leads to
 * journal.acknowledge. payload writes the epoch and returnRequest stamps into the weapon, and
 * matches checks those stamps together with id, creator, count and item id.
 */
package dev.prince.grimwake.blacksmith;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Crash-fenced delivery finite state machine for one durable soul-return record.
 *
 * <p>The destination is deliberately abstract: the persistent representative must
 * durably receipt an exact item before the journal may acknowledge completion.
 */
public final class SoulReturnDelivery {
    private final SoulReturnJournal journal;

    public SoulReturnDelivery(SoulReturnJournal journal) {
        this.journal = Objects.requireNonNull(journal);
    }

    public enum Result {
        WAITING,
        RETURNED,
        ALREADY_RETURNED
    }

    public enum Receipt {
        ABSENT,
        LIVE,
        DURABLE,
        CONFLICT,
        UNAVAILABLE
    }

    public interface Destination {
        Receipt receipt(SoulReturnJournal.Entry entry) throws IOException;

        boolean canAccept(SoulReturnJournal.Entry entry) throws IOException;

        boolean deliver(SoulReturnJournal.Entry entry, class_2487 weapon) throws IOException;

        void revokeStale(SoulReturnJournal.Entry entry) throws IOException;

        void persistReceipt(SoulReturnJournal.Entry entry) throws IOException;
    }

    /**
     * Example: a PENDING entry gets an ABSENT receipt and canAccept is true, so it is issued and
     * delivered. The receipt is then LIVE, so finish persists it, rereads DURABLE, acknowledges
     * and returns RETURNED. An ACKNOWLEDGED entry returns at once, without calling the
     * destination.
     */
    public Result step(UUID soul, Destination destination) throws IOException {
        Objects.requireNonNull(destination);
        if (!journal.ready()) throw new IOException("Return journal requires verified reload");
        SoulReturnJournal.Entry entry = journal.entry(soul);
        if (entry == null) throw new IOException("Unknown return identity");
        if (entry.phase() == SoulReturnJournal.Phase.ACKNOWLEDGED) return Result.ALREADY_RETURNED;
        // Runs before the receipt is read, so the receipt is taken after stale revocation for this
        // entry.
        destination.revokeStale(entry);
        Receipt before = Objects.requireNonNull(destination.receipt(entry));
        if (before == Receipt.CONFLICT || before == Receipt.UNAVAILABLE) return Result.WAITING;
        if (before != Receipt.ABSENT) {
            // A LIVE or DURABLE receipt is only valid for an ISSUED entry. For any other phase it
            // is an error, not an acknowledgement.
            if (entry.phase() != SoulReturnJournal.Phase.ISSUED) {
                throw new IOException("Receipt before a delivery was issued");
            }
            return finish(entry, destination, before);
        }
        if (!destination.canAccept(entry)) return Result.WAITING;
        // The issue is journaled before deliver. If the process stops after delivering, the next
        // step sees an ISSUED entry with a receipt and finishes it rather than delivering again.
        SoulReturnJournal.Entry issued = journal.issue(soul, entry.request(), entry.epoch());
        // Repeated with the entry returned by issue, because the epoch and request used for
        // delivery come from that entry.
        destination.revokeStale(issued);
        if (!destination.deliver(issued, payload(issued))) return Result.WAITING;
        return finish(issued, destination, Objects.requireNonNull(destination.receipt(issued)));
    }

    private Result finish(
            SoulReturnJournal.Entry entry,
            Destination destination,
            Receipt receipt
    ) throws IOException {
        // Here the delivery either succeeded or was already issued, so an ABSENT receipt means the
        // item is missing; this is raised as an error rather than retried.
        if (receipt == Receipt.ABSENT) throw new IOException("Delivery has no exact live receipt");
        if (receipt == Receipt.CONFLICT || receipt == Receipt.UNAVAILABLE) return Result.WAITING;
        // A LIVE receipt is persisted and reread. WAITING means it did not read back as DURABLE,
        // and the journal stays unacknowledged.
        if (receipt != Receipt.DURABLE) {
            destination.persistReceipt(entry);
            if (destination.receipt(entry) != Receipt.DURABLE) return Result.WAITING;
        }
        journal.acknowledge(entry.soul(), entry.request(), entry.epoch());
        return Result.RETURNED;
    }

    public static class_2487 payload(SoulReturnJournal.Entry entry) {
        // Stamps exist only for issued deliveries, so any other phase has nothing to write.
        if (entry.phase() != SoulReturnJournal.Phase.ISSUED) {
            throw new IllegalArgumentException("No issued delivery");
        }
        class_2487 weapon = entry.weapon();
        class_2487 local = weapon.method_10562("tag").method_10562("GrimwakeSoul");
        local.method_10569("epoch", entry.epoch());
        local.method_25927("returnRequest", entry.request());
        return weapon;
    }

    /** Exact predicate for one issued delivery of a single weapon. */
    public static boolean matches(SoulReturnJournal.Entry entry, class_2487 weapon) {
        // PENDING entries never match because no stamp has been issued. Stacks whose Count is not
        // exactly 1 are rejected.
        if (entry.phase() == SoulReturnJournal.Phase.PENDING || weapon == null
                || weapon.method_10571("Count") != 1) return false;
        class_2487 local = weapon.method_10562("tag").method_10562("GrimwakeSoul");
        // Each stamp must be present and equal to the journal entry, and the item id must equal
        // the journaled weapon's id.
        return local.method_25928("id") && entry.soul().equals(local.method_25926("id"))
                && local.method_25928("creator") && entry.smith().equals(local.method_25926("creator"))
                && local.method_25928("returnRequest")
                && entry.request().equals(local.method_25926("returnRequest"))
                && entry.epoch() == local.method_10550("epoch")
                && entry.weapon().method_10558("id").equals(weapon.method_10558("id"));
    }
}
