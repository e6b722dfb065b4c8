/*
 * Resizes an entity through the optional Pehkui mod, using reflection only. init registers a scale
 * type ranging from 1.0 to 1.2 and a modifier tied to it, and does this once. apply attaches that
 * modifier to the entity's WIDTH, HEIGHT and REACH scale data, then sets the type's own scale to
 * 1.2 or back to 1.0. If setup fails, the class does nothing.
 */
package dev.prince.grimwake.blacksmith;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2960;

final class BlacksmithScale {
	private static Object type;
	private static Object modifier;
	private static boolean tried;
	private static final List<Object> targets = new ArrayList<>();

	// Invokes the first public method with this name whose parameters accept the arguments.
	private static Object call(Object receiver, String name, Object... args) throws ReflectiveOperationException {
		Class<?> cls = receiver instanceof Class<?> klass ? klass : receiver.getClass();
		// Matching is by name and arity; each argument must be an instance of the parameter type,
		// or a Number for a primitive parameter, because isInstance is false for every primitive
		// class.
		for (Method method : cls.getMethods()) if (method.getName().equals(name)
				&& method.getParameterCount() == args.length) {
			boolean fit = true;
			for (int i = 0; i < args.length; i++) if (!method.getParameterTypes()[i].isInstance(args[i])
					&& !(method.getParameterTypes()[i].isPrimitive() && args[i] instanceof Number)) fit = false;
			// A Class receiver means a static call, so null is passed as the target object.
			if (fit) return method.invoke(receiver instanceof Class ? null : receiver, args);
		}
		throw new NoSuchMethodException(name);
	}

	private static void init() {
		// tried is set before any work, so a failed setup is not retried on every apply.
		if (tried) return; tried = true;
		if (!FabricLoader.getInstance().isModLoaded("pehkui")) return;
		try {
			Class<?> registry = Class.forName("virtuoel.pehkui.api.ScaleRegistries");
			Class<?> builder = Class.forName("virtuoel.pehkui.api.ScaleType$Builder");
			Object[] ref = new Object[1];
			// The modifier is built before the type exists, so its supplier reads the array slot
			// that is filled once build returns.
			Supplier<Object> supplier = () -> ref[0];
			modifier = Class.forName("virtuoel.pehkui.api.TypedScaleModifier")
					.getConstructor(Supplier.class, float.class).newInstance(supplier, 1025.0F);
			Object typeBuilder = call(builder, "create");
			call(typeBuilder, "defaultMinPositiveScale", 1.0F);
			call(typeBuilder, "defaultMaxPositiveScale", 1.2F);
			call(typeBuilder, "defaultTickDelay", 0);
			call(typeBuilder, "addDependentModifier", modifier);
			ref[0] = type = call(typeBuilder, "build");
			class_2960 id = new class_2960("grimwake_reborn", "village_blacksmith_size");
			call(registry, "register", registry.getField("SCALE_TYPES").get(null), id, type);
			call(registry, "register", registry.getField("SCALE_MODIFIERS").get(null), id, modifier);
			Class<?> types = Class.forName("virtuoel.pehkui.api.ScaleTypes");
			for (String name : List.of("WIDTH", "HEIGHT", "REACH")) targets.add(types.getField(name).get(null));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			// Clearing all three makes apply return early at its type check.
			modifier = null; type = null; targets.clear();
		}
	}

	static void apply(class_1297 entity, boolean enabled) {
		init();
		if (type == null) return;
		try {
			for (Object target : targets) {
				Object data = call(target, "getScaleData", entity);
				@SuppressWarnings("unchecked")
				Set<Object> modifiers = (Set<Object>) call(data, "getBaseValueModifiers");
				// Set.add and remove report whether membership changed, so onUpdate runs only on a
				// real change, and repeating the same flag does nothing here.
				boolean changed = enabled ? modifiers.add(modifier) : modifiers.remove(modifier);
				if (changed) call(data, "onUpdate");
			}
			Object own = call(type, "getScaleData", entity);
			float expected = enabled ? 1.2F : 1.0F;
			// Compares exactly and writes only on a mismatch, so a repeated call leaves an already
			// correct scale alone.
			if (((Number) call(own, "getBaseScale")).floatValue() != expected) call(own, "setScale", expected);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
		}
	}
}
