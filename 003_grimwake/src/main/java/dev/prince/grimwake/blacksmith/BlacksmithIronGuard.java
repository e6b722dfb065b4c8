/*
 * Lets a player for whom VillageBlacksmith.active holds claim class_1439 golems, keeps the claim
 * in Carrier state on the golem, and steers each claimed golem's targeting. A golem is claimed
 * either by a direct upgrade call or, through upgradePlacement, when it is created between
 * beginPlacement and endPlacement on the same thread. tick then runs for each golem. It drops
 * targets that protectedTarget or allowedAttack reject. When the smith's method_6117 value changes
 * while the smith is within DEFEND_RANGE, it aims the golem at the smith's method_6065 attacker.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CombatArts;

import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlacksmithIronGuard {
	public static final double DEFEND_RANGE = 32.0D;
	/**
	 * Holds the placing player for the current thread only, so upgradePlacement called on another
	 * thread sees null and does nothing.
	 */
	private static final ThreadLocal<class_3222> PLACING = new ThreadLocal<>();

	private BlacksmithIronGuard() {
	}

	public static void beginPlacement(class_3222 player) {
		// Cleared first so a player left over from an unfinished earlier placement never carries
		// over when the new player is null or inactive.
		PLACING.remove();
		if (player != null && VillageBlacksmith.active(player)) PLACING.set(player);
	}

	public static void endPlacement() {
		PLACING.remove();
	}

	public static class_1297 upgradePlacement(class_1297 entity) {
		class_3222 player = PLACING.get();
		if (player != null && entity instanceof class_1439 golem && !(golem instanceof ForgeGolemEntity)
				&& entity.method_37908() == player.method_37908() && VillageBlacksmith.active(player))
			upgrade(golem, player);
		return entity;
	}

	public static void upgrade(class_1439 golem, class_3222 player) {
		if (!(golem instanceof Carrier data) || golem instanceof ForgeGolemEntity || !VillageBlacksmith.active(player))
			return;
		// A golem already claimed under a different UUID is left alone, while the same smith may
		// upgrade it again.
		if (data.grimwake$smith() != null && !data.grimwake$smith().equals(player.method_5667())) return;
		data.grimwake$smith(player.method_5667());
		// Math.max keeps the rank from falling: a rank-2 golem upgraded again by a level-4 smith
		// (rank 1) stays at rank 2.
		data.grimwake$rank(Math.max(data.grimwake$rank(), rank(VillageBlacksmith.level(player))));
		// Recording the current value means tick reacts only to later changes of it, not to one
		// from before the claim.
		data.grimwake$lastHurt(player.method_6117());
		golem.method_6499(true);
		golem.method_5971();
		// allowedAttack refuses non-player targets carrying this tag, so claimed golems do not
		// pick one another.
		golem.method_5780("grimwake_protected");
		applyUpgrade(golem, data.grimwake$rank());
	}

	public static int rank(int level) {
		// Level 5 and above gives 2, levels 3 and 4 give 1, and anything lower gives 0.
		return level >= 5 ? 2 : level >= 3 ? 1 : 0;
	}

	public static void applyUpgrade(class_1439 golem, int rank) {
		// The amplifier is clamped to 0..2, so a rank of 7 gives 2 and -1 gives 0.
		golem.method_6092(new class_1293(class_1294.field_5910, -1, Math.max(0, Math.min(2, rank)), false, false));
		golem.method_6092(new class_1293(class_1294.field_5924, -1, Math.max(0, Math.min(2, rank)), false, false));
	}

	public static class_3222 smith(class_1439 golem) {
		// Null when there is no claim, no server, or when method_14602 finds no player for the
		// stored UUID.
		return golem instanceof Carrier carrier && carrier.grimwake$smith() != null && golem.method_5682() != null
				? golem.method_5682().method_3760().method_14602(carrier.grimwake$smith()) : null;
	}

	public static boolean protectedTarget(class_1439 golem, class_1309 target) {
		if (!(golem instanceof Carrier carrier) || carrier.grimwake$smith() == null || target == null) return false;
		class_3222 player = smith(golem);
		// The UUID comparison still protects the smith when they are not found and player is null.
		return carrier.grimwake$smith().equals(target.method_5667()) || player != null && player.method_5722(target);
	}

	public static boolean allowedAttack(class_1439 golem, class_1309 target) {
		if (protectedTarget(golem, target)) return false;
		// Unclaimed golems may attack anything this check sees.
		if (!(golem instanceof Carrier carrier) || carrier.grimwake$smith() == null) return true;
		class_3222 player = smith(golem);
		// Player targets need a found, active smith in the golem's world within 32 blocks (squared
		// distances against 1024) and a CombatArts.eligibleVictim pass.
		if (target instanceof class_1657) return player != null && VillageBlacksmith.active(player)
				&& player.method_37908() == golem.method_37908() && golem.method_5858(player) <= DEFEND_RANGE * DEFEND_RANGE
				&& CombatArts.eligibleVictim(player, target, false);
		return target != null && target.method_5805() && !target.method_5752().contains("grimwake_protected");
	}

	public static void tick(class_1439 golem) {
		if (golem instanceof ForgeGolemEntity || !(golem.method_37908() instanceof class_3218)
				|| !(golem instanceof Carrier carrier) || carrier.grimwake$smith() == null) return;
		if (protectedTarget(golem, golem.method_5968())
				|| golem.method_5968() != null && !allowedAttack(golem, golem.method_5968())) golem.method_5980(null);
		// A stored UUID equal to the smith's is cleared together with the counter, so the golem
		// holds nothing against its own smith.
		if (carrier.grimwake$smith().equals(golem.method_29508())) {
			golem.method_29513(null);
			golem.method_29514(0);
		}
		class_3222 player = smith(golem);
		if (player == null) return;
		int hurt = player.method_6117();
		// An unchanged value means no new hit to answer.
		if (carrier.grimwake$lastHurt() == hurt) return;
		// Stored before the range checks, so a change seen while out of range or too old is used
		// up and never acted on later.
		carrier.grimwake$lastHurt(hurt);
		// More than 100 between field_6012 and the recorded value counts as too old to answer.
		if (!VillageBlacksmith.active(player) || player.method_37908() != golem.method_37908()
				|| golem.method_5858(player) > DEFEND_RANGE * DEFEND_RANGE || player.field_6012 - hurt > 100) return;
		class_1309 attacker = player.method_6065();
		if (attacker != null && attacker.method_37908() == golem.method_37908()
				&& golem.method_5858(attacker) <= DEFEND_RANGE * DEFEND_RANGE
				&& CombatArts.eligibleVictim(player, attacker, false) && allowedAttack(golem, attacker))
			golem.method_5980(attacker);
	}

	/**
	 * Per-golem state: the claiming smith's UUID (null when unclaimed), the rank written by
	 * upgrade, and the last method_6117 value seen.
	 */
	public interface Carrier {
		UUID grimwake$smith();

		void grimwake$smith(UUID smith);

		int grimwake$rank();

		void grimwake$rank(int rank);

		int grimwake$lastHurt();

		void grimwake$lastHurt(int lastHurt);
	}
}
