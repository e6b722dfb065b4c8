/*
 * Keeps a three-valued byte and a set of player UUIDs as saved data attached to the overworld. get
 * either loads the store through read or makes a fresh one. read clamps state to -1..1 and drops
 * entries that do not parse as a UUID, so damaged data loads with defaults instead of failing.
 */
package dev.prince.grimwake;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;

/**
 * Per-world state that survives a restart, saved with the overworld.
 */
public final class VisitStore extends class_18 {

    /** -1 while unset, otherwise 0 or 1. */
    public byte state = -1;
    /**
     * A HashSet, so the saved list order is not kept across a save and load.
     */
    public final Set<UUID> refusing = new HashSet<>();

    public static VisitStore get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(VisitStore::read, VisitStore::new, "grimwake_visit");
    }

    public static VisitStore read(class_2487 root) {
        VisitStore s = new VisitStore();
        // A missing key reads as -1, the unset value.
        s.state = root.method_10545("state") ? root.method_10571("state") : (byte) -1;
        // Out-of-range bytes also fall back to unset; a stored 5 loads as -1.
        if (s.state < -1 || s.state > 1) s.state = -1;
        // 8 is the string tag type; unparsable entries are skipped.
        for (class_2520 e : root.method_10554("refusing", 8)) {
            try {
                // A malformed string makes fromString throw, and that one entry is skipped.
                s.refusing.add(UUID.fromString(e.method_10714()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return s;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
        root.method_10567("state", state);
        class_2499 list = new class_2499();
        for (UUID id : refusing) list.add(class_2519.method_23256(id.toString()));
        root.method_10566("refusing", list);
        // The version number is written, but read does not consult it.
        root.method_10569("version", 1);
        return root;
    }
}
