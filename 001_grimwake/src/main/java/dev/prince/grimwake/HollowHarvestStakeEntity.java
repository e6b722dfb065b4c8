/*
 * Drives a thrown stake that either circles its owner for a short time before firing as part of a
 * fanned volley, or flies as a single mask shot. Three synced tracker values (orbit flag, ring
 * slot, mask flag) are set by configure or configureMask and read back each tick to choose between
 * holding a ring position and normal projectile flight. On the server, each tick discards the
 * stake once it outlives its limit, loses a usable owner in the same world, strays too far, or
 * would move through an unloaded path. Impacts go to HollowHarvestSpells.landed, or to
 * HollowHarvestOrigin for mask possession, and every removal calls HollowHarvestSpells.forget.
 */
package dev.prince.grimwake;

import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3857;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.joml.Vector3f;

public class HollowHarvestStakeEntity extends class_3857 {
    private static final class_2940<Boolean> RING = class_2945.method_12791(HollowHarvestStakeEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> SLOT = class_2945.method_12791(HollowHarvestStakeEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MASK = class_2945.method_12791(HollowHarvestStakeEntity.class, class_2943.field_13323);

    private static final int MASK_LIFE = 30;

    /**
     * Volley size, used only to centre the fan in launch. Callers set it through configure,
     * read-back clamps it to 3..6, and a mask sets it to 1.
     */
    private int total = 3;

    /**
     * Counted on the server only; it drives both the orbit angle and the expiry limits.
     */
    private int lifetime;

    /**
     * Stored by bindCast and returned by castId. It is not written to NBT, so a reloaded stake
     * reads it as 0.
     */
    private int castId;

    public HollowHarvestStakeEntity(class_1299<? extends HollowHarvestStakeEntity> type, class_1937 world) {
        super(type, world);
        // Gravity is off, and method_7490 returns 0, so the stake neither sinks while orbiting nor
        // arcs in flight.
        this.method_5875(true);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Defaults describe a plain non-orbiting stake in slot 0 that is not a mask.
        this.field_6011.method_12784(RING, false);
        this.field_6011.method_12784(SLOT, 0);
        this.field_6011.method_12784(MASK, false);
    }

    protected class_1792 method_16942() {
        return HollowHarvestStakeItem.STAKE;
    }

    /**
     * Orbit flag and slot go on the synced tracker so clients see them; count stays on the server
     * for the fan spread.
     */
    void configure(boolean orbiting, int slot, int count) {
        this.field_6011.method_12778(RING, orbiting);
        this.field_6011.method_12778(SLOT, slot);
        this.total = count;
    }

    /**
     * Read-back calls this after configure, so a saved mask overrides the saved orbit values.
     */
    void configureMask() {
        this.field_6011.method_12778(RING, false);
        this.field_6011.method_12778(SLOT, 0);
        this.field_6011.method_12778(MASK, true);
        this.total = 1;
    }

    void bindCast(int castId) {
        this.castId = castId;
    }

    int castId() {
        return this.castId;
    }

    public boolean orbiting() {
        return this.field_6011.method_12789(RING);
    }

    public boolean mask() {
        return this.field_6011.method_12789(MASK);
    }

    public int slot() {
        return this.field_6011.method_12789(SLOT);
    }

    public UUID ownerId() {
        class_1297 owner = this.method_24921();
        return owner == null ? null : owner.method_5667();
    }

    /**
     * Slots sit 60 degrees apart on a circle of radius 1.45 around the player, offset by the
     * player's yaw, so six slots fill the circle. The ring turns 0.085 rad per tick, at 68 percent
     * of player height with a 0.10 bob at twice that rate. Example: slot 2 at tick 0 with yaw 0
     * gives angle 2π/3, an x offset of -0.725 and a z offset of about 1.256.
     */
    static class_243 ringPosition(class_3222 player, int slot, int ticks) {
        double angle = Math.toRadians(player.method_36454()) + slot * Math.PI / 3.0 + ticks * 0.085;
        return player.method_19538().method_1031(Math.cos(angle) * 1.45, player.method_17682() * 0.68 + Math.sin(angle * 2.0) * 0.10, Math.sin(angle) * 1.45);
    }

    void launch(class_3222 player) {
        this.field_6011.method_12778(RING, false);
        // Fan the volley out around the look direction; a ring of six
        // spreads at half the angle.
        class_243 look = player.method_5828(1.0F);
        // The offset in degrees is (slot - (total-1)/2) times 6, or times 3 for six stakes. Three
        // stakes in slots 0, 1 and 2 turn -6, 0 and +6 degrees; six stakes span -7.5 to +7.5.
        double yaw = Math.toRadians((this.slot() - (this.total - 1) * 0.5) * (this.total == 6 ? 3 : 6));
        // Rotates the look vector about the vertical axis, keeps its vertical part, then
        // normalises and scales it to speed 1.7.
        double dx = look.field_1352 * Math.cos(yaw) + look.field_1350 * Math.sin(yaw);
        double dz = look.field_1350 * Math.cos(yaw) - look.field_1352 * Math.sin(yaw);
        this.method_18799(new class_243(dx, look.field_1351, dz).method_1029().method_1021(1.7));
        // Marks the velocity as changed so the new motion is sent out.
        this.field_6007 = true;
    }

    void launchStraight(class_3222 player, double speed) {
        // No fan offset; the stake flies along the exact look direction at the given speed.
        this.method_18799(player.method_5828(1.0F).method_1021(speed));
        this.field_6007 = true;
    }

    @Override
    public void method_5773() {
        // Only the server ages, steers and expires the stake; other sides run just the parent
        // tick.
        if (this.method_37908() instanceof class_3218 world) {
            this.lifetime++;
            // A mask shot expires sooner than an ordinary stake.
            if (this.lifetime > (this.mask() ? MASK_LIFE : 100)
                    || !(this.method_24921() instanceof class_3222 player)
                    || !HollowHarvestSpells.usable(player)
                    || player.method_51469() != world
                    || this.method_5858(player) > 1024.0) {
                // The owner must be a server player that HollowHarvestSpells still counts as
                // usable, in this world, and within 32 blocks (1024 is 32 squared).
                this.method_31472();
                return;
            }
            if (this.orbiting()) {
                // While orbiting, the stake is placed at its slot each tick and its velocity is
                // zeroed, so the parent tick does not move it off the ring.
                class_243 next = ringPosition(player, this.slot(), this.lifetime);
                if (!HollowHarvestSpells.loadedPath(world, next, next)) {
                    this.method_31472();
                    return;
                }
                this.method_33574(next);
                this.method_18799(class_243.field_1353);
                // The orbit holds through tick 23. On tick 24 the stake falls through to launch
                // and flies with its fanned velocity in that same tick.
                if (this.lifetime < 24) {
                    super.method_5773();
                    return;
                }
                this.launch(player);
            }
            // Stop before flying into unloaded chunks.
            if (!HollowHarvestSpells.loadedPath(world, this.method_19538(), this.method_19538().method_1019(this.method_18798()))) {
                this.method_31472();
                return;
            }
        }
        super.method_5773();
    }

    /**
     * With zero gravity, flight stays on a straight line at launch speed.
     */
    protected float method_7490() {
        return 0.0F;
    }

    @Override
    protected boolean method_26958(class_1297 entity) {
        // An orbiting stake hits nothing. Otherwise both the parent check and
        // HollowHarvestSpells.eligibleTarget must pass.
        return !this.orbiting()
                && super.method_26958(entity)
                && this.method_24921() instanceof class_3222 player
                && HollowHarvestSpells.eligibleTarget(player, entity);
    }

    protected void method_7488(class_239 hitResult) {
        // In these cases the stake is not discarded and keeps flying.
        if (this.method_37908().method_8608() || this.orbiting() || hitResult.method_17783() == class_239.class_240.field_1333) {
            return;
        }
        // A mask shot never deals damage or calls landed, and it is discarded whether or not it
        // possessed anything.
        if (this.mask()) {
            this.maskHit(hitResult);
            this.method_31472();
            return;
        }
        // A direct hit on an eligible target damages and slows it.
        if (hitResult instanceof class_3966 entityHit
                && this.method_24921() instanceof class_3222 culprit
                && HollowHarvestSpells.usable(culprit)
                && HollowHarvestSpells.eligibleTarget(culprit, entityHit.method_17782())) {
            class_1309 victim = (class_1309) entityHit.method_17782();
            // Six damage from a thrown source. Slowness for 40 ticks, the particles and the sound
            // follow only if the damage is applied.
            if (victim.method_5643(this.method_48923().method_48811(this, culprit), 6.0F)) {
                victim.method_37222(new class_1293(class_1294.field_5909, 40, 0), culprit);
                ((class_3218) this.method_37908()).method_14199(
                        new class_2390(new Vector3f(0.25F, 0.85F, 0.08F), 0.8F),
                        victim.method_23317(),
                        victim.method_23323(0.5),
                        victim.method_23321(),
                        8,
                        0.20,
                        0.25,
                        0.20,
                        0.01
                );
                this.method_37908().method_8396(
                        null,
                        victim.method_24515(),
                        class_3417.field_15215,
                        class_3419.field_15248,
                        0.55F,
                        0.70F
                );
            }
        }
        // landed runs for every non-miss impact while the owner is usable, including blocks and
        // ineligible entities.
        if (this.method_24921() instanceof class_3222 owner && HollowHarvestSpells.usable(owner)) {
            // Lift block impacts off the surface along the hit face.
            class_243 at = hitResult instanceof class_3965 block
                    ? hitResult.method_17784().method_1019(class_243.method_24954(block.method_17780().method_10163()).method_1021(0.3))
                    : hitResult instanceof class_3966 e ? e.method_17782().method_19538() : hitResult.method_17784();
            HollowHarvestSpells.landed(this, owner, at);
        }
        this.method_31472();
    }

    private void maskHit(class_239 hitResult) {
        if (!(this.method_24921() instanceof class_3222 owner) || !HollowHarvestSpells.usable(owner)) {
            return;
        }
        if (hitResult instanceof class_3966 entityHit
                && entityHit.method_17782() instanceof class_1308 mount) {
            // The mask tries to possess the mob it hits.
            String result = HollowHarvestOrigin.possessByMask(owner, mount);
            // A blank result shows nothing. A non-blank one goes to the owner's action bar, then
            // send is called with false and an empty string.
            if (!result.isBlank()) {
                owner.method_7353(class_2561.method_43470(result).method_27694(s -> s.method_36139(16096066)), true);
                HollowHarvestOrigin.send(owner, false, "");
            }
            return;
        }
        // Blocks and entities that are not mobs both count as a miss and only give feedback.
        this.method_37908().method_8396(null, this.method_24515(), class_3417.field_15215, class_3419.field_15248, 0.5F, 1.3F);
        owner.method_7353(class_2561.method_43470("The mask misses. Nothing was spent.").method_27694(s -> s.method_36139(16096066)), true);
    }

    public boolean method_31746() {
        return false;
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // forget runs after the parent removal for every removal reason.
        super.method_5650(reason);
        HollowHarvestSpells.forget(this);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("Lifetime", this.lifetime);
        nbt.method_10556("Orbiting", this.orbiting());
        nbt.method_10569("Slot", this.slot());
        nbt.method_10569("Count", this.total);
        // Saved so a mask shot stays a mask after reloading.
        nbt.method_10556("Mask", this.mask());
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // A negative saved lifetime reads as 0.
        this.lifetime = Math.max(0, nbt.method_10550("Lifetime"));
        // Slot wraps into 0..5 (-1 becomes 5), and count clamps to 3..6 (0 reads as 3, 9 as 6). A
        // mask's saved count of 1 therefore reads as 3 until configureMask resets it.
        this.configure(
                nbt.method_10577("Orbiting"),
                Math.floorMod(nbt.method_10550("Slot"), 6),
                Math.max(3, Math.min(6, nbt.method_10550("Count")))
        );
        if (nbt.method_10577("Mask")) {
            this.configureMask();
        }
    }
}
