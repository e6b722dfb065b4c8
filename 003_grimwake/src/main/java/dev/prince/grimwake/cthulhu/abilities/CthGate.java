/*
 * Manages each player's four Tidal Gate slots, which are saved location records, and teleports the
 * player to them. Slots 0–2 are bound on the seabed and have no expiry; slot 3 is bound in a dome
 * or scar and carries an absolute "until" tick. bind stores a record and selects that slot. travel
 * and back run the same pipeline: the shared refuse checks, resolving the destination world,
 * searching for a landing spot, spending ABYSS, setting the cooldown, dropping a back gate where
 * the player stands, and finally go. gate() is the single read path for slots and clears expired
 * temporary gates lazily as it reads them.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** Tidal Gates (active).
 *  Three gates bound on the seabed beneath you (your eyes must be under
 *  water) plus a TEMPORARY gate that can only be bound in your dome or its
 *  scar and lasts 30 min. Travelling spends 20 ABYSS and is locked for 10s
 *  after combat. Every jump leaves a BACK GATE where you stood for 10 min
 *  (spends 10). Travel checks that the destination world still exists and
 *  that there is room to land. */
public final class CthGate {

    /**
     * ABYSS spent per gate jump. refuse checks it before anything is spent, and
     * CthulhuOrigin.spend only charges it after the destination and landing spot have been
     * validated.
     */
    public static final int COST       = 20;
    public static final int BACK_COST  = 10;
    /**
     * Combat lock of 200 ticks, compared against CthulhuAbilities.sinceCombat. A value of 150
     * leaves 50 ticks, which refuse reports as (50+19)/20 = 3s.
     */
    public static final int LOCK       = 10 * 20;
    /**
     * 36,000 ticks, counted at 20 per second, matching the comment's 30 minutes. It is added to
     * the current tick to form the temporary gate's absolute "until".
     */
    public static final int TEMP_TICKS = 30 * 60 * 20;  // the temp gate lasts 30 min
    public static final int BACK_TICKS = 10 * 60 * 20;
    /**
     * Stored as rec.gateReady = now + COOLDOWN after a jump. refuse rejects any jump while
     * gateReady - now is still positive.
     */
    public static final int COOLDOWN   = 60 * 20;       // 1 min after travelling
    public static final int BACK_COOLDOWN = 10 * 20;    // 10s after using the back gate

    /**
     * Every slot-indexed method rejects indexes outside 0..SLOTS-1, so the bounds check here
     * matches the length that rec.gates is indexed with.
     */
    public static final int SLOTS = 4;
    public static final int TEMP  = 3;   // fourth slot is the temporary gate

    /**
     * Running totals of successful jumps and binds. Nothing in this class reads them; go and bind
     * only increment them.
     */
    public static long travels = 0, binds = 0;

    private CthGate() {}

    /** One gate summary: a slot, whether it is bound, and its details. */
    public record Info(int slot, boolean bound, boolean temp,
                       String world, int x, int y, int z, long ticksLeft) {}

    /**
     * Returns the slot's record only if it holds a "world" key and has not expired. Permanent
     * gates are written with until = 0, so the positive-until test skips them. A temporary gate
     * whose until is now or earlier is replaced with an empty record and reported as unbound. This
     * mutates rec, but it does not call store.method_80 here.
     */
    private static class_2487 gate(CthStore.P rec, int slot, long now) {
        if (slot < 0 || slot >= SLOTS) return null;
        class_2487 g = rec.gates[slot];
        if (g == null || !g.method_10545("world")) return null;
        // Example: a temp gate bound at tick 1,000 has until 37,000. At now = 37,000 it counts as
        // gone, and at 36,999 it is still usable.
        if (g.method_10537("until") > 0 && g.method_10537("until") <= now) {
            rec.gates[slot] = new class_2487();   // the temp gate expired
            return null;
        }
        return g;
    }

    /** The four slots for this player, bound or not. */
    public static List<Info> info(class_3222 player) {
        MinecraftServer server = player.method_5682();
        CthStore.P rec = CthStore.get(server).p(player);
        long now = CthulhuAbilities.now(server);
        ArrayList<Info> out = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            class_2487 g = gate(rec, i, now);
            if (g == null) {
                // Unbound slots carry zeros and ticksLeft 0. Slot 3 is still marked temp, so
                // callers can label it even when it is empty.
                out.add(new Info(i, false, i == TEMP, "", 0, 0, 0, 0));
                continue;
            }
            // Coordinates are floored, so x = -0.5 becomes -1, not 0. ticksLeft is -1 for
            // permanent gates, and for temp gates it is until minus now, which is always positive
            // because gate() has already dropped expired ones.
            out.add(new Info(i, true, i == TEMP,
                    g.method_10558("world"),
                    (int) Math.floor(g.method_10574("x")),
                    (int) Math.floor(g.method_10574("y")),
                    (int) Math.floor(g.method_10574("z")),
                    g.method_10537("until") > 0 ? g.method_10537("until") - now : -1));
        }
        return out;
    }

    /** Human-readable gate lines. */
    public static List<String> describe(class_3222 player) {
        ArrayList<String> out = new ArrayList<>();
        CthStore.P rec = CthStore.get(player.method_5682()).p(player);
        for (Info i : info(player)) {
            // The selected slot is marked with " *". Slots 0–2 appear as GATE 1–3, so the label is
            // the index plus one.
            String name = (i.slot() == TEMP ? "TEMP" : "GATE " + (i.slot() + 1))
                    + (i.slot() == rec.gateSel ? " *" : "");
            // Minutes are rounded up. 1,201 ticks gives (1201+1199)/1200 = 2 min, and 1,200 ticks
            // gives 1 min. Permanent gates have ticksLeft -1 and print no time, and the
            // "minecraft:" namespace is stripped from world ids.
            out.add(i.bound()
                    ? name + " \u00b7 " + i.world().replace("minecraft:", "")
                            + " " + i.x() + " " + i.y() + " " + i.z()
                            + (i.ticksLeft() > 0 ? " \u00b7 " + ((i.ticksLeft() + 1199) / 1200)
                                    + " min left" : "")
                    : name + " \u00b7 free");
        }
        return out;
    }

    /** Bind rule: your eyes under water. */
    public static boolean eyesUnderwater(class_3222 player) {
        // Tests the fluid at the block containing the player's eye position, so a player standing
        // in water with their head above it fails.
        return player.method_37908()
                .method_8316(class_2338.method_49638(player.method_33571()))
                .method_15767(class_3486.field_15517);
    }

    /** Temp-gate rule: your dome, or a scar stands here. */
    public static boolean touched(class_3222 player) {
        return CthulhuDomains.at(player.method_51469(), player.method_19538()) != null
                || CthulhuDomains.scarAt(player.method_51469(), player.method_19538());
    }

    /** The seabed beneath the player, or null when there is none within
     *  64 blocks. */
    static class_2338 seabed(class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338.class_2339 pos = player.method_24515().method_25503();
        // Walks straight down at most 64 blocks from the player's block and stops before reaching
        // one above the world's minimum height. The first position with a solid block under it
        // decides the result: it is accepted only if it is water or has an empty shape, otherwise
        // the search returns null instead of continuing down.
        for (int i = 0; i < 64 && pos.method_10264() > world.method_31607() + 1; i++) {
            class_2338 below = pos.method_10074();
            if (!world.method_8320(below).method_26220(world, below).method_1110()) {
                // solid below; this position qualifies if it is water (or air
                // inside a cave beneath the sea)
                return world.method_8316(pos)
                        .method_15767(class_3486.field_15517)
                        || world.method_8320(pos).method_26220(world, pos).method_1110()
                        ? pos.method_10062() : null;
            }
            pos.method_10100(0, -1, 0);
        }
        return null;
    }

    /**
     * Record layout shared by slot gates and back gates: world id as a string, exact x/y/z, yaw,
     * and an absolute "until" tick where 0 means the gate never expires.
     */
    private static class_2487 make(class_3218 world, class_243 at, float yaw, long until) {
        class_2487 g = new class_2487();
        g.method_10582("world", world.method_27983().method_29177().toString());
        g.method_10549("x", at.field_1352);
        g.method_10549("y", at.field_1351);
        g.method_10549("z", at.field_1350);
        g.method_10548("yaw", yaw);
        g.method_10544("until", until);
        return g;
    }

    /* ================= bind/use/back/select/unbind ================= */

    public static String bind(class_3222 player, int slot) {
        if (!CthulhuAbilities.active(player)) return "ONLY A CHILD OF CTHULHU";
        if (slot < 0 || slot >= SLOTS) return "NO SUCH GATE";
        CthStore store = CthStore.get(player.method_5682());
        CthStore.P rec = store.p(player);
        long now = CthulhuAbilities.now(player.method_5682());
        class_243 at;
        long until = 0;
        // Temp gates are centred on the player's current block column at the player's exact
        // height. Seabed gates are centred on the found seabed block.
        if (slot == TEMP) {
            if (!touched(player)) {
                return "A TEMPORARY BIND NEEDS YOUR DOME OR ITS SCAR"
                        + " \u00b7 10 MINUTES AFTER IT SETS";
            }
            at = new class_243(player.method_31477() + 0.5,
                    player.method_23318(), player.method_31479() + 0.5);
            until = now + TEMP_TICKS;
        } else {
            if (!eyesUnderwater(player)) {
                return "BIND ONLY UNDER THE SEA \u00b7 YOUR EYES MUST BE IN WATER";
            }
            class_2338 bed = seabed(player);
            if (bed == null) return "NO SEABED UNDER YOU WITHIN 64 BLOCKS";
            at = new class_243(bed.method_10263() + 0.5, bed.method_10264(),
                    bed.method_10260() + 0.5);
        }
        // Binding overwrites whatever the slot held, including an unexpired temp gate. It also
        // makes this slot the one that use and travel(-1) pick.
        rec.gates[slot] = make(player.method_51469(), at, player.method_36454(), until);
        rec.gateSel = slot;
        store.method_80();
        binds++;
        // Bind effect where the gate took.
        CthNet.broadcast(player.method_51469(), at, player,
                new CthNet.Fx(7, 2, player.method_5628(),
                        slot, at.field_1352, at.field_1351, at.field_1350, 1f, 36,
                        player.method_6051().method_43054(),
                        CthulhuAbilities.theme(player), null));
        player.method_51469().method_43128(null, at.field_1352, at.field_1351,
                at.field_1350, class_3417.field_14700, class_3419.field_15248,
                1.2f, 1.1f);
        return "";
    }

    public static String unbind(class_3222 player, int slot) {
        if (slot < 0 || slot >= SLOTS) return "NO SUCH GATE";
        CthStore store = CthStore.get(player.method_5682());
        // Clears the slot by storing an empty record, which gate() treats as unbound because it
        // has no "world" key. gateSel is left pointing at the slot.
        store.p(player).gates[slot] = new class_2487();
        store.method_80();
        return "";
    }

    /** Selects the slot that {@link #use} binds and travels to. */
    public static String select(class_3222 player, int slot) {
        if (slot < 0 || slot >= SLOTS) return "NO SUCH GATE";
        CthStore store = CthStore.get(player.method_5682());
        store.p(player).gateSel = slot;
        store.method_80();
        return "";
    }

    /** With sneak held, binds the selected gate; otherwise travels to the
     *  selected gate. */
    public static String use(class_3222 player) {
        CthStore.P rec = CthStore.get(player.method_5682()).p(player);
        // A negative slot tells travel to use rec.gateSel.
        return player.method_5715() ? bind(player, rec.gateSel) : travel(player, -1);
    }

    public static String travel(class_3222 player, int slot) {
        if (!CthulhuAbilities.active(player)) return "ONLY A CHILD OF CTHULHU";
        MinecraftServer server = player.method_5682();
        CthStore store = CthStore.get(server);
        CthStore.P rec = store.p(player);
        long now = CthulhuAbilities.now(server);
        // An explicit out-of-range slot still works here, because gate() returns null for it and
        // the "NOT BOUND" message is returned.
        int s = slot >= 0 ? slot : rec.gateSel;
        class_2487 g = gate(rec, s, now);
        if (g == null) return (s == TEMP ? "THE TEMPORARY GATE" : "GATE " + (s + 1))
                + " IS NOT BOUND";
        // This runs before the world lookup and landing search, so a cooldown, combat lock, mount
        // or shortage of ABYSS is reported first.
        String why = refuse(player, rec, now, COST, true);
        if (why != null) return why;
        class_5321<class_1937> key =
                class_5321.method_29179(class_7924.field_41223, new class_2960(g.method_10558("world")));
        class_3218 dest = server.method_3847(key);
        if (dest == null) return "THAT SEA IS GONE";
        class_243 to = landing(dest, player,
                new class_243(g.method_10574("x"), g.method_10574("y"), g.method_10574("z")));
        if (to == null) return "THE WAY IS BLOCKED";
        // Spending is the last check. If the world is missing or the landing is blocked, the jump
        // aborts with no ABYSS taken and no cooldown set.
        if (!CthulhuOrigin.spend(player, COST)) return "NEEDS " + COST + " ABYSS";
        rec.gateReady = now + COOLDOWN;
        // Must run before go, so the back gate records the departure point and not the arrival. It
        // replaces any earlier back gate.
        leave(player, rec, now);
        store.method_80();
        go(player, dest, to, g.method_10583("yaw"));
        rec.uses.merge("tidal_gate", 1, Integer::sum);
        CthulhuAbilities.sendState(player);
        return "";
    }

    public static String back(class_3222 player) {
        if (!CthulhuAbilities.active(player)) return "ONLY A CHILD OF CTHULHU";
        MinecraftServer server = player.method_5682();
        CthStore store = CthStore.get(server);
        CthStore.P rec = store.p(player);
        long now = CthulhuAbilities.now(server);
        class_2487 g = rec.back;
        // Back gates are always written with a positive until, so an until of now or earlier means
        // the 10 minutes have run out.
        if (g == null || !g.method_10545("world") || g.method_10537("until") <= now) {
            return "NOTHING TO RETURN TO";
        }
        String why = refuse(player, rec, now, BACK_COST, false);
        if (why != null) return why;
        class_5321<class_1937> key =
                class_5321.method_29179(class_7924.field_41223, new class_2960(g.method_10558("world")));
        class_3218 dest = server.method_3847(key);
        if (dest == null) return "THAT PLACE IS GONE";
        class_243 to = landing(dest, player,
                new class_243(g.method_10574("x"), g.method_10574("y"), g.method_10574("z")));
        if (to == null) return "THE WAY IS BLOCKED";
        if (!CthulhuOrigin.spend(player, BACK_COST)) return "NEEDS " + BACK_COST + " ABYSS";
        float yaw = g.method_10583("yaw");
        // The shorter 10s recovery replaces the 1-minute one, and this path does not add to the
        // "tidal_gate" use count.
        rec.gateReady = now + BACK_COOLDOWN;
        // rec.back now holds the current spot, while g still refers to the earlier record. Calling
        // back again therefore returns here.
        leave(player, rec, now);   // chaining back-gates flips the loop
        store.method_80();
        go(player, dest, to, yaw);
        CthulhuAbilities.sendState(player);
        return "";
    }

    /** The shared travel checks: enabled, cooldown, combat lock, mount, cost. */
    private static String refuse(class_3222 player, CthStore.P rec,
                                 long now, int cost, boolean full) {
        if (!CthulhuConfig.enabled) return "THE TIDE IS STILL";
        long left = rec.gateReady - now;
        // Seconds are rounded up: 21 ticks left gives (21+19)/20 = 2s.
        if (left > 0) return "THE GATE RECOVERS \u00b7 " + ((left + 19) / 20) + "s";
        int since = CthulhuAbilities.sinceCombat(player);
        if (since < LOCK) {
            return "LOCKED \u00b7 IN COMBAT " + (((LOCK - since) + 19) / 20) + "s";
        }
        if (player.method_5765()) return "DISMOUNT FIRST";
        int have = CthulhuOrigin.abyss(player);
        // The message shows 800 as the upper bound of the ABYSS pool.
        if (have < cost) return "NEEDS " + cost + " ABYSS \u00b7 ABYSS " + have + "/800";
        return null;
    }

    /** Leave the back-gate where we stand. */
    private static void leave(class_3222 player, CthStore.P rec, long now) {
        rec.back = make(player.method_51469(), player.method_19538(),
                player.method_36454(), now + BACK_TICKS);
    }

    /** Find a spot up to 8 blocks above the gate where the player fits. */
    private static class_243 landing(class_3218 world, class_3222 player,
                                     class_243 at) {
        // Issued before the collision checks, which are made against the destination world.
        world.method_22350(class_2338.method_49638(at));
        // Tries nine heights, from the gate's own y up to y+8, and stops at the first one that
        // fits. The player's current bounding box is shifted by the offset from their present
        // position so it sits at the candidate spot.
        for (int up = 0; up <= 8; up++) {
            class_238 box = player.method_5829().method_989(
                    at.field_1352 - player.method_23317(),
                    at.field_1351 + up - player.method_23318(),
                    at.field_1350 - player.method_23321());
            // The candidate height must lie strictly above the world's minimum and below its
            // maximum minus one. A gate at the very bottom fails even when there is space.
            if (world.method_8587(player, box)
                    && at.field_1351 + up < world.method_31600() - 1
                    && at.field_1351 + up > world.method_31607()) {
                return new class_243(at.field_1352, at.field_1351 + up, at.field_1350);
            }
        }
        return null;
    }

    private static void go(class_3222 player, class_3218 dest, class_243 to, float yaw) {
        class_3218 from = player.method_51469();
        class_243 here = player.method_19538();
        int theme = CthulhuAbilities.theme(player);
        // Out: the departure effect.
        CthNet.broadcast(from, here, player,
                new CthNet.Fx(7, 0, player.method_5628(),
                        0, here.field_1352, here.field_1351, here.field_1350, 1.2f, 44,
                        player.method_6051().method_43054(), theme, null));
        // The departure effect and sound are sent in the old world at the old position. That is
        // why from and here are captured before the teleport.
        from.method_43128(null, here.field_1352, here.field_1351, here.field_1350,
                class_3417.field_14879, class_3419.field_15248, 1.2f, 0.5f);
        player.method_14251(dest, to.field_1352, to.field_1351, to.field_1350,
                yaw, player.method_36455());
        // Zeroed right after the teleport so falling or momentum from before the jump does not
        // carry across.
        player.field_6017 = 0;
        player.method_18799(class_243.field_1353);
        // Five seconds of arrival effects.
        player.method_6092(new class_1293(class_1294.field_5923, 100, 0, true, false, true));
        player.method_6092(new class_1293(class_1294.field_5906, 100, 0, true, false, true));
        // In: the arrival burst answers it on the far side.
        CthNet.broadcast(dest, to, player,
                new CthNet.Fx(7, 1, player.method_5628(),
                        0, to.field_1352, to.field_1351, to.field_1350, 1.2f, 44,
                        player.method_6051().method_43054(), theme, null));
        dest.method_43128(null, to.field_1352, to.field_1351, to.field_1350,
                class_3417.field_14700, class_3419.field_15248, 1.2f, 0.8f);
        // The true flag sends the line to the action bar, the same form CthGlide uses for its
        // status lines.
        player.method_7353(class_2561.method_43470("THE TIDE CARRIES YOU"), true);
        travels++;
    }
}
