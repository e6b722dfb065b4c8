/*
 * Keeps a client copy of per-soul timing sent by the server on STATUS and turns it into countdowns
 * for an item stack. initialize registers, once, a receiver that validates the whole packet and
 * then, on the client thread, swaps in an immutable map if the connection and world have not
 * changed. A disconnect handler and an end-of-tick handler drop the snapshot when the world
 * changes or when 60 ticks have passed. timing() matches the stack's GrimwakeSoul id and epoch
 * against that snapshot and subtracts the elapsed ticks.
 */
package dev.prince.grimwake.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class BlacksmithSoulStatusClient {
   public static final class_2960 STATUS = new class_2960("grimwake_reborn", "sinbound_status");
   private static final long EXPIRY_TICKS = 60L;
   /**
    * Always replaced whole by an immutable map and never changed in place; it starts empty.
    */
   private static Map<UUID, BlacksmithSoulStatusClient.Status> statuses = Map.of();
   private static class_638 world;
   /**
    * World time at which the current snapshot was applied, and the origin for every elapsed-tick
    * calculation.
    */
   private static long receivedAt;
   private static boolean initialized;

   private BlacksmithSoulStatusClient() {
   }

   /**
    * Synchronized together with the flag, so repeated calls register the handlers only once.
    */
   public static synchronized void initialize() {
      if (!initialized) {
         initialized = true;
         ClientPlayNetworking.registerGlobalReceiver(
            STATUS,
            (client, handler, buffer, sender) -> {
               try {
                  int count = buffer.method_10816();
                  // Zero entries is valid and replaces the old snapshot with an empty one.
                  if (count < 0 || count > 64) {
                     throw new IllegalArgumentException("Invalid soul status count");
                  }

                  Map<UUID, BlacksmithSoulStatusClient.Status> entries = new HashMap<>();

                  for (int i = 0; i < count; i++) {
                     UUID id = buffer.method_10790();
                     int epoch = buffer.method_10816();
                     int mode = buffer.method_10816();
                     int active = buffer.method_10816();
                     int cooldown = buffer.method_10816();
                     // Any out-of-range field, or a UUID already seen (put returns the earlier
                     // value), rejects the whole packet.
                     if (epoch <= 0
                        || mode < 0
                        || mode > 2
                        || active < 0
                        || active > 1200
                        || cooldown < 0
                        || cooldown > 6000
                        || entries.put(id, new BlacksmithSoulStatusClient.Status(epoch, mode, active, cooldown)) != null) {
                        throw new IllegalArgumentException("Invalid soul timing entry");
                     }
                  }

                  // Leftover bytes also reject the packet, so only an exactly sized payload is
                  // accepted.
                  if (buffer.readableBytes() != 0) {
                     throw new IllegalArgumentException("Trailing soul status data");
                  }

                  Map<UUID, BlacksmithSoulStatusClient.Status> snapshot = Map.copyOf(entries);
                  // Captured on the receiving thread so the client-thread task can detect a world
                  // change that happened in between.
                  class_638 receivedWorld = client.field_1687;
                  // Only accept the snapshot if the connection and world are unchanged on the client thread
                  client.execute(() -> {
                     // Applies the snapshot only if the handler is still the current connection
                     // and the same world is loaded.
                     if (client.method_1562() == handler && receivedWorld != null && client.field_1687 == receivedWorld) {
                        world = receivedWorld;
                        receivedAt = world.method_8510();
                        statuses = snapshot;
                     }
                  });
               } catch (RuntimeException ignored) {
               }
            }
         );
         ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
         ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (world != null) {
               long elapsed = world.method_8510() - receivedAt;
               // Clears on a world change, on time moving backwards, or once the snapshot is 60 or
               // more ticks old.
               if (client.field_1687 != world || elapsed < 0L || elapsed >= 60L) {
                  clear();
               }
            }
         });
      }
   }

   /**
    * Returns null unless a current snapshot holds an entry whose id and epoch match the stack's
    * GrimwakeSoul tag.
    */
   public static BlacksmithSoulStatusClient.Timing timing(class_1799 stack) {
      class_310 client = class_310.method_1551();
      if (stack != null
         && !stack.method_7960()
         && world != null
         && client.field_1687 == world
         && client.method_1562() != null) {
         class_2487 soul = stack.method_7941("GrimwakeSoul");
         // Type id 3 is the NBT int tag, so an epoch stored as another type does not match.
         if (soul != null && soul.method_25928("id") && soul.method_10573("epoch", 3)) {
            BlacksmithSoulStatusClient.Status status = statuses.get(soul.method_25926("id"));
            if (status != null && status.epoch() == soul.method_10550("epoch")) {
               long elapsed = world.method_8510() - receivedAt;
               if (elapsed >= 0L && elapsed < 60L) {
                  // Mode 0 always reports no active time; otherwise, for example, active 100 with
                  // 30 ticks elapsed gives 70, and a cooldown of 20 gives 0 rather than a negative
                  // value.
                  int active = status.mode() == 0 ? 0 : (int)Math.max(0L, (long)status.activeTicks() - elapsed);
                  int cooldown = (int)Math.max(0L, (long)status.cooldownTicks() - elapsed);
                  return new BlacksmithSoulStatusClient.Timing(Math.min(1200, active), Math.min(6000, cooldown));
               } else {
                  return null;
               }
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static void clear() {
      // Clearing world also stops the tick handler and timing() from using the old receivedAt.
      statuses = Map.of();
      world = null;
      receivedAt = 0L;
   }

   public record Timing(int activeTicks, int cooldownTicks) {
   }

   /**
    * Server values for one soul as they were validated on receipt; the tick counts are measured
    * from receivedAt.
    */
   private record Status(int epoch, int mode, int activeTicks, int cooldownTicks) {
   }
}
