/*
 * Persists all per-player character data, together with server-wide limits and flags, as one
 * saved-data entry named grimwake_characters. get loads or creates the shared instance, read
 * rebuilds it from a compound tag with range clamping, and method_75 writes every field back. A
 * new Character field must therefore be added to both read and method_75 to survive a restart.
 * Capacity reads caps, raceCaps and the players map, through assigned and assignedRace, to enforce
 * limits.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;

public final class CharacterStore extends class_18 {
    /**
     * Written on save but not checked by read.
     */
    private static final int VERSION = 2;
    /**
     * Mutable state for one player. An empty origin means no reservation, and the defaults are
     * body human and blood 200.
     */
    public static final class Character {
        public String origin = "", body = "human"; public boolean baby;
        public boolean paused, autoRecovery, confirmed, wolfForm, beast, nightForced, safeSpawnOff;
        public long wolfToggleAfter, wolfBiteAfter;
        public String returnDimension = ""; public double returnX, returnY, returnZ; public float returnYaw, returnPitch; public long lastRescue;
        public long rainReadyAt; public int blood = 200, crashes, quickLeaves; public String hiveDim = ""; public double hiveX, hiveY, hiveZ; public float hiveYaw;
        /**
         * Saved only when non-empty; read replaces it with the stored tag.
         */
        public transient class_2487 lichEnchants = new class_2487();
    }
    /**
     * Keyed by player UUID. Entries are created on first lookup through player and never removed
     * in this class.
     */
    public final Map<UUID, Character> players = new HashMap<>();
    /**
     * Loaded and saved as a list of strings.
     */
    public final Set<String> locked = new HashSet<>();
    /**
     * Origin limits keyed by Capacity.originKey; a missing key means unlimited.
     */
    public final Map<String, Integer> caps = new HashMap<>();
    /**
     * Race limits keyed by the race names used in Catalog bodies; a missing key means unlimited.
     */
    public final Map<String, Integer> raceCaps = new HashMap<>();
    /**
     * raceMultiplier is held between 0.5 and 2 when loaded, but not when set elsewhere.
     */
    public boolean originSpawns = false; public double raceMultiplier = 1;

    public static CharacterStore get(MinecraftServer server) {
        // read is the loader for existing data, and the constructor supplies an empty store when
        // none exists.
        return server.method_30002().method_17983().method_17924(CharacterStore::read, CharacterStore::new, "grimwake_characters");
    }
    /**
     * Creates and stores a default Character for an unknown UUID, so even a lookup that only reads
     * adds an entry that is later saved.
     */
    public Character player(UUID id) { return players.computeIfAbsent(id, ignored -> new Character()); }
    /**
     * Counts every other player whose origin maps to the same key, whether or not that record is
     * reserved; the excluding id keeps the caller's own record out of the count.
     */
    public long assigned(String origin, UUID excluding) { return players.entrySet().stream().filter(entry -> !entry.getKey().equals(excluding) && Capacity.originKey(origin).equals(Capacity.originKey(entry.getValue().origin))).count(); }
    /**
     * Unlike assigned, this counts only reserved records, so fresh records with the default body
     * do not count toward that body's race.
     */
    public long assignedRace(String race, UUID excluding) { return players.entrySet().stream().filter(entry -> !entry.getKey().equals(excluding) && Capacity.reserved(entry.getValue()) && race.equals(Capacity.raceOf(entry.getValue().body))).count(); }

    public static CharacterStore read(class_2487 root) {
        CharacterStore state = new CharacterStore();
        state.originSpawns = root.method_10577("originSpawns");
        // A missing multiplier defaults to 1 and a non-finite one resets to 1; other values are
        // clamped, so 3.0 loads as 2 and 0.2 loads as 0.5.
        double multiplier = root.method_10545("raceMultiplier") ? root.method_10574("raceMultiplier") : 1;
        state.raceMultiplier = Double.isFinite(multiplier) ? Math.max(0.5, Math.min(2, multiplier)) : 1;
        class_2487 users = root.method_10562("players");
        for (String key : users.method_10541()) {
            // A key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException,
            // which skips only that player's entry; the rest load normally.
            try {
                class_2487 tag = users.method_10562(key); Character character = new Character();
                character.origin = tag.method_10558("origin"); character.body = tag.method_10558("body"); character.baby = tag.method_10577("baby");
                character.confirmed = tag.method_10577("confirmed");
                character.wolfForm = tag.method_10577("wolfForm"); character.beast = tag.method_10577("beast"); character.nightForced = tag.method_10577("nightForced"); character.wolfToggleAfter = tag.method_10537("wolfToggleAfter"); character.wolfBiteAfter = tag.method_10537("wolfBiteAfter");
                character.paused = tag.method_10577("paused"); character.autoRecovery = tag.method_10577("autoRecovery"); character.safeSpawnOff = tag.method_10577("safeSpawnOff");
                character.returnDimension = tag.method_10558("returnDimension"); character.returnX = tag.method_10574("returnX"); character.returnY = tag.method_10574("returnY"); character.returnZ = tag.method_10574("returnZ"); character.returnYaw = tag.method_10583("returnYaw"); character.returnPitch = tag.method_10583("returnPitch"); character.lastRescue = tag.method_10537("lastRescue");
                // Blood defaults to 200 when absent and is clamped to 0..666, so a stored 900
                // loads as 666.
                character.rainReadyAt = tag.method_10537("rainReadyAt"); character.blood = tag.method_10545("blood") ? Math.max(0, Math.min(666, tag.method_10550("blood"))) : 200; character.crashes = tag.method_10550("crashes"); character.quickLeaves = tag.method_10550("quickLeaves");
                character.hiveDim = tag.method_10558("hiveDim"); character.hiveX = tag.method_10574("hiveX"); character.hiveY = tag.method_10574("hiveY"); character.hiveZ = tag.method_10574("hiveZ"); character.hiveYaw = tag.method_10583("hiveYaw"); character.lichEnchants = tag.method_10562("lichEnchants");
                state.players.put(UUID.fromString(key), character);
            } catch (IllegalArgumentException ignored) {}
        }
        for (class_2520 element : root.method_10554("locked", 8)) state.locked.add(element.method_10714());
        class_2487 capTags = root.method_10562("caps");
        // Any stored negative limit loads as -1, so every negative value means unlimited.
        for (String key : capTags.method_10541()) state.caps.put(key, Math.max(-1, capTags.method_10550(key)));
        class_2487 raceTags = root.method_10562("raceCaps");
        for (String key : raceTags.method_10541()) state.raceCaps.put(key, Math.max(-1, raceTags.method_10550(key)));
        return state;
    }

    /**
     * Writes the same keys that read expects. raceMultiplier and the cap maps are saved as held,
     * without clamping, and the clamping happens again on the next load.
     */
    @Override public class_2487 method_75(class_2487 root) {
        class_2487 users = new class_2487();
        players.forEach((id, character) -> {
            class_2487 tag = new class_2487(); tag.method_10582("origin", character.origin); tag.method_10582("body", character.body); tag.method_10556("baby", character.baby);
            tag.method_10556("confirmed", character.confirmed);
            tag.method_10556("wolfForm", character.wolfForm); tag.method_10556("beast", character.beast); tag.method_10556("nightForced", character.nightForced); tag.method_10544("wolfToggleAfter", character.wolfToggleAfter); tag.method_10544("wolfBiteAfter", character.wolfBiteAfter);
            tag.method_10556("paused", character.paused); tag.method_10556("autoRecovery", character.autoRecovery); tag.method_10556("safeSpawnOff", character.safeSpawnOff);
            tag.method_10582("returnDimension", character.returnDimension); tag.method_10549("returnX", character.returnX); tag.method_10549("returnY", character.returnY); tag.method_10549("returnZ", character.returnZ); tag.method_10548("returnYaw", character.returnYaw); tag.method_10548("returnPitch", character.returnPitch); tag.method_10544("lastRescue", character.lastRescue);
            tag.method_10544("rainReadyAt", character.rainReadyAt); tag.method_10569("blood", character.blood); tag.method_10569("crashes", character.crashes); tag.method_10569("quickLeaves", character.quickLeaves);
            tag.method_10582("hiveDim", character.hiveDim); tag.method_10549("hiveX", character.hiveX); tag.method_10549("hiveY", character.hiveY); tag.method_10549("hiveZ", character.hiveZ); tag.method_10548("hiveYaw", character.hiveYaw);
            // An empty lichEnchants compound is left out of the saved tag.
            if (!character.lichEnchants.method_33133()) tag.method_10566("lichEnchants", character.lichEnchants.method_10553());
            users.method_10566(id.toString(), tag);
        });
        root.method_10566("players", users);
        root.method_10556("originSpawns", originSpawns); root.method_10549("raceMultiplier", raceMultiplier);
        class_2499 locks = new class_2499(); locked.forEach(name -> locks.add(class_2519.method_23256(name))); root.method_10566("locked", locks);
        class_2487 capTags = new class_2487(); caps.forEach(capTags::method_10569); root.method_10566("caps", capTags);
        class_2487 raceTags = new class_2487(); raceCaps.forEach(raceTags::method_10569); root.method_10566("raceCaps", raceTags);
        root.method_10569("version", VERSION);
        return root;
    }
}
