/*
 * Uses reflection into the origin registry to decide whether a player's non-primary origin layers
 * carry an entity-group power naming undead, and turns iron golems against players that
 * UndeadRelations treats as undead. On each call, tickGolems first prunes GOLEM_TARGETS. It drops
 * pairings whose golem has been collected, and those whose player is in the same world but no
 * longer undead. When world time is a multiple of 20, it then aims untargeted golems near undead
 * players at them and records each pairing. The map is static and shared by every world that calls
 * in.
 */
package dev.prince.grimwake.undead;

import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.OriginsCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class UndeadBloodlines {
	/**
	 * Keyed by golem UUID. The golem is held through a WeakReference, so this map alone does not
	 * keep a removed entity reachable.
	 */
	private static final Map<UUID, TrackedTarget> GOLEM_TARGETS = new HashMap<>();

	private UndeadBloodlines() {
	}

	public static boolean hasUndeadBloodline(class_1657 player) {
		if (!(player instanceof class_3222 serverPlayer)) {
			return false;
		}
		// Primary layers are skipped, so only an origin on a secondary layer can grant the
		// bloodline.
		for (Grimwake.LayerInfo info : OriginsCompat.layers(serverPlayer)) {
			if (info.primary()) {
				continue;
			}
			try {
				Class<?> registryClass = Class.forName("io.github.apace100.origins.origin.OriginRegistry");
				Object origin = null;
				// The get method is picked by name and by whether its single parameter accepts a
				// class_2960, not by a fixed signature.
				for (Method method : registryClass.getMethods()) {
					if (method.getName().equals("get") && method.getParameterCount() == 1
							&& method.getParameterTypes()[0].isInstance(new class_2960(info.id()))) {
						origin = method.invoke(null, new class_2960(info.id()));
						break;
					}
				}
				if (origin == null) {
					continue;
				}
				Object types = origin.getClass().getMethod("getPowerTypes").invoke(origin);
				if (!(types instanceof Iterable<?> powers)) {
					continue;
				}
				for (Object type : powers) {
					Object power = invokeNoArgs(type, "getPower");
					// Matching is loose: any power whose class simple name contains entitygroup,
					// and whose getGroup value prints with undead in it, counts.
					if (power == null || !power.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("entitygroup")) {
						continue;
					}
					Object group = invokeNoArgs(power, "getGroup");
					if (group != null && group.toString().toLowerCase(Locale.ROOT).contains("undead")) {
						return true;
					}
				}
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// Reflection failures count as no undead bloodline.
			}
		}
		return false;
	}

	/**
	 * Returns the result of the first public no-argument method with this name, or null when the
	 * target is null or has no such method.
	 */
	private static Object invokeNoArgs(Object target, String name) throws ReflectiveOperationException {
		if (target == null) {
			return null;
		}
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 0) {
				return method.invoke(target);
			}
		}
		return null;
	}

	public static void tickGolems(class_3218 world) {
		// A pairing is kept when its golem is in another world, or when its player is absent from
		// this world, so that case is settled later or by another world's call.
		GOLEM_TARGETS.entrySet().removeIf(entry -> {
			class_1308 mob = entry.getValue().golem().get();
			if (mob == null) {
				return true;
			}
			if (mob.method_37908() == world) {
				class_1297 player = world.method_18456().stream()
						.filter(candidate -> candidate.method_5667().equals(entry.getValue().player()))
						.findFirst().orElse(null);
				if (player instanceof class_1657 selected && !UndeadRelations.undead(selected)) {
					// The target is cleared only if the golem still targets that player, so a
					// target it has picked since is left alone.
					if (mob.method_5968() == player) {
						mob.method_5980(null);
					}
					return true;
				}
			}
			return false;
		});
		// The golem scan runs only when world time is a multiple of 20, while the pruning above
		// runs on every call.
		if (world.method_8510() % 20L != 0L) {
			return;
		}
		for (class_3222 player : world.method_18456()) {
			if (!UndeadRelations.undead(player)) {
				continue;
			}
			// Only golems with no current target are taken, and put replaces any older pairing for
			// the same golem.
			List<class_1308> golems = world.method_8390(class_1308.class, player.method_5829().method_1014(32.0D),
					mob -> isGolem(mob) && mob.method_5968() == null);
			for (class_1308 golem : golems) {
				golem.method_5980(player);
				GOLEM_TARGETS.put(golem.method_5667(), new TrackedTarget(new WeakReference<>(golem), player.method_5667()));
			}
		}
	}

	private static boolean isGolem(class_1309 entity) {
		return entity instanceof class_1308 && class_7923.field_41177.method_10221(entity.method_5864()).toString()
				.equals("minecraft:iron_golem");
	}

	private record TrackedTarget(WeakReference<class_1308> golem, UUID player) {}
}
