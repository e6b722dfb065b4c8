package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.HunterRain;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * The mid-air switch: {@code /hunter midair} turns the Hunter's double jump off and back on.
 * <p>
 * Apoli owns the second jump; this keeps a scoreboard mirror and Apoli's resource in step with the
 * saved setting.
 */
public final class HunterMidair {

    /**
     * Only static members; this class is never instantiated.
     */
    private HunterMidair() {}

    /** The Apoli resource that holds the switch (1 = off). */
    public static final class_2960 RESOURCE = new class_2960("hunter", "double_jump_midair_off");
    /** The scoreboard mirror of the setting (1 = on). */
    public static final String OBJ = "ht.midair";

    /** Menu choice id of the mid-air toggle. */
    public static final int CHOICE = 2471;
    /**
     * Players who toggled during this tick. Their menus are redrawn on the next tick and the set
     * is then cleared. Being a set, it merges repeated toggles.
     */
    static final Set<UUID> REDRAW = new HashSet<>();

    public static String lastForTests = "";

    static void register(com.mojang.brigadier.CommandDispatcher<class_2168> d) {
        d.register(net.minecraft.class_2170.method_9247("hunter")
                // No argument toggles the stored setting.
                .then(net.minecraft.class_2170.method_9247("midair")
                        .executes(c -> set(c.getSource().method_9207(), null))
                        // Explicit forms set it directly.
                        .then(net.minecraft.class_2170.method_9247("on").executes(c -> set(c.getSource().method_9207(), true)))
                        .then(net.minecraft.class_2170.method_9247("off").executes(c -> set(c.getSource().method_9207(), false)))));
    }

    /** Double-jump eligibility: ON unless midairOff is set. */
    public static boolean on(class_3222 p) {
        // Calls hunt, so asking about a player with no record creates one for them.
        return !HunterFixState.get(p.method_5682()).hunt(p.method_5667()).midairOff;
    }

    /** {@code null} toggles the stored setting; true/false set it. */
    public static int set(class_3222 p, Boolean want) {
        HunterFixState st = HunterFixState.get(p.method_5682());
        HunterFixState.Hunt h = st.hunt(p.method_5667());
        // On a toggle, the new "on" value is the old midairOff. Example: midairOff true (off)
        // gives now true, which turns it on.
        boolean now = want == null ? h.midairOff : want;
        h.midairOff = !now; // midairOff == !on
        // Marked dirty before syncing, so the choice is saved even if the mirror or the message
        // step fails.
        st.method_80();
        sync(p, h);
        boolean hunter;
        // If the eligibility check fails, the player is treated as not a Hunter. This only adds
        // the "saved for later" note to the message.
        try { hunter = HunterRain.eligible(p); } catch (RuntimeException | LinkageError e) { hunter = false; }
        p.method_7353(class_2561.method_43470("TRAILBOUND LEAP \u00b7 ")
                        .method_27694(s -> s.method_36139(0xe8bb64).method_10982(true))
                        .method_10852(class_2561.method_43470("mid-air jump " + (now ? "ON" : "OFF"))
                                .method_27694(s -> s.method_36139(now ? 0xb9dc8e : 0xe07a6a).method_10982(true)))
                        .method_10852(class_2561.method_43470(now
                                        ? ". Press Jump again in the air for the second leap."
                                        : ". A Jump in the air does nothing extra now; holding Jump to run along a wall still works.")
                                .method_27694(s -> s.method_36139(0xcabf9e).method_10982(false)))
                        .method_10852(class_2561.method_43470(" /hunter midair " + (now ? "off" : "on"))
                                .method_27694(s -> s.method_36139(0x8f8a7e).method_10982(false)))
                        .method_10852(class_2561.method_43470(hunter ? "" : " (saved for when you are a Hunter)")
                                .method_27694(s -> s.method_36139(0x8f8a7e).method_10982(false))),
                false);
        // A higher pitch for on (1.35) than for off (0.8), at volume 0.5.
        p.method_51469().method_8396(null, p.method_24515(),
                now ? class_3417.field_18056 : class_3417.field_17481,
                class_3419.field_15248, 0.5F, now ? 1.35F : 0.8F);
        REDRAW.add(p.method_5667());
        lastForTests = now ? "on" : "off";
        return 1;
    }

    /** The mirror objective - created on first use. */
    static class_266 objective(class_269 sb) {
        // Reuses the objective if it already exists. Otherwise it is created once as a plain
        // integer score.
        class_266 o = sb.method_1170(OBJ);
        if (o == null) {
            o = sb.method_1168(OBJ, class_274.field_1468,
                    class_2561.method_43470("Hunter mid-air jump"), class_274.class_275.field_1472);
        }
        return o;
    }

    /** Mirror the saved state onto the score (0=off), and set Apoli's resource to match it. */
    static void sync(class_3222 p, HunterFixState.Hunt h) {
        class_269 sb = p.method_7327();
        class_266 o = objective(sb);
        int want = h.midairOff ? 0 : 1;
        class_267 score = sb.method_1180(p.method_5820(), o);
        // Writes the score only when it is missing or different from the wanted value.
        if (!sb.method_1183(p.method_5820(), o) || score.method_1126() != want) score.method_1128(want);
        int res = h.midairOff ? 1 : 0;
        int now = resource(p);
        // -1 means the resource is not there, so nothing is written. -2 (Apoli unreadable) still
        // differs from 0 or 1, so the command runs. That is the command path for that case.
        if (now != -1 && now != res) {
            // Runs silently as the player with permission level 2, so "@s" resolves to them.
            p.method_5682().method_3734().method_44252(p.method_5671().method_9206(2).method_9217(),
                    "resource set @s " + RESOURCE + " " + res);
        }
    }

    /** Re-mirror the saved setting; failures are ignored. */
    public static void sync(class_3222 p) {
        try { sync(p, HunterFixState.get(p.method_5682()).hunt(p.method_5667())); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    // Apoli is read by reflection; the first failure is logged and the resource is then written by command.
    private static java.lang.reflect.Method regContains;
    private static java.lang.reflect.Method regGet;
    private static java.lang.reflect.Method maybeGet, getPower, getValue;
    private static Object key;
    private static boolean apoliBroken;

    /** The resource's current value: {@code -1} when absent, {@code -2} when Apoli can't be read. */
    public static int resource(net.minecraft.class_1297 e) {
        // After one failure Apoli is never probed again during this run.
        if (apoliBroken) return -2;
        try {
            // The reflective lookups are resolved once, on the first call.
            if (regGet == null) {
                Class<?> reg = Class.forName("io.github.apace100.apoli.power.PowerTypeRegistry");
                Class<?> holder = Class.forName("io.github.apace100.apoli.component.PowerHolderComponent");
                regContains = reg.getMethod("contains", class_2960.class);
                regGet = reg.getMethod("get", class_2960.class);
                key = holder.getField("KEY").get(null);
                maybeGet = key.getClass().getMethod("maybeGet", Object.class);
                getPower = holder.getMethod("getPower", Class.forName("io.github.apace100.apoli.power.PowerType"));
                getValue = Class.forName("io.github.apace100.apoli.power.VariableIntPower").getMethod("getValue");
            }
            if (!Boolean.TRUE.equals(regContains.invoke(null, RESOURCE))) return -1;
            Object type = regGet.invoke(null, RESOURCE);
            Object comp = maybeGet.invoke(key, e);
            // maybeGet must return a non-empty Optional. Anything else means the entity has no
            // power holder.
            if (!(comp instanceof java.util.Optional<?> o) || o.isEmpty()) return -1;
            Object power = getPower.invoke(o.get(), type);
            // Only a VariableIntPower has the getValue that was looked up above.
            if (power == null || !getValue.getDeclaringClass().isInstance(power)) return -1;
            return ((Number) getValue.invoke(power)).intValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // The warning is logged only on the first failure.
            if (!apoliBroken) {
                apoliBroken = true;
                HunterFix.LOG.warn("Hunter mid-air switch: Apoli's resource could not be read ({}); it is written by command instead", ex.toString());
            }
            return -2;
        }
    }

    /** Redraws the open menu page after a toggle, and re-syncs Hunters once a second. */
    static void tick(MinecraftServer server) {
        // The rerender runs only for players still online who have the menu open (ht.ui 1) on page
        // -7.
        if (!REDRAW.isEmpty()) {
            for (UUID id : REDRAW) {
                class_3222 p = server.method_3760().method_14602(id);
                if (p != null && HunterProgression.score(p, "ht.ui") == 1 && HunterProgression.score(p, "ht.page") == -7) {
                    server.method_3734().method_44252(p.method_5671().method_9206(2).method_9217(),
                            "function hunter:menu/rerender");
                }
            }
            REDRAW.clear();
        }
        // The re-sync below runs once every 20 ticks.
        if (server.method_3780() % 20 != 0) return;
        HunterFixState st = HunterFixState.get(server);
        for (class_3222 p : server.method_3760().method_14571()) {
            HunterFixState.Hunt h = st.hunts.get(p.method_5667());
            boolean hunter;
            try { hunter = HunterRain.eligible(p); } catch (RuntimeException | LinkageError e) { hunter = false; }
            // Skips players who are not Hunters unless their saved setting is off, so an "off"
            // choice also stays mirrored on them.
            if (!hunter && (h == null || !h.midairOff)) continue;
            // A brand-new Hunter has no state object yet but still needs score+resource seeded on.
            sync(p, h != null ? h : st.hunt(p.method_5667()));
        }
    }

    /** Handles a menu pick of the mid-air toggle: consumes the {@code #picked} flag and toggles. */
    public static void picked(class_2168 src) {
        class_3222 p = src.method_44023();
        // A command source that is not a player does nothing.
        if (p == null) return;
        class_269 sb = p.method_7327();
        class_266 tmp = sb.method_1170("ht.tmp");
        // Acts only when ht.tmp exists and #picked is exactly 1.
        if (tmp == null || !sb.method_1183("#picked", tmp) || sb.method_1180("#picked", tmp).method_1126() != 1) return;
        if (!sb.method_1183("#choice", tmp) || sb.method_1180("#choice", tmp).method_1126() != CHOICE) return;
        // The flag is cleared before toggling, so a second call for the same pick finds 0 and does
        // nothing.
        sb.method_1180("#picked", tmp).method_1128(0);
        set(p, null);
    }
}
