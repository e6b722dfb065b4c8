/*
 * Moves a player's creation companion between a live mob and stored records, keeping the player's
 * fr.* scoreboard scores and two named server data storage compounds in step. legacy reads the
 * owner slot chosen by fr.id, and writeLegacy copies the current scores back into that slot and
 * into the work record. snapshot captures a live body, its lab data and the player's fields into a
 * storage record; prepareBuild stores the current body before a build; switchBody restores a
 * stored body of the fr.want kind, swapping scores and records and rolling back when the restore
 * fails. Each public method first requires the creation family to be active.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Per-player Reanimator bodies saved and restored through the Frankenstein data storage. */
public final class ReanimatorBodies {
    private static final class_2960 WORK = new class_2960("frankenstein:work");
    private static final class_2960 OWNERS = new class_2960("frankenstein:owners");
    /**
     * Per-body stat scores saved as playerFields by snapshot and restored by switchBody;
     * writeLegacy leaves "base" out of the per-kind profile.
     */
    private static final List<String> FIELDS = List.of("growth", "hp", "armor", "power", "vital", "resist", "points", "kills", "xp", "base");
    /**
     * Owner record keys that belong to one body; they travel in the lab compound and are swapped
     * on a switch.
     */
    private static final List<String> DATA = List.of("body", "gear", "health", "base", "revive");
    /** Read a scoreboard value; a missing objective reads as zero. */
    static int score(class_3222 player, String name) {
        var scoreboard = player.method_7327();
        var objective = scoreboard.method_1165(name);
        // Any unset objective reads as 0, so for example a missing fr.id makes legacy return null.
        return objective == null ? 0 : scoreboard.method_1180(player.method_5820(), objective).method_1126();
    }
    private static void set(class_3222 player, String name, int value) {
        var scoreboard = player.method_7327();
        var objective = scoreboard.method_1165(name);
        // Writes are silently skipped when the objective does not exist.
        if (objective != null) scoreboard.method_1180(player.method_5820(), objective).method_1128(value);
    }
    /**
     * Scores mirrored into the owner record by writeLegacy and captured by switchBody so a failed
     * restore can put them back.
     */
    private static final List<String> WRITTEN = List.of("gen", "kind", "sleep", "dead", "growth", "hp", "armor", "power", "vital", "resist", "points", "kills", "mode", "art", "base", "built", "flesh", "xp");
    // Instance-specific tags stripped from a saved body.
    private static final List<String> TEMPLATE_STRIP = List.of("UUID", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Health", "Attributes", "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances", "DeathLootTable", "DeathLootTableSeed", "NoAI", "NoGravity", "Fire", "FallDistance", "Air", "PortalCooldown", "DeathTime", "HurtTime", "HurtByTimestamp", "Brain", "Tags", "cardinal_components", "pehkui:scale_data");

    private static class_2487 legacy(class_3222 player) {
        int number = score(player, "fr.id");
        // Ids outside 1..1024 are rejected before storage is read.
        if (number < 1 || number > 1024) return null;
        class_2487 record = player.method_5682().method_22827().method_22546(OWNERS).method_10562("p" + number);
        // The slot is returned only when its stored owner matches this player's id, so a slot held
        // by someone else yields null.
        return record.method_25928("owner") && record.method_25926("owner").equals(player.method_5667()) ? record.method_10553() : null;
    }

    private static void writeLegacy(class_3222 player, class_2487 record) {
        // Scores are prefixed "fr." when read, so WRITTEN entry "kind" comes from objective
        // fr.kind.
        for (String name : WRITTEN) record.method_10569(name, score(player, "fr." + name));
        class_2487 fields = new class_2487();
        for (String name : FIELDS) if (!name.equals("base")) fields.method_10569(name, score(player, "fr." + name));
        class_2487 profiles = record.method_10562("profiles");
        // Per-kind profiles are keyed "b" plus fr.kind, e.g. kind 3 goes under "b3".
        profiles.method_10566("b" + score(player, "fr.kind"), fields);
        record.method_10566("profiles", profiles);
        var data = player.method_5682().method_22827();
        class_2487 owners = data.method_22546(OWNERS);
        // The record goes both into the player's owners slot and under "record" in the work
        // compound, and each compound is set back into server storage.
        owners.method_10566("p" + score(player, "fr.id"), record.method_10553());
        data.method_22547(OWNERS, owners);
        class_2487 work = data.method_22546(WORK);
        work.method_10566("record", record.method_10553());
        data.method_22547(WORK, work);
    }

    private static boolean enabled(class_3222 player) { return SummonCompanions.active(player) && SummonCompanions.family(player).equals("creation"); }

    static int kind(class_2487 record) {
        // An explicit bodyKind wins; otherwise the kind comes from the body's entity id, e.g. husk
        // gives 2 and any unlisted id gives 0.
        if (record.method_10545("bodyKind")) return record.method_10550("bodyKind");
        return switch (record.method_10562("body").method_10558("id")) {
            case "minecraft:zombie" -> 1; case "minecraft:husk" -> 2; case "minecraft:drowned" -> 3;
            case "minecraft:zombie_villager" -> 4; case "minecraft:zombified_piglin" -> 5;
            case "minecraft:wither_skeleton" -> 9; case "minecraft:zoglin" -> 22; default -> 0;
        };
    }

    /**
     * Healthy means marked stored, holding a body, and that body's Health above 0.
     */
    private static boolean healthy(class_2487 record) { return record.method_10577("stored") && record.method_10545("body") && record.method_10562("body").method_10583("Health") > 0; }
    private static class_2487 selected(class_3222 player, int want) {
        // The first matching record in creationRecords order is chosen.
        return SummonCompanionStorage.get(player.method_5682()).creationRecords(player).stream().filter(r -> kind(r) == want && healthy(r)).findFirst().orElse(null);
    }

    /** Whether the wanted body kind is stored and healthy, or is the one already active. */
    public static boolean available(class_3222 player) {
        if (!enabled(player)) return false;
        int want = score(player, "fr.want");
        // Also available when the wanted kind is already the current fr.kind and a live companion
        // exists.
        return selected(player, want) != null || score(player, "fr.kind") == want && !SummonCompanionStorage.live(player).isEmpty();
    }

    /** Save the living body and the player's body fields into a storage record. */
    static boolean snapshot(class_3222 player, class_1308 living, class_2487 record) {
        class_2487 legacy = legacy(player);
        // Fails without an owned legacy slot or when the mob carries the fr.dying tag.
        if (legacy == null || living.method_5752().contains("fr.dying")) return false;
        class_2487 body = new class_2487();
        // The save call returning false aborts before any record changes.
        if (!living.method_5662(body)) return false;
        class_2487 gear = legacy.method_10562("gear");
        // Hand and armor lists are copied into gear for every entity type except the one compared
        // here.
        if (living.method_5864() != class_1299.field_23696) for (String key : List.of("HandItems", "ArmorItems")) if (body.method_10545(key)) gear.method_10566(key, body.method_10580(key).method_10707());
        legacy.method_10566("gear", gear); legacy.method_10548("health", living.method_6032());
        // Instance tags are removed before the body is kept, and writeLegacy saves the updated
        // slot with current scores.
        TEMPLATE_STRIP.forEach(body::method_10551); legacy.method_10566("body", body); writeLegacy(player, legacy);
        class_2487 lab = new class_2487(); for (String key : DATA) if (legacy.method_10545(key)) lab.method_10566(key, legacy.method_10580(key).method_10707());
        class_2487 fields = new class_2487(); for (String name : FIELDS) fields.method_10569(name, score(player, "fr." + name));
        // bodyKind records fr.kind so kind() need not map the entity id.
        record.method_10566("lab", lab); record.method_10566("playerFields", fields); record.method_10569("bodyKind", score(player, "fr.kind")); return true;
    }

    private static boolean canStoreCurrent(class_3222 player) {
        SummonCompanionStorage storage = SummonCompanionStorage.get(player.method_5682());
        List<class_1308> live = SummonCompanionStorage.live(player);
        // Any live companion for which one of the three entity checks holds blocks storing.
        if (live.stream().anyMatch(m -> m.method_5782() || m.method_5765() || m.method_5934())) return false;
        // Stored plus live may not exceed 32: 30 stored and 3 live gives 33, rejected.
        if (storage.count(player) + live.size() > 32) return false;
        int gen = score(player, "fr.gen");
        // Also blocked when an unstored creation record of the current fr.gen names an entity that
        // is not among the live companions.
        return storage.creationRecords(player).stream().noneMatch(r -> !r.method_10577("stored") && r.method_10562("scores").method_10550("fr.gen") == gen && live.stream().noneMatch(m -> m.method_5667().equals(r.method_25926("entity"))));
    }

    /** Store the current body before a new build and clear the gear of the work record. */
    public static int prepareBuild(class_3222 player) {
        // Returns 0 with a message before anything is stored.
        if (!enabled(player) || !canStoreCurrent(player)) { player.method_7353(class_2561.method_43470("Recall, dismount and unleash your current body before replacing it. No ingredients were spent."), false); return 0; }
        List<class_1308> live = SummonCompanionStorage.live(player);
        // A companion still live after store means storing failed, so 0 is returned.
        if (!live.isEmpty()) { SummonCompanionStorage.get(player.method_5682()).store(player); if (!SummonCompanionStorage.live(player).isEmpty()) return 0; }
        var data = player.method_5682().method_22827(); class_2487 work = data.method_22546(WORK);
        class_2487 record = work.method_10562("record"); record.method_10566("gear", new class_2487()); data.method_22547(WORK, work);
        return 1;
    }

    /** Swap the active body for the stored one of the wanted kind; 0 when unavailable, 1 when done or already active, 2 when blocked. */
    public static int switchBody(class_3222 player) {
        if (!enabled(player) || legacy(player) == null) return 0;
        int want = score(player, "fr.want"), old = score(player, "fr.kind");
        SummonCompanionStorage storage = SummonCompanionStorage.get(player.method_5682());
        List<class_1308> live = SummonCompanionStorage.live(player);
        // Choosing the active kind with a live body returns 1 and clears fr.pending without
        // changes.
        if (want == old && !live.isEmpty()) { player.method_7353(class_2561.method_43470("That body is already active. No materials used."), false); set(player, "fr.pending", 0); return 1; }
        class_2487 target = selected(player, want); if (target == null) return 0;
        // The target's saved world string must match the player's current world.
        if (!canStoreCurrent(player) || !target.method_10558("world").equals(player.method_51469().method_27983().method_29177().toString())) return blocked(player);
        // If the target's entity id is already loaded in any world, spawning it again is refused.
        for (class_3218 world : player.method_5682().method_3738()) if (world.method_14190(target.method_25926("entity")) != null) return blocked(player);
        class_1297 spawned = class_1299.method_17842(target.method_10562("body").method_10553(), player.method_51469(), e -> e);
        // The spawned mob must be a mob with the saved id, carry a bond owned by this player in
        // the creation family, and pass rescue; all of this happens before the current body is
        // stored.
        if (!(spawned instanceof class_1308 incoming) || !incoming.method_5667().equals(target.method_25926("entity")) || !(incoming instanceof SummonCompanions.Carrier c) || !player.method_5667().equals(c.grimwake$bond().owner) || !c.grimwake$bond().family.equals("creation") || !SummonCompanions.rescue(incoming, player)) return blocked(player);
        // The current body is stored; any live leftover means storing failed.
        if (!live.isEmpty()) { storage.store(player); if (!SummonCompanionStorage.live(player).isEmpty()) return blocked(player); }
        class_2487 oldRecord = legacy(player); HashMap<String, Integer> oldFields = new HashMap<>();
        for (String name : WRITTEN) oldFields.put(name, score(player, "fr." + name));
        // The old record, scores and both generations are captured here so the rollback below can
        // restore them.
        int oldGeneration = score(player, "fr.gen"), targetGeneration = target.method_10562("scores").method_10550("fr.gen");
        // The old record is saved with current scores, then fr.kind becomes want and fr.gen
        // advances, e.g. 4 to 5.
        writeLegacy(player, oldRecord); set(player, "fr.kind", want); set(player, "fr.gen", oldGeneration + 1);
        // Lab keys missing from the target are removed rather than kept from the old body.
        class_2487 newLegacy = oldRecord.method_10553(); for (String key : DATA) { newLegacy.method_10551(key); if (target.method_10562("lab").method_10545(key)) newLegacy.method_10566(key, target.method_10562("lab").method_10580(key).method_10707()); }
        // Only player fields present in the target's playerFields are written; others keep their
        // scores.
        for (String name : FIELDS) if (target.method_10562("playerFields").method_10545(name)) set(player, "fr." + name, target.method_10562("playerFields").method_10550(name));
        set(player, "fr.built", 1); set(player, "fr.sleep", 0); set(player, "fr.dead", 0); set(player, "fr.pending", 0);
        // The target record takes the new generation before restore runs.
        target.method_10562("scores").method_10569("fr.gen", oldGeneration + 1); storage.method_80();
        writeLegacy(player, newLegacy); String result = storage.restore(player);
        // Any restore result not starting with "Resummoned" undoes the target generation, scores
        // and owner record and restores the old body.
        if (!result.startsWith("Resummoned")) {
            target.method_10562("scores").method_10569("fr.gen", targetGeneration); storage.method_80(); oldFields.forEach((k, v) -> set(player, "fr." + k, v)); writeLegacy(player, oldRecord); storage.restore(player);
            return blocked(player);
        }
        // After a successful switch, method_5780 is called with "fr.current" on each live
        // companion.
        for (class_1308 mob : SummonCompanionStorage.live(player)) mob.method_5780("fr.current");
        player.method_5682().method_30002().method_17983().method_125();
        player.method_7353(class_2561.method_43470("Switched to your saved body. No construction materials used."), false); return 1;
    }
    /**
     * Reports the block, clears fr.pending and returns 2.
     */
    private static int blocked(class_3222 player) { player.method_7353(class_2561.method_43470("Cannot switch here yet. Use the saved realm and a clear space; all bodies and materials remain safe."), false); set(player, "fr.pending", 0); return 2; }
    private ReanimatorBodies() {}
}
