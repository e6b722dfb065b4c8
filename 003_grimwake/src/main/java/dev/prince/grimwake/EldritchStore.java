/*
 * Keeps one mutable State per player UUID and converts the whole map to and from an NBT compound,
 * where each player is stored under its UUID string inside "players". get fetches the store named
 * grimwake_eldritch, with read as the loader and the no-argument constructor as the fallback.
 * tickReserve and air drive the land reserve: one advances it a tick, the other maps it onto a
 * 0..300 bar.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

public final class EldritchStore extends class_18 {
  /**
   * This is a full reserve. Out of water and outside creative, tickReserve takes one unit per
   * call, so a full reserve lasts 36000 such calls.
   */
  public static final int LAND_TICKS = 36000;

  /**
   * A fresh record starts with a full reserve and blood 60. method_75 does not write airSwim,
   * scent, scentUntil or frenzyUntil, and read does not load them, so after a reload they return
   * to these defaults.
   */
  public static final class State {
    public int reserve = LAND_TICKS;
    public int blood = 60;
    public boolean swim;
    public int theme;
    public boolean airSwim;
    public int scent;
    public long scentUntil;
    public long frenzyUntil;
    public boolean tipShown;
    public boolean phaseWasActive;
    public boolean beforePhaseGravity;
    public boolean beforePhaseSilent;
    public long lashAfter;
    public long choirAfter;
    public long bloomAfter;
    public String safeDimension = "";
    public double safeX;
    public double safeY;
    public double safeZ;
  }

  public final Map<UUID, State> players = new HashMap<>();

  public State player(UUID player) {
    // The first lookup creates and stores a default State, so reading a player also adds an entry
    // that method_75 will save.
    return players.computeIfAbsent(player, ignored -> new State());
  }

  public static EldritchStore get(MinecraftServer server) {
    return server.method_30002().method_17983()
        .method_17924(EldritchStore::read, EldritchStore::new, "grimwake_eldritch");
  }

  // Scales the land reserve onto the vanilla 0..300 air bar.
  public static int air(int reserve) {
    // Example: reserve 18000 gives 18000 * 300 / 36000 = 150. Reserve 1 gives 0.0083, which ceil
    // lifts to 1, so the bar reads 0 only when the reserve is empty.
    return Math.max(0, Math.min(300, (int) Math.ceil(Math.max(0, reserve) * 300.0 / LAND_TICKS)));
  }

  // Refills underwater, holds in creative, otherwise drains one tick; reports whether the value changed.
  public static boolean tickReserve(State state, boolean underwater, boolean creative) {
    // The raw value is kept so that clamping an out-of-range reserve also counts as a change. In
    // creative, 40000 becomes 36000 and the method returns true.
    int before = state.reserve;
    int bounded = Math.max(0, Math.min(LAND_TICKS, before));
    if (underwater) {
      state.reserve = LAND_TICKS;
    } else if (creative) {
      state.reserve = bounded;
    } else {
      state.reserve = Math.max(0, bounded - 1);
    }
    return state.reserve != before;
  }

  public static EldritchStore read(class_2487 nbt) {
    EldritchStore result = new EldritchStore();
    class_2487 rawPlayers = nbt.method_10562("players");
    for (String key : rawPlayers.method_10541()) {
      // A key that UUID.fromString rejects throws before the put, so only that entry is skipped
      // and loading goes on.
      try {
        class_2487 source = rawPlayers.method_10562(key);
        State target = new State();
        // Loading clamps reserve to 0..LAND_TICKS, blood to 0..100 and theme to 0..2. method_75
        // writes without clamping, so out-of-range values last only until the next load.
        target.reserve = Math.max(0, Math.min(LAND_TICKS, source.method_10550("reserve")));
        target.blood = Math.max(0, Math.min(100, source.method_10550("blood")));
        target.swim = source.method_10577("swim");
        target.theme = Math.max(0, Math.min(2, source.method_10550("theme")));
        // This uses the key "tip", not the field name, and it must match the key that method_75
        // writes.
        target.tipShown = source.method_10577("tip");
        target.phaseWasActive = source.method_10577("phaseWasActive");
        target.beforePhaseGravity = source.method_10577("beforePhaseGravity");
        target.beforePhaseSilent = source.method_10577("beforePhaseSilent");
        target.lashAfter = source.method_10537("lashAfter");
        target.choirAfter = source.method_10537("choirAfter");
        target.bloomAfter = source.method_10537("bloomAfter");
        target.safeDimension = source.method_10558("safeDimension");
        target.safeX = source.method_10574("x");
        target.safeY = source.method_10574("y");
        target.safeZ = source.method_10574("z");
        // Any NaN or infinite coordinate resets safeDimension to a new State's value, but the
        // coordinates are kept as read.
        if (!Double.isFinite(target.safeX) || !Double.isFinite(target.safeY)
            || !Double.isFinite(target.safeZ)) {
          target.safeDimension = "";
        }
        result.players.put(UUID.fromString(key), target);
      } catch (IllegalArgumentException ignored) {
      }
    }
    return result;
  }

  @Override
  public class_2487 method_75(class_2487 nbt) {
    class_2487 values = new class_2487();
    players.forEach((uuid, state) -> {
      class_2487 source = new class_2487();
      source.method_10569("reserve", state.reserve);
      source.method_10569("blood", state.blood);
      source.method_10556("swim", state.swim);
      source.method_10569("theme", state.theme);
      source.method_10556("tip", state.tipShown);
      source.method_10556("phaseWasActive", state.phaseWasActive);
      source.method_10556("beforePhaseGravity", state.beforePhaseGravity);
      source.method_10556("beforePhaseSilent", state.beforePhaseSilent);
      source.method_10544("lashAfter", state.lashAfter);
      source.method_10544("choirAfter", state.choirAfter);
      source.method_10544("bloomAfter", state.bloomAfter);
      source.method_10582("safeDimension", state.safeDimension);
      source.method_10549("x", state.safeX);
      source.method_10549("y", state.safeY);
      source.method_10549("z", state.safeZ);
      values.method_10566(uuid.toString(), source);
    });
    nbt.method_10566("players", values);
    nbt.method_10569("version", 1);
    return nbt;
  }
}
