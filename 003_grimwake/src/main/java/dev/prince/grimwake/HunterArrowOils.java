/*
 * Oils coat bow, crossbow, trident and direct player hits and turn a landed hit into an effect.
 * coat reads a "HunterOil" compound from a weapon stack and yields kind 1 to 3, or 0. begin and
 * end bracket a shot on one thread, so spawned can stamp that kind and its owner onto each new
 * arrow. landed reads the stamp, or re-reads trident and held-stack NBT, then checks the target,
 * claims a per-player cooldown and calls apply. apply adds an effect or extra damage, plays
 * particles and a sound, and records the outcome in last.
 */
package dev.prince.grimwake;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1685;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

/** Hunter arrow-oil application. */
public final class HunterArrowOils {
	public static final String TAG = "grimwake_hunter_oil_arrow";
	/**
	 * Durations and amplifiers used by apply; COOLDOWN_TICKS spaces out successful triggers per
	 * player.
	 */
	public static final int SAP_TICKS = 80, SAP_AMPLIFIER = 2, VENOM_TICKS = 100, VENOM_AMPLIFIER = 0, COOLDOWN_TICKS = 10;
	public static final float EMBER_DAMAGE = 3F;
	/**
	 * apply looks this key up on each ember hit and skips the damage when it is absent.
	 */
	public static final class_5321<class_8110> EMBER = class_5321.method_29179(class_7924.field_42534, new class_2960("hunter", "oil_fire"));
	private record Shot(class_3222 owner, class_3218 world, int tick, int kind) {}
	/**
	 * Holds the shot being fired on this thread between begin and end.
	 */
	private static final ThreadLocal<Shot> CURRENT = new ThreadLocal<>();
	/**
	 * True only while apply runs, so a landed call reached during that damage returns without
	 * stacking a second effect.
	 */
	private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
	/**
	 * Player UUID mapped to the first method_8510 value at which another trigger is allowed.
	 */
	private static final Map<UUID, Long> READY = new HashMap<>();
	private static volatile String last = "none";
	private static Field lastField;
	private static boolean lastLooked;

	private HunterArrowOils() {}

	public static int coating(class_3222 player, class_1799 weapon) { return !weapon.method_7960() && (weapon.method_7909() instanceof class_1764 || weapon.method_7909() instanceof class_1753) ? coat(player, weapon) : 0; }
	/**
	 * Gives 0 unless the player is eligible, the oil's owner UUID matches, and its until value
	 * lies ahead of method_8510 on the server's method_30002 world; an equal value counts as
	 * expired.
	 */
	public static int coat(class_3222 player, class_1799 weapon) {
		if (!HunterRain.eligible(player) || weapon == null || weapon.method_7960()) return 0;
		class_2487 nbt = weapon.method_7969();
		// 10 = compound tag, 99 = any numeric tag
		if (nbt == null || !nbt.method_10573("HunterOil", 10)) return 0;
		class_2487 oil = nbt.method_10562("HunterOil");
		if (!oil.method_25928("owner") || !player.method_5667().equals(oil.method_25926("owner"))
			|| !oil.method_10573("until", 99) || oil.method_10537("until") <= player.method_5682().method_30002().method_8510()) return 0;
		int kind = oil.method_10550("kind");
		// A stored kind of 0, 4 or -1 yields 0, meaning no oil.
		return kind >= 1 && kind <= 3 ? kind : 0;
	}

	public static void begin(class_1799 weapon, class_1309 user) {
		// Cleared first so a shot left by an earlier begin without end cannot match; users that
		// are not a class_3222 leave it empty.
		CURRENT.remove();
		if (user instanceof class_3222 player) CURRENT.set(new Shot(player, player.method_51469(), player.method_5682().method_3780(), coating(player, weapon)));
	}
	public static void end() { CURRENT.remove(); }

	public static Object legacyPower(class_3222 player) {
		try {
			// Apoli classes are reached only through reflection; a missing class, method or
			// failing call returns null.
			Object key = Class.forName("io.github.apace100.apoli.component.PowerHolderComponent").getField("KEY").get(null);
			Object holder = OriginsCompat.call(key, "get", player);
			Object type = OriginsCompat.call(Class.forName("io.github.apace100.apoli.power.PowerTypeRegistry"), "get", new class_2960("hunter", "oil_hits"));
			return type == null ? null : OriginsCompat.call(holder, "getPower", type);
		} catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
	}

	private static boolean claimCooldown(class_3222 player) {
		long now = player.method_5682().method_30002().method_8510();
		Long ready = READY.get(player.method_5667());
		// With COOLDOWN_TICKS 10, a claim at 100 stores 110, so 109 is refused and 110 succeeds.
		if (ready != null && ready > now) return false;
		// Past 512 tracked players, entries whose time has passed are dropped before the new one
		// is stored.
		if (READY.size() > 512) READY.values().removeIf(value -> value <= now);
		READY.put(player.method_5667(), now + COOLDOWN_TICKS);
		return true;
	}

	public static boolean classified(class_1297 entity) { return entity instanceof class_1665 && !(entity instanceof class_1685) && (!(entity instanceof HunterWeaponProjectile weapon) || weapon.grimwake$weapon().method_7960()); }
	public static void spawned(class_1297 entity) {
		if (entity.method_37908().field_9236 || !(entity instanceof class_1665 arrow) || entity instanceof class_1685 || !(arrow instanceof HunterOilProjectile payload)) return;
		if (classified(entity)) entity.method_5780(TAG);
		// An arrow keeps its first stamp, so a repeated spawned call cannot overwrite it.
		if (payload.grimwake$oilCaptured()) return;
		Shot shot = CURRENT.get();
		// Matches only in the same world, on the same method_3780 value, with the shooter as
		// method_24921; an arrow spawned a tick later gets kind 0 and no owner.
		if (shot != null && shot.world == entity.method_37908() && shot.tick == shot.owner.method_5682().method_3780() && arrow.method_24921() == shot.owner) {
			int kind = shot.kind;
			// Without a coated bow or crossbow, a weapon projectile falls back to coat on the
			// stack it carries, which skips the item-class check in coating.
			if (kind == 0 && arrow instanceof HunterWeaponProjectile weapon) kind = coat(shot.owner, weapon.grimwake$weapon());
			payload.grimwake$oilCapture(kind, shot.owner.method_5667());
		} else payload.grimwake$oilCapture(0, null);
	}
	public static void landed(class_1309 target, class_1282 source, float amount, boolean accepted) {
		// Calls made while apply runs return at once, along with unaccepted, zero-damage or
		// class_1657 hits.
		if (!accepted || amount <= 0F || target.method_37908().field_9236 || APPLYING.get() || target instanceof class_1657) return;
		final class_3222 player;
		final int kind;
		final class_1297 cause;
		class_1297 direct = source.method_5526();
		if (direct instanceof class_1665 arrow && !(direct instanceof class_1685)) {
			if (!(arrow instanceof HunterOilProjectile payload) || payload.grimwake$oilKind() == 0 || !(arrow.method_24921() instanceof class_3222 owner)
				|| !owner.method_5667().equals(payload.grimwake$oilOwner())) return;
			player = owner; kind = payload.grimwake$oilKind(); cause = arrow;
			// grimwake$oilVictim runs after ok but before claimCooldown, so it is consulted even
			// when the cooldown then refuses.
			if (!ok(player, target) || !payload.grimwake$oilVictim(target.method_5667())) return;
		} else if (direct instanceof class_1685 trident) {
			if (!(trident.method_24921() instanceof class_3222 owner)) return;
			// The oil is read from the "Trident" stack in the trident's saved NBT, so it must
			// still be valid and owned by the thrower on impact.
			class_2487 nbt = trident.method_5647(new class_2487());
			player = owner; kind = nbt.method_10573("Trident", 10) ? coat(owner, class_1799.method_7915(nbt.method_10562("Trident"))) : 0; cause = trident;
			if (kind == 0 || !ok(player, target)) return;
		} else if (direct instanceof class_3222 attacker && source.method_5529() == attacker && source.method_49708(class_8111.field_42320)) {
			player = attacker; kind = coat(player, player.method_6047()); cause = player;
			if (kind == 0 || !ok(player, target)) return;
		} else return;
		// Claimed only after every target check passes, so a rejected hit leaves the cooldown
		// untouched.
		if (!claimCooldown(player)) return;
		APPLYING.set(true);
		// Reset in finally so an exception from apply cannot leave landed disabled on this thread.
		try { apply(player, target, kind, cause, amount); } finally { APPLYING.set(false); }
	}

	private static boolean ok(class_3222 player, class_1309 target) {
		if (!HunterRain.eligible(player) || !HunterArchery.target(player, target)) return false;
		class_2487 nativeNbt = new class_2487(); target.method_5647(nativeNbt);
		// Targets whose saved NBT has any of these three keys are skipped.
		return !nativeNbt.method_10545("Owner") && !nativeNbt.method_10545("OwnerUUID") && !nativeNbt.method_10545("OwnerUuid");
	}

	private static void apply(class_3222 player, class_1309 target, int kind, class_1297 cause, float hit) {
		class_3218 world = (class_3218) target.method_37908();
		switch (kind) {
			case 1 -> {
				boolean took = target.method_37222(new class_1293(class_1294.field_5909, SAP_TICKS, SAP_AMPLIFIER, false, true, true), cause);
				puff(world, target, class_2398.field_28013, 10, 0.02); world.method_8396(null, target.method_24515(), class_3417.field_27852, class_3419.field_15248, 0.8F, 1.4F);
				last = "sap " + (took ? "slowness 3 80t" : "refused");
			}
			case 2 -> {
				Optional<class_6880.class_6883<class_8110>> entry = world.method_30349().method_30530(class_7924.field_42534).method_40264(EMBER);
				// Without the damage type only the message is recorded; no particles or sound
				// follow.
				if (entry.isEmpty()) { last = "ember: no hunter:oil_fire damage type"; break; }
				// method_6032 plus method_6067 is measured before and after, so dealt covers both
				// and is 0 when refused.
				float before = target.method_6032() + target.method_6067(); boolean took = ember(target, new class_1282(entry.get(), player), hit);
				float dealt = before - target.method_6032() - target.method_6067(); puff(world, target, class_2398.field_11240, 8, 0.03); puff(world, target, class_2398.field_27783, 6, 0.02);
				world.method_8396(null, target.method_24515(), class_3417.field_15013, class_3419.field_15248, 0.55F, 1.3F); last = String.format(Locale.ROOT, "ember %s %.2f", took ? "dealt" : "refused", dealt);
			}
			case 3 -> {
				// Targets whose method_6046 is field_6289, or that reject a field_5899 effect, get
				// field_5920 instead.
				boolean undead = target.method_6046() == class_1310.field_6289 || !target.method_6049(new class_1293(class_1294.field_5899, VENOM_TICKS, VENOM_AMPLIFIER));
				class_1291 effect = undead ? class_1294.field_5920 : class_1294.field_5899;
				boolean took = target.method_37222(new class_1293(effect, VENOM_TICKS, VENOM_AMPLIFIER, false, true, true), cause);
				puff(world, target, class_2398.field_11246, 8, 0.05); world.method_8396(null, target.method_24515(), class_3417.field_15148, class_3419.field_15248, 0.7F, 1.2F);
				last = "venom " + (took ? (undead ? "wither " : "poison ") + "100t" : "refused");
			}
			default -> {
			}
		}
	}

	private static boolean ember(class_1309 target, class_1282 source, float hit) {
		float base = 0F;
		// When field_6008 exceeds 10, damage starts from the reflected last value or the hit
		// amount: field_6008 15 with a stored 4 gives 4 + 3 = 7, while field_6008 5 gives 3.
		if (target.field_6008 > 10) { Float last = lastDamageTaken(target); base = last == null ? hit : last; }
		return target.method_5643(source, base + EMBER_DAMAGE);
	}

	private static Float lastDamageTaken(class_1309 entity) {
		// Set before the lookup so a failed resolution is not retried on each call.
		if (!lastLooked) {
			lastLooked = true;
			try {
				String name = FabricLoader.getInstance().getMappingResolver().mapFieldName("intermediary", "net.minecraft.class_1309", "field_6253", "F");
				lastField = class_1309.class.getDeclaredField(name); lastField.setAccessible(true);
			} catch (ReflectiveOperationException | RuntimeException ignored) { lastField = null; }
		}
		try { return lastField == null ? null : lastField.getFloat(entity); } catch (IllegalAccessException | RuntimeException ignored) { return null; }
	}

	/**
	 * Each world player within method_5858 576 of the target sees particles at 0.6 of its height,
	 * spread by 0.35 of its width and 0.3 of its height.
	 */
	private static void puff(class_3218 world, class_1309 target, class_2394 effect, int count, double speed) { for (var viewer : world.method_18456()) if (viewer.method_5858(target) <= 576) world.method_14166(viewer, effect, false, target.method_23317(), target.method_23318() + target.method_17682() * 0.6, target.method_23321(), count, target.method_17681() * 0.35, target.method_17682() * 0.3, target.method_17681() * 0.35, speed); }
	public static String lastForTests() { return last; }
	/**
	 * Clears one player's cooldown and the outcome text.
	 */
	public static void resetForTests(UUID id) { READY.remove(id); last = "none"; }
}
