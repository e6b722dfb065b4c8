/*
 * Collects the distinct valid souls a player can currently see and sends them on the STATUS
 * channel. observe() asks the ledger to validate each stack and keeps the first soul per id. The
 * search covers the player's inventory, then the stack returned by method_34255, then up to 256
 * slots of the open screen, and stops adding once 64 souls are found. The packet is a count
 * followed by one fixed-layout row per soul.
 */
package dev.prince.grimwake.blacksmith;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Sends a player the mode and cooldown of each valid soul within reach. Only clients that
    registered the channel receive the packet. */
public final class BlacksmithSoulStatus {
    public static final class_2960 STATUS = new class_2960("grimwake_reborn", "sinbound_status");
    public static final int MAX_ENTRIES = 64;

    private BlacksmithSoulStatus() {}

    public static void send(class_3222 viewer) {
        // Returns before any ledger work when the client cannot receive the channel.
        if (!ServerPlayNetworking.canSend(viewer, STATUS)) return;
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(viewer.method_5682());
        // A LinkedHashMap keyed by soul id drops duplicates and keeps discovery order, so
        // inventory souls come before screen-slot souls.
        java.util.LinkedHashMap<java.util.UUID, BlacksmithSoulLedger.Soul> rows = new java.util.LinkedHashMap<>();
        for (int i = 0; i < viewer.method_31548().method_5439(); i++) observe(ledger, viewer.method_31548().method_5438(i), rows);
        observe(ledger, viewer.field_7512.method_34255(), rows);
        // Slots of the open screen count too.
        for (int i = 0; i < Math.min(256, viewer.field_7512.field_7761.size()); i++)
            observe(ledger, viewer.field_7512.field_7761.get(i).method_7677(), rows);

        class_2540 buffer = PacketByteBufs.create();
        // Row layout: id, epoch, then mode clamped to 0..2, active ticks clamped to 0..1200 and
        // cooldown clamped to 0..6000.
        buffer.method_10804(rows.size());
        for (BlacksmithSoulLedger.Soul soul : rows.values()) {
            buffer.method_10797(soul.id);
            buffer.method_10804(soul.epoch);
            buffer.method_10804(Math.max(0, Math.min(2, soul.mode)));
            // Mode 0 always sends zero active ticks, whatever the stored value.
            buffer.method_10804(soul.mode == 0 ? 0 : Math.max(0, Math.min(1200, soul.activeTicks)));
            buffer.method_10804(Math.max(0, Math.min(6000, soul.cooldown)));
        }
        ServerPlayNetworking.send(viewer, STATUS, buffer);
    }

    private static void observe(BlacksmithSoulLedger ledger, class_1799 stack,
            java.util.LinkedHashMap<java.util.UUID, BlacksmithSoulLedger.Soul> rows
    ) {
        // Once 64 rows exist every later stack is ignored, so the packet never holds more than
        // MAX_ENTRIES rows.
        if (rows.size() >= MAX_ENTRIES) return;
        BlacksmithSoulLedger.Soul soul = ledger.valid(stack);
        if (soul != null) rows.putIfAbsent(soul.id, soul);
    }
}
