package dev.prince.grimwake.cthulhu.charm;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** The Eldritch Charm packets, server to client:
 *  - cth6_tide: the wearer's fill list (up to 8 entity ids with a fill of
 *    0..100) plus a variant.
 *  - cth6_follow: an owner's follower ids with their time left (up to 8)
 *    plus a variant.
 *  - cth6_throw: an entity id and the item stack it throws.
 *  - cth6_variant: a single variant byte (0 or 1).
 *  - cth6_crown: a boss crown on/off with its variant and theme (0..4).
 *  Readers reject out-of-range values and trailing bytes. */
public final class CharmNet {
	private CharmNet() {}

	/**
	 * Both sides must register the same grimwake_reborn ids, or canSend fails and nothing is
	 * delivered.
	 */
	private static class_2960 id(String path) { return new class_2960("grimwake_reborn", path); }

	public static final class_2960 TIDE = id("cth6_tide");
	public static final class_2960 FOLLOW = id("cth6_follow");
	public static final class_2960 THROW = id("cth6_throw");
	public static final class_2960 VARIANT = id("cth6_variant");
	public static final class_2960 CROWN = id("cth6_crown");

	/**
	 * Each count is written as a single byte, and the readers reject any count above these limits.
	 */
	public static final int MAX_TIDE = 8;
	public static final int MAX_FOLLOW = 8;

	/** Broadcast range in blocks. */
	public static final int RANGE = 64;

	public record Tide(int[] ids, int[] fills, int variant) {}

	public record Follow(int owner, int[] ids, int[] left, int variant) {}

	public record Throw(int entity, class_1799 stack) {}

	/** A mob's variant, clamped to 0..1. */
	public static class_2540 writeVariant(int v) {
		class_2540 b = PacketByteBufs.create();
		// writeByte keeps only the low 8 bits, so every byte field is clamped before it is
		// written.
		b.writeByte(Math.max(0, Math.min(1, v)));
		return b;
	}

	public static int readVariant(class_2540 b) {
		int v = b.readUnsignedByte();
		// Trailing bytes are an error, so every writer and its reader must keep the exact same
		// field order and count.
		if (v > 1 || b.readableBytes() != 0) throw new IllegalArgumentException("bad cth6_variant");
		return v;
	}

	/** One boss crown; on=false turns it off. */
	public record Crown(int entity, boolean on, int variant, int theme) {}

	public static class_2540 write(Crown c) {
		class_2540 b = PacketByteBufs.create();
		// Layout: varint entity id, then the on, variant and theme bytes, in the order readCrown
		// reads them.
		b.method_10804(c.entity());
		b.writeByte(c.on() ? 1 : 0);
		b.writeByte(Math.max(0, Math.min(1, c.variant())));
		b.writeByte(Math.max(0, Math.min(4, c.theme())));
		return b;
	}

	public static Crown readCrown(class_2540 b) {
		int id = b.method_10816();
		int on = b.readUnsignedByte();
		int variant = b.readUnsignedByte();
		int theme = b.readUnsignedByte();
		if (on > 1 || variant > 1 || theme > 4 || b.readableBytes() != 0) throw new IllegalArgumentException("bad cth6_crown");
		return new Crown(id, on == 1, variant, theme);
	}

	public static class_2540 write(Throw t) {
		class_2540 b = PacketByteBufs.create();
		b.method_10804(t.entity());
		b.method_10793(t.stack());
		return b;
	}

	public static Throw readThrow(class_2540 b) {
		int id = b.method_10816();
		class_1799 stack = b.method_10819();
		// An empty stack or trailing bytes mean a malformed packet.
		if (stack.method_7960() || b.readableBytes() != 0) throw new IllegalArgumentException("bad cth6_throw");
		return new Throw(id, stack);
	}

	public static class_2540 write(Tide t) {
		class_2540 b = PacketByteBufs.create();
		// Lists longer than 8 are cut to their first 8 entries. fills must be at least as long as
		// the written count.
		int n = Math.min(MAX_TIDE, t.ids().length);
		b.writeByte(n);
		b.writeByte(Math.max(0, Math.min(1, t.variant())));
		for (int i = 0; i < n; i++) {
			b.method_10804(t.ids()[i]);
			// Fills are clamped to 0..100, the range readTide accepts.
			b.writeByte(Math.max(0, Math.min(100, t.fills()[i])));
		}
		return b;
	}

	public static class_2540 write(Follow f) {
		class_2540 b = PacketByteBufs.create();
		b.method_10804(f.owner());
		int n = Math.min(MAX_FOLLOW, f.ids().length);
		b.writeByte(n);
		b.writeByte(Math.max(0, Math.min(1, f.variant())));
		for (int i = 0; i < n; i++) {
			b.method_10804(f.ids()[i]);
			// A negative time is written as 0. readFollow accepts 0..72000.
			b.method_10804(Math.max(0, f.left()[i]));
		}
		return b;
	}

	public static Tide readTide(class_2540 b) {
		int n = b.readUnsignedByte();
		// The count is checked before the arrays are allocated, so one bad byte cannot size them
		// beyond 8.
		if (n > MAX_TIDE) throw new IllegalArgumentException("bad cth6_tide");
		int variant = b.readUnsignedByte();
		if (variant > 1) throw new IllegalArgumentException("bad cth6_tide variant");
		int[] ids = new int[n];
		int[] fills = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = b.method_10816();
			fills[i] = b.readUnsignedByte();
			if (fills[i] > 100) throw new IllegalArgumentException("bad cth6_tide fill");
		}
		if (b.readableBytes() != 0) throw new IllegalArgumentException("bad cth6_tide");
		return new Tide(ids, fills, variant);
	}

	public static Follow readFollow(class_2540 b) {
		int owner = b.method_10816();
		int n = b.readUnsignedByte();
		if (n > MAX_FOLLOW) throw new IllegalArgumentException("bad cth6_follow");
		int variant = b.readUnsignedByte();
		if (variant > 1) throw new IllegalArgumentException("bad cth6_follow variant");
		int[] ids = new int[n];
		int[] left = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = b.method_10816();
			left[i] = b.method_10816();
			if (left[i] < 0 || left[i] > 72000) throw new IllegalArgumentException("bad cth6_follow time");
		}
		if (b.readableBytes() != 0) throw new IllegalArgumentException("bad cth6_follow");
		return new Follow(owner, ids, left, variant);
	}

	/** Sends only if the client can receive the channel; otherwise releases
	 *  the buffer. */
	public static void send(class_3222 p, class_2960 id, class_2540 buf) {
		try {
			// Every path either hands the buffer to send or releases it here.
			if (ServerPlayNetworking.canSend(p, id)) ServerPlayNetworking.send(p, id, buf);
			else buf.release();
		} catch (RuntimeException e) {
			try { buf.release(); } catch (RuntimeException ignored) {}
		}
	}

	/** Players within 64 blocks of the owner, plus the owner. */
	public static Collection<class_3222> audience(class_3222 owner) {
		// The set keeps the lookup order and stops the owner from being sent a packet twice when
		// around() already includes them.
		LinkedHashSet<class_3222> set = new LinkedHashSet<>(
				PlayerLookup.around(owner.method_51469(), owner.method_19538(), 64));
		set.add(owner);
		return set;
	}
}
