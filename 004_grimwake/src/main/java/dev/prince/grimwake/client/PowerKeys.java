/*
 * Registers eight unbound key bindings for extra ability slots, only when apoli is loaded and
 * extrakeybinds is not. Each key is then passed to ApoliClient.registerPowerKeybinding, which is
 * looked up by reflection.
 */
package dev.prince.grimwake.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.slf4j.LoggerFactory;

/**
 * Registers keys for Apoli's extra ability slots when ExtraKeybinds is not installed.
 *
 * <p>The keys start unbound and are handed to Apoli's client through reflection.
 */
public final class PowerKeys {

	static final List<String> EXTRA = List.of(
			"ternary", "quaternary", "quinary", "senary",
			"septenary", "octonary", "nonary", "denary");
	/**
	 * Holds only the keys that Apoli accepted, in EXTRA order.
	 */
	static final List<class_304> KEYS = new ArrayList<>();

	static void init() {
		FabricLoader loader = FabricLoader.getInstance();
		if (!loader.isModLoaded("apoli") || loader.isModLoaded("extrakeybinds")) {
			return;
		}
		Method register;
		try {
			// If the method can't be found, no keys are registered at all.
			register = Class.forName("io.github.apace100.apoli.ApoliClient")
					.getMethod("registerPowerKeybinding", String.class, class_304.class);
		} catch (ReflectiveOperationException | LinkageError e) {
			LoggerFactory.getLogger("Grimwake").warn(
					"Apoli changed, extra ability keys are off", e);
			return;
		}
		for (String name : EXTRA) {
			class_304 key = KeyBindingHelper.registerKeyBinding(new class_304(
					"key.origins." + name + "_active", class_3675.class_307.field_1668, -1, "category.origins"));
			try {
				register.invoke(null, key.method_1431(), key);
				// A key whose hook failed stays registered with the game but is left out of KEYS.
				KEYS.add(key);
			} catch (ReflectiveOperationException | RuntimeException e) {
				LoggerFactory.getLogger("Grimwake").warn(
						"Couldn't hook " + name + " ability key", e);
			}
		}
	}
}
