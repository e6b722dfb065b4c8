/*
 * Casts and runs the moon domain. toggle guards the dismiss-or-raise choice and undoes Abyss and
 * cooldown on a crash; raise checks every refusal before spending Abyss, then builds and starts a
 * CthulhuDomain above the player. gaze and meal act on a live domain, and ripple broadcasts what a
 * meal did.
 */
package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.companion.PatronProgress;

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
 * THE MOON. Pay {@link #COST} Abyss: a domain rises above the player.
 */
public final class CthulhuMoon {
    private CthulhuMoon() {}

    /** The moon never rises lower than this many blocks above the player. */
    public static final int MIN_HEIGHT = 3;

    /**
     * The balance is read first so a crash can restore it; -1 means even this read failed, and
     * then the record is not touched.
     */
    public static String toggle(class_3222 player) {
        int before = -1;
        try {
            before = CthulhuStore.get(player.method_5682()).p(player).abyss;
            return toggleBody(player);
        } catch (Throwable t) {
            // A threshold of 100000 failures keeps this cast running while still logging each
            // failure; any domain the player owns is ended with "error".
            EldritchGuard.fail("moon-cast", t, 100_000);
            try { CthulhuDomain d = CthulhuDomains.of(player); if (d != null) CthulhuDomains.end(d, "error"); }
            catch (Throwable e) { /* rolled back below */ }
            // Keeping the larger balance returns Abyss spent before the crash without removing
            // Abyss gained since; the cooldown is cleared so the player can retry.
            try { if (before >= 0) { CthulhuStore st = CthulhuStore.get(player.method_5682());
                CthulhuStore.P rec = st.p(player); rec.abyss = Math.max(rec.abyss, before);
                rec.moonReady = 0L; st.method_80(); CthulhuOrigin.sendState(player); } }
            catch (Throwable e) { /* cannot rebuild the record either */ }
            return "THE TIDE FAILS";
        }
    }

    /**
     * An owned domain is dismissed unless its mercy phase is running; only a player without a
     * domain goes on to raise.
     */
    private static String toggleBody(class_3222 player) {
        CthulhuDomain own = CthulhuDomains.of(player);
        if (own != null) {
            if (own.mercyUntil > 0) return "The eye is mending you.";
            CthulhuDomains.end(own, "dismissed");
            return "";
        }
        return raise(player);
    }

    /** Raise a domain around the player: an empty string, or the refusal reason. */
    public static String raise(class_3222 player) {
        // Every refusal returns before any Abyss is spent, in this order: config, patron lock,
        // existing domain, server cap, cooldown, balance.
        if (!CthulhuConfig.enabled) return "The tide is still.";
        // Patron progress may lock the moon.
        String locked = PatronProgress.lock(player, "moon");
        if (locked != null) return locked;
        MinecraftServer server = player.method_5682();
        CthulhuStore.P rec = CthulhuStore.get(server).p(player);
        long now = server.method_30002().method_8510();
        if (CthulhuDomains.of(player) != null) return "The moon is already up.";
        if (CthulhuDomains.ACTIVE.size() >= CthulhuConfig.domainCap) {
            return "Too many moons are up on this server.";
        }
        if (rec.moonReady > now) {
            // Ticks round up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2s.
            return "THE MOON IS RECOVERING \u00b7 "
                    + ((rec.moonReady - now + 19) / 20) + "s";
        }
        if (AbyssEconomy.available(player) < COST) {
            return "NEEDS " + COST + " ABYSS \u00b7 ABYSS "
                    + AbyssEconomy.available(player)
                    + "/" + 800;
        }
        if (!AbyssEconomy.spend(player, COST)) return "NEEDS " + COST + " ABYSS";

        class_243 pos = player.method_19538();
        class_3218 world = player.method_51469();
        // Keep the moon below the first solid block above the player's head.
        double up = CthulhuConfig.moonHeight;
        class_2338.class_2339 b = new class_2338.class_2339();
        // Probes straight up from two blocks above the feet to two past the rounded-up height,
        // stopping at the bound from method_31600.
        for (int y = 2; y <= (int) Math.ceil(up) + 2; y++) {
            b.method_10103(player.method_31477(), player.method_31478() + y, player.method_31479());
            if (b.method_10264() >= world.method_31600()) break;
            if (!world.method_8320(b).method_26220(world, b).method_1110()) {
                // A solid block y above pulls the centre to y - 1.5: with moonHeight 8 and a block
                // at y = 5, up becomes 3.5.
                up = Math.min(up, y - 1.5);
                break;
            }
        }
        // The floor overrides the ceiling: a block at y = 2 gives 0.5, raised back to 3.
        up = Math.max(MIN_HEIGHT, up);
        class_243 centre = new class_243(pos.field_1352, pos.field_1351 + up, pos.field_1350);
        double scale = CthulhuScale.v(player);
        // Centred on the player's exact x and z, with growth multipliers from record levels 1, 2
        // and 0; groundY keeps the feet height.
        CthulhuDomain d = new CthulhuDomain(player, centre, centre.field_1351, scale,
                CthulhuScale.growth(rec.level(0, 1)),
                CthulhuScale.growth(rec.level(0, 2)),
                CthulhuScale.growth(rec.level(0, 0)),
                rec.theme);
        d.groundY = pos.field_1351;
        CthulhuDomains.start(player, d);
        d.refreshMembers();
        CthulhuCharm.moonRose(d);
        CthulhuSpirits.sweep(d);
        CthulhuOrigin.sendState(player);
        return "";
    }

    /** Roll a charm on one random eligible mob among the domain's members. */
    static void gaze(CthulhuDomain d) {
        class_3222 player = d.player;
        if (player == null) return;
        // Only mobs not yet rolled for "gaze", not spirits, not already charmed and eligible for
        // this player can be picked.
        ArrayList<class_1308> pool = new ArrayList<>();
        for (class_1309 le : d.members) {
            if (le instanceof class_1308 m
                    && !d.rolled("gaze", m.method_5667())
                    && !d.spirits.containsKey(m.method_5667())
                    && !d.charmed.containsKey(m.method_5667())
                    && CthulhuAllies.eligible(player, m)) pool.add(m);
        }
        if (pool.isEmpty()) return;
        // One candidate is picked at random by index from the pool.
        class_1308 m = pool.get(player.method_6051().method_43048(pool.size()));
        // If the eye scares the mob, no charm roll happens.
        if (CthulhuEye.scare(d, m)) return;
        boolean ok = CthulhuCharm.roll(player, m, "gaze",
                CthulhuScale.growth(CthulhuStore.get(player.method_5682()).p(player).level(0, 3)));
        // Event type 2 goes to the domain's audience even when the roll fails, at 0.7 of the mob's
        // height.
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.EVENT, CthulhuNet.write(new CthulhuNet.Event(2,
                d.owner, m.method_5628(), m.method_23317(), m.method_23323(0.7), m.method_23321())));
        // Successful gazes are counted in the domain's stats.
        if (ok) d.stats++;
    }

    /** A domain that fed rewards its owner: Abyss, small healing, a longer domain
     *  and a growth point every fifty meals. */
    static void meal(CthulhuDomain d, class_1309 eaten, boolean boss) {
        class_3222 player = d.player;
        if (player == null) return;
        CthulhuStore store = CthulhuStore.get(player.method_5682());
        CthulhuStore.P rec = store.p(player);
        // A boss meal gives 50 Abyss, any other 15.
        CthulhuOrigin.addAbyss(player, boss ? 50 : 15);
        // Heals 4% of max health scaled by the domain's damage factor and growth; at 20 max health
        // and both factors 1 that is 0.8.
        float heal = (float) (player.method_6063() * 0.04
                * CthulhuScale.dmg(d.v) * CthulhuScale.growth(rec.level(0, 4)));
        // A dead owner or a non-finite or zero amount heals nothing.
        if (player.method_5805() && Float.isFinite(heal) && heal > 0) player.method_6025(heal);
        d.fed();
        rec.meals++;
        // The domain is extended by a share of the eaten entity's max health.
        int add = d.extend(CthulhuDomain.ticksFor(3.0, 20.0, eaten.method_6063()));
        // The ripple is only sent when extend reports added time.
        if (add > 0) ripple(d, eaten);
        // Every fiftieth meal, counted across all domains of this player, grants a Growth point.
        if (rec.meals % 50 == 0) {
            rec.points++;
            player.method_7353(class_2561.method_43470("The moon has fed fifty times: one Growth point."), true);
        }
        store.method_80();
    }

    /**
     * Sends event type 3 at half the eaten entity's height, then a fresh domain message so clients
     * see the changed state.
     */
    static void ripple(CthulhuDomain d, class_1309 at) {
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.EVENT, CthulhuNet.write(new CthulhuNet.Event(3,
                d.owner, at.method_5628(), at.method_23317(), at.method_23323(0.5), at.method_23321())));
        CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.DOMAIN, CthulhuNet.write(CthulhuDomains.msg(d, 0)));
    }

    /** Abyss spent to raise the moon. */
    public static final int COST = 200;
}
