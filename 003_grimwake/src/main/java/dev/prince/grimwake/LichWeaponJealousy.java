/*
 * Damages weapons other than Her Darkness held in the main hand by an eligible Lich player. swing
 * is the entry point and allows one roll per player per server tick. tear checks eligibility, the
 * li.wins score, the weapon and the roll, then removes a tenth of maximum durability or breaks the
 * item, and sends a message at most once every 200 ticks. The two per-player maps are cleared on
 * disconnect and server stop once init has registered those handlers.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/** Tears durability from weapons other than Her Darkness wielded by an eligible Lich. */
public final class LichWeaponJealousy {
    /**
     * Maps a player UUID to the server tick of the last swing that reached a roll.
     */
    private static final Map<UUID, Integer> SWING_TICK = new HashMap<>();
    /**
     * Maps a player UUID to the first tick at which another message may be sent.
     */
    private static final Map<UUID, Integer> MESSAGE_AFTER = new HashMap<>();

    /* Items flagged with the HerDarkness NBT boolean. */
    public static boolean darkness(class_1799 stack) {
        return stack.method_7985() && stack.method_7969().method_10577("HerDarkness");
    }

    public static boolean vulnerableWeapon(class_1799 stack) {
        // Qualifies a damageable stack that is not a class_1819 and is either one of three listed
        // item classes or has main-hand modifiers for attribute class_5134.field_23721.
        return !stack.method_7960() && !darkness(stack) && !(stack.method_7909() instanceof class_1819)
            && stack.method_7963()
            && (stack.method_7909() instanceof class_1753 || stack.method_7909() instanceof class_1764
                || stack.method_7909() instanceof class_1835
                || !stack.method_7926(class_1304.field_6173)
                    .get(class_5134.field_23721).isEmpty());
    }

    /* Ten percent of the maximum durability, rounded up and at least one. */
    public static int tearAmount(int maximumDurability) {
        // Examples: 59 gives ceil(5.9) = 6, 5 gives ceil(0.5) = 1, and 0 or less gives 0.
        return maximumDurability > 0 ? Math.max(1, (int) Math.ceil(maximumDurability * 0.10D)) : 0;
    }

    public static boolean tear(class_3222 player, float roll) {
        var stack = player.method_6047();
        if (!LichBookmarks.eligible(player)
            || LichArts.score(player.method_7327(), player, "li.wins") < 1
            || !vulnerableWeapon(stack) || roll >= 0.2F || roll < 0) return false;
        // The name is copied first because the stack may be emptied below.
        var name = stack.method_7964().method_27661();
        int damaged = stack.method_7919() + tearAmount(stack.method_7936());
        // Once the new damage reaches the maximum, the item breaks: max 250, damage 230 and a tear
        // of 25 give 255, so one item is taken and a break is signalled for the main hand.
        if (damaged >= stack.method_7936()) {
            stack.method_7934(1);
            player.method_20236(class_1268.field_5808);
        } else stack.method_7974(damaged);
        int now = player.method_5682().method_3780();
        // The MIN_VALUE default means the first tear always sends a message; later tears within
        // 200 ticks stay silent but still deal damage.
        if (now >= MESSAGE_AFTER.getOrDefault(player.method_5667(), Integer.MIN_VALUE)) {
            MESSAGE_AFTER.put(player.method_5667(), now + 200);
            player.method_7353(class_2561.method_43470("Her Darkness resents your betrayal. She tears 10% durability from ")
                .method_10852(name).method_27693("."), false);
        }
        return true;
    }

    /* At most once per server tick. */
    public static void swing(class_3222 player) {
        if (!LichBookmarks.eligible(player) || !vulnerableWeapon(player.method_6047())) return;
        int now = player.method_5682().method_3780();
        // A second call in the same tick returns before rolling.
        if (SWING_TICK.getOrDefault(player.method_5667(), Integer.MIN_VALUE) == now) return;
        SWING_TICK.put(player.method_5667(), now);
        /* A random roll below 0.2 tears. */
        tear(player, player.method_6051().method_43057());
    }

    public static void init() {
        // Without these handlers, both maps keep entries for players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SWING_TICK.remove(handler.field_14140.method_5667());
            MESSAGE_AFTER.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SWING_TICK.clear();
            MESSAGE_AFTER.clear();
        });
    }

    private LichWeaponJealousy() {}
}
