/*
 * Keeps every player's Character data and the server-wide origin and race caps in one saved-data
 * entry named grimwake_characters. get returns the stored entry, parsed by read, or a new one
 * built by fresh. read clamps the parsed values and runs the one-time sideCapsOnce migration, and
 * method_75 writes the same keys back. Callers change the public maps and fields directly, and
 * player() creates an entry for any unknown UUID.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
     * Mutable per-player record. Its transient modifiers do not affect the tag format:
     * lichEnchants is saved by method_75 and history goes through OriginLedger, while this class
     * never writes previousOrigin or repickPending.
     */
    public static final class Character {
        public String origin = "";
        public String body = "human";
        public boolean baby;
        public boolean paused;
        public boolean autoRecovery;
        public boolean confirmed;
        public boolean wolfForm, beast, nightForced, safeSpawnOff, eldritchKey;
        public long wolfToggleAfter, wolfBiteAfter;
        public String returnDimension = "";
        public double returnX, returnY, returnZ;
        public float returnYaw, returnPitch;
        public long lastRescue;
        public long rainReadyAt;
        /**
         * Defaults to 200; read clamps stored values to the range 0..666.
         */
        public int blood = 200;
        public int crashes;
        public int quickLeaves;
        public String hiveDim = "";
        public double hiveX, hiveY, hiveZ;
        public float hiveYaw;
        public transient class_2487 lichEnchants = new class_2487();
        public transient List<OriginLedger.Entry> history = new ArrayList<>();
        public transient String previousOrigin = "";
        public transient boolean repickPending;
    }

    /**
     * Filled by read and by player(); every entry here is written back by method_75.
     */
    public final Map<UUID, Character> players = new HashMap<>();
    /**
     * Holds raw origin ids, whereas caps is keyed by Capacity.originKey.
     */
    public final Set<String> locked = new HashSet<>();
    /**
     * Keyed by Capacity.originKey(id); read floors every value at -1, and side origins are capped
     * at 0.
     */
    public final Map<String, Integer> caps = new HashMap<>();
    public final Map<String, Integer> raceCaps = new HashMap<>();
    public boolean originSpawns = false;
    public double raceMultiplier = 1.0D;

    public static final List<String> SIDE_ORIGINS = List.of(
            "grimwake_reborn:eldritch",
            "grimwake_reborn:glass_shulker",
            "hollow_harvest:hollow_harvest",
            "lantern:lantern");
    /**
     * True once the side-origin cap migration has run; fresh sets it so new data never migrates.
     */
    public boolean sideCaps;

    /**
     * New data caps every side origin at 0 unless the fabric-api.gametest property is set, and it
     * marks the migration as done either way.
     */
    private static CharacterStore fresh() {
        CharacterStore state = new CharacterStore();
        // game tests keep the side origins uncapped
        if (System.getProperty("fabric-api.gametest") == null) {
            for (String id : SIDE_ORIGINS)
                state.caps.put(Capacity.originKey(id), 0);
        }
        state.sideCaps = true;
        state.method_80();
        return state;
    }

    // one-time migration: caps side origins at 0 unless already capped or in use
    private static void sideCapsOnce(CharacterStore state) {
        if (state.sideCaps)
            return;
        state.sideCaps = true;
        for (String id : SIDE_ORIGINS) {
            String key = Capacity.originKey(id);
            // An origin is skipped when it already has a cap or any stored player's origin maps to
            // the same key, so origins in use stay uncapped.
            if (state.caps.containsKey(key) || state.players.values().stream()
                    .anyMatch(c -> key.equals(Capacity.originKey(c.origin))))
                continue;
            // The raw id is unlocked at the same moment as its key is capped.
            state.locked.remove(id);
            state.caps.put(key, 0);
        }
        state.method_80();
    }

    /**
     * Loads the entry through read when one is stored and otherwise builds it with fresh.
     */
    public static CharacterStore get(MinecraftServer s) {
        return s.method_30002().method_17983().method_17924(
                CharacterStore::read, CharacterStore::fresh, "grimwake_characters");
    }

    public Character player(UUID id) {
        // Any lookup, including read-only checks such as CeilingWalking.allowed, adds a default
        // Character that will later be saved.
        return players.computeIfAbsent(id, k -> new Character());
    }

    /**
     * Counts other players whose origin maps to the same Capacity.originKey; passing null for
     * excluding counts everyone.
     */
    public long assigned(String origin, UUID excluding) {
        return players.entrySet().stream()
                .filter(e -> !e.getKey().equals(excluding)
                        && Capacity.originKey(origin).equals(Capacity.originKey(e.getValue().origin)))
                .count();
    }

    /**
     * Counts only entries Capacity.reserved accepts and whose body maps to race through
     * Capacity.raceOf.
     */
    public long assignedRace(String race, UUID excluding) {
        return players.entrySet().stream()
                .filter(e -> !e.getKey().equals(excluding)
                        && Capacity.reserved(e.getValue())
                        && race.equals(Capacity.raceOf(e.getValue().body)))
                .count();
    }

    public static CharacterStore read(class_2487 root) {
        CharacterStore state = new CharacterStore();
        state.originSpawns = root.method_10577("originSpawns");
        // A missing or non-finite multiplier becomes 1.0; otherwise it is clamped to 0.5..2.0, so
        // 3.5 becomes 2.0 and 0.2 becomes 0.5.
        double m = root.method_10545("raceMultiplier") ? root.method_10574("raceMultiplier") : 1.0D;
        state.raceMultiplier = Double.isFinite(m) ? Math.max(0.5D, Math.min(2.0D, m)) : 1.0D;
        class_2487 users = root.method_10562("players");
        // One bad entry does not abort loading: an IllegalArgumentException from the UUID parse or
        // from OriginLedger.read drops only that player.
        for (String key : users.method_10541()) {
            try {
                class_2487 n = users.method_10562(key);
                Character c = new Character();
                c.origin = n.method_10558("origin");
                c.body = n.method_10558("body");
                c.baby = n.method_10577("baby");
                c.confirmed = n.method_10577("confirmed");
                c.wolfForm = n.method_10577("wolfForm");
                c.beast = n.method_10577("beast");
                c.nightForced = n.method_10577("nightForced");
                c.wolfToggleAfter = n.method_10537("wolfToggleAfter");
                c.wolfBiteAfter = n.method_10537("wolfBiteAfter");
                c.paused = n.method_10577("paused");
                c.autoRecovery = n.method_10577("autoRecovery");
                c.safeSpawnOff = n.method_10577("safeSpawnOff");
                c.eldritchKey = n.method_10577("eldritchKey");
                c.returnDimension = n.method_10558("returnDimension");
                c.returnX = n.method_10574("returnX");
                c.returnY = n.method_10574("returnY");
                c.returnZ = n.method_10574("returnZ");
                c.returnYaw = n.method_10583("returnYaw");
                c.returnPitch = n.method_10583("returnPitch");
                c.lastRescue = n.method_10537("lastRescue");
                c.rainReadyAt = n.method_10537("rainReadyAt");
                // A missing blood value falls back to 200; stored 900 becomes 666 and -5 becomes
                // 0.
                c.blood = n.method_10545("blood") ? Math.max(0, Math.min(666, n.method_10550("blood"))) : 200;
                c.crashes = n.method_10550("crashes");
                c.quickLeaves = n.method_10550("quickLeaves");
                c.hiveDim = n.method_10558("hiveDim");
                c.hiveX = n.method_10574("hiveX");
                c.hiveY = n.method_10574("hiveY");
                c.hiveZ = n.method_10574("hiveZ");
                c.hiveYaw = n.method_10583("hiveYaw");
                c.lichEnchants = n.method_10562("lichEnchants");
                OriginLedger.read(c, n);
                state.players.put(UUID.fromString(key), c);
            } catch (IllegalArgumentException ignored) {
                // entries whose key is not a valid UUID are skipped
            }
        }
        class_2499 list = root.method_10554("locked", 8);
        for (class_2520 n : list)
            state.locked.add(n.method_10714());
        class_2487 caps = root.method_10562("caps");
        for (String key : caps.method_10541())
            state.caps.put(key, Math.max(-1, caps.method_10550(key)));
        class_2487 races = root.method_10562("raceCaps");
        for (String key : races.method_10541())
            state.raceCaps.put(key, Math.max(-1, races.method_10550(key)));
        state.sideCaps = root.method_10577("sideCaps");
        // When the stored flag is false, unused side origins are capped here and the flag is set.
        sideCapsOnce(state);
        return state;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
        class_2487 users = new class_2487();
        players.forEach((id, c) -> {
            class_2487 n = new class_2487();
            n.method_10582("origin", c.origin);
            n.method_10582("body", c.body);
            n.method_10556("baby", c.baby);
            n.method_10556("confirmed", c.confirmed);
            n.method_10556("wolfForm", c.wolfForm);
            n.method_10556("beast", c.beast);
            n.method_10556("nightForced", c.nightForced);
            n.method_10544("wolfToggleAfter", c.wolfToggleAfter);
            n.method_10544("wolfBiteAfter", c.wolfBiteAfter);
            n.method_10556("paused", c.paused);
            n.method_10556("autoRecovery", c.autoRecovery);
            n.method_10556("safeSpawnOff", c.safeSpawnOff);
            if (c.eldritchKey)
                n.method_10556("eldritchKey", true);
            n.method_10582("returnDimension", c.returnDimension);
            n.method_10549("returnX", c.returnX);
            n.method_10549("returnY", c.returnY);
            n.method_10549("returnZ", c.returnZ);
            n.method_10548("returnYaw", c.returnYaw);
            n.method_10548("returnPitch", c.returnPitch);
            n.method_10544("lastRescue", c.lastRescue);
            n.method_10544("rainReadyAt", c.rainReadyAt);
            n.method_10569("blood", c.blood);
            n.method_10569("crashes", c.crashes);
            n.method_10569("quickLeaves", c.quickLeaves);
            n.method_10582("hiveDim", c.hiveDim);
            n.method_10549("hiveX", c.hiveX);
            n.method_10549("hiveY", c.hiveY);
            n.method_10549("hiveZ", c.hiveZ);
            n.method_10548("hiveYaw", c.hiveYaw);
            if (!c.lichEnchants.method_33133())
                n.method_10566("lichEnchants", c.lichEnchants.method_10553());
            OriginLedger.write(c, n);
            users.method_10566(id.toString(), n);
        });
        root.method_10566("players", users);
        root.method_10556("originSpawns", originSpawns);
        root.method_10549("raceMultiplier", raceMultiplier);
        class_2499 locks = new class_2499();
        locked.forEach(s -> locks.add(class_2519.method_23256(s)));
        root.method_10566("locked", locks);
        class_2487 capTags = new class_2487();
        caps.forEach(capTags::method_10569);
        root.method_10566("caps", capTags);
        class_2487 raceTags = new class_2487();
        raceCaps.forEach(raceTags::method_10569);
        root.method_10566("raceCaps", raceTags);
        root.method_10556("sideCaps", sideCaps);
        // The version number is written, but read never checks it.
        root.method_10569("version", 2);
        return root;
    }
}
