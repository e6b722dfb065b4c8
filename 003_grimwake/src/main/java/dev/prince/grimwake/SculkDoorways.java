/*
 * Gives eligible players (an active summoner of the "sculk" family, or an active Cthulhu origin)
 * three saved destinations to travel to, along with their own mobs or, on a public doorway, other
 * travelers, and lets them call a selected sculk summon. Slots and the summon selection share one
 * index: 0 is the Ancient City, 1 the Otherside and 2 the Overworld, used by UNLOCK, NAMES, CAST,
 * select, status, travel and call. All per-player state lives in the Bank saved data, and each
 * method that changes it marks it dirty. initialize wires commands and a server tick hook that
 * keeps recording safe positions. travel runs a chain of checks, each returning a message before
 * anything is spent, then teleports, charges and starts cooldowns.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_7058;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class SculkDoorways {
	public static final String OTHERSIDE = "deeperdarker:otherside";
	/**
	 * Chunk ticket type, ordered by integer. travel adds it at the landing chunk, keyed by the
	 * entity id, for non-player travelers only.
	 */
	private static final class_3230<Integer> ARRIVAL = class_3230.method_20628("grimwake_sculk_arrival", Integer::compareTo, 100);
	/**
	 * Scoreboard objectives that must be positive to use a slot's doorway or call. travel skips
	 * this check for Cthulhu players, call does not.
	 */
	private static final String[] UNLOCK={"ss.warden","ss.hound","ss.leech"};
	private static final String[] NAMES={"Ancient City binding","last safe Otherside position","last safe Overworld position"};
	/**
	 * Functions run by call, as "function <entry>", when a summon of that slot must be created
	 * fresh.
	 */
	private static final String[] CAST={"sculk_lord:warden/toggle","sculk_lord:hounds/toggle","sculk_system:phantoms/toggle"};
	/**
	 * Saved place plus facing. save and read use the same six keys, so a Destination survives a
	 * round trip through NBT.
	 */
	public record Destination(String dimension, class_243 position, float yaw, float pitch) {
		class_2487 save() { var tag=new class_2487(); tag.method_10582("dimension",dimension); tag.method_10549("x",position.field_1352); tag.method_10549("y",position.field_1351); tag.method_10549("z",position.field_1350); tag.method_10548("yaw",yaw); tag.method_10548("pitch",pitch); return tag; }
		static Destination read(class_2487 tag) { return new Destination(tag.method_10558("dimension"), new class_243(tag.method_10574("x"), tag.method_10574("y"), tag.method_10574("z")), tag.method_10583("yaw"), tag.method_10583("pitch")); }
	}
	/**
	 * Per-owner record. selected starts at 1 (Otherside) and publicAccess at true. The three longs
	 * are absolute overworld-time deadlines compared against "now", not durations.
	 */
	private static final class Entry { int selected=1; Destination city, otherside, overworld; boolean bookmarked; boolean publicAccess=true; long travelUntil, callUntil, combatUntil; }
	/**
	 * Server-wide saved data keyed by owner UUID.
	 */
	public static final class Bank extends class_18 {
		/**
		 * travelers holds a cooldown deadline for every entity that used a doorway, owners and
		 * mobs alike, keyed by the traveler's own UUID.
		 */
		final Map<UUID,Entry> entries=new HashMap<>(); final Map<UUID,Long> travelers=new HashMap<>();
		/**
		 * Stored through the overworld's state manager under one name, so every dimension sees the
		 * same bank.
		 */
		public static Bank get(MinecraftServer server) { return server.method_30002().method_17983().method_17924(Bank::read,Bank::new,"grimwake_sculk_doorways"); }
		/**
		 * Creates missing entries lazily without marking the bank dirty, so a default entry is
		 * written only once some mutator calls method_80.
		 */
		Entry entry(class_3222 player) { return entries.computeIfAbsent(player.method_5667(), id->new Entry()); }
		/**
		 * Tags without an owner UUID are skipped. selected is clamped into 0..2, so a stored 7
		 * becomes 2 and -1 becomes 0. A destination is read only when its compound key is present.
		 * publicAccess reads as true when the key is absent.
		 */
		public static Bank read(class_2487 root) { var bank=new Bank(); for(class_2520 value:root.method_10554("players",10)){var t=(class_2487)value; if(!t.method_25928("owner"))continue; var e=new Entry(); e.selected=Math.max(0,Math.min(2,t.method_10550("selected"))); for(String key:List.of("city","otherside","overworld"))if(t.method_10573(key,10)){var d=Destination.read(t.method_10562(key)); switch(key){case "city"->e.city=d; case "otherside"->e.otherside=d; default->e.overworld=d;}} e.travelUntil=t.method_10537("travelUntil"); e.callUntil=t.method_10537("callUntil"); e.combatUntil=t.method_10537("combatUntil"); e.bookmarked=t.method_10577("bookmarked"); e.publicAccess=!t.method_10545("publicAccess")||t.method_10577("publicAccess"); bank.entries.put(t.method_25926("owner"),e);} for(class_2520 x:root.method_10554("travelers",10)){var t=(class_2487)x; if(t.method_25928("id"))bank.travelers.put(t.method_25926("id"),t.method_10537("until"));} return bank; }
		/**
		 * Null destinations are left out, matching read's presence check. Traveler cooldowns go to
		 * a separate "travelers" list.
		 */
		@Override public class_2487 method_75(class_2487 root) { var list=new class_2499(); entries.forEach((id,e)->{var t=new class_2487(); t.method_25927("owner",id); t.method_10569("selected",e.selected); if(e.city!=null)t.method_10566("city",e.city.save()); if(e.otherside!=null)t.method_10566("otherside",e.otherside.save()); if(e.overworld!=null)t.method_10566("overworld",e.overworld.save()); t.method_10544("travelUntil",e.travelUntil); t.method_10544("callUntil",e.callUntil); t.method_10544("combatUntil",e.combatUntil); t.method_10556("bookmarked",e.bookmarked); t.method_10556("publicAccess",e.publicAccess); list.add(t);}); root.method_10566("players",list); var cooldowns=new class_2499(); travelers.forEach((id,until)->{var t=new class_2487(); t.method_25927("id",id); t.method_10544("until",until); cooldowns.add(t);}); root.method_10566("travelers",cooldowns); return root; }
	}
	public static boolean eligible(class_3222 player) { return (SummonCompanions.active(player) && SummonCompanions.family(player).equals("sculk")) || CthulhuOrigin.active(player); }
	/**
	 * Returns 0 when the objective does not exist, so a missing objective looks locked or unset to
	 * every caller.
	 */
	private static int score(class_3222 player,String key){var o=player.method_7327().method_1165(key); return o==null?0:player.method_7327().method_1180(player.method_5820(),o).method_1126();}
	/**
	 * Silently does nothing when the objective does not exist.
	 */
	private static void score(class_3222 player,String key,int value){var o=player.method_7327().method_1165(key); if(o!=null)player.method_7327().method_1180(player.method_5820(),o).method_1128(value);}
	/**
	 * Runs a command as the player's source at permission level 4 and returns its integer result.
	 * travel reads energy this way by comparing the result of "resource get" against 20.
	 */
	private static int command(class_3222 player,String command){return player.method_5682().method_3734().method_44252(player.method_5671().method_9206(4).method_9217(),command);}
	/**
	 * Commands: call and bind report their message to the player. phantom_stored returns 1 only
	 * when the player is eligible, has a stored slot-2 summon and has no live slot-2 mob, for use
	 * in command conditions.
	 */
	public static void initialize(){CommandRegistrationCallback.EVENT.register((d,r,e)->d.register(class_2170.method_9247("grimwake_sculk")
		.then(class_2170.method_9247("call").executes(c->{var p=c.getSource().method_9207(); p.method_7353(class_2561.method_43470(call(p)).method_27694(s->s.method_36139(0xA7DEFF)),false); return 1;}))
		.then(class_2170.method_9247("bind").executes(c->{var p=c.getSource().method_9207(); p.method_7353(class_2561.method_43470(bindCity(p)),false); return 1;}))
		.then(class_2170.method_9247("phantom_stored").executes(c->{var p=c.getSource().method_9207(); return eligible(p)&&SummonCompanionStorage.get(p.method_5682()).storedSculk(p,2)>0&&SummonCompanionStorage.live(p).stream().noneMatch(mob->SummonCompanionStorage.sculkKind(mob)==2)?1:0;}))));
		// Every 20 server ticks, records safe positions for eligible online players. Every 1200
		// ticks, drops traveler cooldowns that are already due, marking the bank dirty only when
		// something was removed.
		ServerTickEvents.END_SERVER_TICK.register(server->{ if(server.method_3780()%20==0)for(var p:server.method_3760().method_14571())if(eligible(p))remember(p); if(server.method_3780()%1200==0){var bank=Bank.get(server);if(bank.travelers.entrySet().removeIf(e->e.getValue()<=server.method_30002().method_8510()))bank.method_80();}});
	}
	/**
	 * Only runs for eligible players who are not riding, carry no passengers and stand on a spot
	 * LichBookmarks.safe accepts. Only the Overworld and Otherside are recorded. Once the
	 * Overworld slot is bookmarked, it is no longer overwritten here. travel calls this just
	 * before the owner leaves, so the departure spot becomes the way back.
	 */
	public static void remember(class_3222 player){ if(!eligible(player)||player.method_5765()||player.method_5782()||!LichBookmarks.safe(player.method_51469(),player,player.method_19538()))return; var dimension=player.method_37908().method_27983().method_29177().toString(); if(!dimension.equals("minecraft:overworld")&&!dimension.equals(OTHERSIDE))return; var bank=Bank.get(player.method_5682()); var e=bank.entry(player); if(dimension.equals("minecraft:overworld")&&e.bookmarked)return; var dest=new Destination(dimension,player.method_19538(),player.method_36454(),player.method_36455()); if(dimension.equals(OTHERSIDE))e.otherside=dest; else e.overworld=dest; bank.method_80(); }
	/**
	 * Sets bookmarked, which no method here resets, so after one bookmark the Overworld slot only
	 * changes through another bookmark. Every failure path leaves the previous bookmark intact.
	 * publicAccess reads the flag, creating a default (public) entry if needed.
	 */
	public static String bookmarkOverworld(class_3222 player){if(!eligible(player))return "Doorway unavailable."; if(!player.method_37908().method_27983().equals(class_1937.field_25179))return "Visit the Overworld to bookmark your current location. Existing bookmark unchanged."; if(player.method_5765()||player.method_5782()||player.method_6113()||!LichBookmarks.safe(player.method_51469(),player,player.method_19538()))return "Stand on safe dry ground with clear space to bookmark. Existing bookmark unchanged."; var bank=Bank.get(player.method_5682()); var e=bank.entry(player); e.overworld=new Destination(class_1937.field_25179.method_29177().toString(),player.method_19538(),player.method_36454(),player.method_36455()); e.bookmarked=true; bank.method_80(); return "Overworld bookmarked · "+player.method_24515().method_23854()+". Select Overworld / Phantom, then walk through.";}   public static boolean publicAccess(class_3222 player){return Bank.get(player.method_5682()).entry(player).publicAccess;}
	/**
	 * Flips the owner's flag and persists it. The returned text describes the new state.
	 */
	public static String toggleAccess(class_3222 player){if(!eligible(player))return "Doorway unavailable.";var bank=Bank.get(player.method_5682());var e=bank.entry(player);e.publicAccess=!e.publicAccess;bank.method_80();return e.publicAccess?"PUBLIC · other players and all mobs may travel · 20 owner energy per traveler":"PRIVATE · only you and your own summons may travel";}
	/**
	 * Traveler must be alive, not a spectator, and either a player or a mob. A private doorway
	 * additionally admits only the owner itself or a mob whose summon owner is this exact player
	 * object.
	 */
	public static boolean permitted(class_3222 owner,class_1297 traveler){return eligible(owner)&&traveler.method_5805()&&!traveler.method_7325()&&(traveler instanceof class_3222||traveler instanceof class_1308)&&(publicAccess(owner)||traveler==owner||traveler instanceof class_1308 mob&&SummonCompanions.owner(mob)==owner);}
	/**
	 * Ignored on the client, for blocked or non-positive damage. A player victim and a player
	 * attacker each get the combat lock, if eligible.
	 */
	public static void damaged(class_1309 target,class_1282 source,float amount,boolean damaged){if(!damaged||amount<=0||target.method_37908().method_8608())return; if(target instanceof class_3222 player)combat(player); if(source.method_5529() instanceof class_3222 attacker)combat(attacker);}
	/**
	 * Lock lasts 200 ticks past the current overworld time, i.e. 10 seconds at 20 ticks per
	 * second.
	 */
	private static void combat(class_3222 player){if(!eligible(player))return;var bank=Bank.get(player.method_5682());bank.entry(player).combatUntil=player.method_5682().method_30002().method_8510()+200L;bank.method_80();}
	/**
	 * Rounds remaining ticks up to whole seconds: 1 tick left gives (1+19)/20 = 1, 200 gives 10,
	 * and a past deadline clamps to 0.
	 */
	public static int combatSeconds(class_3222 player){return(int)Math.max(0L,(Bank.get(player.method_5682()).entry(player).combatUntil-player.method_5682().method_30002().method_8510()+19L)/20L);}  
	/**
	 * Takes the later of the owner deadline and the player's own traveler cooldown. A positive
	 * ss.travelcd score pushes this to at least now plus that score, e.g. score 600 gives now+600.
	 */
	public static long readyAt(class_3222 player){var bank=Bank.get(player.method_5682()); var e=bank.entry(player); long base=Math.max(e.travelUntil,bank.travelers.getOrDefault(player.method_5667(),0L)); int cd=score(player,"ss.travelcd"); return cd>0?Math.max(base,player.method_5682().method_30002().method_8510()+cd):base;}
	public static long lockUntil(class_3222 player){return Bank.get(player.method_5682()).entry(player).combatUntil;}  public static int selected(class_3222 player){return Bank.get(player.method_5682()).entry(player).selected;}
	/**
	 * Out-of-range kinds and ineligible players are ignored without touching the bank.
	 */
	public static void select(class_3222 player,int kind){ if(!eligible(player)||kind<0||kind>2)return; var bank=Bank.get(player.method_5682()); bank.entry(player).selected=kind; bank.method_80(); }
	/**
	 * An empty slot gives a hint on how to fill it. A filled slot gives its label and block
	 * coordinates, with slot 2 labelled as a bookmark when bookmarked.
	 */
	public static String status(class_3222 player,int kind){var e=Bank.get(player.method_5682()).entry(player); var d=kind==0?e.city:kind==1?e.otherside:e.overworld; return d==null?(kind==0?"Bind within an Ancient City":kind==1?"Visit the Otherside once first":"No safe Overworld location saved yet"):(kind==2&&e.bookmarked?"Overworld bookmark":NAMES[kind])+" · "+class_2338.method_49638(d.position()).method_23854();}
	/**
	 * True only in the Overworld, when the structure key resolves in the registry and a valid
	 * structure start covers pos.
	 */
	private static boolean city(class_3218 world,class_2338 pos){var s=world.method_30349().method_30530(class_7924.field_41246).method_29107(class_7058.field_38428);return world.method_27983().equals(class_1937.field_25179)&&s!=null&&world.method_27056().method_38854(pos,s).method_16657();}
	/**
	 * Besides the bank entry, mirrors the block coordinates into ss.x/ss.y/ss.z and sets ss.bound
	 * to 1. travel uses these to rebuild the city slot when the bank entry is missing.
	 */
	public static String bindCity(class_3222 player){if(!eligible(player))return "Only an active Sculk Sovereign can bind this doorway."; if(!city(player.method_51469(),player.method_24515()))return "Stand inside an Ancient City to bind its doorway."; if(!LichBookmarks.safe(player.method_51469(),player,player.method_19538()))return "Stand on safe dry ground with clear space before binding."; var bank=Bank.get(player.method_5682()); bank.entry(player).city=new Destination(class_1937.field_25179.method_29177().toString(),player.method_19538(),player.method_36454(),player.method_36455()); bank.method_80(); for(String key:List.of("ss.x","ss.y","ss.z"))score(player,key,key.endsWith("x")?player.method_31477():key.endsWith("y")?player.method_31478():player.method_31479()); score(player,"ss.bound",1); return "Ancient City doorway bound. Select Warden, then walk through.";}
	public static String travel(class_3222 player,int kind){return travel(player,player,kind);}
	/**
	 * Order matters: eligibility, unlock, owner combat lock, permission, same world, no riding or
	 * leash, cooldowns, destination, realm, limits, funds, footing, identity; every failure spends
	 * nothing. The city slot can be rebuilt from ss.* scores after loading that chunk and
	 * rechecking the structure. Chunks at the four ±3 corners are loaded, deduplicated by the set.
	 * Landing search scans rings of Chebyshev radius 0..2 (25 columns) at heights 0,1,-1,2,-2,
	 * taking the first safe spot. Energy is charged only after a successful teleport. The traveler
	 * then waits 1200 ticks; the owner also gets ss.travelcd and travelUntil.
	 */
	public static String travel(class_3222 player,class_1309 traveler,int kind){ if(!eligible(player)||kind<0||kind>2)return "Doorway unavailable."; boolean cthulhu=CthulhuOrigin.active(player); SculkCatalystProgression.update(player); if(!cthulhu&&score(player,UNLOCK[kind])<=0)return "Unlock this summon through Catalysis before using its doorway."; if(combatSeconds(player)>0)return "Travel locked · owner in combat · "+combatSeconds(player)+"s. Menu remains available; nothing spent."; if(!permitted(player,traveler))return "Private doorway · only its owner and their summons may travel. Nothing spent."; if(traveler.method_37908()!=player.method_37908())return "Traveler is not at this doorway. Nothing spent."; if(traveler.method_5765()||traveler.method_5782()||traveler.method_6113()||traveler instanceof class_1308 m&&m.method_5934())return "Dismount and let passengers off; unleash companions before entering."; var bank=Bank.get(player.method_5682()); var e=bank.entry(player); long now=player.method_5682().method_30002().method_8510(); if(now<bank.travelers.getOrDefault(traveler.method_5667(),0L)||traveler==player&&(now<e.travelUntil||score(player,"ss.travelcd")>0))return "Doorway is recovering · 60-second traveler cooldown."; var destination=kind==0?e.city:kind==1?e.otherside:e.overworld; if(destination==null&&kind==0&&score(player,"ss.bound")==1){var w=player.method_5682().method_30002();var pos=new class_2338(score(player,"ss.x"),score(player,"ss.y"),score(player,"ss.z"));if(w.method_24794(pos)&&w.method_8621().method_11952(pos)){w.method_22350(pos);if(city(w,pos)){e.city=new Destination(class_1937.field_25179.method_29177().toString(),class_243.method_24955(pos),player.method_36454(),player.method_36455());destination=e.city;bank.method_80();}}} if(destination==null)return status(player,kind)+". Nothing spent.";  String dimensionName=kind==1?OTHERSIDE:class_1937.field_25179.method_29177().toString(); if(!dimensionName.equals(destination.dimension()))return "Saved destination has the wrong realm. Nothing spent."; var world=player.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223,new class_2960(destination.dimension()))); if(world==null)return "Destination dimension is unavailable. Nothing spent."; var pos=class_2338.method_49638(destination.position()); if(!world.method_24794(pos)||!world.method_8621().method_11952(pos))return "Saved destination is outside the world limits. Nothing spent."; boolean paid=cthulhu?CthulhuOrigin.abyss(player)>=20:command(player,"resource get @s sculk_lord:energy")>=20; if(!paid)return cthulhu?"Doorway requires 20 Abyss.":"Doorway requires 20 Sculk Energy."; var chunks=new HashSet<class_1923>();for(int x:new int[]{-3,3})for(int z:new int[]{-3,3}){var c=new class_1923(pos.method_10069(x,0,z));if(chunks.add(c))world.method_8497(c.field_9181,c.field_9180);} class_243 landing=null; var heights=new int[]{0,1,-1,2,-2}; search:for(int radius=0;radius<=2;radius++)for(int x=-radius;x<=radius;x++)for(int z=-radius;z<=radius;z++)if(Math.max(Math.abs(x),Math.abs(z))==radius)for(int y:heights){var candidate=destination.position().method_1031(x,y,z);if(safe(world,traveler,candidate)){landing=candidate;break search;}} if(landing==null)return "Arrival space is obstructed or unsafe. Nothing spent.";  if(world!=traveler.method_37908()&&world.method_14190(traveler.method_5667())!=null)return "Destination already contains this creature's identity. Nothing spent.";if(!(traveler instanceof class_3222))world.method_14178().method_17297(ARRIVAL,new class_1923(class_2338.method_49638(landing)),2,traveler.method_5628());if(traveler==player)remember(player);if(traveler instanceof class_1308 nav)nav.method_5942().method_6340();traveler.method_18799(class_243.field_1353);traveler.field_6017=0.0F;var travelerId=traveler.method_5667();if(!traveler.method_48105(world,landing.field_1352,landing.field_1351,landing.field_1350,Set.of(),destination.yaw(),destination.pitch()))return "Travel failed. Nothing spent.";if(traveler instanceof class_3222 travelingPlayer)travelingPlayer.method_14240();var arrived=world.method_14190(travelerId);if(arrived!=null){arrived.method_18799(class_243.field_1353);arrived.field_6017=0.0F;} if(cthulhu)CthulhuOrigin.spend(player,20);else command(player,"resource change @s sculk_lord:energy -20"); bank.travelers.put(travelerId,now+1200L);if(traveler==player){score(player,"ss.travelcd",1200);e.travelUntil=now+1200L;}bank.method_80(); player.method_17356(class_3417.field_37364,class_3419.field_15248,1.0F,0.65F); return "Travelled to "+(kind==2&&e.bookmarked?"Overworld bookmark":NAMES[kind])+".";}
	/**
	 * Any non-empty fluid, or one of the listed block types, counts as a hazard.
	 */
	private static boolean hazard(class_3218 world,class_2338 pos){var s=world.method_8320(pos);return !world.method_8316(pos).method_15769()||s.method_27852(class_2246.field_10036)||s.method_27852(class_2246.field_22089)||s.method_27852(class_2246.field_10092)||s.method_27852(class_2246.field_10029)||s.method_27852(class_2246.field_16999)||s.method_27852(class_2246.field_10606)||s.method_27852(class_2246.field_27879)||s.method_27852(class_2246.field_17350)||s.method_27852(class_2246.field_23860)||s.method_27852(class_2246.field_10316)||s.method_27852(class_2246.field_10027);}
	/**
	 * Moves the traveler's box to the candidate and shrinks it by 0.001 so flush contact does not
	 * count as overlap. It rejects non-finite coordinates, unloaded or out-of-height feet or head,
	 * positions past the world border, entity or block collisions, and any hazard from 0.06 below
	 * the feet to the box top. It then accepts only if a thin slab 0.04–0.06 below the feet hits a
	 * block shape, meaning solid footing.
	 */
	private static boolean safe(class_3218 world,class_1297 traveler,class_243 candidate){if(!Double.isFinite(candidate.field_1352)||!Double.isFinite(candidate.field_1351)||!Double.isFinite(candidate.field_1350))return false; var feet=class_2338.method_49638(candidate); var collision=traveler.method_5829().method_997(candidate.method_1020(traveler.method_19538())).method_1011(0.001); if(!world.method_22340(feet)||!world.method_24794(feet)||!world.method_24794(class_2338.method_49638(candidate.method_1031(0,traveler.method_17682(),0)))||!world.method_8621().method_11966(collision)||!world.method_20743(traveler,collision).isEmpty())return false; for(var shape:world.method_20812(null,collision))if(!shape.method_1110())return false; for(var pos:class_2338.method_10097(class_2338.method_49637(collision.field_1323,collision.field_1322-0.06,collision.field_1321),class_2338.method_49637(collision.field_1320,collision.field_1325,collision.field_1324))){if(!world.method_22340(pos)||hazard(world,pos))return false;} var below=new class_238(collision.field_1323,collision.field_1322-0.06,collision.field_1321,collision.field_1320,collision.field_1322-0.04,collision.field_1324); for(var shape:world.method_20812(null,below))if(!shape.method_1110())return true; return false;}
	/**
	 * The 20-tick call cooldown is set before any outcome, so failed attempts also use it up. Live
	 * mobs of the slot all in the player's world are rescued in place. If any of the slot's
	 * summons is in an unloaded chunk, the call is refused. Mobs elsewhere are stored, then
	 * restored from storage. Only when nothing is stored does it set ss.choice (0, 1 or 5), clear
	 * ss.lactive for slot 2 and run the CAST function. Other summons are stored only after a
	 * restore reporting "Resummoned", or after a spawn that produced a live mob of the slot.
	 */
	public static String call(class_3222 player){ if(!eligible(player)||player.method_5715())return "Crouch + Secondary opens the doorway; normal Secondary calls your selected summon."; SculkCatalystProgression.update(player); var bank=Bank.get(player.method_5682());var e=bank.entry(player); int kind=e.selected; if(score(player,UNLOCK[kind])<=0)return "Selected summon is locked; no energy spent."; long now=player.method_5682().method_30002().method_8510(); if(now<e.callUntil)return "Your selected call is recovering."; e.callUntil=now+20L; bank.method_80(); var storage=SummonCompanionStorage.get(player.method_5682()); var live=SummonCompanionStorage.live(player); var target=live.stream().filter(mob->SummonCompanionStorage.sculkKind(mob)==kind).toList();  if(!storage.canSwitchSculk(player,kind))return "Dismount or unleash companions first; reserve must have room. Current summons remain intact."; if(!target.isEmpty()&&target.stream().allMatch(mob->mob.method_37908()==player.method_37908())){storage.storeOtherSculk(player,kind);for(var mob:target)SummonCompanions.rescue(mob,player);return "Your selected original companions are active.";} if(storage.unloadedSculk(player,kind))return "Your original summon is in an unloaded chunk. Load it before switching; no replacement was created."; if(!target.isEmpty())storage.storeSculk(player,kind);if(storage.storedSculk(player,kind)>0){String result=storage.restoreSculk(player,kind);if(result.startsWith("Resummoned"))storage.storeOtherSculk(player,kind);return result;} score(player,"ss.choice",kind==0?0:kind==1?1:5);if(kind==2)score(player,"ss.lactive",0);command(player,"function "+CAST[kind]);var spawned=SummonCompanionStorage.live(player).stream().filter(mob->SummonCompanionStorage.sculkKind(mob)==kind).toList();if(spawned.isEmpty())return "Call did not complete. Current summons remain intact; existing energy, space and cooldown rules apply.";storage.storeOtherSculk(player,kind);return "Selected summon equipped. Previous companions were stored safely."; }
	private SculkDoorways(){}
}
