/*
 * Lets a Hunter choose one of five looks for subduing a mob and tells nearby clients to play it.
 * The choice is saved per player in the Styles state; style() reads it and setStyle() writes it.
 * Two command roots, /hunter subdue style and /grimwake_hunter_subdue style, show or change it
 * through show() and pick(). captured() sends a packet with the chosen style and a web flag, and
 * cancel() sends the same packet with style 0.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1308;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class HunterSubdueFx {
	public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "hunter_subdue_fx");
	public static final int PACKET = 1;
	public static final int STYLES = 5;
	public static final int DEFAULT_STYLE = 1;
	public static final int LENGTH = 44;
	public static final int STRUGGLE = 14;
	public static final int CAPTURE = 30;
	public static final int LENGTH_WEB = 60;
	/**
	 * Index 0 is blank, so a style number indexes its name directly; for example, NAMES[3] is Rune
	 * Circle Seal.
	 */
	public static final String[] NAMES = {"", "Binding Chains", "Hunter's Net", "Rune Circle Seal", "Soul Lasso", "Trophy Freeze"};
	/**
	 * Used only as command suggestions; pick() also accepts bare digits.
	 */
	private static final String[] KEYS = {"sb1", "sb2", "sb3", "sb4", "sb5"};
	/**
	 * Adds one for each viewer sent a packet with a nonzero style, so cancel packets are not
	 * counted.
	 */
	private static int sent;
	private HunterSubdueFx() {}

	public static final class Styles extends class_18 {
		private final Map<UUID, Integer> styles = new HashMap<>();
		public static Styles get(MinecraftServer s) { return s.method_30002().method_17983().method_17924(Styles::read, Styles::new, "grimwake_hunter_subdue_fx"); }
		/**
		 * Drops entries whose key is not a UUID or whose value is outside 1..STYLES, so every
		 * loaded style is a valid NAMES index.
		 */
		public static Styles read(class_2487 n) { Styles s = new Styles(); for (String k : n.method_10541()) try { int v = n.method_10550(k); if (v >= 1 && v <= STYLES) s.styles.put(UUID.fromString(k), v); } catch (IllegalArgumentException ignored) {} return s; }
		@Override public class_2487 method_75(class_2487 n) { styles.forEach((id, v) -> n.method_10569(id.toString(), v)); return n; }
	}

	public static int style(class_3222 p) { return Styles.get(p.method_5682()).styles.getOrDefault(p.method_5667(), DEFAULT_STYLE); }
	/**
	 * Clamps instead of rejecting, so 7 becomes 5 and 0 becomes 1. It then marks the state dirty
	 * so the choice is saved.
	 */
	public static void setStyle(class_3222 p, int style) { Styles s = Styles.get(p.method_5682()); s.styles.put(p.method_5667(), Math.max(1, Math.min(STYLES, style))); s.method_80(); }
	/**
	 * The /hunter root requires a player source. The second root does not, but show() and pick()
	 * return 0 when there is no player.
	 */
	public static void init() { CommandRegistrationCallback.EVENT.register((d, r, e) -> { d.register(class_2170.method_9247("hunter").requires(s -> s.method_44023() != null).then(class_2170.method_9247("subdue").then(styleNode()))); d.register(class_2170.method_9247("grimwake_hunter_subdue").then(styleNode())); }); }
	private static LiteralArgumentBuilder<class_2168> styleNode() { return class_2170.method_9247("style").executes(c -> show((class_2168) c.getSource())).then(class_2170.method_9244("look", StringArgumentType.word()).suggests((c, b) -> class_2172.method_9253(KEYS, b)).executes(c -> pick((class_2168) c.getSource(), StringArgumentType.getString(c, "look")))); }

	private static int show(class_2168 s) { class_3222 p = s.method_44023(); if (p == null) return 0; int st = style(p); p.method_7353(class_2561.method_43470("Subdue look: SB" + st + " " + NAMES[st] + ". Change it with /hunter subdue style sb1..sb5 (1 Binding Chains, 2 Hunter's Net, 3 Rune Circle Seal, 4 Soul Lasso, 5 Trophy Freeze).").method_27694(x -> x.method_36139(0xD6C49C)), false); return st; }
	/**
	 * Example: SB3 lowercases to sb3, loses sb to give 3 and sets style 3, while abc fails to
	 * parse, becomes 0 and is rejected. Players failing HunterRain.eligible are refused before any
	 * parsing.
	 */
	private static int pick(class_2168 s, String look) { class_3222 p = s.method_44023(); if (p == null) return 0; if (!HunterRain.eligible(p)) { p.method_7353(class_2561.method_43470("The capture looks belong to an active Hunter.").method_27694(x -> x.method_36139(0xD6C49C)), false); return 0; } String k = look.toLowerCase(Locale.ROOT).replace("sb", ""); int st; try { st = Integer.parseInt(k); } catch (NumberFormatException ex) { st = 0; } if (st < 1 || st > STYLES) { p.method_7353(class_2561.method_43470("Pick sb1 to sb5.").method_27694(x -> x.method_36139(0xD6C49C)), false); return 0; } setStyle(p, st); p.method_7353(class_2561.method_43470("Subdue look set: SB" + st + " " + NAMES[st] + ".").method_27694(x -> x.method_36139(0xD6C49C)), true); return st; }

	public static void captured(class_3222 p, class_1308 mob) { send(p, mob, style(p), HunterWebArrows.cocooned(mob)); }
	public static void cancel(class_3222 p, class_1308 mob) { send(p, mob, 0, false); }
	/**
	 * Writes, in order, the kind byte, the mob's method_5628 id, the player's method_5628 plus
	 * one, the entity type id, the position, two floats from method_36454 and field_6283, width,
	 * height, world time, style and web flag. A viewer gets the packet if it is the capturing
	 * player, or within 48 blocks of the mob (squared distance under 2304), and can receive the
	 * channel. Each viewer gets its own copy, and finally releases the original buffer even if a
	 * send throws.
	 */
	private static void send(class_3222 p, class_1308 mob, int style, boolean web) { class_2540 packet = PacketByteBufs.create(); try { packet.writeByte(PACKET); packet.method_10804(mob.method_5628()); packet.method_10804(p.method_5628() + 1); packet.method_10812(class_7923.field_41177.method_10221(mob.method_5864())); packet.writeDouble(mob.method_23317()); packet.writeDouble(mob.method_23318()); packet.writeDouble(mob.method_23321()); packet.writeFloat(mob.method_36454()); packet.writeFloat(mob.field_6283); packet.writeFloat(mob.method_17681()); packet.writeFloat(mob.method_17682()); packet.writeLong(p.method_37908().method_8510()); packet.writeByte(style); packet.writeByte(web ? 1 : 0); for (class_3222 viewer : p.method_51469().method_18456()) if ((viewer == p || viewer.method_5858(mob) < 48.0 * 48.0) && ServerPlayNetworking.canSend(viewer, VISUAL)) { ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(packet)); if (style > 0) sent++; } } finally { packet.release(); } }
	public static int sentForTests() { return sent; }
}
