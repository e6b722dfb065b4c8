/*
 * Every fifth server tick, works out a 0–2 state for each player whose client can receive PACKET,
 * and sends it as a one-byte packet only when it differs from the value last sent to that player's
 * UUID. state combines a spectator check, a datapack predicate test and several scoreboard
 * objectives. SENT holds the last value per UUID and is cleared on join, disconnect and server
 * stop, so the next sample sends again. The accessors at the end expose these values to tests.
 */
package dev.prince.grimwake.candledecay;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_173;
import net.minecraft.class_181;
import net.minecraft.class_2540;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_47;
import net.minecraft.class_5341;
import net.minecraft.class_8488;
import net.minecraft.class_8490;
import net.minecraft.class_8567;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of candle decay: works out each player's candle state and sends
 * it to the client as grimwake_reborn:candle_unlit whenever it changes.
 */
public final class CandleDecay implements ModInitializer {

  public static final class_2960 PACKET =
      new class_2960("grimwake_reborn", "candle_unlit");

  // The royal_origins predicate that marks a candle-born player.
  private static final class_8488<class_5341> CANDLE =
      new class_8488<>(
          class_8490.field_44496, new class_2960("royal_origins", "candle"));

  // The last state sent to each player; only changes are sent.
  private static final Map<UUID, Integer> SENT = new HashMap<>();
  private static int packets;

  /** Sample every 5 server ticks. */
  private static final int PERIOD = 5;

  @Override
  public void onInitialize() {
    ServerTickEvents.END_SERVER_TICK.register(CandleDecay::tick);
    // A fresh connection has been sent nothing yet.
    ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> SENT.remove(h.field_14140.method_5667()));
    // Removing the entry on disconnect keeps the map from growing with players who have left.
    ServerPlayConnectionEvents.DISCONNECT.register((h, srv) -> SENT.remove(h.field_14140.method_5667()));
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> SENT.clear());
  }

  static int score(MinecraftServer server, class_3222 player, String objective, int none) {
    class_2995 sb = server.method_3845();
    class_266 o = sb.method_1165(objective);
    // A missing objective and a player with no score in it both yield none, so callers treat
    // absent scores as 0.
    if (o == null || !sb.method_1183(player.method_5820(), o)) {
      return none;
    }
    return sb.method_1180(player.method_5820(), o).method_1126();
  }

  // Whether the player matches the royal_origins candle predicate.
  static boolean candleborn(MinecraftServer server, class_3222 player) {
    class_5341 predicate = server.method_3857().getElement(CANDLE);
    // A predicate that is not found counts as not candle-born, which gives state 0.
    if (predicate == null) {
      return false;
    }
    class_8567 ctx_params = new class_8567.class_8568(player.method_51469())
        .method_51874(class_181.field_24424, player.method_19538())
        .method_51874(class_181.field_1226, player)
        .method_51875(class_173.field_20761);
    class_47 ctx = new class_47.class_48(ctx_params).method_309(null);
    ctx.method_298(class_47.method_51187(predicate));
    try {
      return predicate.test(ctx);
    } finally {
      // This runs in finally, so the entry added above is removed even when test throws.
      ctx.method_295(class_47.method_51187(predicate));
    }
  }

  /** Decay state: 0 lit, 1 unlit, 2 doused. */
  public static int state(MinecraftServer server, class_3222 player) {
    if (player.method_7325() || !candleborn(server, player)) {
      return 0;
    }
    // Ignition wins over dousing: with cb.ignited at 1 and cb.rain at 3 the result is 0, not 2.
    if (score(server, player, "cb.ignited", 0) >= 1) {
      return 0;
    }
    boolean doused = score(server, player, "cb.water", 0) >= 1
        || score(server, player, "cb.rain", 0) >= 1
        || score(server, player, "cb.contact", 0) >= 1;
    return doused ? 2 : 1;
  }

  private static void tick(MinecraftServer server) {
    // With PERIOD 5, ticks 0, 5, 10 and so on take a sample, and the four ticks between them
    // return at once.
    if (server.method_3780() % PERIOD != 0) {
      return;
    }
    for (class_3222 player : server.method_3760().method_14571()) {
      // Only players whose client can receive the packet.
      if (!ServerPlayNetworking.canSend(player, PACKET)) {
        continue;
      }
      // Skip a player whose state can't be read this tick.
      int value;
      try {
        value = state(server, player);
      } catch (RuntimeException ignored) {
        // SENT is left unchanged, so this player is tried again on the next sample.
        continue;
      }
      Integer old = SENT.get(player.method_5667());
      // old unboxes to int here, so values are compared by number, not by identity.
      if (old != null && old == value) {
        continue;
      }
      // The value is recorded before sending, so an unchanged state is not sent again until the
      // entry is cleared.
      SENT.put(player.method_5667(), value);
      class_2540 buf = PacketByteBufs.create();
      buf.writeByte(value);
      ServerPlayNetworking.send(player, PACKET, buf);
      // Only ever incremented, so this counts every packet sent since the class was loaded.
      packets++;
    }
  }

  public static int sentForTests(class_3222 player) {
    Integer v = SENT.get(player.method_5667());
    // -1 means nothing has been sent since the entry was last cleared.
    return v == null ? -1 : v;
  }

  public static int packetsForTests() {
    return packets;
  }

  public static int stateForTests(class_3222 player) {
    return state(player.method_5682(), player);
  }
}
