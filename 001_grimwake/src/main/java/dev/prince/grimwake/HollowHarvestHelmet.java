/*
 * Builds and recognises marked pumpkin helmet stacks, keeps a per-player face style with its stat
 * bonuses, and halves damage from hits judged to land on the head. create tags a stack with MARK
 * so that managed can tell it apart. restoreLegacy swaps a worn marked helmet for the helmet saved
 * in the player's HollowHarvestStore soul, or tries to hand that saved helmet back through the
 * inventory. select changes the soul's pumpkinStyle, limited by a 60-tick gate held in
 * SWITCH_AFTER, and then moods adds or removes the two attribute modifiers for the current face.
 * afterHit and damage are hooks that read the same style and origin state.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1893;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

/** Managed Pumpkin Head helmets, face moods and the head-hit damage reduction. */
public final class HollowHarvestHelmet {
    private static final String MARK = "HollowHarvestHelmet";
    private static final class_1792[] STYLES = {
            class_1802.field_17519,
            class_1802.field_8693,
            class_1802.field_17518
    };

    public static boolean managed(class_1799 stack) {
        // True only when the stack has a tag and its MARK boolean is set, so ordinary pumpkins of
        // the same item are not treated as managed.
        return stack.method_7985() && stack.method_7969().method_10577(MARK);
    }

    public static class_1792 style(int index) {
        // floorMod wraps any index, negatives included, into the array: 4 gives 1 and -1 gives 2.
        return STYLES[Math.floorMod(index, STYLES.length)];
    }

    /**
     * The style number stored in the tag is wrapped the same way as the item, so create(5) yields
     * STYLES[2] and stores 2.
     */
    public static class_1799 create(int index) {
        class_1799 stack = new class_1799(style(index));
        class_2487 tag = stack.method_7948();
        tag.method_10556(MARK, true);
        tag.method_10556("Unbreakable", true);
        tag.method_10569("HollowHarvestStyle", Math.floorMod(index, STYLES.length));
        // Copy the head-slot attribute modifiers of the reference helmet onto the pumpkin.
        class_2499 attributes = new class_2499();
        new class_1799(class_1802.field_22027).method_7926(class_1304.field_6169).forEach((attribute, modifier)
                -> {
            // Each modifier is saved as an NBT compound and tagged with its registry attribute id
            // and the head slot, so the bonus applies only while the pumpkin is worn on the head.
            class_2487 entry = modifier.method_26860();
            entry.method_10582("AttributeName", class_7923.field_41190.method_10221(attribute).toString());
            entry.method_10582("Slot", "head");
            attributes.add(entry);
        });
        tag.method_10566("AttributeModifiers", attributes);
        stack.method_7978(class_1893.field_9113, 1);
        stack.method_7978(class_1893.field_9109, 1);
        stack.method_7977(class_2561.method_43470("Hollow Harvest · " + style(index).method_7848().getString()));
        return stack;
    }

    /** Swaps a worn managed helmet back for the saved one, or returns a leftover saved helmet to the inventory. */
    public static void restoreLegacy(class_3222 player) {
        // Dead players are skipped, so nothing is swapped or inserted until they are alive again.
        if (!player.method_5805()) return;
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        HollowHarvestStore.Soul soul = store.player(player.method_5667());

        class_1799 worn = player.method_6118(class_1304.field_6169);
        if (managed(worn)) {
            // A copy of the saved helmet replaces the marked one; the saved slot is then cleared
            // to the empty stack and the store is told it changed.
            player.method_5673(class_1304.field_6169, soul.savedHelmet.method_7972());
            soul.savedHelmet = class_1799.field_8037;
            store.method_80();
        } else if (!soul.savedHelmet.method_7960()) {
            // Inserts a copy, which the inventory shrinks by whatever it accepts. If the count
            // changed, only the part that did not fit stays saved; if nothing fit (count 1 stays
            // 1), the saved helmet is kept and retried on a later call.
            class_1799 remainder = soul.savedHelmet.method_7972();
            player.method_31548().method_7394(remainder);
            if (remainder.method_7947() != soul.savedHelmet.method_7947()) {
                soul.savedHelmet = remainder;
                store.method_80();
            }
        }
    }

    public static void refresh(class_3222 player) {
        // Refreshing currently does nothing beyond the legacy restore.
        restoreLegacy(player);
    }


    private static final UUID MOOD_DAMAGE = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0011");
    private static final UUID MOOD_ARMOR = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0012");
    /**
     * FACES and MOODS are indexed by the style wrapped modulo 3, matching the three entries of
     * STYLES.
     */
    private static final String[] FACES = {"Carved Face", "Burning Face", "Harvest Face"};
    private static final String[] MOODS = {"+15% attack damage", "your landed hits set enemies on fire for 2s", "+2 armor and 1 health back every 4s"};
    /**
     * Minimum gap in ticks between two successful face switches, which is 3 seconds at 20 ticks
     * per second.
     */
    public static final int SWITCH_GATE = 60;
    /**
     * World time before which each player may not switch faces again; it is held in memory only
     * and is not written to the store.
     */
    private static final Map<UUID, Long> SWITCH_AFTER = new HashMap<>();

    public static String faceName(int style) { return FACES[Math.floorMod(style, 3)]; }
    public static String mood(int style) { return MOODS[Math.floorMod(style, 3)]; }

    public static String select(class_3222 player, int style) {
        // The origin and pause check comes first, so a paused player gets this message even when
        // asking for the face already worn.
        if (!HollowHarvestOrigin.selected(player) || CharacterStore.get(player.method_5682()).player(player.method_5667()).paused) return "Resume your Pumpkin Head origin first.";
        HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
        HollowHarvestStore.Soul soul = store.player(player.method_5667());
        int next = Math.floorMod(style, 3);
        long now = player.method_5682().method_30002().method_8510();
        // Picking the current face returns a message and does not start the switch gate.
        if (soul.pumpkinStyle == next) return faceName(next) + " is already worn: " + mood(next) + ".";
        long after = SWITCH_AFTER.getOrDefault(player.method_5667(), 0L);
        // Remaining ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) / 20 =
        // 2s, and 20 ticks gives 1s.
        if (after > now) return "Your face settles in " + ((after - now + 19L) / 20L) + "s.";
        soul.pumpkinStyle = next;
        store.method_80();
        restoreLegacy(player);
        SWITCH_AFTER.put(player.method_5667(), now + SWITCH_GATE);
        // Past 512 entries, only gates that have already expired are pruned, so no active cooldown
        // is lost.
        if (SWITCH_AFTER.size() > 512) SWITCH_AFTER.entrySet().removeIf(e -> e.getValue() <= now);
        // Passing true applies the new face's modifiers at once and skips the periodic heal.
        moods(player, true);
        HollowHarvestKit.play(player.method_51469(), player.method_19538(), "simplyswords:dark_sword_unfold", class_3417.field_14619, 0.7f, 1f);
        return faceName(next) + ": " + mood(next) + ". Your equipment is unchanged.";
    }

    public static void moods(class_3222 player) {
        // Called every tick, but only every 10th value of the player's tick counter re-applies the
        // moods.
        if (player.field_6012 % 10 == 0) moods(player, false);
    }

    private static void moods(class_3222 player, boolean now) {
        // The face is -1 while the origin is inactive, so both modifiers below are removed. Face 0
        // adds 15% damage, face 2 adds 2 armor and heals, and face 1 is handled in afterHit.
        int face = HollowHarvestOrigin.active(player)
                ? Math.floorMod(HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).pumpkinStyle, 3) : -1;
        modifier(player, class_5134.field_23721, MOOD_DAMAGE, face == 0 ? 0.15 : 0.0, class_1322.class_1323.field_6331);
        modifier(player, class_5134.field_23724, MOOD_ARMOR, face == 2 ? 2.0 : 0.0, class_1322.class_1323.field_6328);
        // Because the public caller only reaches here on multiples of 10, the modulo-80 test heals
        // 1 point every 80 ticks (4 seconds), and only when health is below the maximum.
        if (!now && face == 2 && player.field_6012 % 80 == 0 && player.method_5805()
                && player.method_6032() < player.method_6063()) player.method_6025(1f);
    }

    private static void modifier(class_3222 player, class_1320 attribute, UUID id, double value, class_1322.class_1323 op) {
        // Attributes the player lacks are skipped.
        class_1324 instance = player.method_5996(attribute);
        if (instance == null) return;
        class_1322 old = instance.method_6199(id);
        // A zero value means "no bonus" and removes any modifier with this fixed UUID; an equal
        // value and operation leave it untouched, and anything else is replaced. Each face bonus
        // therefore exists at most once.
        if (value == 0.0) { if (old != null) instance.method_6200(id); return; }
        if (old != null && old.method_6186() == value && old.method_6182() == op) return;
        if (old != null) instance.method_6200(id);
        instance.method_26835(new class_1322(id, "Hollow Harvest face", value, op));
    }

    public static void afterHit(class_1309 victim, class_1282 source) {
        // Only hits whose attacking entity is a server player, and only on victims still alive,
        // can ignite.
        if (!(source.method_5529() instanceof class_3222 player) || !victim.method_5805()) return;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        if (Math.floorMod(soul.pumpkinStyle, 3) != 1 || !HollowHarvestOrigin.active(player)) return;
        // The 2-second burn is applied only while the victim has fewer than 40 ticks of fire left,
        // so a longer burn already running is not shortened.
        if (HollowHarvestKit.enemy(player, victim) && victim.method_20802() < 40) victim.method_5639(2);
    }

    public static float damage(class_3222 player, class_1282 source, float amount) {
        // Damage is returned unchanged unless the origin is selected and not paused, a managed
        // helmet is worn, and the source lacks the field_42249 tag.
        if (!HollowHarvestOrigin.selected(player) || CharacterStore.get(player.method_5682()).player(player.method_5667()).paused
                || !managed(player.method_6118(class_1304.field_6169)) || source.method_48789(class_8103.field_42249)) return amount;
        class_243 hit = null;
        if (source.method_48789(class_8103.field_42247) && source.method_5526() instanceof class_1676 projectile) {
            // The projectile's path is the segment from its previous position to its position plus
            // velocity, clipped against the player's box grown by 0.10. If it misses, the
            // projectile's position is used; a point outside the box grown by 0.2 gets no
            // reduction.
            class_243 start = new class_243(projectile.field_6014, projectile.field_6036, projectile.field_5969);
            class_243 end = projectile.method_19538().method_1019(projectile.method_18798());
            hit = player.method_5829().method_1014(0.10).method_992(start, end).orElse(projectile.method_19538());
            if (!player.method_5829().method_1014(0.2).method_1006(hit)) return amount;
        } else if (source.method_49708(class_8111.field_42320) && source.method_5529() instanceof class_1657 attacker) {
            // Melee hits by players are traced along an 8-block ray from the attacker's eyes in
            // their look direction; other sources leave hit null and are never reduced.
            class_243 eye = attacker.method_33571();
            hit = player.method_5829().method_1014(0.10).method_992(eye, eye.method_1019(attacker.method_5828(1f).method_1021(8.0))).orElse(null);
        }
        // Hits on the top quarter of the body count as head hits and are halved.
        return hit != null && hit.field_1351 >= player.method_23318() + player.method_17682() * 0.75 ? amount * 0.5f : amount;
    }

    private HollowHarvestHelmet() {}
}
