/*
 * Tracks a per-player abyss pool, kept as a whole part plus a fractional remainder and capped at
 * 800. Spending uses the pool first and pays any shortfall with health at 10 abyss per point. It
 * refuses when that would leave the player under 1 health. Gaining, spending and draining each
 * rewrite both parts, mark the store dirty and call FractureCombat.feedback before and after.
 * While the pool is below 640, part of any overheal is turned into abyss and some food is refused.
 */
package dev.prince.grimwake.abyssbalance;

import dev.prince.grimwake.cthulhu.CthulhuBrine;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuStore;
import dev.prince.grimwake.cthulhu.abilities.FractureCombat;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3489;

public final class AbyssEconomy {
    public static final int MAX = 800;
    public static final int THRESHOLD = 640;
    public static final double ABYSS_PER_HP = 10.0D;

    public static CthulhuStore.P data(class_3222 player) {
        return CthulhuStore.get(player.method_5682()).p(player);
    }

    public static boolean low(class_3222 player) {
        if (player.method_5682() == null || !CthulhuOrigin.holds(player)) return false;
        CthulhuStore.P data = data(player);
        // This is false without a server or when CthulhuOrigin.holds fails, so players who aren't
        // holders are never restricted.
        return data.abyss + data.abyssFrac < THRESHOLD;
    }

    public static int available(class_3222 player) {
        CthulhuStore.P data = data(player);
        // Health above 1 counts at 10 abyss per point, so 15.0 abyss with 6 health gives 15 + 50 =
        // 65.
        double hp = Math.max(0.0F, player.method_6032() - 1.0F) * ABYSS_PER_HP;
        return (int) Math.floor(data.abyss + data.abyssFrac + hp);
    }

    public static boolean spend(class_3222 player, int amount) {
        if (amount <= 0) return true;
        FractureCombat.feedback(player);
        CthulhuStore.P data = data(player);
        double holding = data.abyss + data.abyssFrac;
        // For 50 with 30.5 held, 19.5 is missing, which costs 1.95 health. At 2.5 health that
        // leaves 0.55, so the call returns false and leaves the pool untouched.
        double needed = Math.max(0.0D, amount - holding);
        double hp = needed / ABYSS_PER_HP;
        if (player.method_6032() - hp < 1.0F) return false;
        double next = Math.max(0.0D, holding - amount);
        // next is never negative, so the cast works like floor and abyssFrac stays in [0, 1).
        data.abyss = (int) next;
        data.abyssFrac = next - data.abyss;
        if (hp > 0.0D) player.method_6033((float) (player.method_6032() - hp));
        CthulhuStore.get(player.method_5682()).method_80();
        CthulhuOrigin.sendState(player);
        FractureCombat.feedback(player);
        if (hp > 0.0D) FractureCombat.paid(player, hp);
        return true;
    }

    public static void gain(class_3222 player, double rawAbyss) {
        // NaN, infinite, zero and negative gains are dropped before any feedback or save.
        if (!Double.isFinite(rawAbyss) || rawAbyss <= 0.0D) return;
        FractureCombat.feedback(player);
        CthulhuStore.P data = data(player);
        // Anything above MAX is lost, so 790 + 25 stores 800.0.
        double next = Math.min(MAX, data.abyss + data.abyssFrac + rawAbyss);
        data.abyss = (int) Math.floor(next);
        data.abyssFrac = next - data.abyss;
        CthulhuStore.get(player.method_5682()).method_80();
        CthulhuOrigin.sendState(player);
        FractureCombat.feedback(player);
    }

    public static float splitHealth(Object entity, float amount) {
        if (!(entity instanceof class_3222 player)) return amount;
        // Only a new health above the current one that arrives while the pool is low gets split.
        // Dead players and non-finite values pass through.
        if (!Float.isFinite(amount) || player.method_6032() <= 0.0F || amount <= player.method_6032()) return amount;
        if (!low(player)) return amount;
        // Half the excess becomes abyss. Going from 10 to 16 health gives 30 abyss and returns 13.
        float absorbedHp = (amount - player.method_6032()) * 0.5F;
        gain(player, absorbedHp * ABYSS_PER_HP);
        return player.method_6032() + absorbedHp;
    }

    public static boolean allowed(class_3222 player, class_1799 stack) {
        // Allowed unless low and the item has food data. Food is still allowed when its food
        // component passes method_19232 or the stack carries the class_3489.field_15527 tag.
        return !low(player) || !stack.method_7909().method_19263() || (stack.method_7909().method_19264() != null
                && (stack.method_7909().method_19264().method_19232() || stack.method_31573(class_3489.field_15527)));
    }

    public static void brineTick(class_3222 player, long time) {
        if (player.method_7325() || !player.method_5805() || CthulhuBrine.wet(player)) return;
        FractureCombat.feedback(player);
        CthulhuStore.P data = data(player);
        // Each call outside brine takes 0.25 and stops at 0, so 0.1 becomes 0.
        double drained = Math.max(0.0D, data.abyss + data.abyssFrac - 0.25D);
        data.abyss = (int) drained;
        data.abyssFrac = drained - data.abyss;
        CthulhuStore.get(player.method_5682()).method_80();
        FractureCombat.feedback(player);
    }
}
