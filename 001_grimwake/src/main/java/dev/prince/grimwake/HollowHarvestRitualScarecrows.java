/*
 * Turns a player's nearby Decoy Scarecrow into a persistent bound scarecrow. Each owner has one
 * Record in HollowHarvestRitualStore, and every piece carries owner tags. attune checks the circle
 * and the offering, spawns the stand and, for the armor-stand form, three block-display parts, and
 * spends the offering only after everything has spawned. A tick every 20 ticks keeps the saved
 * position in step and, every 40 ticks, grants Dread to nearby owners. damage, killed and
 * dismantle all lead to retire, which discards loaded pieces and queues unloaded ones in
 * retiredRitualParts for the entity-load hook to remove later.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/** Permanent, fully owned replacement form for one player's bound Decoy Scarecrow. */
public final class HollowHarvestRitualScarecrows {
    /**
     * Entity tags: TAG marks the main stand and PART each display part. OWNER is a prefix followed
     * by the owner's UUID, which owner parses back.
     */
    public static final String TAG = "hollow_harvest.ritual_scarecrow";
    public static final String PART = "hollow_harvest.ritual_scarecrow.part";
    public static final String OWNER = "hollow_harvest.ritual_scarecrow.owner.";
    /**
     * Offering for attunement, one of each item; all five are checked before any is taken.
     */
    private static final class_1792[] COST = {
        class_1802.field_8694, class_1802.field_17528, class_1802.field_17519,
        class_1802.field_8620, class_1802.field_8725};
    private static boolean initialized;
    /**
     * Dread is granted only on ticks divisible by 40, which is every second pass of the 20-tick
     * loop, and only within HOME_RANGE blocks.
     */
    public static final int HOME_TICKS = 40;
    public static final double HOME_RANGE = 6.0;

    private HollowHarvestRitualScarecrows() {}

    /**
     * Saved binding for one owner: the main entity UUID, the dimension id as text, the last known
     * block position, the current health and the UUIDs of the display parts.
     */
    public static final class Record {
        public UUID owner;
        public UUID entity;
        public String dimension;
        public class_2338 pos;
        public float health;
        public final List<UUID> parts = new ArrayList<>();
        public class_2487 nbt() {
            class_2487 tag = new class_2487();
            tag.method_25927("owner", owner);
            tag.method_25927("entity", entity);
            tag.method_10582("dimension", dimension);
            // The position is stored packed into one long and unpacked again in read.
            tag.method_10544("pos", pos.method_10063());
            tag.method_10548("health", health);
            class_2499 ids = new class_2499();
            parts.forEach(id -> ids.add(class_2512.method_25929(id)));
            tag.method_10566("parts", ids);
            return tag;
        }
        public static Record read(class_2487 tag) {
            // A record missing either UUID, or whose dimension string does not parse, is dropped
            // by returning null.
            if (!tag.method_25928("owner") || !tag.method_25928("entity")
                    || class_2960.method_12829(tag.method_10558("dimension")) == null) {
                return null;
            }
            Record record = new Record();
            record.owner = tag.method_25926("owner");
            record.entity = tag.method_25926("entity");
            record.dimension = tag.method_10558("dimension");
            record.pos = class_2338.method_10092(tag.method_10537("pos"));
            // Health is clamped to 0 to 40, and NaN or infinite values become 0; for example, 55
            // reads as 40.
            record.health = Float.isFinite(tag.method_10583("health"))
                ? Math.max(0f, Math.min(40f, tag.method_10583("health"))) : 0f;
            class_2499 ids = tag.method_10554("parts", 11);
            // At most four part ids are read, and an entry that fails to convert to a UUID is
            // skipped.
            for (int i = 0; i < Math.min(4, ids.size()); i++) {
                try {record.parts.add(class_2512.method_25930(ids.method_10534(i)));}
                catch (IllegalArgumentException ignored) {}
            }
            return record;
        }
    }

    public static void initialize() {
        if (initialized) {return;}
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register(HollowHarvestRitualScarecrows::loaded);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 != 0) {return;}
            HollowHarvestRitualStore store = HollowHarvestRitualStore.get(server);
            // Iterates over a copy because retire removes the owner's record from the map during
            // the loop.
            for (Record record : List.copyOf(store.scarecrows.values())) {
                class_3218 world = world(server, record.dimension);
                if (world == null || !world.method_22340(record.pos)) {continue;}
                class_1297 entity = world.method_14190(record.entity);
                // Skips records whose entity is not found, is not living, or carries a different
                // owner tag.
                if (!(entity instanceof class_1309 stand) || !record.owner.equals(owner(stand))) {continue;}
                if (stand.method_6032() <= 0f) {retire(server, record); continue;}
                // Follows the stand when it moves, so later world checks on the saved position use
                // where it actually stands.
                if (!stand.method_24515().equals(record.pos)) {record.pos = stand.method_24515(); store.method_80();}
                if (server.method_3780() % HOME_TICKS == 0) {homeAltar(server, record, stand);}
            }
        });
    }

    /** Grants a nearby, out-of-combat owner one Dread (up to 100) and plays the homing effect. */
    private static void homeAltar(MinecraftServer server, Record record, class_1309 stand) {
        class_3222 player = server.method_3760().method_14602(record.owner);
        // Requires the owner to be online, in the same world, within 6 blocks (squared 36), active
        // and out of combat. At 100 Dread nothing is granted or saved.
        if (player == null || player.method_37908() != stand.method_37908()
                || player.method_5858(stand) > HOME_RANGE * HOME_RANGE
                || !HollowHarvestOrigin.active(player) || Grimwake.inCombat(player)) {
            return;
        }
        HollowHarvestStore store = HollowHarvestStore.get(server);
        HollowHarvestStore.Soul soul = store.player(player.method_5667());
        if (soul.dread >= 100) {return;}
        soul.dread++;
        store.method_80();
        // The effect starts at 80% of the stand's height and is sent to the owner together with
        // the owner's entity id.
        class_243 from = stand.method_19538().method_1031(0, stand.method_17682() * 0.80D, 0);
        HollowHarvestKit.fxTo(player, 8, out -> {
            HollowHarvestKit.vec(out, from);
            out.method_10804(player.method_5628());
        });
    }

    /**
     * Returns null unless the entity has TAG or PART. The first owner tag whose suffix parses as a
     * UUID wins, and malformed ones are skipped.
     */
    public static UUID owner(class_1297 entity) {
        if (entity == null || (!entity.method_5752().contains(TAG)
                && !entity.method_5752().contains(PART))) {return null;}
        for (String tag : entity.method_5752()) {
            if (!tag.startsWith(OWNER)) {continue;}
            try {return UUID.fromString(tag.substring(OWNER.length()));}
            catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    public static class_1297 center(class_3222 player) {
        Record r = HollowHarvestRitualStore.get(player.method_5682()).scarecrows.get(player.method_5667());
        // Counts as the center only when the record is in the player's current dimension and its
        // stand is found, alive, tagged to the same owner and within 8 blocks (squared 64).
        if (r == null || !r.dimension.equals(player.method_51469().method_27983().method_29177().toString())
                || !player.method_51469().method_22340(r.pos)) {return null;}
        class_1297 e = player.method_51469().method_14190(r.entity);
        return e instanceof class_1309 stand && stand.method_5805() && r.owner.equals(owner(e))
            && player.method_5858(e) <= 64.0 ? e : null;
    }

    public static String attune(class_3222 player) {
        if (!HollowHarvestOrigin.active(player) || !player.method_5805() || player.method_7325()) {
            return "Awaken and resume Hollow Harvest before attuning a ritual scarecrow.";
        }
        HollowHarvestRitualStore ritualStore = HollowHarvestRitualStore.get(player.method_5682());
        // One binding per owner: the map entry stays while the stand is unloaded, so it still
        // blocks a new attunement.
        if (ritualStore.scarecrows.containsKey(player.method_5667())) {
            return "You already have one bound ritual scarecrow. Dismantle it before attuning another; unloaded bindings still count.";
        }
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        class_1309 old = null; double distance = 64.0;
        // Picks the closest live, unexpired effigy owned by the player within 8 blocks. distance
        // shrinks to each match, so a nearer effigy found later replaces an earlier one, e.g.
        // squared 49 and then 25.
        for (HollowHarvestStore.Effigy e : soul.effigies) {
            if (e.expires <= player.method_5682().method_30002().method_8510()
                    || !e.dimension.equals(player.method_51469().method_27983().method_29177().toString())
                    || !player.method_51469().method_22340(e.pos)) {continue;}
            class_1297 base = player.method_51469().method_14190(e.entity);
            if (base instanceof class_1309 living && living.method_5805()
                    && player.method_5667().equals(HollowHarvestOrigin.effigyOwner(base))
                    && player.method_5858(base) <= distance) {
                old = living; distance = player.method_5858(base);
            }
        }
        if (old == null) {
            return "Prepare the circle, summon your Decoy Scarecrow into it, then attune within eight blocks.";
        }
        // The circle check is centered on the old effigy's block, and any failure text is returned
        // as-is before the offering is checked.
        String ring = HollowHarvestRituals.circle(player, old.method_24515(), -1).failure();
        if (ring != null) {return ring;}
        // Checks every offering item first, so nothing is taken when one is missing.
        for (class_1792 item : COST) {
            if (player.method_31548().method_18861(item) < 1) {
                return "Attunement needs 1 " + item.method_7848().getString() + ". Nothing was spent.";
            }
        }

        class_3218 world = player.method_51469();
        // The new stand is created at the old effigy's exact position and yaw, tagged to the
        // owner, named, and given a head-slot item.
        class_1309 stand = HollowHarvestOrigin.createEffigy(world, old.method_19538());
        stand.method_5875(true);
        stand.method_5648(stand instanceof class_1531);
        stand.method_36456(old.method_36454());
        stand.method_5780(TAG);
        stand.method_5780(OWNER + player.method_5667());
        stand.method_5665(class_2561.method_43470("Bound Harvest Scarecrow"));
        stand.method_5880(true);
        stand.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        Record record = new Record();
        record.owner = player.method_5667();
        record.entity = stand.method_5667();
        record.dimension = world.method_27983().method_29177().toString();
        record.pos = stand.method_24515();
        // Starting health carries over from the old effigy, clamped to 1 to 40, so an effigy at
        // 0.5 health still starts the binding at 1.
        record.health = Math.max(1f, Math.min(40f, old.method_6032()));
        // The record is stored before configure and spawn, so healthLimit and the entity-load hook
        // find a matching record and do not treat the new stand as stray.
        ritualStore.scarecrows.put(record.owner, record);
        configure(stand, record.health);
        java.util.ArrayList<class_1297> spawned = new java.util.ArrayList<>();
        spawned.add(stand);
        // If the stand does not spawn, the record is withdrawn; nothing has been spent yet.
        if (!world.method_8649(stand)) {
            ritualStore.scarecrows.remove(record.owner);
            return "The binding could not settle. Nothing was spent.";
        }
        // Display parts are added only for the armor-stand form.
        if (stand instanceof class_1531) {
            class_2248[] materials = {class_2246.field_10075,
                class_2246.field_10359, class_2246.field_10359};
            /* Block-display scale per axis for the stem, the body and the crossbar. */
            double[][] dimensions = {{0.09d, 1.60d, 0.09d},
                {0.45d, 0.67d, 0.31d}, {1.28d, 0.12d, 0.15d}};
            /* Vertical offset of each part above the stand's position. */
            double[] heights = {0.80d, 0.85d, 1.15d};
            for (int i = 0; i < materials.length; i++) {
                class_8113.class_8115 part =
                    new class_8113.class_8115(class_1299.field_42460, world);
                part.method_5780(PART);
                part.method_5780(OWNER + player.method_5667());
                class_2487 n = new class_2487();
                n.method_10566("block_state", class_2512.method_10686(materials[i].method_9564()));
                class_2487 pose = new class_2487();
                pose.method_10566("scale", list((float)dimensions[i][0],
                    (float)dimensions[i][1], (float)dimensions[i][2]));
                // Each translation is minus half the scale on that axis, which centers the block
                // on the part's position; the stem's 0.09 width gives an offset of -0.045.
                pose.method_10566("translation", list((float)(-dimensions[i][0] / 2.0D),
                    (float)(-dimensions[i][1] / 2.0D), (float)(-dimensions[i][2] / 2.0D)));
                // Both rotations are the identity quaternion, so the parts only take the stand's
                // yaw.
                pose.method_10566("left_rotation", list(0f, 0f, 0f, 1f));
                pose.method_10566("right_rotation", list(0f, 0f, 0f, 1f));
                n.method_10566("transformation", pose);
                part.method_5651(n);
                part.method_36456(stand.method_36454());
                part.method_33574(stand.method_19538().method_1031(
                    0, heights[i], 0));
                part.method_5875(true); part.method_5684(true);
                // Each part's UUID goes into the record before spawning, so the load hook keeps
                // the part instead of discarding it.
                record.parts.add(part.method_5667());
                spawned.add(part);
                // A failed part undoes the whole attunement: everything spawned so far, the stand
                // included, is discarded, and the record is removed and saved.
                if (!world.method_8649(part)) {
                    spawned.forEach(class_1297::method_31472);
                    ritualStore.scarecrows.remove(record.owner);
                    ritualStore.method_80();
                    return "The binding could not settle. Nothing was spent.";
                }
            }
        }
        // Takes one of each offering item from the first slot that holds it; the earlier check
        // makes sure each one is present.
        for (class_1792 item : COST) {
            for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (stack.method_31574(item)) {stack.method_7934(1); break;}
            }
        }
        // Marks the inventory as changed and resyncs the open screen, so the client sees the spent
        // items.
        player.method_31548().method_5431();
        player.field_7512.method_7623();
        // The old effigy is retired only once the new binding is fully in place, and both stores
        // are then marked for saving.
        HollowHarvestOrigin.retireEffigy(old);
        HollowHarvestStore.get(player.method_5682()).method_80();
        ritualStore.method_80();
        return "Your Decoy Scarecrow becomes a permanent, damageable ritual scarecrow. Stand near it to gather Dread; tonight's first rite there is free.";
    }

    public static String dismantle(class_3222 player) {
        Record record = HollowHarvestRitualStore.get(player.method_5682()).scarecrows.get(player.method_5667());
        if (record == null) {return "You have no bound ritual scarecrow.";}
        retire(player.method_5682(), record);
        return "Your ritual binding is released. Unloaded parts retire when next loaded; offerings are not refunded.";
    }

    /**
     * Returns false only for untagged entities; every tagged entity is handled here and returns
     * true.
     */
    public static boolean damage(class_1309 stand, class_1282 source, float amount) {
        UUID owner = owner(stand); if (owner == null) {return false;}
        MinecraftServer server = stand.method_5682(); if (server == null) {return true;}
        Record record = HollowHarvestRitualStore.get(server).scarecrows.get(owner);
        // A tagged stand with no matching record is stray and is discarded.
        if (record == null || !record.entity.equals(stand.method_5667())) {stand.method_31472(); return true;}
        // A hit from a creative-mode player dismantles the whole binding at once.
        if (source.method_5529() instanceof class_3222 player && player.method_7337()) {retire(server, record); return true;}
        if (!Float.isFinite(amount) || amount <= 0f) {return true;}
        // Subtracts from the lower of saved and live health, so healing cannot get past the
        // record: saved 20, live 18 and a hit of 5 give 13. The result never drops below 0.
        record.health = Math.max(0f, Math.min(record.health, stand.method_6032()) - amount);
        stand.method_6033(record.health);
        HollowHarvestRitualStore.get(server).method_80();
        if (record.health <= 0f) {retire(server, record);}
        return true;
    }

    /**
     * A bound stand that dies retires its whole binding; any other tagged stand is simply
     * discarded.
     */
    public static void killed(class_1309 stand) {
        MinecraftServer server = stand.method_5682(); UUID owner = owner(stand);
        if (server == null || owner == null) {stand.method_31472(); return;}
        Record record = HollowHarvestRitualStore.get(server).scarecrows.get(owner);
        if (record != null && record.entity.equals(stand.method_5667())) {retire(server, record);}
        else {stand.method_31472();}
    }

    /** Bound entities use a health maximum synchronized to their saved record. */
    public static float healthLimit(class_1297 entity) {
        MinecraftServer server = entity.method_5682(); UUID owner = owner(entity);
        Record record = server == null || owner == null ? null
            : HollowHarvestRitualStore.get(server).scarecrows.get(owner);
        // Unbound or mismatched entities get 40, the same ceiling that read enforces.
        return record == null || !record.entity.equals(entity.method_5667()) ? 40f : record.health;
    }

    private static void configure(class_1309 stand, float health) {
        HollowHarvestOrigin.configureEffigy(stand, health);
    }

    /**
     * Runs on every entity load, but only owner-tagged entities are handled.
     */
    private static void loaded(class_1297 entity, class_3218 world) {
        if (owner(entity) == null) {return;}
        HollowHarvestRitualStore store = HollowHarvestRitualStore.get(world.method_8503());
        java.util.UUID id = entity.method_5667();
        // Pieces retired while unloaded are discarded when they load, and their id is removed from
        // the queue, which is then saved.
        if (store.retiredRitualParts.remove(id)) {
            entity.method_31472();
            store.method_80();
            return;
        }
        Record record = store.scarecrows.get(owner(entity));
        // An owned entity that is neither the record's stand nor one of its parts is stray and is
        // discarded.
        if (record == null || (!record.entity.equals(id) && !record.parts.contains(id))) {
            entity.method_31472(); return;
        }
        // A living stand has its saved health reapplied on each load.
        if (entity instanceof class_1309 stand) {configure(stand, record.health);}
    }

    private static void retire(MinecraftServer server, Record record) {
        HollowHarvestRitualStore store = HollowHarvestRitualStore.get(server);
        store.scarecrows.remove(record.owner);
        class_3218 world = world(server, record.dimension);
        // Parts and the stand are handled together. Pieces not found, or tagged to another owner,
        // are queued in retiredRitualParts for loaded to discard later, and an unparsable
        // dimension queues all of them.
        ArrayList<UUID> ids = new ArrayList<>(record.parts); ids.add(record.entity);
        for (UUID id : ids) {
            class_1297 entity = world == null ? null : world.method_14190(id);
            if (entity != null && record.owner.equals(owner(entity))) {entity.method_31472();}
            else {store.retiredRitualParts.add(id);}
        }
        store.method_80();
    }

    private static class_3218 world(MinecraftServer server, String id) {
        class_2960 identifier = class_2960.method_12829(id);
        // Null for an id that does not parse, or for a dimension the server does not have.
        return identifier == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
    }

    /**
     * Builds an NBT list of float tags in argument order, used for the display scale and
     * translation vectors and the rotation quaternions.
     */
    private static class_2499 list(float... values) {
        class_2499 list = new class_2499();
        for (float value : values) {list.add(class_2494.method_23244(value));}
        return list;
    }
}
