package dev.prince.grimwake;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.slf4j.LoggerFactory;

/**
 * The optional Null Jaw (saintsdragons mod) as the Eldritch companion. The
 * entity type is looked up by id and its abilities are cast through the
 * mod's ability system via reflection, so the mod stays optional.
 */
final class EldritchNulljaw {

	/** The owning creature mod: entity type registry and ability class. */
	static final String MOD = "saintsdragons";
	/**
	 * Every companion gets this tag, plus a second one suffixed with the owner's id string.
	 */
	static final String TAG = "gw.eldritch_companion";

	private EldritchNulljaw() {
	}

	private static final class_2960 TYPE = new class_2960(MOD, "nulljaw");

	private static Method activate;
	private static Object biteType;
	private static Object teleportType;
	private static boolean resolved;
	/**
	 * Once set, broken stays set and available() reports false from then on.
	 */
	private static boolean broken;

	static boolean available() {
		// Requires the mod to be loaded and its entity id to be registered.
		return !broken && FabricLoader.getInstance().isModLoaded(MOD)
				&& class_7923.field_41177.method_10250(TYPE);
	}

	/**
	 * Spawn a Null Jaw: tamed, owned, tagged as ours, and given the empty
	 * loot table. Returns null when it could not be created or spawned.
	 */
	static class_1297 spawn(class_3218 world, class_3222 owner,
			class_243 at, boolean baby, float scale, Consumer<UUID> track) {
		try {
			class_1299<?> type = class_7923.field_41177.method_10223(TYPE);
			class_1297 jaw = type.method_5883(world);
			if (jaw == null) {
				return null;
			}
			jaw.method_5808(at.field_1352, at.field_1351, at.field_1350, owner.method_36454(), 0F);
			jaw.method_5780(TAG);
			jaw.method_5780(TAG + "." + owner.method_5845());
			if (jaw instanceof class_1321 pet) {
				pet.method_6173(true);
				pet.method_6170(owner);
			}
			if (jaw instanceof class_1296 p && baby) {
				// Negative breeding age makes it a baby.
				p.method_5614(-24000);
			}
			if (jaw instanceof class_1308 m) {
				m.method_5971();
			}
			// The entity is written to NBT, given the empty loot table and read back. The UUID is
			// saved first and set again afterwards so the entity keeps its id.
			class_2487 nbt = jaw.method_5647(new class_2487());
			nbt.method_10582("DeathLootTable", "minecraft:empty");
			UUID uuid = jaw.method_5667();
			jaw.method_5651(nbt);
			jaw.method_5826(uuid);
			// The id is reported before the world spawn, so it is tracked even when spawning then
			// fails.
			track.accept(jaw.method_5667());
			if (scale != 1F) {
				scale(jaw, scale);
			}
			if (!world.method_8649(jaw)) {
				return null;
			}
			return jaw;
		} catch (Throwable t) {
			// Any failure here disables the companion from then on.
			broken = true;
			LoggerFactory.getLogger("Grimwake Creature")
					.warn("Null Jaw companion unavailable: " + t);
			return null;
		}
	}

	private static void resolve(class_1297 jaw) {
		// Lookup happens once, on the first entity passed in, even if it failed.
		if (resolved) {
			return;
		}
		resolved = true;
		try {
			for (Method m : jaw.getClass().getMethods()) {
				// Takes the first public one-argument method with this name.
				if (m.getName().equals("tryActivateAbility") && m.getParameterCount() == 1) {
					activate = m;
					break;
				}
			}
			Class<?> abilities = Class.forName("com.leon.saintsdragons.common.registry.ModAbilities");
			biteType = abilities.getField("NULLJAW_BITE").get(null);
			teleportType = abilities.getField("NULLJAW_FORWARD_TELEPORT").get(null);
		} catch (Throwable t) {
			broken = true;
			LoggerFactory.getLogger("Grimwake Creature")
					.warn("Null Jaw abilities not found: " + t);
		}
	}

	/** Cast the Null Jaw Bite on a target (false when the ability is missing). */
	static boolean bite(class_1297 jaw, class_1309 target) {
		resolve(jaw);
		if (activate == null || biteType == null) {
			return false;
		}
		try {
			if (jaw instanceof class_1308 m) {
				m.method_5980(target);
			}
			activate.invoke(jaw, biteType);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Cast the forward teleport (the void blink). */
	static boolean forwardTeleport(class_1297 jaw) {
		resolve(jaw);
		if (activate == null || teleportType == null) {
			return false;
		}
		try {
			activate.invoke(jaw, teleportType);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Where the bite lands: the jaw's mouth, in front of it. */
	static class_243 mouth(class_1297 jaw) {
		double yaw = Math.toRadians(jaw.method_36454());
		// Points 0.6 of the entity width ahead along its yaw and 0.55 of its height up. At yaw 0
		// this is toward +z.
		double r = jaw.method_17681() * 0.6;
		return new class_243(jaw.method_23317() - Math.sin(yaw) * r,
				jaw.method_23318() + jaw.method_17682() * 0.55,
				jaw.method_23321() + Math.cos(yaw) * r);
	}

	/**
	 * Scale the companion's width and height through Pehkui when it's
	 * loaded, reflectively so a missing or changed API costs only the size.
	 */
	static boolean scale(class_1297 jaw, float factor) {
		if (!FabricLoader.getInstance().isModLoaded("pehkui")) {
			return false;
		}
		try {
			Class<?> types = Class.forName("virtuoel.pehkui.api.ScaleTypes");
			boolean any = false;
			// Returns true only when both width and height were set; a failure on either goes to
			// the catch and returns false.
			for (String name : new String[]{ "WIDTH", "HEIGHT" }) {
				Object type = types.getField(name).get(null);
				Object data = type.getClass().getMethod("getScaleData", class_1297.class).invoke(type, jaw);
				data.getClass().getMethod("setScale", float.class).invoke(data, factor);
				any = true;
			}
			return any;
		} catch (Throwable t) {
			LoggerFactory.getLogger("Grimwake Creature")
					.warn("Pehkui scaling unavailable: " + t);
			return false;
		}
	}

	/**
	 * True while the Bite ability is still active. False when the bite
	 * ability was never found; true when its state cannot be read.
	 */
	static boolean biteActive(class_1297 jaw) {
		resolve(jaw);
		if (biteType == null) {
			return false;
		}
		try {
			// The method is looked up on every call.
			for (Method m : jaw.getClass().getMethods()) {
				if (m.getName().equals("isAbilityActive") && m.getParameterCount() == 1) {
					return (Boolean) m.invoke(jaw, biteType);
				}
			}
			return true; // no way to read it: assume still active
		} catch (Throwable e) {
			return true;
		}
	}
}
