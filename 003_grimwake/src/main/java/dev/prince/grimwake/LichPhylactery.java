/*
 * Keeps each Lich's phylactery visuals in step with a per-owner record in the server's NBT storage
 * under grimwake:phylacteries. When a visual entity loads, its owner id is read from an owner tag
 * or the li.id score. The entity is removed if that owner has a record that is not active, is for
 * another dimension or is too far from the stored position. bound copies the player's anchor row
 * from lich:anchors into an active record and tags nearby visuals with her id. lift writes an
 * inactive record and strips her visuals, anchor rows and scores. The load check runs only after
 * init has registered it.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Arrays;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8113;

/** Owner-local filtering of Lich phylactery anchor and relic visuals. */
public final class LichPhylactery {
    /**
     * Storage holding anchor rows in compound lists b0 to b15, each row carrying uuid, dim and
     * pos; only lift writes it back.
     */
    private static final class_2960 ANCHORS = new class_2960("lich", "anchors");
    private static final class_2960 MANAGED = new class_2960("grimwake", "phylacteries");
    /**
     * Prefix of the tag that pins a visual to an owner; bound appends the id, as in
     * grimwake.phylactery_owner.7.
     */
    private static final String OWNER_TAG = "grimwake.phylactery_owner.";

    static void init() {
        ServerEntityEvents.ENTITY_LOAD.register(LichPhylactery::loaded);
    }

    private static boolean visual(class_1297 entity) {
        // && binds tighter than ||, so a li.relic tag qualifies any entity, while li.anchor counts
        // only on a class_8113.class_8122 entity.
        return entity instanceof class_8113.class_8122 && entity.method_5752().contains("li.anchor") || entity.method_5752().contains("li.relic");
    }

    /**
     * For visual entities the first tag with the prefix that parses to a positive int wins, and
     * tags such as ...owner.0 or ...owner.x are skipped. Otherwise, and for non-visual entities,
     * the li.id score under the entity's scoreboard name is used; 0 means no owner when the
     * objective or score is missing.
     */
    private static int owner(class_1297 entity, class_3218 world) {
        if (visual(entity)) for (var tag : entity.method_5752())
            if (tag.startsWith(OWNER_TAG)) try {
                int id = Integer.parseInt(tag.substring(OWNER_TAG.length()));
                if (id > 0) return id;
            } catch (NumberFormatException ignored) {}
        var board = world.method_14170();
        var objective = board.method_1170("li.id");
        return objective != null && board.method_1183(entity.method_5820(), objective)
                ? board.method_1180(entity.method_5820(), objective).method_1126() : 0;
    }

    private static void loaded(class_1297 entity, class_3218 world) {
        if (!visual(entity)) return;
        int id = owner(entity, world);
        if (id <= 0) return;
        var root = world.method_8503().method_22827().method_22546(MANAGED);
        var key = "o" + id;
        // An entity whose owner has no record stays; only an existing record that is not current
        // removes it.
        if (!root.method_10573(key, 10)) return;
        var state = root.method_10562(key);
        var pos = state.method_10554("pos", 6);
        // A record is current only when active, stored for this world's dimension id and holding
        // exactly three doubles (NBT type 6) in pos; bound stores the anchor row itself, so these
        // are the anchor's own fields.
        boolean current = state.method_10577("active") && state.method_10558("dim").equals(world.method_27983().method_29177().toString()) && pos.size() == 3;
        if (current) {
            double dx = entity.method_23317() - pos.method_10611(0);
            // Visuals sit one block above the stored position, hence the +1 on y.
            double dy = entity.method_23318() - (pos.method_10611(1) + 1);
            double dz = entity.method_23321() - pos.method_10611(2);
            // These are squared-distance limits: anchors must be within 0.1 blocks and relics
            // within 5. For example, a relic 3 blocks sideways at pos.y+1 gives 9 < 25 and stays.
            double limit = entity.method_5752().contains("li.anchor") ? 0.01 : 25;
            current = dx * dx + dy * dy + dz * dz < limit;
        }
        if (!current) entity.method_31472();
    }

    /* Stores the owner's inactive record without touching other records, then removes her visuals, anchor rows and objective scores. */
    static int lift(class_3222 player) {
        var server = player.method_5682();
        // The id comes from the player's li.id score; 0 changes nothing and is returned as
        // failure.
        int id = owner(player, player.method_51469());
        if (id <= 0) return 0;
        var storage = server.method_22827();
        // Works on a copy of the stored root and writes it back, so other owners' o-keys survive
        // and only this owner's key is overwritten.
        var root = storage.method_22546(MANAGED).method_10553();
        var state = new class_2487();
        state.method_25927("owner", player.method_5667());
        state.method_10556("active", false);
        root.method_10566("o" + id, state);
        storage.method_22547(MANAGED, root);
        for (var world : server.method_3738()) {
            // Matches are collected first and removed afterwards, so the world's entity list is
            // not altered while it is being walked.
            var remove = new ArrayList<class_1297>();
            for (var entity : world.method_27909()) if (visual(entity) && owner(entity, world) == id) remove.add(entity);
            remove.forEach(class_1297::method_31472);
        }
        /* Exact UUID comparison removes this player's anchor rows from every bucket. */
        var nodes = storage.method_22546(ANCHORS).method_10553();
        int[] uuid = class_2512.method_25929(player.method_5667()).method_10588();
        // Walking each bucket backward keeps the indexes of unvisited rows valid after a removal.
        for (int bucket = 0; bucket < 16; bucket++) {
            var key = "b" + bucket;
            var list = nodes.method_10554(key, 10);
            for (int i = list.size() - 1; i >= 0; i--) if (Arrays.equals(list.method_10602(i).method_10561("uuid"), uuid)) list.method_10536(i);
        }
        storage.method_22547(ANCHORS, nodes);
        var board = server.method_3845();
        // Zeroes the player's score on each of these objectives that exists; missing objectives
        // are skipped.
        for (var objective : new String[]{"li.bound", "li.inside", "li.active", "li.cscan"}) {
            var found = board.method_1170(objective);
            if (found != null) board.method_1180(player.method_5820(), found).method_1128(0);
        }
        return 1;
    }

    /* Copies the player's first stored anchor into an active record and tags her matching visuals in that anchor's dimension. */
    static int bound(class_3222 player) {
        // Returns 0 when the player has no positive li.id score or when no anchor row carries her
        // UUID.
        int id = owner(player, player.method_51469());
        if (id <= 0) return 0;
        var storage = player.method_5682().method_22827();
        var nodes = storage.method_22546(ANCHORS);
        int[] uuid = class_2512.method_25929(player.method_5667()).method_10588();
        // Buckets are scanned b0 through b15 in list order, and only the first row whose uuid
        // matches is used.
        for (int bucket = 0; bucket < 16; bucket++) for (var node : nodes.method_10554("b" + bucket, 10)) {
            var anchor = (class_2487) node;
            if (!Arrays.equals(anchor.method_10561("uuid"), uuid)) continue;
            var root = storage.method_22546(MANAGED).method_10553();
            // The stored record is a copy of the anchor row with active added, so loaded later
            // reads this row's dim and pos.
            var state = anchor.method_10553();
            state.method_10556("active", true);
            root.method_10566("o" + id, state);
            storage.method_22547(MANAGED, root);
            var pos = anchor.method_10554("pos", 6);
            // Without three pos values the record is still stored but nothing is tagged, and
            // loaded then treats that record as not current.
            if (pos.size() == 3) for (var world : player.method_5682().method_3738()) if (anchor.method_10558("dim").equals(world.method_27983().method_29177().toString()))
                for (var entity : world.method_27909()) if (visual(entity) && owner(entity, world) == id) {
                    double dx = entity.method_23317() - pos.method_10611(0);
                    double dy = entity.method_23318() - (pos.method_10611(1) + 1);
                    double dz = entity.method_23321() - pos.method_10611(2);
                    // Uses the same +1 offset and limits as loaded, so each tagged visual also
                    // passes the load check; the tag then fixes its owner even when it has no
                    // li.id score.
                    if (dx * dx + dy * dy + dz * dz < (entity.method_5752().contains("li.anchor") ? 0.01 : 25)) entity.method_5780(OWNER_TAG + id);
                }
            return 1;
        }
        return 0;
    }
}
