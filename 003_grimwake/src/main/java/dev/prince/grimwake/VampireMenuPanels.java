/*
 * Registers a single-stack item as grimwake_reborn:vampire_menu_panel and an operator command
 * whose pick and eye branches call VampireMenuPick, and starts VampireGeoFx. The static inside and
 * area helpers measure panel shapes described by NBT tags with a shape, r, w and h.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1792;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class VampireMenuPanels {
    public static final class_1792 PANEL = new class_1792(new class_1792.class_1793().method_7889(1));
    private static boolean initialized;

    private VampireMenuPanels() {
    }

    public static void init() {
        // Guards the registry call, which must run only once.
        if (initialized) {
            return;
        }
        initialized = true;
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "vampire_menu_panel"), PANEL);
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_vampire_menu").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("pick")
                                .executes(ctx -> VampireMenuPick.pick(ctx.getSource())))
                        .then(class_2170.method_9247("eye")
                                .executes(ctx -> VampireMenuPick.eye(ctx.getSource())))));
        VampireGeoFx.init();
    }

    /**
     * x and y are measured from the panel's centre. A "circle" shape tests radius r; any other
     * shape is a w-by-h rectangle with 0.0001 of slack. With w = 2, x = 1.00005 still counts as
     * inside despite float rounding.
     */
    public static boolean inside(class_2487 tag, double x, double y) {
        if ("circle".equals(tag.method_10558("shape"))) {
            double r = tag.method_10583("r");
            return x * x + y * y <= r * r;
        }
        return Math.abs(x) <= tag.method_10583("w") / 2.0F + 0.0001
                && Math.abs(y) <= tag.method_10583("h") / 2.0F + 0.0001;
    }

    /**
     * Uses the same shape rule: πr² for circles, so r = 1 gives about 3.14, and w·h otherwise.
     */
    public static double area(class_2487 tag) {
        if ("circle".equals(tag.method_10558("shape"))) {
            double r = tag.method_10583("r");
            return Math.PI * r * r;
        }
        return tag.method_10583("w") * tag.method_10583("h");
    }
}
