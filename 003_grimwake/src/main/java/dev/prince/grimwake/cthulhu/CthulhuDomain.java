/*
 * Holds the live state of one domain and answers spatial and bookkeeping questions about it. The
 * constructor derives fixed limits (start and max radius, reach, tick budgets) from CthulhuScale
 * and CthulhuConfig, then hands the finished object to CthulhuMaw.refresh. Growth runs through
 * fed(), which widens radius per meal, and extend(), which adds time up to a shared cap. contains,
 * box and refreshMembers work as a pair: box gives a padded cube for the world query, and contains
 * trims that to the sphere. Spirit, charm and roll collections are mutable package state that
 * other classes read and change.
 */
package dev.prince.grimwake.cthulhu;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Live state of one caster's expanding domain. */
public final class CthulhuDomain {
    public final UUID owner;
    public final class_3218 world;
    public final class_243 center;
    public final double moonY;

    public double groundY;
    public int extended;

    /**
     * Limits the total of all extend() calls, not each call alone.
     */
    public static final int EXTEND_CAP = 2400;
    public double ex;
    public double ey;
    public double ez;
    double evx;
    double evy;
    double evz;
    double wx;
    double wy;
    double wz;
    double wspeed;
    int wanderUntil;
    int nextScare;
    int restUntil;
    int scareAt;
    int eyeSent;
    UUID scareTarget;
    public int scares;
    public UUID gazeTarget;
    public int gazeUntil;
    public int litTicks;
    public int gazeRolls;
    public double meter;
    public int mercyUntil;
    public int mercyStart;
    public double mercyX;
    public double mercyY;
    public double mercyZ;
    public boolean mercyLower;

    public final double v;
    public final double rad;
    public final double dur;
    public final double chm;
    public final double dmg;

    public class_3222 player;
    public int meals;
    public int age;
    public int ticksLeft;
    public int maxTicks;

    public int fold;
    public int theme;
    public boolean ending;
    public double radius;

    final double startRadius;
    final double maxRadius;
    final double reach;

    /**
     * Identity-based, so membership depends on the exact entity object rather than equals().
     */
    final Set<class_1309> members = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<UUID, CthulhuSpirits.Spirit> spirits = new LinkedHashMap<>();
    final Map<UUID, CthulhuCharm.Walker> charmed = new LinkedHashMap<>();
    /**
     * Keeps insertion order and ignores duplicate ids.
     */
    final LinkedHashSet<UUID> charmQueue = new LinkedHashSet<>();
    /**
     * One id set per source string, so the same id can be rolled once per source.
     */
    final Map<String, Set<UUID>> rolled = new HashMap<>();
    final Set<UUID> posed = new HashSet<>();
    final ArrayDeque<class_1309> pending = new ArrayDeque<>();
    final Set<UUID> fauna = new HashSet<>();
    int lastGrowSent;
    int lastSetsSent;
    int tributeUntil;
    long lastSetsHash;
    class_243 tributeAt;

    public long stats;

    public int mawLevel = 1;
    public int mawQueue = 64;
    public int mawBitesThisTick;
    public long mawBites;
    public double mawRate = 40.0;
    public double mawFrac = 1.0;
    public double mawReach = 1_000_000_000.0;
    public double mawCredit = 1.0;

    CthulhuDomain(class_3222 owner, class_243 center, double moonY,
                  double v, double growthDome, double growthDuration, double growthReach, int theme) {
        this.owner = owner.method_5667();
        this.player = owner;
        this.world = owner.method_51469();
        this.center = center;
        this.moonY = moonY;
        this.ex = center.field_1352;
        this.ey = moonY;
        this.ez = center.field_1350;
        this.nextScare = 240;
        this.v = v;
        this.rad = CthulhuScale.rad(v);
        this.dur = CthulhuScale.dur(v);
        this.chm = CthulhuScale.chm(v);
        this.dmg = CthulhuScale.dmg(v);
        this.theme = theme;
        double growR = growthDome;
        // The start radius is capped by domeHardMax; the max radius is at least the start and also
        // capped, so maxRadius >= startRadius always holds.
        this.startRadius = Math.min(CthulhuConfig.domeHardMax,
                CthulhuConfig.domeStart * rad * growR);
        this.maxRadius = Math.min(CthulhuConfig.domeHardMax,
                Math.max(startRadius, CthulhuConfig.domeMax * rad * growR));
        this.radius = startRadius;
        // Clamped to at most moonReach but never below 32, and the outer max means 32 wins even
        // when moonReach is smaller.
        this.reach = Math.max(32, Math.min(CthulhuConfig.moonReach,
                CthulhuConfig.moonReach * rad * growthReach));
        // maxTicks and the initial ticksLeft share the same scaling, so ticksLeft starts at
        // 800/1500 of maxTicks before rounding.
        this.maxTicks = (int) Math.round(1500.0 * dur * growthDuration);
        this.ticksLeft = (int) Math.round(800.0 * dur * growthDuration);
        // Runs last, after every final field is set; the maw fields already hold their initializer
        // values here.
        CthulhuMaw.refresh(this);
    }

    /**
     * Builds a new vector on each call from the current ex, ey and ez.
     */
    public class_243 moon() {
        return new class_243(ex, ey, ez);
    }

    public double reach() {
        return reach;
    }

    public boolean contains(class_243 at) {
        double dx = at.field_1352 - center.field_1352;
        double dy = at.field_1351 - center.field_1351;
        double dz = at.field_1350 - center.field_1350;
        // Compares squared distances to avoid a square root; radius 10 and offset (6, 0, 8) give
        // 36 + 64 = 100, which is inside because the boundary counts.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    public boolean contains(class_1297 e) {
        return e.method_37908() == world && contains(e.method_19538());
    }

    public boolean inReach(class_1297 e) {
        if (e.method_37908() != world) {
            return false;
        }
        double dx = e.method_23317() - center.field_1352;
        double dz = e.method_23321() - center.field_1350;
        // Only horizontal distance counts; with mawReach at its default of 1e9, reach alone is the
        // limit.
        double r = Math.min(reach, mawReach);
        return dx * dx + dz * dz <= r * r;
    }

    public class_238 box() {
        // Pads the sphere by 2 on every side so a cube query catches entities near the surface;
        // contains then does the exact test.
        double r = radius + 2.0;
        return new class_238(center.field_1352 - r, center.field_1351 - r, center.field_1350 - r,
                center.field_1352 + r, center.field_1351 + r, center.field_1350 + r);
    }

    public boolean isMember(class_1297 e) {
        return e instanceof class_1309 l && members.contains(l);
    }

    public class_3222 ownerPlayer() {
        return player;
    }

    // True for entities the owner counts as allies.
    public boolean ally(class_1297 e) {
        return CthulhuAllies.isAlly(player, e);
    }

    public int remaining() {
        return Math.max(0, ticksLeft);
    }

    public int spiritCount() {
        return spirits.size();
    }

    public int charmedCount() {
        int n = 0;
        for (CthulhuSpirits.Spirit s : spirits.values()) {
            // Entries in the charmed map and spirits that came via gaze are not counted.
            if (s.fromCharm && !s.viaGaze) {
                n++;
            }
        }
        return n;
    }

    /**
     * Looks at charm spirits first, then the charmed map; a missing id, or a mob that fails either
     * check, is skipped.
     */
    public boolean hasActiveCharm() {
        for (CthulhuSpirits.Spirit s : spirits.values()) {
            if (s.fromCharm) {
                class_1308 mob = mob(s.id);
                if (mob != null && mob.method_5805() && !mob.method_31481()) {
                    return true;
                }
            }
        }
        for (UUID id : charmed.keySet()) {
            class_1308 mob = mob(id);
            if (mob != null && mob.method_5805() && !mob.method_31481()) {
                return true;
            }
        }
        return false;
    }

    // Follower capacity grows with the domain radius.
    public int slots() {
        double span = maxRadius - startRadius;
        // The guard avoids dividing by zero when max equals start; otherwise t is the clamped
        // share of growth, e.g. start 10, max 30, radius 20 gives t = 0.5, so slot limits 2 and 6
        // would give 4.
        double t = span <= 1.0e-6 ? 0.0 : Math.max(0.0, Math.min(1.0, (radius - startRadius) / span));
        return (int) Math.round(CthulhuConfig.charmSlotsStart
            + (CthulhuConfig.charmSlotsMax - CthulhuConfig.charmSlotsStart) * t);
    }

    public int queuedCount() {
        return charmQueue.size();
    }

    public boolean charmQueued(UUID id) {
        return charmQueue.contains(id);
    }

    public boolean rolled(String source, UUID id) {
        // Querying an unseen source also creates its empty set.
        return rolled.computeIfAbsent(source, k -> new HashSet<>()).contains(id);
    }

    public void markRolled(String source, UUID id) {
        rolled.computeIfAbsent(source, k -> new HashSet<>()).add(id);
    }

    void fed() {
        meals++;
        // With startRadius 8, rad 2 and three meals the radius is 14, and it stops rising at
        // maxRadius.
        radius = Math.min(maxRadius, startRadius + meals * rad);
    }

    public int extend(int ticks) {
        // Negative requests add nothing; with 2300 already extended, asking for 200 adds 100 and
        // returns 100, the amount actually granted.
        int add = Math.max(0, Math.min(ticks, EXTEND_CAP - extended));
        extended += add;
        ticksLeft += add;
        return add;
    }

    // Seconds scale from a 20-HP baseline, capped, then converted to ticks.
    public static int ticksFor(double base, double cap, double maxHealth) {
        // With base 5, cap 30 and maxHealth 100 the seconds are min(30, 5 * 5) = 25, giving 500
        // ticks; health at or below 20 keeps the factor at 1.
        return (int) Math.round(Math.min(cap, base * Math.max(1.0, maxHealth / 20.0)) * 20.0);
    }

    void refreshMembers() {
        // Cleared first, so entities that left or failed the checks drop out on each rebuild.
        members.clear();
        for (class_1309 e : world.method_8390(class_1309.class, box(),
            x -> x.method_5805() && !x.method_7325() && contains(x))) {
            members.add(e);
        }
    }

    public String describe() {
        // Locale.ROOT keeps the decimal separator the same whatever the default locale is.
        return "domain of " + owner + " radius " + String.format(java.util.Locale.ROOT, "%.1f", radius)
            + " meals " + meals + " left " + ticksLeft + " members " + members.size()
            + " spirits " + spirits.size() + " charmed " + charmed.size();
    }

    class_1308 mob(UUID id) {
        // Returns null both when the id finds nothing and when the entity found is not a
        // class_1308.
        class_1297 e = world.method_14190(id);
        return e instanceof class_1308 m ? m : null;
    }
}
