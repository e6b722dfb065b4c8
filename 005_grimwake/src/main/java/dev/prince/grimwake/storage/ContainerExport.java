/*
 * Moves stash rows from the player's owned bank into a newly placed, empty container block,
 * treating the whole export as one transaction. export finds an eligible empty container item in
 * the main inventory and copies the "bank" compound. It places the block in front of the player
 * through the use-block event, copies matching rows into the block's slots, and writes the
 * shortened bank back. Each stage re-reads the bank and compares it with the copy. Any
 * RuntimeException undoes the persistent write, removes the placed block and refunds the container
 * item.
 */
package dev.prince.grimwake.storage;

import dev.prince.grimwake.OriginAbilityStorage;

import java.util.LinkedHashMap;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/** Bridge that moves owned stash rows into one verified physical container. */
public final class ContainerExport {
    /**
     * Reply used both when no slot holds an eligible container and when the chosen slot no longer
     * holds one just before placement.
     */
    public static final String NEED_CONTAINER =
            "Carry an empty chest, barrel, shulker box, or supported storage container to export.";

    /**
     * Every failure path in export returns this result, while success returns 1.
     */
    private static int say(class_3222 caster, String message) {
        return OriginAbilityStorage.exportBridgeMessage(caster, message);
    }

    /**
     * Accepts only a non-empty block item whose NBT carries no loot table or items at any depth.
     * Chest, barrel and shulker box block classes pass directly. Any other block in the
     * "minecraft" namespace is refused. Other blocks need a block entity and a keyword in their
     * registry path, so "somemod:oak_crate" passes while "minecraft:hopper" does not.
     */
    public static boolean eligibleItem(class_1799 stack) {
        if (stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)
                || hasContents(stack.method_7969())) return false;
        class_2248 block = blockItem.method_7711();
        if (block instanceof class_2281 || block instanceof class_3708
                || block instanceof class_2480) return true;
        class_2960 id = class_7923.field_41175.method_10221(block);
        if (id.method_12836().equals("minecraft") || !(block instanceof class_2343)) return false;
        var path = id.method_12832();
        return path.contains("chest") || path.contains("barrel") || path.contains("shulker")
                || path.contains("crate") || path.contains("storage") || path.contains("cabinet")
                || path.contains("container") || path.contains("box");
    }

    /**
     * Recurses through compounds and lists, so a loot-table string or a non-empty Items list
     * nested anywhere counts. Key tests ignore case, and other tag types return false.
     */
    private static boolean hasContents(class_2520 root) {
        if (root instanceof class_2487 compound) {
            for (var key : compound.method_10541()) {
                var value = compound.method_10580(key);
                if (key.equalsIgnoreCase("LootTable") && value != null && !value.method_10714().isBlank()) return true;
                if (key.equalsIgnoreCase("Items") && value instanceof class_2499 list && !list.isEmpty()) return true;
                if (hasContents(value)) return true;
            }
        } else if (root instanceof class_2499 list) {
            for (var entry : list) if (hasContents(entry)) return true;
        }
        return false;
    }

    /**
     * Checks the 36 main-inventory slots in order and returns the first one holding an eligible
     * container, or -1.
     */
    private static int source(class_3222 player) {
        for (int slot = 0; slot < 36; slot++) if (eligibleItem(player.method_31548().method_5438(slot))) return slot;
        return -1;
    }

    /**
     * Puts the one reserved container back in an empty slot, or stacks it onto a matching item
     * below max count. Otherwise it inserts the container elsewhere and drops it at the player if
     * the inventory has no room.
     */
    private static void refund(class_3222 player, int slot, class_1799 reserved) {
        var live = player.method_31548().method_5438(slot);
        if (live.method_7960()) player.method_31548().method_5447(slot, reserved.method_7972());
        else if (class_1799.method_31577(live, reserved) && live.method_7947() < live.method_7914()) live.method_7933(1);
        else {
            class_1799 drop = reserved.method_7972();
            if (!player.method_31548().method_7394(drop) && !drop.method_7960()) player.method_7328(drop, false);
        }
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * filter 0 exports all categories, and 1 to 7 export only rows whose "category" int matches.
     * Other values, a busy bridge or an active cooldown are refused before anything changes.
     */
    public static int export(class_3222 player, int filter) {
        if (filter < 0 || filter > 7 || !OriginAbilityStorage.exportBridgeReady(player)) return say(player, "Your owned stash is unavailable or busy.");
        long now = player.method_5682().method_3780();
        if (now < OriginAbilityStorage.exportBridgeAfter(player)) return say(player, "Wait a moment before exporting again.");
        int source = source(player);
        if (source < 0) return say(player, NEED_CONTAINER);
        // Copy of the bank taken up front. Each later equality test against a fresh read detects a
        // change to the stash made meanwhile.
        var base = OriginAbilityStorage.exportBridgeWork(player).method_10562("bank").method_10553();
        var rows = base.method_10554("items", 10);
        boolean selected = false;
        // Dry run that only confirms at least one non-empty row passes the filter, so no block is
        // placed for nothing.
        for (int index = 0; index < rows.size(); index++) {
            var row = rows.method_10602(index);
            if ((filter == 0 || row.method_10550("category") == filter)
                    && !class_1799.method_7915(row.method_10562("item")).method_7960()) {
                selected = true;
                break;
            }
        }
        if (!selected) return say(player, "That category has no stacks to export.");
        class_3218 world = player.method_51469();
        // Target is two blocks ahead along the player's horizontal facing, at foot level.
        class_2338 pos = player.method_24515().method_10079(player.method_5735(), 2);
        if (!OriginAbilityStorage.exportBridgeSafe(player, pos)) return say(player, "The container needs a loaded, clear, supported and permitted space in front of you.");
        // Simulated click on the top face of the block below the target, so a placement against it
        // lands at pos.
        var hit = new class_3965(class_243.method_24953(pos.method_10074()).method_1031(0.0, 0.5, 0.0),
                class_2350.field_11036, pos.method_10074(), false);
        if (!OriginAbilityStorage.exportBridgeSafe(player, pos)
                || !base.equals(OriginAbilityStorage.exportBridgeWork(player).method_10562("bank"))) {
            return say(player, "The placement space or bank changed; every stack stays in your stash.");
        }
        class_1799 live = player.method_31548().method_5438(source);
        if (!eligibleItem(live)) return say(player, NEED_CONTAINER);
        // One container is split off as reserved and removed from the live stack. Every refund
        // returns exactly this copy.
        class_1799 reserved = live.method_7972();
        reserved.method_7939(1);
        live.method_7934(1);
        player.method_31548().method_5431();
        class_2680 oldState = world.method_8320(pos);
        class_2586 placedEntity = null;
        boolean committed = false, replaced = false, handReserved = false;
        // Main-hand stack remembered because the container is staged in the hand for the placement
        // event.
        class_1799 savedSelected = player.method_6047();
        try {
            class_1799 stagedHand = reserved.method_7972();
            player.method_6122(class_1268.field_5808, stagedHand);
            handReserved = true;
            // Only PASS, where no listener refused or claimed the interaction, lets the export
            // continue.
            class_1269 placed = UseBlockCallback.EVENT.invoker().interact(player, world,
                    class_1268.field_5808, hit);
            if (placed != class_1269.field_5811)
                throw new IllegalStateException("Placement denied");
            // Listeners could change the world, the bank or the staged stack, so all three are
            // checked again before the real placement.
            if (!OriginAbilityStorage.exportBridgeSafe(player, pos)
                    || !base.equals(OriginAbilityStorage.exportBridgeWork(player).method_10562("bank"))
                    || !class_1799.method_7973(stagedHand, reserved))
                throw new IllegalStateException("Placement or reserved item changed");
            var placementContext = new class_1750(player, class_1268.field_5808, stagedHand, hit);
            // replaced and placedEntity are read before the accept check, so the rollback still
            // recognises a block that was placed under a failing result.
            var serverPlaced = ((class_1747) reserved.method_7909()).method_7712(placementContext);
            replaced = world.method_8320(pos).method_27852(((class_1747) reserved.method_7909()).method_7711());
            placedEntity = world.method_8321(pos);
            if (!serverPlaced.method_23665())
                throw new IllegalStateException("Placement failed");
            if (!replaced || !(placedEntity instanceof class_1263 container))
                throw new IllegalStateException("Placed block is not the reserved inventory");
            // Slot counts outside 1 to 108 are refused, as is a block entity whose NBT already
            // holds a loot table or items.
            if (container.method_5439() < 1 || container.method_5439() > 108 || hasContents(placedEntity.method_38244()))
                throw new IllegalStateException("Unsupported or prefilled inventory");
            for (int current = 0; current < container.method_5439(); current++) if (!container.method_5438(current).method_7960())
                throw new IllegalStateException("Container is not empty");
            var remaining = new class_2499();
            var writes = new LinkedHashMap<Integer, class_1799>();
            // Marks slots already given a portion, so each slot gets at most one write across all
            // rows.
            var writable = new boolean[container.method_5439()];
            for (int index = 0; index < rows.size(); index++) {
                var row = rows.method_10602(index).method_10553();
                class_1799 stored = class_1799.method_7915(row.method_10562("item"));
                // Rows outside the filter, and empty rows, go to remaining unchanged and in order.
                if (filter != 0 && row.method_10550("category") != filter || stored.method_7960()) {
                    remaining.add(row); continue;
                }
                int count = stored.method_7947();
                for (int slot = 0; count > 0 && slot < container.method_5439(); slot++) {
                    // Shulker boxes cannot be nested inside a placed shulker box.
                    if (writable[slot] || world.method_8320(pos).method_26204() instanceof class_2480
                            && stored.method_7909() instanceof class_1747 nested && nested.method_7711() instanceof class_2480
                            || !container.method_5437(slot, stored)) continue;
                    // A portion is capped by the stack max and the container's per-slot max. A
                    // 150-count row of a 64-stack item fills three slots with 64, 64 and 22. Any
                    // count still left when slots run out stays in the row as overflow.
                    int move = Math.min(count, Math.min(stored.method_7914(), container.method_5444()));
                    if (move <= 0) continue;
                    class_1799 portion = stored.method_7972(); portion.method_7939(move);
                    writes.put(slot, portion); writable[slot] = true; count -= move;
                }
                if (count > 0) {
                    class_1799 leftover = stored.method_7972(); leftover.method_7939(count);
                    row.method_10566("item", leftover.method_7953(new class_2487()));
                    remaining.add(row);
                }
            }
            // Writes are only planned up to here, so a container that accepts nothing fails while
            // it is still empty.
            if (writes.isEmpty()) throw new IllegalStateException("No stored items fit this container");
            var updatedBase = base.method_10553();
            updatedBase.method_10566("items", remaining);
            for (var write : writes.entrySet()) container.method_5447(write.getKey(), write.getValue().method_7972());
            container.method_5431();
            // Each written slot is read back and must equal its planned portion.
            for (var write : writes.entrySet()) if (!class_1799.method_7973(write.getValue(), container.method_5438(write.getKey()))) throw new IllegalStateException("Container write failed verification");
            // Final guard: the block entity must be the one placed, and the bank must still be
            // owned and equal to the copy.
            if (world.method_8321(pos) != placedEntity || !OriginAbilityStorage.exportBridgeOwned(player, OriginAbilityStorage.exportBridgeWork(player).method_10562("bank"))
                    || !base.equals(OriginAbilityStorage.exportBridgeWork(player).method_10562("bank"))) throw new IllegalStateException("Bank or container changed");
            var work2 = OriginAbilityStorage.exportBridgeWork(player); work2.method_10566("bank", updatedBase);
            // Set before writing, so a failure from the save or read functions restores the copy
            // in the catch block.
            committed = true;
            OriginAbilityStorage.exportBridgeWrite(player, work2);
            OriginAbilityStorage.exportBridgeFunction(player, "hoarder:save");
            // Saving then reading back makes the next comparison check the persisted bank.
            OriginAbilityStorage.exportBridgeFunction(player, "hoarder:read");
            if (!updatedBase.equals(OriginAbilityStorage.exportBridgeWork(player).method_10562("bank")))
                throw new IllegalStateException("Persistent bank commit failed verification");
            OriginAbilityStorage.exportBridgeAfter(player, now + 10L);
            player.field_7512.method_7623();
            // The count is slots written, not rows, so one large row can count as several stacks.
            player.method_7353(class_2561.method_43470("Exported " + writes.size() + " stacks to your container. Overflow stays in your stash."), false);
            if (OriginAbilityStorage.exportBridgeScore(player, "hr.ui") == 1)
                OriginAbilityStorage.exportBridgeFunction(player, "hoarder:ui/rerender");
            return 1;
        } catch (RuntimeException rollback) {
            // Flag cleared so the finally block does not restore the hand a second time.
            if (handReserved) { player.method_6122(class_1268.field_5808, savedSelected); handReserved = false; }
            if (committed) {
                var work = OriginAbilityStorage.exportBridgeWork(player); work.method_10566("bank", base);
                OriginAbilityStorage.exportBridgeWrite(player, work);
                OriginAbilityStorage.exportBridgeFunction(player, "hoarder:save");
                OriginAbilityStorage.exportBridgeFunction(player, "hoarder:read");
            }
            // The block is removed only if it is still the reserved block with the same entity, so
            // a later change at pos is kept. Its inventory is cleared first so items that remain
            // in the stash are not also left in the world. The old state then returns with flags
            // 3.
            if (replaced && world.method_8321(pos) == placedEntity && world.method_8320(pos).method_27852(((class_1747) reserved.method_7909()).method_7711())) {
                if (placedEntity instanceof class_1263 inventory) inventory.method_5448();
                world.method_8652(pos, oldState, 3);
            }
            refund(player, source, reserved);
            return say(player, "Export was rolled back; your container and stored items were returned.");
        } finally {
            // On success the hand still holds the staged copy, so this restores the remembered
            // stack. The screen sync runs on every exit.
            if (handReserved) player.method_6122(class_1268.field_5808, savedSelected);
            player.field_7512.method_7623();
        }
    }
}
