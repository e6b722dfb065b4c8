/*
 * Keeps one dye colour per player in a persisted map, with -1 meaning unmarked; an unmarked player
 * has no stored entry. Clients ask for a colour on CHANNEL, and the receiver checks it with valid,
 * throttles each player through NEXT and hands it to select. select saves the change and
 * broadcasts it to every online player. When a player joins, the joiner and every online player
 * are sent each other's colours. NEXT is emptied per player on disconnect and fully when the
 * server stops.
 */
package dev.prince.grimwake;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1767;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Stores each player's werewolf dye colour on the server and syncs it to clients. */
public final class WerewolfColors implements ModInitializer {
  public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "werewolf_color");
  /**
   * Holds the earliest world time at which each player's next colour request is accepted; it is
   * only read and written inside server.execute, on the server thread.
   */
  private static final Map<UUID, Long> NEXT = new HashMap<>();

  /** True for the unmarked sentinel or a vanilla dye id; every other client value is refused. */
  public static boolean valid(int color) {
    // Compares the value with the id of each vanilla dye; -1 passes as the unmarked value, and any
    // other number passes only if some dye reports that exact id.
    return color == -1 || Arrays.stream(class_1767.values()).anyMatch(dye -> dye.method_7790() == color);
  }

  /**
   * Persisted map from player UUID to colour, saved under the name grimwake_werewolf_colors; it
   * holds only marked players.
   */
  public static final class Store extends class_18 {
    public final Map<UUID, Integer> colors = new HashMap<>();

    public static Store get(MinecraftServer server) {
      return server.method_30002().method_17983()
          .method_17924(Store::read, Store::new, "grimwake_werewolf_colors");
    }

    public static Store read(class_2487 root) {
      Store store = new Store();
      class_2487 data = root.method_10562("colors");
      // Each entry is handled on its own, so a key that is not a UUID (UUID.fromString throws
      // IllegalArgumentException) or a colour that fails valid drops only that entry and the rest
      // still loads.
      for (String key : data.method_10541()) {
        try {
          int color = data.method_10550(key);
          // -1 is the unmarked default and is never stored.
          if (valid(color) && color != -1) store.colors.put(UUID.fromString(key), color);
        } catch (IllegalArgumentException ignored) {}
      }
      return store;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
      class_2487 data = new class_2487();
      colors.forEach((id, color) -> data.method_10569(id.toString(), color));
      root.method_10566("colors", data);
      return root;
    }
  }

  public static int color(class_3222 player) {
    // Players with no entry read as -1, the unmarked value.
    return Store.get(player.method_5682()).colors.getOrDefault(player.method_5667(), -1);
  }

  public static void send(class_3222 viewer, UUID owner, int color) {
    // Clients that never registered this channel are skipped, so nothing is sent to them.
    if (!ServerPlayNetworking.canSend(viewer, CHANNEL)) return;
    class_2540 buf = PacketByteBufs.create();
    // The payload is the owner's UUID followed by the colour as an int; a client reading it must
    // use the same order.
    buf.method_10797(owner);
    buf.writeInt(color);
    ServerPlayNetworking.send(viewer, CHANNEL, buf);
  }

  public static void select(class_3222 player, int color) {
    if (!valid(color)) return;
    Store store = Store.get(player.method_5682());
    // Choosing -1 removes the entry instead of storing it, but the broadcast below still sends -1
    // so clients clear the mark.
    if (color == -1) store.colors.remove(player.method_5667());
    else store.colors.put(player.method_5667(), color);
    store.method_80();
    for (class_3222 viewer : player.method_5682().method_3760().method_14571()) {
      send(viewer, player.method_5667(), color);
    }
  }

  @Override public void onInitialize() {
    ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, player, handler, buf, response) -> {
      // A malformed payload that throws while being read is dropped without a reply.
      try {
        int color = buf.readInt();
        if (!valid(color)) return;
        server.execute(() -> {
          long now = server.method_30002().method_8510();
          // Requests are limited to one per 4 ticks per player: one accepted at time 100 blocks
          // the next until time 104, and requests in between are discarded, not queued.
          if (now < NEXT.getOrDefault(player.method_5667(), 0L)) return;
          NEXT.put(player.method_5667(), now + 4L);
          select(player, color);
        });
      } catch (RuntimeException e) {}
    });
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      for (class_3222 player : server.method_3760().method_14571()) {
        // The joiner receives every online player's colour, its own included; the check keeps it
        // from being sent its own colour a second time.
        send(handler.field_14140, player.method_5667(), color(player));
        if (player != handler.field_14140) send(player, handler.field_14140.method_5667(), color(handler.field_14140));
      }
    });
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> NEXT.remove(handler.field_14140.method_5667()));
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> NEXT.clear());
  }
}
