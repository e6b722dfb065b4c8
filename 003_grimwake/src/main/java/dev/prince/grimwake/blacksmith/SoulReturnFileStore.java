/*
 * Keeps a world's return journal in one file under the world data directory. read returns an empty
 * compound when the file is missing and rejects a path that is not a regular file, without
 * following links. publish writes the snapshot to a temporary file and forces it to disk. It reads
 * that file back and compares it with the snapshot, then atomically moves it over the journal and
 * forces the result.
 */
package dev.prince.grimwake.blacksmith;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.minecraft.class_2487;
import net.minecraft.class_2507;

/** Atomic, force-synchronized NBT store for one world's durable return journal. */
public final class SoulReturnFileStore implements SoulReturnJournal.Store {
    private final Path file;

    public SoulReturnFileStore(Path worldDataDirectory) {
        file = worldDataDirectory.toAbsolutePath().normalize()
                .resolve("grimwake_sinbound_returns.dat");
    }

    @Override
    public class_2487 read() throws IOException {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return new class_2487();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Return journal is not a regular file");
        }
        return class_2507.method_30613(file.toFile());
    }

    @Override
    public void publish(class_2487 snapshot) throws IOException {
        Path parent = file.getParent();
        Files.createDirectories(parent);
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Return journal target is not a regular file");
        }
        // The temporary file is created beside the target so that ATOMIC_MOVE stays within one
        // directory.
        Path temp = Files.createTempFile(parent, "grimwake-sinbound-return-", ".tmp");
        try {
            class_2507.method_30614(snapshot, temp.toFile());
            try (var channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // Reading back the forced bytes catches a write that would not reload to the same
            // snapshot, before it can replace the journal.
            if (!snapshot.equals(class_2507.method_30613(temp.toFile()))) {
                throw new IOException("Return journal temporary snapshot differs");
            }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // Forces the moved file again so the replaced journal's contents are flushed after the
            // rename.
            try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this deletes only
            // what a failed publish left behind.
            Files.deleteIfExists(temp);
        }
    }
}
