package dev.prince.grimwake.cthulhu.companion;

import dev.prince.grimwake.abyssbalance.AbyssEconomy;
import dev.prince.grimwake.cthulhu.CthulhuBrine;
import dev.prince.grimwake.cthulhu.abilities.CthGlide;
import dev.prince.grimwake.cthulhu.abilities.PatronCooldowns;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1685;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Contextual multipliers on top of {@link PatronProgress}: immersion, kills and siphoning each
 * feed one of the patron's needs, and the more needs met inside the window, the larger the
 * Abyss gains.
 */
public final class PatronTribute implements ModInitializer {
    /**
     * At 20 ticks a second this is 90 seconds.
     */
    static final int WINDOW = 1800; // ticks a met need stays fed
    /** the three needs: 0 immersion, 1 kill, 2 siphon. Last-met timestamps (server ticks). */
    private static final Map<UUID, long[]> NEED = new HashMap<>();
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** Water weapons are recognised by item id: livyatan, leviathan or trident. */
    static boolean waterWeapon(class_1799 s) {
        String id = class_7923.field_41178.method_10221(s.method_7909()).method_12832();
        return id.contains("livyatan") || id.contains("leviathan") || id.contains("trident");
    }

    /** Marks our own bonus damage so the allow_damage hook does not recurse on it. */
    private static final ThreadLocal<Boolean> BONUS = ThreadLocal.withInitial(() -> false);

    /** Met needs inside the window (0..3). */
    static int pleased(UUID id, long now) {
        long[] a = NEED.get(id);
        if (a == null) return 0;
        int n = 0;
        // A zero timestamp means never met. Met at 300 and checked at 2000 is 1700 ticks, which is
        // still inside.
        for (long x : a) if (x > 0 && now - x <= WINDOW) n++;
        return n;
    }

    /** Abyss-gain multiplier from how many needs are met. */
    static float mult(UUID id, long now) {
        int n = pleased(id, now);
        // One need gives no bonus, two give 1.25, and three give 1.5.
        return n >= 3 ? 1.5f : n == 2 ? 1.25f : 1.0f;
    }

    private static void met(class_3222 p, int which, long now) {
        long[] a = NEED.computeIfAbsent(p.method_5667(), k -> new long[3]);
        a[which] = now;
        int n = pleased(p.method_5667(), now);
        // TOLD holds the highest level already announced, so each rise is told once. On odd server
        // ticks the message is skipped and TOLD stays unchanged, so a later even-tick beat can
        // still tell it.
        if (n >= 2 && TOLD.getOrDefault(p.method_5667(), 0) < n && p.method_5682().method_3780() % 2 == 0) {
            TOLD.put(p.method_5667(), n);
            p.method_7353(class_2561.method_43470("THE PATRON IS PLEASED (" + n + "/3): your Abyss gains grow "
                    + (n >= 3 ? "50" : "25") + "%"), true);
        }
        if (n < 2) TOLD.remove(p.method_5667()); // ladder resets below 2 - a renewal re-TELLS
    }

    /** SIPHON beat: defaults to 6 Abyss and +1 hp. */
    public static void siphon(class_3222 p, class_1309 from) { siphon(p, from, 6.0f, 1.0f); }
    public static void siphon(class_3222 p, class_1309 from, float abyss, float heal) {
        long t = p.method_5682().method_3780();
        met(p, 2, t);
        // met runs first, so this siphon already counts toward the multiplier it gets.
        AbyssEconomy.gain(p, abyss * mult(p.method_5667(), t));
        p.method_6025(heal);
    }

    /** Registers the immersion beat, the water-weapon bonus hit and the kill offering. */
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            int now = server.method_3780();
            if (now % 20 != 0) return; // once a second
            // A failing auto-glide must not stop the immersion loop for all players.
            try { CthGlide.auto(server); } catch (RuntimeException | LinkageError ignored) { }
            for (class_3222 p : server.method_3760().method_14571()) {
                if (!p.method_5805() || p.method_7325() || !EyeCompanionServer.eldritch(p)) continue;
                // falls back to plain water contact when the brine check fails
                boolean wet; try { wet = CthulhuBrine.wet(p); }
                catch (RuntimeException | LinkageError e) { wet = p.method_5799(); }
                if (wet) {
                    met(p, 0, now);
                    // Five Abyss per wet second, 7.5 with all three needs met.
                    AbyssEconomy.gain(p, 5f * mult(p.method_5667(), now));
                }
            }
        });

        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // The bonus hit below re-enters this hook. BONUS stops it from adding a bonus to its
            // own bonus.
            if (BONUS.get() || amount <= 0 || entity instanceof class_1657) return true;
            class_1297 attacker = source.method_5529();
            if (!(attacker instanceof class_3222 p)) return true;
            // direct melee with a water weapon, or a thrown trident, deals 15% extra
            boolean thrown = source.method_5526() instanceof class_1685;
            // Melee means the direct source is the player. Other projectiles stop here.
            if (!thrown && source.method_5526() != p) return true;
            // Grouped as (!thrown && !waterWeapon) || !eldritch, so a thrown class_1685 qualifies
            // without a water weapon in hand.
            if (!thrown && !waterWeapon(p.method_6047()) || !EyeCompanionServer.eldritch(p)) return true;
            BONUS.set(true);
            int saved = entity.field_6008;
            try {
                // A separate extra hit of 15% of the amount, so 10 adds 1.5. The original damage
                // still lands whole because the hook returns true and the hurt cooldown the bonus
                // hit set is put back to what the original hit found.
                entity.method_5643(p.method_48923().method_48815(p, p), amount * 0.15f);
            } finally {
                entity.field_6008 = saved;
                BONUS.set(false);
            }
            return true;
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_1657) return;
            class_1297 attacker = source.method_5529();
            if (!(attacker instanceof class_3222 p) || !EyeCompanionServer.eldritch(p)) return;
            long now = p.method_5682().method_3780();
            met(p, 1, now);
            class_7923.field_41178.method_10221(p.method_6047().method_7909()).method_12832();
            // The same condition makes the kill tidal and shaves the cooldowns.
            boolean leviathan = waterWeapon(p.method_6047()) || source.method_5526() instanceof class_1685;
            // a kill in water, in rain, or with a water weapon counts as a tidal offering
            boolean water = p.method_5799() || entity.method_5799()
                    || p.method_37908().method_8520(p.method_24515());
            // Each kill is exactly one offering, whatever was killed.
            PatronProgress.offer(p, 1, leviathan || water);
            if (leviathan) {
                // water-weapon kills shave 5% off the patron cooldowns
                PatronCooldowns.shavePercent(p, 5);
            }
            // Reward is 8 plus 0.8 per point of method_6063, capped at 40. A value of 20 gives 24,
            // and 40 or more gives 40.
            double reward = Math.min(40.0, 8.0 + 0.8 * entity.method_6063());
            AbyssEconomy.gain(p, reward * mult(p.method_5667(), now));
        });
    }
}
