package dev.prince.grimwake.cthulhu;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Cold immunity for active pact bearers: freeze damage types are blocked,
 * freezing effects from other mods are refused and stripped, frozen ticks are
 * cleared, and a Thermoo frost-resistance modifier is kept while active.
 */
public final class CthulhuCold {
    private CthulhuCold() {}

    /** Freezing effects refused and removed while active. */
    public static final Set<String> FREEZE_EFFECTS =
            Set.of("aquamirae:crystallization", "wizards:frozen", "more_rpg_classes:frozen_solid",
                    "simplyswords:freeze", "mythicupgrades:freeze",
                    "minecells:frozen", "mcda:freezing", "soulsweapons:freezing");

    /** Damage types blocked while active, matched by registry id. */
    public static final Set<String> IMMUNE_DAMAGE =
            Set.of("minecraft:freeze", "aquamirae:crystallization");

    /** Our Thermoo frost-resistance modifier id. */
    static final UUID THERMOO = UUID.fromString("c7a11d00-0000-4000-8000-0000000c01d1");

    private static long refused, blocked;
    public static long refusedForTests() { return refused; }
    public static long blockedForTests() { return blocked; }

    public static void init() {
        // Block listed damage types for active players, matched by damage type id.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> {
            // Non-players, zero or negative amounts and inactive players pass untouched. Only
            // blocked hits are counted.
            if (!(e instanceof class_3222 p) || amount <= 0.0f || !CthulhuOrigin.active(p)) return true;
            String id = typeId(p, src);
            if (id != null && IMMUNE_DAMAGE.contains(id)) { blocked++; return false; }
            return true;
        });
    }

    /** Registry id of the damage source's type, or null. */
    private static String typeId(class_3222 p, class_1282 src) {
        // When the registry has no key for the source's type, the id is null and the damage is
        // allowed.
        class_2960 key = p.method_37908().method_30349()
                .method_30530(class_7924.field_42534)
                .method_10221(src.method_48792());
        return key == null ? null : key.toString();
    }

    /**
     * This covers every active player, with no check on the source.
     */
    public static boolean immune(class_1309 e) {
        return e instanceof class_3222 p && CthulhuOrigin.active(p);
    }

    /** True when an active player refuses this freezing effect. */
    public static boolean refuses(class_1309 e, class_1293 effect) {
        if (!(e instanceof class_3222 p) || effect == null) return false;
        class_2960 id = class_7923.field_41174.method_10221(effect.method_5579());
        // The counter only grows on a refusal, which needs a listed effect and an active player.
        if (id != null && FREEZE_EFFECTS.contains(id.toString()) && CthulhuOrigin.active(p)) {
            refused++;
            return true;
        }
        return false;
    }

    /** While on: clear frozen ticks and strip freezing effects. The Thermoo
     *  modifier is set to 1.0 while on and 0.0 otherwise. */
    static void tick(class_3222 p, boolean on) {
        if (on) {
            if (p.method_32312() > 0) p.method_32317(0); // clear frozen ticks
            for (class_1293 inst : p.method_6026().toArray(new class_1293[0])) { // copy: removal changes the collection
                class_2960 id = class_7923.field_41174.method_10221(inst.method_5579());
                if (id != null && FREEZE_EFFECTS.contains(id.toString())) p.method_6016(inst.method_5579());
            }
        }
        // This runs whether on or off, so each call sets the value to 1.0 or 0.0 under the same
        // fixed THERMOO id.
        CthulhuAquamirae.modifier(p, new class_2960("thermoo", "generic.frost_resistance"),
                THERMOO, on ? 1.0 : 0.0, class_1322.class_1323.field_6328);
    }

}
