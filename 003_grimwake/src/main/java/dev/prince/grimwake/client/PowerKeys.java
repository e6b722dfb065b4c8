package dev.prince.grimwake.client;

import dev.prince.grimwake.mixin.PowerKeyCategoryAccessor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.slf4j.LoggerFactory;

/**
 * Extra ability keys, from the third to the tenth, for Apoli powers. They are registered here or
 * borrowed from extrakeybinds.
 */
public final class PowerKeys {
    /** Id suffixes for the extra ability slots, third through tenth. */
    static final List<String> EXTRA = List.of("ternary", "quaternary", "quinary", "senary",
            "septenary", "octonary", "nonary", "denary");

    /** The extra ability keys, whether registered here or borrowed. */
    static final List<class_304> KEYS = new ArrayList<>();

    static void init() {
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.isModLoaded("apoli")) {
            // Without Apoli nothing is registered and KEYS stays empty.
            return; // the powers do not exist to be bound
        }
        if (loader.isModLoaded("extrakeybinds")) {
            // With extrakeybinds present the keys are borrowed, not registered here:
            // regroup them once the client has started.
            ClientLifecycleEvents.CLIENT_STARTED.register((client) -> groupBorrowedKeys(client.field_1690.field_1839));
            return;
        }
        // Apoli's hook is reached reflectively; a missing one only costs the extra keys.
        java.lang.reflect.Method register;
        try {
            register = Class.forName("io.github.apace100.apoli.ApoliClient")
                    .getMethod("registerPowerKeybinding", String.class, class_304.class);
        } catch (ReflectiveOperationException | LinkageError caught) {
            // A missing or changed hook registers none of the extra keys.
            LoggerFactory.getLogger("Grimwake").warn("Apoli changed, extra ability keys are off", caught);
            return;
        }
        for (String suffix : EXTRA) {
            // Ids run from "key.origins.ternary_active" to "key.origins.denary_active", the same
            // ids groupBorrowedKeys matches. Each key starts unbound.
            class_304 key = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.origins." + suffix + "_active", class_3675.class_307.field_1668,
                    -1, "category.grimwake_reborn"));
            try {
                // The binding is already registered when the hook runs. If the hook throws, the
                // key still exists but is left out of KEYS.
                register.invoke(null, key.method_1431(), key);
                KEYS.add(key);
            } catch (ReflectiveOperationException | RuntimeException caught) {
                LoggerFactory.getLogger("Grimwake").warn("Couldn't hook " + suffix + " ability key", caught);
            }
        }
    }

    /** Moves the borrowed ability keys into Grimwake's own category and tracks them. */
    public static void groupBorrowedKeys(class_304[] binds) {
        for (class_304 key : binds) {
            String translationKey = key.method_1431();
            boolean borrowed = false;
            for (String suffix : EXTRA) {
                if (translationKey.equals("key.origins." + suffix + "_active")) {
                    borrowed = true;
                    break;
                }
            }
            if (!borrowed) continue;
            ((PowerKeyCategoryAccessor) key).grimwakeCategory("category.grimwake_reborn");
            // Keeps KEYS free of duplicates if regrouping runs again.
            if (!KEYS.contains(key)) {
                KEYS.add(key);
            }
        }
    }
}
