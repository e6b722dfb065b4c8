package dev.prince.grimwake.cthulhu;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/** Client-side view of every active bubble. */
public final class DomainView {
    /**
     * Static holder only; never instantiated.
     */
    private DomainView() {}

    /** One bubble's whole live state. Identity fields are final; everything
     *  shared between threads is volatile. */
    public static final class D {
        public final UUID owner;
        /** Dimension the bubble floats in. */
        public final class_2960 dim;
        /** Anchor position; everything else derives from it. */
        public final double x, y, z;

        /** How high the moon hangs above y. */
        public volatile float moonY;
        /** Radius it will settle at. */
        public volatile float radius;
        /** Radius it is drawn at right now. */
        public volatile float shown;
        /** When it ends. */
        public volatile long endsAt;
        /** Ending: no longer counts as holding anyone. */
        public volatile boolean ending;
        public volatile long foldStart;
        /** Domain theme. */
        public volatile int theme;

        /**
         * World time at creation.
         */
        public final long born;
        /** Radius at creation. */
        public final float radius0;

        // Moon position tween: start and end points, plus velocity.
        public volatile double ex, ey, ez, sx, sy, sz;
        public volatile float vx, vy, vz;
        public volatile long sAt; // when the live position last moved

        public volatile long scareAt;
        public volatile int gazeId = -1;
        public volatile int meter;
        public volatile long gazeAt;

        public D(UUID owner, class_2960 dim, double x, double y, double z,
                float moonY, float radius, long world) {
            this.owner = owner; this.dim = dim; this.x = x; this.y = y; this.z = z;
            this.moonY = moonY; this.radius = radius; this.radius0 = radius;
            // Born thin: starts at a fraction of its radius.
            this.shown = Math.max(1f, radius * 0.15f);
            this.born = world;
            // Tween start and end both begin at the moon's resting point, so nothing moves until
            // they are changed.
            this.sx = this.ex = x; this.sy = this.ey = y + moonY; this.sz = this.ez = z;
            this.sAt = world;
        }

        /** Is this entity inside the bubble, in the same dimension? */
        public boolean contains(class_1297 entity) {
            class_243 p = entity.method_19538();
            // A bubble never holds anything in another dimension, whatever the distance.
            if (!entity.method_37908().method_27983().method_29177().equals(dim)) return false;
            return contains(p.field_1352, p.field_1351, p.field_1350);
        }

        public boolean contains(double px, double py, double pz) {
            // shown, not radius: the bubble holds only as far as it is drawn.
            double dx = px - x, dy = py - y, dz = pz - z, r = shown;
            // Compares squared distances to avoid a square root. A point exactly on the edge
            // counts as inside.
            return dx * dx + dy * dy + dz * dz <= r * r;
        }

        /** The moon's centre in world space. */
        public double moonWorldY() { return ey; }
    }

    /**
     * Copy-on-write, so one thread can iterate while another adds or removes. Each loop sees a
     * snapshot.
     */
    public static final List<D> LIST = new CopyOnWriteArrayList<>();
    /** Any domain is open; lets the common case be a single volatile read. */
    public static volatile boolean any;
    /** The viewer sits inside one. */
    public static volatile boolean insideLocal;
    public static volatile boolean hudBubbles;
    public static volatile boolean casterLocal;
    /** Sandbox override: treat the viewer as a pure stranger. */
    public static volatile boolean strangerTest;

    /** Our own entity id. */
    public static volatile int localId = -1;
    /** Our death frame, by id only. */
    public static volatile int mendingId = -1;
    public static volatile long mendingAt;

    /** This client-side entity is the mending one, within 20 ticks of mendingAt. */
    public static boolean mending(class_1297 entity) {
        // The window is inclusive, so mendingAt + 20 still counts. A mendingAt ahead of world time
        // also passes.
        return entity != null && entity.method_5628() == mendingId
                && entity.method_37908().field_9236
                && entity.method_37908().method_8510() - mendingAt <= 20;
    }

    /** Our own death frame, resolved by id without touching the player. */
    public static boolean mendingLocal(long now) {
        // The >= 0 test stops the shared default of -1 from matching.
        return mendingId >= 0 && localId == mendingId && now - mendingAt <= 20;
    }

    /** The non-ending bubble that contains this entity, or null. */
    public static D insideClient(class_1297 entity) {
        if (LIST.isEmpty()) return null;
        // Where bubbles overlap, the first in list order wins.
        for (D d : LIST) if (!d.ending && d.contains(entity)) return d;
        return null;
    }

    /** Is this player the caster or on the caster's team? */
    public static boolean ally(D d, class_1657 player) {
        // Overrides everything, even the caster's own bubble.
        if (strangerTest) return false;
        if (player.method_5667().equals(d.owner)) return true;
        // If the owner is not in this world, only the owner themselves counts as an ally.
        class_1657 owner = player.method_37908().method_18470(d.owner);
        return owner != null && player.method_5722(owner);
    }

    /** The player should be held in the swim pose: standing in a domain that
     *  isn't their own or an ally's. Spectators and riders never are. */
    public static boolean swims(class_1657 player) {
        if (player.method_7325() || player.method_5765()) return false;
        if (player.method_37908().field_9236) {
            // One volatile read when no domain is open.
            if (!any) return false;
            D d = insideClient(player);
            return d != null && !ally(d, player);
        }
        // Server side.
        if (CthulhuDomains.ACTIVE.isEmpty()) return false;
        return CthulhuDomains.swimDomain(player) != null;
    }

    /** The local client player reads as submerged while inside a domain. */
    public static boolean spoofSubmerged(class_1297 entity) {
        return insideLocal && entity.method_5628() == localId
                && entity.method_37908().field_9236;
    }
}
