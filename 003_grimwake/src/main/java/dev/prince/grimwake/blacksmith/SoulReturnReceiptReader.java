/*
 * Reads the player data a world saved to disk and checks that its inventory holds exactly one item
 * matching a journal entry and equal to the live weapon. For an integrated host the player comes
 * from the Data.Player compound of level.dat when present, otherwise from the per-player file
 * under playerdata. receiptPath names the file that snapshot would come from, but it is stricter
 * and needs a readable level.dat with Data on an integrated host.
 */
package dev.prince.grimwake.blacksmith;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2520;

/** Reloads Minecraft's own player snapshot and compares the exact inventory weapon. */
public final class SoulReturnReceiptReader {
    private SoulReturnReceiptReader() { }

    /**
     * Gives false rather than throwing when the smith differs, the live weapon fails the entry
     * match, no snapshot exists or the snapshot has no inventory. Only a malformed inventory
     * throws.
     */
    public static boolean matchesReload(Path worldRoot, boolean integratedHost, UUID smith,
                                        SoulReturnJournal.Entry entry,
                                        class_2487 exactLiveWeapon) throws IOException {
        Objects.requireNonNull(worldRoot); Objects.requireNonNull(smith); Objects.requireNonNull(entry);
        if (!smith.equals(entry.smith()) || !SoulReturnDelivery.matches(entry, exactLiveWeapon)) return false;
        class_2487 player = playerSnapshot(worldRoot, integratedHost, smith);
        if (player == null) return false;
        if (!player.method_10573("Inventory", 9)) return false;
        class_2520 raw = player.method_10580("Inventory");
        if (!(raw instanceof class_2499 inventory) || (!inventory.isEmpty() && inventory.method_10601() != 10))
            throw new IOException("Player inventory snapshot is malformed");
        // The count must end at exactly 1. Two matching stacks give false even if one equals the
        // live weapon, so found is never null when it is compared.
        int count = 0; class_2487 found = null;
        for (class_2520 value : inventory) {
            class_2487 item = (class_2487) value;
            // Slot is dropped from the copy only so it can be compared to the live weapon.
            if (SoulReturnDelivery.matches(entry, item)) { count++; found = item.method_10553(); found.method_10551("Slot"); }
        }
        return count == 1 && found.equals(exactLiveWeapon);
    }

    public static class_2487 playerSnapshot(Path worldRoot, boolean integratedHost,
                                             UUID playerId) throws IOException {
        Path root = worldRoot.toAbsolutePath().normalize();
        class_2487 player = null;
        if (integratedHost) {
            class_2487 level = read(root.resolve("level.dat"));
            // A missing level.dat falls back to the per-player file, but one present without Data
            // throws.
            if (level != null && !level.method_10573("Data", 10)) throw new IOException("Host level data is malformed");
            class_2487 data = level == null ? new class_2487() : level.method_10562("Data");
            if (data.method_10545("Player")) {
                if (!data.method_10573("Player", 10))
                    throw new IOException("Host player snapshot is malformed");
                player = data.method_10562("Player");
            }
        }
        // Also reached on an integrated host whose level data has no Player entry.
        if (player == null) player = read(root.resolve("playerdata").resolve(playerId + ".dat"));
        // Gives null when no file exists or when the stored UUID is missing or belongs to another
        // player.
        return player != null && player.method_25928("UUID") && playerId.equals(player.method_25926("UUID")) ? player.method_10553() : null;
    }

    public static Path receiptPath(Path worldRoot, boolean integratedHost,
                                   UUID playerId) throws IOException {
        Path root = worldRoot.toAbsolutePath().normalize();
        if (integratedHost) {
            class_2487 level = read(root.resolve("level.dat"));
            if (level == null || !level.method_10573("Data", 10)) throw new IOException("Host level data unavailable");
            class_2487 data = level.method_10562("Data");
            if (data.method_10545("Player")) {
                if (!data.method_10573("Player", 10)) throw new IOException("Host player snapshot malformed");
                return root.resolve("level.dat");
            }
        }
        return root.resolve("playerdata").resolve(playerId + ".dat");
    }

    /**
     * A missing file gives null. Because links are not followed, a symbolic link is not a regular
     * file and throws.
     */
    private static class_2487 read(Path file) throws IOException {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Player reload snapshot is not a regular file");
        // Runtime failures while reading become IOException, so callers only handle one exception
        // type.
        try { return class_2507.method_30613(file.toFile()); }
        catch (RuntimeException e) { throw new IOException("Unreadable player reload snapshot", e); }
    }
}
