/*
 * Registers the werewolf model entity type (0.8 by 2.8, not summonable, tracked within 4 chunks)
 * with the default attributes from class_1588.method_26918. On the server each copy discards
 * itself on its first tick, so only client-side copies run the normal tick.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1314;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_4048;
import net.minecraft.class_7923;

/** Model entity for the werewolf form; copies on the server discard themselves. */
public final class WerewolfForm extends class_1314 {
    public static final class_2960 ID =
            new class_2960("grimwake_reborn", "werewolf");
    /**
     * null until init runs; anything that reads it must run after init.
     */
    public static class_1299<WerewolfForm> TYPE;

    public WerewolfForm(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
    }

    static void init() {
        TYPE = class_2378.method_10230(class_7923.field_41177, ID,
                FabricEntityTypeBuilder.create(class_1311.field_17715, WerewolfForm::new)
                        .dimensions(class_4048.method_18385(0.80f, 2.80f))
                        .disableSummon().trackRangeChunks(4).build());
        FabricDefaultAttributeRegistry.register(TYPE, class_1588.method_26918());
    }

    @Override public void method_5773() {
        if (!method_37908().field_9236) method_31472(); else super.method_5773();
    }
}
