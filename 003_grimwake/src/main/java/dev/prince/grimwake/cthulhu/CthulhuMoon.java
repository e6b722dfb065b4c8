package dev.prince.grimwake.cthulhu;

import java.util.ArrayList;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The moon itself. Raising it costs 80 Abyss. Its eye glances at nearby creatures; eating feeds the domain and
 * feeds you (more Abyss for a boss).
 *
 * <p>
 * Casting while a moon is up dismisses it.
 */
public final class CthulhuMoon {
    private CthulhuMoon() {}

    public static final int COST = 80;
    public static final int MIN_HEIGHT = 3;

    /**
     * Raise the moon if there is none, dismiss it if it is yours and up.
     */
    public static String toggle(class_3222 p) {
        // This stays -1 if the store read itself throws, and in that case no refund is attempted.
        int before = -1;
        try {
            before = CthulhuStore.get(p.method_5682()).p(p).abyss;
            return toggleBody(p);
        } catch (Throwable t) {
            // Every Throwable is caught, so a cast failure always returns text instead of
            // propagating.
            EldritchGuard.fail("moon-cast", t, 100_000);
            try { // a failed cast must not strand the player under a broken moon
                CthulhuDomain d = CthulhuDomains.of(p);
                if (d != null) CthulhuDomains.end(d, "error");
            } catch (Throwable ignored) {}
            try { // give back any Abyss spent and clear the cooldown
                if (before >= 0) {
                    CthulhuStore store = CthulhuStore.get(p.method_5682());
                    CthulhuStore.P rec = store.p(p);
                    // Taking the max restores a spent cost without lowering a later gain. With 120
                    // before and 40 after paying 80, the result is 120.
                    rec.abyss = Math.max(rec.abyss, before);
                    rec.moonReady = 0;
                    store.method_80();
                    CthulhuOrigin.sendState(p);
                }
            } catch (Throwable ignored) {}
            return "THE TIDE FAILS";
        }
    }

    private static String toggleBody(class_3222 p) {
        CthulhuDomain d = CthulhuDomains.of(p);
        if (d != null) {
            // While mercyUntil is set the moon cannot be dismissed.
            if (d.mercyUntil > 0) return "The eye is mending you.";
            CthulhuDomains.end(d, "dismissed");
            // An empty string means success here as well as in raise.
            return "";
        }
        return raise(p);
    }

    /** Cast the Moon; "" on success, shown reason otherwise. Costs 80 Abyss. */
    public static String raise(class_3222 p) {
        if (!CthulhuConfig.enabled) return "The tide is still.";
        MinecraftServer server = p.method_5682();
        CthulhuStore.P rec = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        if (CthulhuDomains.of(p) != null) return "The moon is already up.";
        if (CthulhuDomains.ACTIVE.size() >= CthulhuConfig.domainCap) return "Too many moons are up on this server.";
        // The seconds are rounded up: 21 ticks left shows "2s".
        if (rec.moonReady > now) return "THE MOON IS RECOVERING \u00b7 " + ((rec.moonReady - now + 19) / 20) + "s";
        if (rec.abyss < COST) return "NEEDS " + COST + " ABYSS \u00b7 ABYSS " + rec.abyss + "/800";
        // Every check runs before payment, and spend can still refuse.
        if (!CthulhuOrigin.spend(p, COST)) return "NEEDS " + COST + " ABYSS";
        class_243 c = p.method_19538();
        class_3218 world = p.method_51469();
        double up = CthulhuConfig.moonHeight;
        // Lower the moon below the first solid block above the player's head, but never under the minimum height.
        class_2338.class_2339 at = new class_2338.class_2339();
        // This scans blocks from 2 above the feet up to ceil(height)+2 and stops at the world's
        // top. A solid block at y=5 lowers the centre to 3.5.
        for (int y = 2; y <= (int) Math.ceil(up) + 2; y++) {
            at.method_10103(p.method_31477(), p.method_31478() + y, p.method_31479());
            if (at.method_10264() >= world.method_31600()) break;
            if (!world.method_8320(at).method_26220(world, at).method_1110()) {
                up = Math.min(up, y - 1.5);
                break;
            }
        }
        // MIN_HEIGHT wins over the ceiling, so under a low roof the moon still sits 3 blocks up.
        up = Math.max(MIN_HEIGHT, up);
        class_243 centre = new class_243(c.field_1352, c.field_1351 + up, c.field_1350);
        double v = CthulhuScale.v(p);
        CthulhuDomain d = new CthulhuDomain(p, centre, centre.field_1351, v, CthulhuScale.growth(rec.level(0, 1)), CthulhuScale.growth(rec.level(0, 2)), CthulhuScale.growth(rec.level(0, 0)), rec.theme);
        d.groundY = c.field_1351; // gravity tests the ground, not the raised centre
        CthulhuDomains.start(p, d);
        d.refreshMembers();
        CthulhuCharm.moonRose(d);
        CthulhuSpirits.sweep(d);
        CthulhuOrigin.sendState(p);
        return "";
    }

    /** The eye's glance at one creature (tick timing lives in the domain); scares it or rolls a charm. */
    static void gaze(CthulhuDomain d) {
        class_3222 p = d.player;
        if (p == null) return;
        ArrayList<class_1308> pool = new ArrayList<>();
        // Creatures already rolled by the gaze, already spirits, already charmed, or not eligible
        // are never picked.
        for (class_1309 e : d.members)
            if (e instanceof class_1308 m && !d.rolled("gaze", m.method_5667()) && !d.spirits.containsKey(m.method_5667()) && !d.charmed.containsKey(m.method_5667()) && CthulhuAllies.eligible(p, m))
                pool.add(m);
        if (pool.isEmpty()) return;
        class_1308 m = pool.get(p.method_6051().method_43048(pool.size()));
        // A scare uses up this glance: there is no charm roll, no flare and no stat.
        if (CthulhuEye.scare(d, m)) return;
        boolean ok = CthulhuCharm.roll(p, m, "gaze", CthulhuScale.growth(CthulhuStore.get(p.method_5682()).p(p).level(0, 3)));
        // The flare is sent whether or not the charm took.
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, p), CthulhuNet.EVENT, CthulhuNet.write(
                new CthulhuNet.Event(2, d.owner, m.method_5628(), m.method_23317(), m.method_23323(0.7), m.method_23321())));
        if (ok) d.stats++;
    }

    /**
     * An eaten creature: the Abyss payment, the heal, the extension, the ripple, a Growth point every fifty meals.
     */
    static void meal(CthulhuDomain d, class_1309 eaten, boolean boss) {
        class_3222 p = d.player;
        if (p == null) return;
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        // A boss pays 50 Abyss and anything else pays 15.
        CthulhuOrigin.addAbyss(p, boss ? 50 : 15);
        // A fraction of max health per feeding, not a flat amount.
        float heal = (float) (p.method_6063() * 0.04 * CthulhuScale.dmg(d.v) * CthulhuScale.growth(rec.level(0, 4)));
        // A non-finite or non-positive heal is skipped, as is healing a dead owner.
        if (p.method_5805() && Float.isFinite(heal) && heal > 0) p.method_6025(heal);
        d.fed();
        rec.meals++;
        int add = d.extend(CthulhuDomain.ticksFor(3, 20, eaten.method_6063()));
        // The ripple is sent only when the meal actually added time to the domain.
        if (add > 0) ripple(d, eaten);
        // Growth points come at meal 50, 100, 150 and so on.
        if (rec.meals % 50 == 0) {
            rec.points++;
            p.method_7353(class_2561.method_43470("The moon has fed fifty times: one Growth point."), true);
        }
        store.method_80();
    }

    /** The expanding ripple event, followed by a re-sync of the domain. */
    static void ripple(CthulhuDomain d, class_1309 at) {
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.EVENT, CthulhuNet.write(
                new CthulhuNet.Event(3, d.owner, at.method_5628(), at.method_23317(), at.method_23323(0.5), at.method_23321())));
        // The domain state is resent after the ripple so clients pick up the extended timing.
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.DOMAIN, CthulhuNet.write(CthulhuDomains.msg(d, 0)));
    }
}
