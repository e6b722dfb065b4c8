/*
 * Forge Guardian or Copper Steward golem that stays bound to one player's UUID, fights for that
 * player and, in its copper form, runs BlacksmithSortingNetwork. bond stores the UUID, and owner()
 * looks that player up again through the server on every call. method_5773 first checks whether
 * the owner's role (VillageBlacksmith or CopperStewards) is active in the same world. It then
 * drops targets that targetAllowed rejects and adopts the owner's newest attacker or victim. Next
 * it either follows the owner, wanders around its workstation or sorts, and every 20 counts spends
 * iron reserve on healing. The owner, station and assignment flag are written to the tag and read
 * back under the Forge* keys.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.SummonCompanions;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1366;
import net.minecraft.class_1376;
import net.minecraft.class_1439;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * A golem bound to a player: a Forge Guardian for the Blacksmith, or a
 * Copper Steward for the Hoarder.
 */
public final class ForgeGolemEntity extends class_1439 {
    /**
     * Null until bond or a tag with ForgeOwner sets it; while null, owner() returns null and
     * method_5773 takes the inactive branch.
     */
    private UUID owner;
    /**
     * Filled lazily by workstation() from the golem's own block position, so an unassigned golem
     * anchors wherever it stood when first asked.
     */
    private class_2338 station;
    /**
     * False keeps the golem in follow mode unless the owner's state.roam is set; true makes
     * method_5773 wander near station instead.
     */
    private boolean assignedStation;
    /**
     * lastAttack and lastHurt hold the last values seen from the owner's method_6083 and
     * method_6117. Starting at -1 makes the first cycle always see a change, but the field_6012 >
     * 5 guard stops that first pass from picking a target.
     */
    private int lastAttack = -1;
    private int lastHurt = -1;

    /**
     * The same two calls are repeated at the end of method_5749, so a golem read back from a tag
     * ends in the same condition as a new one.
     */
    public ForgeGolemEntity(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world);
        this.method_6499(true);
        this.method_5971();
    }

    /**
     * The form is decided by entity type alone, and it drives reach, heal amount, buffs, sorting,
     * the controlling role and the attribute set.
     */
    public boolean copper() {
        return this.method_5864() == VillageBlacksmith.COPPER;
    }

    public UUID ownerId() {
        return this.owner;
    }

    public class_2338 workstation() {
        if (this.station == null) {
            this.station = this.method_24515().method_10062();
        }
        return this.station;
    }

    public boolean assignedWorkstation() {
        return this.assignedStation;
    }

    /**
     * Marks the station as player-assigned and calls method_6340 on the navigation, the same call
     * method_5773 uses when it stops following.
     */
    public void workstation(class_2338 pos) {
        this.station = pos.method_10062();
        this.assignedStation = true;
        this.method_5942().method_6340();
    }

    public void clearWorkstation() {
        // Resets to the current position rather than null, so workstation() keeps returning where
        // the golem stood when cleared.
        this.station = this.method_24515().method_10062();
        this.assignedStation = false;
        this.method_5942().method_6340();
    }

    public void bond(class_3222 player) {
        this.owner = player.method_5667();
        // The tag and display name are applied together, with the name chosen from the form.
        this.method_5780("gw.forge_companion");
        this.method_5665(class_2561.method_43470(copper() ? "Copper Steward" : "Forge Guardian"));
        this.method_5971();
    }

    public class_3222 owner() {
        // The server lookup returns null for a player it cannot find, so an offline owner looks
        // the same as no owner to every caller.
        if (this.owner == null || this.method_5682() == null) {
            return null;
        }
        return this.method_5682().method_3760().method_14602(this.owner);
    }

    @Override
    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
        // The anonymous subclass replaces method_6289 with reach squared plus the target's
        // method_17681. For a target value of 0.6, a Forge Guardian gets 3.8 * 3.8 + 0.6 = 15.04
        // and a Copper Steward gets 1.5 * 1.5 + 0.6 = 2.85.
        this.field_6201.method_6277(1, new class_1366(this, 1.05, true) {
            @Override
            protected double method_6289(class_1309 target) {
                double reach = copper() ? 1.5 : 3.8;
                return reach * reach + target.method_17681();
            }
        });
        this.field_6201.method_6277(8, new class_1361(this, class_1657.class, 8.0F));
        this.field_6201.method_6277(9, new class_1376(this));
    }

    /** Whether the golem may fight this entity for its owner: nearby, eligible,
     *  and neither a player, another forge golem, nor someone's bonded companion. */
    private boolean targetAllowed(class_3222 player, class_1309 entity) {
        // Null, self and other worlds are rejected first. The Carrier clause excludes only
        // carriers whose bond has a non-null owner, so unbonded carriers stay valid targets.
        return entity != null
                && entity != this
                && entity.method_37908() == this.method_37908()
                && entity.method_5858(player) < 1024.0
                && CombatArts.eligibleVictim(player, entity, false)
                && !(entity instanceof ForgeGolemEntity)
                && !(entity instanceof class_1657)
                && !(entity instanceof SummonCompanions.Carrier carrier
                && carrier.grimwake$bond().owner != null);
    }

    @Override
    public boolean method_6121(class_1297 target) {
        class_3222 player = owner();
        // Short-circuit order means super.method_6121 runs only after every ownership and target
        // check has passed.
        return player != null
                && (copper()
                ? CopperStewards.active(player)
                : VillageBlacksmith.active(player))
                && player.method_37908() == this.method_37908()
                && target instanceof class_1309 living
                && targetAllowed(player, living) && super.method_6121(target);
    }

    @Override
    public void method_5773() {
        // All owner logic runs only on a class_3218 world; anywhere else only the base behaviour
        // runs.
        if (!(this.method_37908() instanceof class_3218 world)) {
            super.method_5773();
            return;
        }
        class_3222 player = owner();
        boolean active = player != null
                && (copper()
                ? CopperStewards.active(player)
                : VillageBlacksmith.active(player))
                && player.method_37908() == world;
        // When inactive, sorting is cancelled if the owner is still known, the target is dropped,
        // method_5977(true) is set and super still runs; the active path sets method_5977(false).
        if (!active) {
            if (player != null) {
                BlacksmithSortingNetwork.cancel(this, player);
            }
            this.method_5980(null);
            this.method_5942().method_6340();
            this.method_5977(true);
            super.method_5773();
            return;
        }
        // Targets are checked both before and after super, because super may pick a new target
        // that must also pass targetAllowed.
        if (this.method_5968() != null
                && !targetAllowed(player, this.method_5968())) {
            this.method_5980(null);
        }
        this.method_5977(false);
        super.method_5773();
        BlacksmithState.State state = BlacksmithState.get(player).player(owner);
        if (this.method_5968() != null
                && !targetAllowed(player, this.method_5968())) {
            this.method_5980(null);
        }
        // A new attack value is adopted only if it is under 100 counts old on the owner's clock.
        // With owner field_6012 = 400, lastAttack 350 gives 50 and is taken, while 250 gives 150
        // and is ignored.
        if (player.method_6083() != lastAttack) {
            lastAttack = player.method_6083();
            if (this.field_6012 > 5 && player.field_6012 - lastAttack < 100
                    && targetAllowed(player, player.method_6052())) {
                this.method_5980(player.method_6052());
            }
        }
        if (player.method_6117() != lastHurt) {
            lastHurt = player.method_6117();
            if (this.field_6012 > 5 && player.field_6012 - lastHurt < 100
                    && targetAllowed(player, player.method_6065())) {
                this.method_5980(player.method_6065());
            }
        }
        // Only copper golems sort; while sorting, the whole movement block below is skipped.
        boolean sorting = copper() && BlacksmithSortingNetwork.tick(this, player);
        if (!sorting
                && this.method_5968() == null
                && this.field_6012 % 10 == 0
                && !this.method_5765()
                && !this.method_5782()
                && !this.method_5934()) {
            // Follow mode: beyond 16.0 on method_5858 it paths to the owner at speed 1.15, and
            // closer in it calls method_6340.
            if (!state.roam && !assignedWorkstation()) {
                if (this.method_5858(player) > 16.0) {
                    this.method_5942().method_6335(player, 1.15);
                } else {
                    this.method_5942().method_6340();
                }
            } else if (this.method_5942().method_6357()
                    && state.forge != null
                    && state.dimension.equals(
                    world.method_27983().method_29177().toString())) {
                // Each X and Z offset is method_43048(13) - 6; if method_43048(13) yields 0..12,
                // that spans -6..6 around the workstation at the same height.
                class_2338 at = workstation().method_10069(
                        this.field_5974.method_43048(13) - 6, 0,
                        this.field_5974.method_43048(13) - 6);
                if (BlacksmithForge.allowed(player, at)) {
                    this.method_5942().method_6337(
                            at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.8);
                }
            }
        }
        if (this.field_6012 % 20 == 0) {
            // One iron from the owner's reserve buys a method_6025 of 8 for a Guardian or 4 for a
            // Steward, and the store is marked with method_80 so the spend persists.
            if (this.method_6032() < this.method_6063()
                    && state.ironReserve > 0) {
                state.ironReserve--;
                this.method_6025(copper() ? 4.0F : 8.0F);
                BlacksmithState.get(player).method_80();
            }
            if (!copper()) {
                // Level 5 or more gives rank 2, levels 3 to 4 give 1, and anything lower gives 0.
                // Both effects last 60 and are reapplied every 20 counts, so they overlap.
                int rank = state.level >= 5 ? 2 : state.level >= 3 ? 1 : 0;
                this.method_6092(new class_1293(
                        class_1294.field_5910, 60, rank, false, false));
                this.method_6092(new class_1293(
                        class_1294.field_5924, 60, rank, false, false));
            }
        }
    }

    @Override
    public void method_6078(class_1282 source) {
        // Removes this golem's UUID from the owner's golems only when both the server and the
        // owner are known.
        if (this.method_5682() != null && this.owner != null) {
            BlacksmithState store = BlacksmithState.get(this.method_5682());
            store.player(this.owner).golems.remove(this.method_5667());
            store.method_80();
        }
        super.method_6078(source);
    }

    @Override
    public void method_5652(class_2487 tag) {
        // Owner and station are written only when set, and the flag always; on read, a missing
        // station stays null until workstation() refills it from the current position.
        super.method_5652(tag);
        if (this.owner != null) {
            tag.method_25927("ForgeOwner", this.owner);
        }
        if (this.station != null) {
            tag.method_10544("ForgeStation", this.station.method_10063());
        }
        tag.method_10556("ForgeStationAssigned", this.assignedStation);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        this.owner = tag.method_25928("ForgeOwner")
                ? tag.method_25926("ForgeOwner")
                : null;
        this.station = tag.method_10545("ForgeStation")
                ? class_2338.method_10092(tag.method_10537("ForgeStation"))
                : null;
        this.assignedStation = tag.method_10577("ForgeStationAssigned");
        this.method_6499(true);
        this.method_5971();
    }

    public static class_5132.class_5133 attributes(boolean copper) {
        // Per-form values: the copper form gets 40, 4, 0.3 and 64; the forge form gets 100, 15,
        // 0.25 and 16.
        return class_1439.method_26886()
                .method_26868(class_5134.field_23716, copper ? 40.0 : 100.0)
                .method_26868(class_5134.field_23721, copper ? 4.0 : 15.0)
                .method_26868(class_5134.field_23719, copper ? 0.3 : 0.25)
                    .method_26868(class_5134.field_23717, copper ? 64.0 : 16.0);
    }
}
