/*
 * Sets up the village blacksmith origin: it registers two bonded golem entity types with their
 * default attributes, starts the related subsystems, adds a grimwake_forge menu command, and hooks
 * server ticks and entity loading. Each player action (deposit iron, build, mode, recall, store,
 * restore) returns a message string. Each first checks an activity test, then reads and changes
 * the per-player BlacksmithState record and calls method_80 on it afterwards. Rested companions
 * are kept as NBT snapshots in that record, keyed by entity UUID. The entity-load hook discards
 * any loaded golem whose UUID is still stored, unless restore() is spawning it, which is tracked
 * through the shared RESTORING set.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1439;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6335;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

public final class VillageBlacksmith implements ModInitializer {
    public static final String ID = "grimwake_reborn:village_blacksmith";
    /**
     * UUIDs of golems that restore() is spawning right now. The load hook skips these, so a golem
     * is not discarded while its snapshot is still in the stored map.
     */
    private static final Set<UUID> RESTORING = new HashSet<>();

    /**
     * Both types are built by ForgeGolemEntity::new. They differ in size (0.77 by 1.48 here, 2.38
     * by 4.59 for IRON), in the method_27299 value (10 versus 12) and in the attribute set picked
     * with attributes(true/false).
     */
    public static final class_1299<ForgeGolemEntity> COPPER = class_2378.method_10230(class_7923.field_41177,
            new class_2960("grimwake_reborn", "forge_copper_golem"), class_1299.class_1300.method_5903(ForgeGolemEntity::new, class_1311.field_6294)
                    .method_17687(0.77f, 1.48f).method_27299(10)
                    .method_5905("grimwake_reborn:forge_copper_golem"));
    public static final class_1299<ForgeGolemEntity> IRON = class_2378.method_10230(class_7923.field_41177,
            new class_2960("grimwake_reborn", "forge_iron_golem"), class_1299.class_1300.method_5903(ForgeGolemEntity::new, class_1311.field_6294)
                    .method_17687(2.38f, 4.59f).method_27299(12)
                    .method_5905("grimwake_reborn:forge_iron_golem"));

    @Override
    public void onInitialize() {
        FabricDefaultAttributeRegistry.register(COPPER, ForgeGolemEntity.attributes(true));
        FabricDefaultAttributeRegistry.register(IRON, ForgeGolemEntity.attributes(false));
        VillageBlacksmithMenu.init();
        BlacksmithHammerfall.init();
        BlacksmithChestCategories.init();
        BlacksmithSortingNetwork.init();
        CopperStewards.init();
        BlacksmithSoulLedger.init();
        BlacksmithSoulReturns.init();
        // The || short-circuits, so VillageBlacksmithMenu.open runs only when HunterForgeMenu.open
        // returns 0 or less. The command result is 1 if either menu opened.
        CommandRegistrationCallback.EVENT.register((d, r, e) -> d.register(class_2170.method_9247("grimwake_forge")
                .then(class_2170.method_9247("menu").executes(c -> HunterForgeMenu.open(c.getSource().method_9206(4)) > 0
                        || VillageBlacksmithMenu.open(c.getSource().method_9207()) ? 1 : 0))));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Limits the scale update to ticks whose server counter is a multiple of 20.
            if (server.method_3780() % 20 != 0) {
                return;
            }
            for (class_3222 player : server.method_3760().method_14571()) {
                // A hunter passes active() but fails the exact-ID test here, so the scale receives
                // false for them.
                BlacksmithScale.apply(player, active(player) && ID.equals(CharacterStore.get(server).player(player.method_5667()).origin));
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // A golem that loads while its UUID is still in its owner's stored map would duplicate
            // the rested snapshot, so it is removed with method_31472.
            if (entity instanceof ForgeGolemEntity e && e.ownerId() != null && !RESTORING.contains(e.method_5667())
                    && BlacksmithState.get(world.method_8503()).player(e.ownerId()).stored.containsKey(e.method_5667())) {
                e.method_31472();
            }
        });
    }

    /**
     * Needs the blacksmith or hunter origin, a confirmed and unpaused character, an origin not
     * disabled by Capacity, method_5805 true and method_7325 false. Every action below gates on
     * this, except a copper build.
     */
    public static boolean active(class_3222 p) {
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return (ID.equals(c.origin) || "hunter:hunter".equals(c.origin)) && c.confirmed && !c.paused
                && !Capacity.originDisabled(p) && p.method_5805() && !p.method_7325();
    }

    public static int level(class_3222 p) { return BlacksmithState.get(p).player(p.method_5667()).level; }

    /**
     * Moves matching stacks into ironReserve, capped so the reserve cannot pass Integer.MAX_VALUE.
     * For example, with a reserve of MAX_VALUE - 10 and 64 iron in one slot, room is 10, ten are
     * taken and the loop stops.
     */
    public static String depositIron(class_3222 p) {
        if (!active(p)) return "Your forge is inactive.";
        BlacksmithState state = BlacksmithState.get(p); BlacksmithState.State s = state.player(p.method_5667());
        int room = Integer.MAX_VALUE - s.ironReserve; int moved = 0;
        for (int i = 0; i < p.method_31548().method_5439() && moved < room; i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            if (stack.method_31574(class_1802.field_8620)) { int take = Math.min(stack.method_7947(), room - moved); stack.method_7934(take); moved += take; }
        }
        // Stacks were shrunk in place, so method_5431 runs once afterwards. The state is saved
        // even when nothing moved, and the message then reports 0.
        s.ironReserve += moved; p.method_31548().method_5431(); state.method_80();
        return moved + " iron added to the repair reserve. One iron repairs 8 guardian HP or 4 steward HP.";
    }
    /**
     * Sums the stack sizes of every slot that holds the item.
     */
    private static int count(class_3222 p, class_1792 item) {
        int n = 0; for (int i = 0; i < p.method_31548().method_5439(); i++) if (p.method_31548().method_5438(i).method_31574(item)) n += p.method_31548().method_5438(i).method_7947();
        return n;
    }
    /**
     * Shrinks matching stacks front to back until the amount is used up. Callers check count()
     * first.
     */
    private static void consume(class_3222 p, class_1792 item, int amount) {
        for (int i = 0; i < p.method_31548().method_5439() && amount > 0; i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            if (stack.method_31574(item)) { int t = Math.min(amount, stack.method_7947()); stack.method_7934(t); amount -= t; }
        }
        p.method_31548().method_5431();
    }

    /**
     * The checks run in order: activity, the copper cap, materials, creation, placement, spawning.
     * Materials are consumed only after spawning succeeds, so any earlier failure costs nothing.
     * Copper needs 16 field_27022, iron needs 4 field_8773, and both need one field_17519.
     */
    public static String build(class_3222 p, boolean copper) {
        if (copper ? !CopperStewards.active(p) : !active(p)) return "Your forge is inactive.";
        BlacksmithState state = BlacksmithState.get(p); BlacksmithState.State s = state.player(p.method_5667());
        if (copper && s.golems.size() >= 8) return "Your forge supports eight copper companions, including stored ones.";
        class_1792 material = copper ? class_1802.field_27022 : class_1802.field_8773; int need = copper ? 16 : 4;
        if (count(p, material) < need || count(p, class_1802.field_17519) < 1) return "Building needs " + need + " " + (copper ? "copper ingots" : "iron blocks") + " and a carved pumpkin.";
        // Copper uses this mod's type. Otherwise a stock field_6147 entity is created and passed
        // to BlacksmithIronGuard.upgrade instead of being bonded.
        class_1439 golem = copper ? (class_1439) COPPER.method_5883(p.method_51469()) : (class_1439) class_1299.field_6147.method_5883(p.method_51469());
        if (golem == null) return "The golem could not be built.";
        if (golem instanceof ForgeGolemEntity forge) forge.bond(p); else BlacksmithIronGuard.upgrade(golem, p);
        if (!place(p, golem)) return "There is no safe space beside you for that golem.";
        // Sets the copper golem's DeathLootTable to minecraft:empty by round-tripping its NBT
        // before it spawns.
        if (copper) {
            class_2487 result = golem.method_5647(new class_2487());
            result.method_10582("DeathLootTable", "minecraft:empty");
            golem.method_5651(result);
        }
        if (!p.method_51469().method_8649(golem)) return "The golem could not be built.";
        consume(p, material, need); consume(p, class_1802.field_17519, 1);
        // Only copper UUIDs are tracked, and they feed the eight-golem cap above.
        if (copper) s.golems.add(golem.method_5667());
        state.method_80();
        return copper ? "Copper Steward built and bonded to your forge." : "Iron golem built and upgraded. It defends you nearby, without taming or following.";
    }

    /**
     * Tries radii 3 to 6, eight angles 45 degrees apart, and heights 0 to 2 above the player, with
     * dy varying fastest, and moves the golem to the first spot that passes every test. For
     * example, r=3 and a=2 give angle pi/2, an offset of about (0, 3) in x and z. On failure the
     * original position and rotation are put back.
     */
    private static boolean place(class_3222 p, class_1439 golem) {
        class_243 originalPos = golem.method_19538();
        float oldYaw = golem.method_36454(), oldPitch = golem.method_36455();
        class_3218 world = p.method_51469();
        for (int r = 3; r <= 6; r++) for (int a = 0; a < 8; a++) for (int dy = 0; dy <= 2; dy++) {
            double angle = a * Math.PI / 4;
            class_2338 pos = class_2338.method_49637(p.method_23317() + Math.cos(angle) * r, p.method_23318() + dy, p.method_23321() + Math.sin(angle) * r);
            // The block below must report method_26206 for its field_11036 face, the target's
            // fluid state must pass method_15769, and BlacksmithForge must allow the position.
            if (!BlacksmithForge.allowed(p, pos) || !world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036)
                    || !world.method_8316(pos).method_15769()) continue;
            // Centres the golem on the block and turns it to the player's yaw, so the bounding box
            // can be measured at this spot.
            golem.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, p.method_36454(), 0.0f);
            class_238 box = golem.method_5829();
            boolean blocked = false;
            for (class_265 shape : world.method_20812(golem, box)) if (!shape.method_1110()) { blocked = true; break; }
            // Entities without a physical body don't count as obstacles.
            if (blocked
                    || !world.method_8333(golem, box, other -> !(other instanceof class_8113)
                            && !(other instanceof class_8150)
                            && !(other instanceof class_6335)).isEmpty()) continue;
            // Every block the box spans must also pass method_22340, be fluid-free and be allowed,
            // so the 4.59-high iron box is checked several blocks up.
            boolean free = true;
            for (class_2338 check : class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321),
                    class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))) {
                if (!world.method_22340(check) || !world.method_8316(check).method_15769() || !BlacksmithForge.allowed(p, check)) { free = false; break; }
            }
            if (free) return true;
        }
        // Puts back the starting pose, so a failed search leaves a live golem where it was.
        golem.method_5808(originalPos.field_1352, originalPos.field_1351, originalPos.field_1350, oldYaw, oldPitch);
        return false;
    }

    /**
     * Saves the roam flag per player. The returned text describes its effect.
     */
    public static String mode(class_3222 p, boolean roam) {
        if (!active(p)) return "Your forge is inactive.";
        BlacksmithState state = BlacksmithState.get(p); state.player(p.method_5667()).roam = roam; state.method_80();
        return roam ? "Copper stewards roam around your forge." : "Copper stewards stay near you. Iron golems remain independent.";
    }

    /**
     * Scans every entity in every server world for living copper golems owned by this player.
     * Golems in unloaded chunks are not found.
     */
    private static List<ForgeGolemEntity> live(class_3222 p) {
        ArrayList<ForgeGolemEntity> result = new ArrayList<>();
        for (class_3218 world : p.method_5682().method_3738()) for (class_1297 e : world.method_27909())
            if (e instanceof ForgeGolemEntity g && g.copper() && p.method_5667().equals(g.ownerId()) && g.method_5805()) result.add(g);
        return result;
    }

    public static String recall(class_3222 p) {
        if (!active(p)) return "Your forge is inactive.";
        int moved = 0;
        // Only golems in the player's own world, with method_5765, method_5782 and method_5934 all
        // false, are moved. Navigation is stopped, velocity is zeroed and field_6017 is reset so
        // no motion carries over.
        for (ForgeGolemEntity g : live(p)) if (g.method_37908() == p.method_37908() && !g.method_5765()
                && !g.method_5782() && !g.method_5934()
                && place(p, g)) { g.method_5942().method_6340(); g.method_18799(class_243.field_1353); g.field_6017 = 0; moved++; }
        return moved + " loaded companions recalled safely. Unloaded or other-realm companions were not recreated.";
    }

    public static String store(class_3222 p) {
        if (!active(p)) return "Your forge is inactive.";
        BlacksmithState state = BlacksmithState.get(p); BlacksmithState.State s = state.player(p.method_5667()); int store = 0;
        // Each golem is serialised and tagged with its type id, which restore() needs to rebuild
        // it, and with its world key in ForgeWorld. The tag is put into stored and the state saved
        // before the entity is removed.
        for (ForgeGolemEntity g : live(p)) if (!g.method_5782() && !g.method_5765() && !g.method_5934()) { class_2487 n = g.method_5647(new class_2487()); n.method_10582("id", class_7923.field_41177.method_10221(g.method_5864()).toString()); n.method_10582("ForgeWorld", g.method_37908().method_27983().method_29177().toString()); s.stored.put(g.method_5667(), n); state.method_80(); g.method_31472(); store++; }
        return store + " companions rested. Identity, health and equipment are preserved.";
    }
    public static String restore(class_3222 p) {
        if (!active(p)) return "Your forge is inactive.";
        // Skips snapshots from another world and UUIDs that already exist in any world. It then
        // checks that the rebuilt entity's owner and UUID still match before placing it.
        BlacksmithState state = BlacksmithState.get(p); BlacksmithState.State s = state.player(p.method_5667()); int restore = 0;
        Iterator<Map.Entry<UUID, class_2487>> iterator = s.stored.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, class_2487> entry = iterator.next();
            class_2487 data = entry.getValue();
            if (!data.method_10558("ForgeWorld").equals(p.method_37908().method_27983().method_29177().toString())) continue;
            boolean exists = false;
            for (class_3218 world : p.method_5682().method_3738()) if (world.method_14190(entry.getKey()) != null) exists = true;
            if (exists) continue;
            // method_10553 copies the tag, so a failed spawn leaves the stored snapshot intact.
            class_1297 e = class_1299.method_17842(data.method_10553(), p.method_37908(), entity -> entity);
            if (e instanceof ForgeGolemEntity g && p.method_5667().equals(g.ownerId()) && entry.getKey().equals(g.method_5667())
                    && place(p, g)) {
                // The finally block clears the mark even if spawning throws.
                RESTORING.add(g.method_5667());
                try {
                    // The snapshot is dropped through the iterator only when the spawn succeeded
                    // and the golem was not removed meanwhile.
                    if (p.method_51469().method_8649(g) && !g.method_31481()) { iterator.remove(); state.method_80(); restore++; }
                } finally {
                    RESTORING.remove(g.method_5667());
                }
            }
        }
        return restore + " companions restored. Stored companions in other realms remain safe.";
    }
}
