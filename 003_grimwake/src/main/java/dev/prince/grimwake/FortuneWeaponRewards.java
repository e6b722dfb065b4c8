/*
 * Gives a fortune_seeker roll a small chance to yield an item from two allowed namespaces, then
 * hands that item out later. State lives in server NBT storage under fortune_seeker:work and in
 * scoreboard objectives. roll stores a pending id and sets ft.roll to RESULT, seal copies the id
 * into reward and bank.weaponLatest, reveal puts it on nearby reel entities, describe labels the
 * first saved reward, and claim moves that reward into the inventory. Each action returns 0 unless
 * owned() finds the caller's bank, which includes the active() checks. The eligible list is built
 * lazily, cached, and rebuilt on server start and data pack reload.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1811;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

public final class FortuneWeaponRewards implements ModInitializer {
  /**
   * weaponGate passes 0..7, so against a 0..99 draw this is an 8 in 100 chance.
   */
  public static final int CHANCE_PERCENT = 8;
  /**
   * This sits one past the legacy table's last index, 15. roll accepts only ft.roll 0..15 and then
   * sets it to 16, which seal and reveal require. Rewards whose result is 16 are the ones claim
   * and describe read.
   */
  public static final int RESULT = 16;
  public static final int MAX_REGISTRY_ITEMS = 65536;
  /**
   * The 16 weights add up to exactly 100, so every roll from 0 to 99 lands on an index.
   */
  private static final int[] LEGACY_WEIGHTS = {15, 10, 12, 10, 10, 8, 8, 7, 6, 4, 3, 3, 1, 1, 1, 1};
  private static final class_2960 WORK = new class_2960("fortune_seeker", "work");
  private static List<class_2960> pool;
  /**
   * This flag stops the callbacks being registered twice when initialize runs both directly and
   * from onInitialize.
   */
  private static boolean installed;

  @Override
  public void onInitialize() {
    initialize();
  }

  public static void initialize() {
    if (installed) return;
    installed = true;
    // Clearing and rebuilding at once builds the list from the registry as it stands after start.
    // The reload hook does the same after data packs change, whatever its success flag says.
    ServerLifecycleEvents.SERVER_STARTED.register(server -> {
      reset();
      pool();
    });
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, result, success) -> {
      reset();
      pool();
    });
    // Each subcommand needs permission level 2 and acts on the source's entity. A source that is
    // not a player maps to null, which active() rejects, so the command returns 0.
    CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher
        .register(class_2170.method_9247("fortuneweapon")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("roll")
                .executes(c -> roll(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("seal")
                .executes(c -> seal(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("claim")
                .executes(c -> claim(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("reveal")
                .executes(c -> reveal(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("describe")
                .executes(c -> describe(player(c.getSource().method_9228()))))));
  }

  private static class_3222 player(class_1297 source) {
    return source instanceof class_3222 p ? p : null;
  }

  public static boolean weaponGate(int b) {
    return b >= 0 && b < CHANCE_PERCENT;
  }
  public static int[] legacyWeights() {
    // A copy is returned, so callers cannot change the table that legacyResultForRoll reads.
    return LEGACY_WEIGHTS.clone();
  }
  // Maps a 0..99 roll onto the weighted legacy result table.
  public static int legacyResultForRoll(int r) {
    if (r < 0 || r >= 100) return -1;
    // Weights are subtracted until the remainder fits. For r = 30, it passes 15 (r becomes 15),
    // passes 10 (r becomes 5), and 5 < 12 gives index 2.
    for (int i = 0; i < LEGACY_WEIGHTS.length; i++) {
      if (r < LEGACY_WEIGHTS[i]) return i;
      r -= LEGACY_WEIGHTS[i];
    }
    return -1;
  }

  public static String readWeaponId(class_2487 nbt) {
    String value = nbt.method_10558("weaponId");
    // An id over 256 characters, or outside the allowed namespaces, reads as null. namespace()
    // also rejects a null id.
    return value.length() <= 256 && namespace(class_2960.method_12829(value)) ? value : null;
  }

  public static void writeWeaponId(class_2487 nbt, String id) {
    nbt.method_10582("weaponId", id);
  }

  public static boolean namespace(class_2960 id) {
    // Only the two listed namespaces pass, and any path containing test, debug or projectile is
    // refused.
    return id != null
        && ("simplyswords".equals(id.method_12836()) || "soulsweapons".equals(id.method_12836()))
        && !id.method_12832().contains("test")
        && !id.method_12832().contains("debug")
        && !id.method_12832().contains("projectile");
  }
  public static boolean eligible(class_1792 item) {
    // The item must also not be field_8162, its class name must not end in .TestItem or contain
    // .entity., and it must be an instance of one of the four classes below.
    if (item == null || item == class_1802.field_8162 || !namespace(class_7923.field_41178.method_10221(item))) {
      return false;
    }
    String type = item.getClass().getName();
    if (type.endsWith(".TestItem") || type.contains(".entity.")) return false;
    return item instanceof class_1829 || item instanceof class_1743
        || item instanceof class_1811 || item instanceof class_1835;
  }

  public static synchronized void reset() {
    pool = null;
  }

  public static synchronized List<class_2960> pool() {
    if (pool == null) {
      ArrayList<class_2960> result = new ArrayList<>();
      int count = 0;
      for (class_1792 item : class_7923.field_41178) {
        // At most MAX_REGISTRY_ITEMS registry entries are scanned, and later ones are never
        // considered.
        if (count++ >= MAX_REGISTRY_ITEMS) break;
        if (eligible(item)) result.add(class_7923.field_41178.method_10221(item));
      }
      // Sorting by id string fixes the order whatever the registry order, so the same random index
      // picks the same id from the same pool.
      result.sort(Comparator.comparing(class_2960::toString));
      pool = List.copyOf(result);
    }
    return pool;
  }

  public static class_1799 resolve(String value) {
    // Each check is repeated on every lookup. An id saved while its item existed resolves to
    // field_8037 once the item is gone or no longer eligible, and callers test for that with
    // method_7960.
    if (value == null || value.length() > 256) return class_1799.field_8037;
    class_2960 id = class_2960.method_12829(value);
    if (!namespace(id) || !class_7923.field_41178.method_10250(id)) return class_1799.field_8037;
    class_1792 item = class_7923.field_41178.method_10223(id);
    return eligible(item) ? new class_1799(item) : class_1799.field_8037;
  }

  public static class_1799 random(class_3222 player) {
    List<class_2960> values = pool();
    if (player == null || values.isEmpty()) return class_1799.field_8037;
    return resolve(values.get(player.method_6051().method_43048(values.size())).toString());
  }

  public static boolean chooseWeapon(class_3222 player) {
    // An empty pool short-circuits before any random draw. Otherwise a draw of 0..7 out of 0..99
    // succeeds.
    return player != null && !pool().isEmpty()
        && weaponGate(player.method_6051().method_43048(100));
  }

  private static int score(class_3222 player, String objective) {
    return LichArts.score(player.method_5682().method_3845(), player, objective);
  }

  private static boolean active(class_3222 player) {
    if (player == null || player.method_5682() == null || !player.method_5682().method_18854()) {
      return false;
    }
    // The player list must map this UUID back to this exact object, which rejects a stale
    // reference. The player must also be alive and pass two further state checks.
    if (player.method_5682().method_3760().method_14602(player.method_5667()) != player
        || !player.method_5805() || player.method_7325() || player.method_7337()) {
      return false;
    }
    CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
    // The character must have the confirmed fortune_seeker origin, must not be paused, and must
    // not have its origin disabled by Capacity.
    return "fortune_seeker:fortune_seeker".equals(character.origin)
        && character.confirmed
        && !character.paused
        && !Capacity.originDisabled(player);
  }

  private static class_2487 owned(class_3222 player) {
    if (!active(player)) return null;
    class_2487 root = player.method_5682().method_22827().method_22546(WORK).method_10553();
    class_2487 bank = root.method_10562("bank");
    // This returns the whole root, not just the bank, and only when bank.owner is stored and
    // equals the caller's UUID. Callers persist any edits by passing root to method_22547.
    return bank.method_25928("owner") && bank.method_25926("owner").equals(player.method_5667()) ? root : null;
  }

  private static void command(class_3222 player, String suffix) {
    player.method_5682().method_3734().method_44252(
        player.method_5671().method_9206(2).method_9217(),
        "function fortune_seeker:" + suffix);
  }

  private static void score(class_3222 player, String objective, int value) {
    class_2995 scoreboard = player.method_5682().method_3845();
    class_266 score = scoreboard.method_1170(objective);
    // Nothing is written if the objective does not exist.
    if (score != null) scoreboard.method_1180(player.method_5820(), score).method_1128(value);
  }

  public static int roll(class_3222 player) {
    class_2487 root = owned(player);
    // roll refuses while a spin is running, when there is no credit, when ft.roll is not a legacy
    // index 0..15, or once the bank holds 64 rewards.
    if (root == null || score(player, "ft.spin") > 0 || score(player, "ft.credit") <= 0
        || score(player, "ft.roll") < 0 || score(player, "ft.roll") > 15
        || root.method_10562("bank").method_10554("rewards", 10).size() >= 64) return 0;
    // Old pending keys are dropped first, so a failed chance does not leave an earlier pending
    // weapon for seal. The failure branch saves that cleared state.
    root.method_10551("weapon_pending");
    root.method_10551("weapon_pending_owner");
    if (!chooseWeapon(player)) {
      player.method_5682().method_22827().method_22547(WORK, root);
      return 0;
    }
    class_1799 result = random(player);
    if (result.method_7960()) return 0;
    root.method_10582("weapon_pending", class_7923.field_41178.method_10221(result.method_7909()).toString());
    root.method_25927("weapon_pending_owner", player.method_5667());
    player.method_5682().method_22827().method_22547(WORK, root);
    // Only a successful weapon roll moves ft.roll to RESULT, and only that path returns 1.
    score(player, "ft.roll", RESULT);
    return 1;
  }

  public static int seal(class_3222 player) {
    class_2487 root = owned(player);
    // seal needs the state roll leaves behind: ft.roll at RESULT and a pending owner equal to the
    // caller.
    if (root == null || score(player, "ft.roll") != RESULT
        || !root.method_25928("weapon_pending_owner")
        || !root.method_25926("weapon_pending_owner").equals(player.method_5667())) return 0;
    String id = root.method_10558("weapon_pending");
    if (resolve(id).method_7960()) return 0;
    class_2487 reward = root.method_10562("reward");
    // The reward compound must already carry result RESULT, and seal only attaches the weapon id
    // to it.
    if (reward.method_10550("result") != RESULT) return 0;
    reward.method_10582("weapon", id);
    // Both edited compounds are put back into root before saving, so method_22547 stores the
    // changes.
    root.method_10566("reward", reward);
    class_2487 bank = root.method_10562("bank");
    bank.method_10582("weaponLatest", id);
    root.method_10566("bank", bank);
    player.method_5682().method_22827().method_22547(WORK, root);
    return 1;
  }

  public static int claim(class_3222 player) {
    class_2487 root = owned(player);
    if (root == null || score(player, "ft.spin") > 0) return 0;
    class_2487 bank = root.method_10562("bank");
    class_2499 rewards = bank.method_10554("rewards", 10);
    // Only the first saved reward is considered, and only when its result is RESULT.
    if (rewards.isEmpty() || rewards.method_10602(0).method_10550("result") != RESULT) return 0;
    class_1799 result = resolve(rewards.method_10602(0).method_10558("weapon"));
    if (result.method_7960()) {
      // When resolve fails the reward stays first in the list, so a later claim can succeed once
      // the item resolves again.
      player.method_7353(class_2561.method_43470("That weapon's mod is unavailable. The exact reward stays saved until it returns."), false);
      return 0;
    }
    int slot = -1;
    // Slots 0..35 are searched for the first empty one.
    for (int i = 0; i < 36; i++) if (player.method_31548().method_5438(i).method_7960()) { slot = i; break; }
    if (slot < 0) { player.method_7353(class_2561.method_43470("Keep inventory space free. Your weapon remains saved."), false); return 0; }
    // The reward is removed and the storage saved before the fortune_seeker:save function runs and
    // before the item is inserted.
    rewards.method_10536(0);
    bank.method_10566("rewards", rewards);
    root.method_10566("bank", bank);
    player.method_5682().method_22827().method_22547(WORK, root);
    command(player, "save");
    player.method_31548().method_5447(slot, result);
    player.method_31548().method_5431();
    player.field_7512.method_7623();
    player.method_7353(class_2561.method_43470("Modded weapon claimed."), false);
    return 1;
  }

  public static int describe(class_3222 player) {
    class_2487 root = owned(player);
    if (root == null) return 0;
    class_2499 rewards = root.method_10562("bank").method_10554("rewards", 10);
    if (rewards.isEmpty() || rewards.method_10602(0).method_10550("result") != RESULT) return 0;
    // prize_name depends on whether the first reward still resolves.
    root.method_10582("prize_name", resolve(rewards.method_10602(0).method_10558("weapon")).method_7960()
        ? "Weapon saved - mod unavailable"
        : "Modded Weapon Cache");
    player.method_5682().method_22827().method_22547(WORK, root);
    return 1;
  }

  public static int reveal(class_3222 player) {
    if (!active(player) || score(player, "ft.roll") != RESULT) return 0;
    // init runs before owned() reads the storage, so the ownership check and weaponLatest see
    // whatever that function wrote.
    command(player, "init");
    class_2487 root = owned(player);
    if (root == null) return 0;
    class_1799 result = resolve(root.method_10562("bank").method_10558("weaponLatest"));
    // A weaponLatest that does not resolve is shown as field_22022 rather than leaving the reels
    // blank.
    if (result.method_7960()) result = new class_1799(class_1802.field_22022);
    class_2995 scoreboard = player.method_5682().method_3845();
    class_266 ownerScore = scoreboard.method_1170("bso.owner");
    // Without the bso.owner objective, no reel can be matched to the player.
    if (ownerScore == null) return 0;
    int id = score(player, "bso.id");
    int count = 0;
    ArrayList<class_8113.class_8122> reels = new ArrayList<>(3);
    // This collects up to 3 class_8113.class_8122 entities inside the player's box grown by 6.
    // Each must carry tag ft.reel0, ft.reel1 or ft.reel2, and its bso.owner score must equal the
    // player's bso.id.
    player.method_51469().method_47575(class_5575.method_31795(class_8113.class_8122.class), player.method_5829().method_1014(6.0), entity -> (entity.method_5752().contains("ft.reel0") || entity.method_5752().contains("ft.reel1") || entity.method_5752().contains("ft.reel2")) && scoreboard.method_1180(entity.method_5820(), ownerScore).method_1126() == id, reels, 3);
    for (class_8113.class_8122 reel : reels) {
      // Each reel's NBT is read, its item key replaced with the chosen stack, and written back.
      // The return value counts the changed reels, 0 to 3.
      class_2487 nbt = reel.method_5647(new class_2487());
      nbt.method_10566("item", result.method_7953(new class_2487()));
      reel.method_5651(nbt);
      count++;
      if (count == 3) break;
    }
    return count;
  }
}
