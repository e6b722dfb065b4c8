package dev.prince.grimwake.cthulhu.fauna;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1937;

/** Queries on whether an entity is fauna, for either side. */
public final class FaunaView {
    public static final String TAG = "gw.cth.fauna";

    /** Server side: nonzero while fauna may exist. */
    public static volatile int serverCount;

    public static volatile boolean clientAny;

    private FaunaView() {
    }

    public static boolean is(class_1297 e) {
        // With nothing on either side, this returns before any world or map lookup.
        if (e == null || (serverCount <= 0 && !clientAny)) return false;
        class_1937 w = e.method_37908();
        if (w == null) return false;
        // The client goes by the ids received from the server, not by command tags.
        if (w.field_9236) return clientAny && CLIENT.containsKey(e.method_5628());
        /* Server side reads the command tag. */
        return serverCount > 0 && e instanceof class_1308
                && e.method_5752().contains(TAG);
    }

    /** Client-side facts about one fauna entity, as received. */
    public static final class Info {
        public final boolean piranha;
        public final boolean large;
        public final int theme;
        public final int variant;
        /** Client world time at which the fade ends; 0 when not fading. */
        public long fadeEnd;
        public int fadeTotal;

        public Info(boolean piranha, boolean large, int theme, int variant) {
            this.piranha = piranha;
            this.large = large;
            this.theme = theme;
            this.variant = variant;
        }
    }

    /**
     * Keyed by numeric entity id; FaunaLook.apply replaces its contents with each message.
     */
    public static final Int2ObjectOpenHashMap<Info> CLIENT = new Int2ObjectOpenHashMap<>();

    public static Info info(class_1297 e) {
        // Skips the map lookup when nothing has been received.
        return clientAny ? CLIENT.get(e.method_5628()) : null;
    }

    /** Command tag prefix followed by the owner's UUID. */
    public static final String OWNER_PREFIX = "gw.cth.owner.";

    public static boolean tagged(class_1297 e) {
        return e != null && e.method_5752().contains(TAG);
    }

    /** The owner's UUID from the command tags, or null when absent or malformed. */
    public static UUID ownerOf(class_1297 e) {
        if (e == null) return null;
        // Only the first tag with the prefix counts; a malformed one gives null even if a later
        // tag is well formed.
        for (String t : e.method_5752()) {
            if (t.startsWith(OWNER_PREFIX)) {
                try {
                    return UUID.fromString(t.substring(OWNER_PREFIX.length()));
                } catch (IllegalArgumentException bad) {
                    return null;
                }
            }
        }
        return null;
    }
}
