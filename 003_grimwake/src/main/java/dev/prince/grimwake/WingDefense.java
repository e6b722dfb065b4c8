/*
 * Applies server-side bonuses for players with equipped Icarus wings: a vertical launch, a +3
 * armour modifier and a 0.85 damage scale. Launching is open to the vampire origins and skyborn,
 * while the armour and damage bonuses require skyborn; both also require a confirmed, unpaused
 * character and equipped wings. LAUNCHES records when each player may launch again, and clear
 * empties it. refresh and incoming both bring the armour modifier in line with active, so it is
 * added or removed whenever either runs.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2540;
import net.minecraft.class_2743;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

/** Server-side Icarus wing bonuses: armour, damage reduction and the launch. */
public final class WingDefense {
  public static final UUID ARMOR = UUID.fromString("b63d2c80-c728-46d8-8c7a-45d833c7aa4e");
  public static final class_2960 LAUNCH = new class_2960("grimwake_reborn", "icarus_launch");

  private static final Map<UUID, Long> LAUNCHES = new HashMap<>();

  public static void clear() {
    LAUNCHES.clear();
  }

  public static long launchRemaining(class_3222 player) {
    // Subtracts the current world time from the stored ready time and clamps at zero: a launch at
    // 1000 stores 1040, so at 1025 this returns 15, and from 1040 on it returns 0.
    return Math.max(0L, LAUNCHES.getOrDefault(player.method_5667(), 0L)
        - player.method_5682().method_30002().method_8510());
  }

  public static boolean launch(class_3222 player) {
    long now = player.method_5682().method_30002().method_8510();
    CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
    boolean vampire = Set.of("basic_origins:vampire", "basic_origins:vampire_initiate", "royal_origins:vampire")
        .contains(character.origin);
    boolean allowed = character.confirmed && !character.paused
        && (vampire || character.origin.equals("basic_origins:skyborn"))
        && player.method_5805() && !player.method_7325()
        && !Capacity.originDisabled(player) && Grimwake.installed("icarus")
        && OriginWings.hasEquippedWings(player);
    // Non-vampires also need player.method_5715() to be true; the Long.MIN_VALUE default means a
    // player who has never launched is never held back by the cooldown.
    if (!allowed || player.method_5765() || player.method_5869()
        || (!vampire && !player.method_5715())
        || now < LAUNCHES.getOrDefault(player.method_5667(), Long.MIN_VALUE)) {
      return false;
    }
    // Sets a 40-tick cooldown before the motion is applied.
    LAUNCHES.put(player.method_5667(), now + 40L);
    player.method_18800(0.0, 1.9988269041676014, 0.0);
    player.field_6037 = false;
    player.field_6017 = 0.0F;
    player.method_24830(false);
    class_2743 velocity = new class_2743(player);
    // Clients with this channel receive the custom packet carrying the same vertical speed set
    // just above, so both values must stay equal; other clients get the standard velocity packet
    // instead.
    if (ServerPlayNetworking.canSend(player, LAUNCH)) {
      class_2540 packet = PacketByteBufs.create();
      packet.writeDouble(1.9988269041676014);
      ServerPlayNetworking.send(player, LAUNCH, packet);
    } else player.field_13987.method_14364(velocity);
    // Show the launch to the other players tracking this one.
    player.method_51469().method_14178().method_18754(player, velocity);
    return true;
  }

  public static boolean active(class_3222 player) {
    CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
    // Unlike launch, vampire origins do not qualify here; only skyborn gains the armour and damage
    // bonuses.
    return character.confirmed && !character.paused && character.origin.equals("basic_origins:skyborn")
        && player.method_5805() && !player.method_7325()
        && !Capacity.originDisabled(player) && Grimwake.installed("icarus")
        && OriginWings.hasEquippedWings(player);
  }

  /** Adds or removes the armour bonus to match the current state. */
  public static void refresh(class_3222 player) {
    update(player, active(player));
  }

  private static void update(class_3222 player, boolean enabled) {
    class_1324 armor = player.method_5996(class_5134.field_23724);
    if (armor == null) return;
    class_1322 modifier = armor.method_6199(ARMOR);
    if (!enabled) {
      if (modifier != null) armor.method_6200(ARMOR);
      return;
    }
    // The modifier is keyed by the fixed ARMOR UUID and added only when absent, so repeated
    // refreshes never stack it.
    if (modifier == null) {
      armor.method_26835(new class_1322(
          ARMOR, "Icarus equipped wings", 3.0, class_1322.class_1323.field_6328));
    }
  }

  /** Scales incoming damage by 0.85 while the wings are active, keeping the armour bonus in step. */
  public static float incoming(class_3222 player, float amount) {
    boolean enabled = active(player);
    update(player, enabled);
    // For example, 10 damage becomes 8.5 while the wings are active.
    return enabled ? amount * 0.85F : amount;
  }

  private WingDefense() {}
}
