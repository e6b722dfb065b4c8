/*
 * Lets a Hunter player capture a weakened wild mob into a personal store of up to five creatures,
 * then release it later or lose it to an escape. The registered commands lead to capture and
 * release. A server tick hook imports older scoreboard state, counts the cooldown down, and rolls
 * one escape per window. Records live in the Bank saved data, keyed by player UUID, and the bank's
 * method_80 is called after edits. A capture writes its record before removing the mob and takes
 * the record back if removal fails. A release drops the record only after the world accepts the
 * spawn.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1480;
import net.minecraft.class_1496;
import net.minecraft.class_18;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_6862;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/**
 * Apart from MENU_TARGETS, all lasting state lives in Bank, so the static methods work the same
 * from commands, ticks or menus.
 */
public final class HunterSubdue implements ModInitializer{
	/**
	 * CAPACITY is checked before each capture. WINDOW_TICKS is the escape-roll period counted by
	 * advance. COOLDOWN_TICKS is set after each successful capture, and it is also the ceiling
	 * when reading or importing a cooldown (2400 ticks shows as 120s).
	 */
	public static final int CAPACITY=5,WINDOW_TICKS=24000,COOLDOWN_TICKS=2400;
	/**
	 * valid rejects any mob whose method_5752 set shares at least one string with this set.
	 */
	private static final Set<String> PROTECTED=Set.of("fr.pet","ro.pet","ro.steed","sculk.bonded","sculk.hound","ss.phantom","ss.leech","hx.familiar","hx.contract","vb.bound","ht.pet","li.mount","grimwake_protected","grimwake.sinbound");
	/**
	 * Maps a player to the mob picked by menu_target for the next menu_capture, which removes the
	 * pair so a pick is used once. It is not saved, and it is cleared on disconnect and on server
	 * stop.
	 */
	private static final Map<UUID,UUID> MENU_TARGETS=new HashMap<>();
	/**
	 * legacy is true when the record came from the older numbered-slot scheme.
	 */
	public record Captive(UUID token,class_2960 type,String name,double maxHealth,boolean legacy){}
	/**
	 * A null type marks an imported record whose kind is still unresolved. snapshot then builds an
	 * id from legacyType, so legacyType 2 shows as basic_origins:banish_type_2. The default name
	 * stays until resolveLegacy succeeds, and token is the key used to find the record for release
	 * and to drop duplicates on load.
	 */
	public static final class Stored{public UUID token=UUID.randomUUID();public class_2960 type;public String name="Unavailable legacy creature";public double maxHealth;public class_2487 data=new class_2487();public String dimension="";public class_2338 original=class_2338.field_10980;public int legacyType=-1;public Captive snapshot(){return new Captive(token,type==null?new class_2960("basic_origins","banish_type_"+legacyType):type,name,maxHealth,legacyType>=0);}}
	/**
	 * ticks advances toward the next escape roll. A cooldown above zero blocks capture. migrated
	 * is set once scoreboard import has run, so it never repeats for that player.
	 */
	public static final class Entry{public int ticks,cooldown;public boolean migrated;public final List<Stored> creatures=new ArrayList<>();}
	/**
	 * Each top-level key is a player UUID string. entry() inserts the player before reading, so if
	 * an IllegalArgumentException interrupts a row, the rows already read are kept and the rest of
	 * that player is skipped. ticks is clamped to 0..23999, so the next advance can still complete
	 * the window. cooldown is clamped to 0..2400. Rows without a token are skipped, a repeated
	 * token keeps its first row, and a missing legacyType reads as -1.
	 */
	public static final class Bank extends class_18{private final Map<UUID,Entry> entries=new HashMap<>();public Entry entry(UUID id){return entries.computeIfAbsent(id,k->new Entry());}public static Bank get(MinecraftServer s){return s.method_30002().method_17983().method_17924(Bank::read,Bank::new,"grimwake_hunter_subdue");}public static Bank read(class_2487 tag){Bank b=new Bank();for(String key:tag.method_10541())try{class_2487 src=tag.method_10562(key);Entry e=b.entry(UUID.fromString(key));e.ticks=Math.max(0,Math.min(23999,src.method_10550("ticks")));e.cooldown=Math.max(0,Math.min(COOLDOWN_TICKS,src.method_10550("cooldown")));e.migrated=src.method_10577("migrated");for(class_2520 value:src.method_10554("creatures",10)){class_2487 row=(class_2487)value;if(!row.method_25928("token"))continue;Stored c=new Stored();c.token=row.method_25926("token");c.type=row.method_10558("type").isEmpty()?null:class_2960.method_12829(row.method_10558("type"));c.name=row.method_10558("name");c.maxHealth=row.method_10574("maxHealth");c.data=row.method_10562("data").method_10553();c.dimension=row.method_10558("dimension");c.original=class_2338.method_10092(row.method_10537("original"));c.legacyType=row.method_10545("legacyType")?row.method_10550("legacyType"):-1;if(e.creatures.stream().noneMatch(x->x.token.equals(c.token)))e.creatures.add(c);}}catch(IllegalArgumentException ignored){}return b;}
	/**
	 * type is written only when present, so an unresolved imported record reads back as null and
	 * can still be resolved later. legacyType is always written, including -1.
	 */
	public class_2487 method_75(class_2487 tag){entries.forEach((id,e)->{class_2487 dst=new class_2487();dst.method_10569("ticks",e.ticks);dst.method_10569("cooldown",e.cooldown);dst.method_10556("migrated",e.migrated);class_2499 rows=new class_2499();for(Stored c:e.creatures){class_2487 row=new class_2487();row.method_25927("token",c.token);if(c.type!=null)row.method_10582("type",c.type.toString());row.method_10582("name",c.name);row.method_10549("maxHealth",c.maxHealth);row.method_10566("data",c.data.method_10553());row.method_10582("dimension",c.dimension);row.method_10544("original",c.original.method_10063());row.method_10569("legacyType",c.legacyType);rows.add(row);}dst.method_10566("creatures",rows);tag.method_10566(id.toString(),dst);});return tag;}}

	/**
	 * count answers 0 for ineligible players instead of a count. capture and capture_target both
	 * aim afresh. menu_target first clears any old pick, so a miss leaves nothing selected.
	 * menu_capture looks the saved UUID up only in the player's current world; if it is missing,
	 * the target becomes null and fails validation. Each tick, every eligible player loses one
	 * cooldown tick. When a window completes and the store is not empty, one record is drawn at
	 * random. If a roll of 0..99 falls below escapeChance, that creature escapes: at 20 max HP
	 * that is 20%.
	 */
	@Override public void onInitialize(){HunterSubdueFx.init();CommandRegistrationCallback.EVENT.register((dispatcher,registry,env)->dispatcher.register(class_2170.method_9247("grimwake_hunter_subdue").then(class_2170.method_9247("count").executes(c->{class_3222 p=c.getSource().method_9207();return HunterRain.eligible(p)?count(p):0;})).then(class_2170.method_9247("capture").executes(c->capture(c.getSource().method_9207()))).then(class_2170.method_9247("capture_target").executes(c->capture(c.getSource().method_9207()))).then(class_2170.method_9247("menu_target").executes(c->{class_3222 p=c.getSource().method_9207();MENU_TARGETS.remove(p.method_5667());class_1309 t=HunterRain.eligible(p)?aimed(p):null;if(t instanceof class_1308 mob){MENU_TARGETS.put(p.method_5667(),mob.method_5667());return 1;}return 0;})).then(class_2170.method_9247("menu_capture").executes(c->{class_3222 p=c.getSource().method_9207();UUID id=MENU_TARGETS.remove(p.method_5667());class_1297 t=id==null?null:p.method_51469().method_14190(id);return capture(p,t instanceof class_1309 living?living:null);})).then(class_2170.method_9247("release").then(class_2170.method_9244("token",StringArgumentType.word()).executes(c->{class_3222 p=c.getSource().method_9207();try{return release(p,UUID.fromString(StringArgumentType.getString(c,"token")));}catch(IllegalArgumentException e){return message(p,"That stored creature is no longer available.");}})))));ServerTickEvents.END_SERVER_TICK.register(s->{Bank bank=Bank.get(s);for(class_3222 p:s.method_3760().method_14571()){CharacterStore.Character character=CharacterStore.get(s).player(p.method_5667());if(character.confirmed&&character.origin.equals("hunter:hunter"))migrate(p);if(!HunterRain.eligible(p))continue;Entry e=bank.entry(p.method_5667());if(e.cooldown>0)e.cooldown--;bank.method_80();if(advance(e)&&!e.creatures.isEmpty()){Stored chosen=e.creatures.get(p.method_6051().method_43048(e.creatures.size()));resolveLegacy(p,chosen);if(p.method_6051().method_43048(100)<escapeChance(chosen.maxHealth))release(p,chosen.token,true);}}});ServerPlayConnectionEvents.DISCONNECT.register((h,s)->MENU_TARGETS.remove(h.field_14140.method_5667()));ServerLifecycleEvents.SERVER_STOPPED.register(s->MENU_TARGETS.clear());}

	/**
	 * The current-health ceiling is 100 when max is 300 or more, otherwise 50. So max 400 with
	 * current 90 passes, while max 200 with current 60 fails. Non-finite or non-positive values
	 * never pass.
	 */
	public static boolean healthEligible(double current,double maximum){return Double.isFinite(current)&&Double.isFinite(maximum)&&current>0&&maximum>0&&current<=(maximum>=300?100:50);}
	/**
	 * Starts at 20 and adds 5 for each full 50 of max health, capped at 100. For example, 120
	 * gives floor(2.4)=2 and 30%, and 1600 or more gives 100. NaN, infinity or a negative value
	 * falls back to 20.
	 */
	public static int escapeChance(double maximum){if(!Double.isFinite(maximum)||maximum<0)return 20;return(int)Math.min(100,20+5*Math.floor(maximum/50.0));}
	/**
	 * Increments before comparing, so the 24000th call returns true and resets to 0.
	 */
	public static boolean advance(Entry e){if(++e.ticks<WINDOW_TICKS)return false;e.ticks=0;return true;}
	/**
	 * Imports and resolves before listing, saving when any record resolves. Records that still
	 * cannot resolve appear flagged legacy.
	 */
	public static List<Captive> list(class_3222 p){migrate(p);Bank bank=Bank.get(p.method_5682());Entry e=bank.entry(p.method_5667());for(Stored c:e.creatures)if(resolveLegacy(p,c))bank.method_80();return e.creatures.stream().map(Stored::snapshot).toList();}
	/**
	 * Goes through list, so counting may also import and resolve records.
	 */
	public static int count(class_3222 p){return list(p).size();}
	/**
	 * A missing objective reads as 0.
	 */
	private static int score(class_3222 p,String name){class_266 objective=p.method_7327().method_1165(name);return objective==null?0:p.method_7327().method_1180(p.method_5820(),objective).method_1126();}
	/**
	 * A missing objective is ignored instead of created.
	 */
	private static void zero(class_3222 p,String name){class_266 objective=p.method_7327().method_1165(name);if(objective!=null)p.method_7327().method_1180(p.method_5820(),objective).method_1128(0);}
	/**
	 * Runs only for confirmed hunter:hunter characters whose entry is not yet migrated. bvb.count
	 * is clamped to 0..3, so a score of 5 imports three slots, typed by bvb.q0..q2. A positive
	 * bvb.pending adds one more record typed by bvb.pending_id. The cooldown keeps the larger of
	 * the current value and bvb.cd clamped to 0..2400. The flag is saved before the old objectives
	 * are zeroed.
	 */
	private static void migrate(class_3222 p){CharacterStore.Character ch=CharacterStore.get(p.method_5682()).player(p.method_5667());if(!ch.confirmed||!ch.origin.equals("hunter:hunter"))return;Bank bank=Bank.get(p.method_5682());Entry e=bank.entry(p.method_5667());if(e.migrated)return;int count=Math.min(3,Math.max(0,score(p,"bvb.count")));for(int i=0;i<count;i++){Stored c=new Stored();c.legacyType=score(p,"bvb.q"+i);resolveLegacy(p,c);e.creatures.add(c);}if(score(p,"bvb.pending")>0){Stored c=new Stored();c.legacyType=score(p,"bvb.pending_id");resolveLegacy(p,c);e.creatures.add(c);}e.cooldown=Math.max(e.cooldown,Math.min(COOLDOWN_TICKS,Math.max(0,score(p,"bvb.cd"))));e.migrated=true;bank.method_80();for(String name:List.of("bvb.count","bvb.q0","bvb.q1","bvb.q2","bvb.d0","bvb.d1","bvb.d2","bvb.f0","bvb.f1","bvb.f2","bvb.slot","bvb.warn","bvb.wait","bvb.note","bvb.pending","bvb.pending_id","bvb.pending_coin","bvb.cd"))zero(p,name);}
	/**
	 * Acts only on records with legacyType of 0 or more and no type. The entity-type tag
	 * basic_origins:banish_type_<n> must hold exactly one type. A throwaway instance supplies the
	 * name and max health and must be a class_1308; otherwise nothing changes. Returns true only
	 * when the record was filled, which tells callers to save. Provider errors are logged and the
	 * record is left unresolved.
	 */
	private static boolean resolveLegacy(class_3222 p,Stored c){if(c.legacyType<0||c.type!=null)return false;class_6862<class_1299<?>> tag=class_6862.method_40092(class_7924.field_41266,new class_2960("basic_origins","banish_type_"+c.legacyType));Optional<class_6885.class_6888<class_1299<?>>> entries=class_7923.field_41177.method_40266(tag);if(entries.isEmpty()||entries.get().method_40247()!=1)return false;class_1299<?> type=entries.get().method_40240(0).comp_349();try{if(!(type.method_5883(p.method_51469()) instanceof class_1308 mob))return false;c.type=class_7923.field_41177.method_10221(type);c.name=mob.method_5477().getString();c.maxHealth=mob.method_6063();mob.method_31472();return true;}catch(RuntimeException|LinkageError e){log("Legacy provider unavailable",e);return false;}}

	/**
	 * Every check must pass. The mob must be in the player's world, pass the shared health and
	 * victim checks, carry no protected tag, and not be tamed or owned by either the type checks
	 * or the keys in its saved data. It must have no leash or passengers. The last check runs the
	 * attack callback, so a listener that returns class_1269.field_5814 for an attack also blocks
	 * the capture.
	 */
	public static boolean valid(class_3222 p,class_1308 mob){if(!HunterRain.eligible(p)||mob.method_37908()!=p.method_37908()||!HunterWebArrows.healthOk(mob)||!CombatArts.eligibleVictim(p,mob,false)||mob.method_16914()||mob.method_5655()||mob.method_5782()||mob.method_5765()||mob.method_5934()||!Collections.disjoint(mob.method_5752(),PROTECTED))return false;if(mob instanceof class_1321 tame&&tame.method_6181()||mob instanceof class_1496 horse&&(horse.method_6727()||horse.method_6139()!=null))return false;class_2487 tag=mob.method_5647(new class_2487());if(tag.method_10577("Tame")||tag.method_10577("Tamed")||tag.method_10545("Owner")||tag.method_10545("OwnerUUID")||tag.method_10545("OwnerUuid")||tag.method_10545("Leash")||tag.method_10554("Passengers",10).size()>0)return false;return p.method_36971(p.method_51469(),mob.method_24515())&&AttackEntityCallback.EVENT.invoker().interact(p,p.method_37908(),class_1268.field_5808,mob,null)!=class_1269.field_5814;}
	/**
	 * Casts a 16-block segment from the eyes along the look vector. Candidates are other live
	 * living entities inside the player's box stretched along that segment and grown by 1. Each
	 * candidate box, grown by 0.2, is clipped against the segment. The nearest hit with a clear
	 * path wins, or null when nothing is hit.
	 */
	public static class_1309 aimed(class_3222 p){class_243 from=p.method_33571(),direction=p.method_5828(1).method_1021(16),to=from.method_1019(direction);ArrayList<class_1309> candidates=new ArrayList<>();p.method_51469().method_47574(class_5575.method_31795(class_1309.class),p.method_5829().method_18804(direction).method_1014(1),e->e!=p&&e.method_5805(),candidates);class_1309 result=null;double nearest=Double.MAX_VALUE;for(class_1309 e:candidates){Optional<class_243> hit=e.method_5829().method_1014(.2).method_992(from,to);if(hit.isPresent()){double distance=from.method_1025(hit.get());if(distance<nearest&&CombatArts.clearPath(p.method_51469(),p,from,hit.get())){nearest=distance;result=e;}}}return result;}
	public static int capture(class_3222 p){return capture(p,aimed(p));}
	/**
	 * Order matters: cooldown and capacity are checked before the target. The cooldown is rounded
	 * up to whole seconds, so 21 ticks shows 2s and 20 ticks shows 1s. The 256 limit is the square
	 * of the 16-block reach named in the message. If subdueReady declines, this returns 0 with no
	 * message. Before committing, the saved data, tagged with its type id, is loaded into a fresh
	 * probe to test that restore can work. The record is then added and the live mob removed. If
	 * the mob is still present, the record is taken back. Animation and reward failures are logged
	 * without undoing the capture.
	 */
	private static int capture(class_3222 p,class_1309 target){if(!HunterRain.eligible(p))return message(p,"Subdue requires an active Hunter.");migrate(p);Bank bank=Bank.get(p.method_5682());Entry e=bank.entry(p.method_5667());if(e.cooldown>0)return message(p,"Subdue cooldown: "+((e.cooldown+19)/20)+"s.");if(e.creatures.size()>=CAPACITY)return message(p,"Five creatures are stored. Release one before capturing another.");if(!(target instanceof class_1308 mob)||p.method_5858(mob)>256||!CombatArts.clearPath(p.method_51469(),p,p.method_33571(),mob.method_5829().method_1005())||!valid(p,mob))return message(p,"Aim at unprotected wild prey within 16 blocks. Bosses cannot be subdued; creatures of 300+ max HP must also be at 100 HP or less.");if(!HunterWebArrows.subdueReady(p,mob))return 0;try{Stored c=new Stored();c.type=class_7923.field_41177.method_10221(mob.method_5864());c.name=mob.method_5477().getString();c.maxHealth=mob.method_6063();c.data=mob.method_5647(new class_2487());c.data.method_10582("id",c.type.toString());c.dimension=p.method_37908().method_27983().method_29177().toString();c.original=mob.method_24515();class_1297 probe=mob.method_5864().method_5883(p.method_51469());if(!(probe instanceof class_1308))return message(p,"This creature's provider cannot safely restore it; nothing was captured.");probe.method_5651(c.data.method_10553());probe.method_31472();try{HunterSubdueFx.captured(p,mob);}catch(RuntimeException|LinkageError animationError){log("Capture animation unavailable",animationError);}e.creatures.add(c);bank.method_80();mob.method_31472();if(!mob.method_31481()){e.creatures.remove(c);bank.method_80();try{HunterSubdueFx.cancel(p,mob);}catch(RuntimeException|LinkageError animationError){log("Capture animation unavailable",animationError);}return message(p,"Capture was refused; the creature remains in the world.");}e.cooldown=COOLDOWN_TICKS;p.method_7322(8.0F);bank.method_80();p.method_7353(class_2561.method_43470("Subdued "+c.name+". Stored: "+e.creatures.size()+" / "+CAPACITY+"."),false);try{HunterSubdueRewards.grant(p,mob);}catch(RuntimeException|LinkageError rewardError){log("Capture reward unavailable",rewardError);}refresh(p);return 1;}catch(RuntimeException|LinkageError error){log("Capture failed before commit",error);return message(p,"This creature could not be safely stored.");}}
	/**
	 * A player-chosen release, so the creature is never enraged.
	 */
	public static int release(class_3222 p,UUID token){return release(p,token,false);}
	/**
	 * When saved data carries a UUID, the original chunk is loaded (block x -33 >> 4 gives chunk
	 * -3) and every world is searched. A live match means the record is a duplicate, so only the
	 * record is dropped. Data-less imported records go through fresh spawn setup instead of
	 * loading. The creature returns at full health with zero velocity. The record is removed only
	 * after the spawn succeeds. On error, a created mob that is not the entity its world holds
	 * under its UUID is discarded, and the record remains.
	 */
	private static int release(class_3222 p,UUID token,boolean escape){if(!HunterRain.eligible(p))return message(p,"Subdue requires an active Hunter.");migrate(p);Bank bank=Bank.get(p.method_5682());Entry e=bank.entry(p.method_5667());Stored c=e.creatures.stream().filter(x->x.token.equals(token)).findFirst().orElse(null);if(c==null)return message(p,"That stored creature is no longer available.");resolveLegacy(p,c);if(c.type==null||!class_7923.field_41177.method_10250(c.type))return message(p,"The creature's mod is unavailable. It remains safely stored.");class_1308 mob=null;try{if(c.data.method_25928("UUID")){class_3218 origin=p.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223,class_2960.method_12829(c.dimension)));if(origin==null)return message(p,"Its original dimension is unavailable. The creature remains stored.");origin.method_8497(c.original.method_10263()>>4,c.original.method_10260()>>4);UUID id=c.data.method_25926("UUID");for(class_3218 s:p.method_5682().method_3738()){class_1297 live=s.method_14190(id);if(live!=null){e.creatures.remove(c);bank.method_80();refresh(p);p.method_7353(class_2561.method_43470(c.name+" is already in the world; its duplicate stored record was reconciled."),false);return 1;}}}class_1297 created=class_7923.field_41177.method_10223(c.type).method_5883(p.method_51469());if(!(created instanceof class_1308 nativeMob))return message(p,"Its provider cannot restore this creature. It remains stored.");mob=nativeMob;if(!c.data.method_33133())mob.method_5651(c.data.method_10553());else mob.method_5943(p.method_51469(),p.method_51469().method_8404(p.method_24515()),class_3730.field_16461,null,null);mob.method_6033(mob.method_6063());mob.method_5980(null);mob.method_18799(class_243.field_1353);mob.field_6017=0;class_243 at=placement(p,mob);mob.method_5808(at.field_1352,at.field_1351,at.field_1350,p.method_36454(),0);if(!p.method_51469().method_8649(mob)){mob.method_31472();return message(p,"Its provider refused the spawn. The creature remains stored.");}e.creatures.remove(c);bank.method_80();if(escape){try{HunterSubdueRewards.enrage(mob);}catch(RuntimeException|LinkageError rewardError){log("Escaped creature enrage unavailable",rewardError);}}refresh(p);p.method_7353(class_2561.method_43470(escape?c.name+" escaped at full health, permanently enraged!":"Released "+c.name+" at full health."),false);return 1;}catch(RuntimeException|LinkageError e2){if(mob!=null&&mob.method_37908() instanceof class_3218 world&&world.method_14190(mob.method_5667())!=mob)mob.method_31472();log("Stored creature restore refused",e2);return message(p,"The creature could not be restored; its saved record remains intact.");}}
	/**
	 * Tries rings of radius 2..8 around the player, in 16 directions 22.5° apart, at heights
	 * -2..3. For example, radius 2 at side 4 gives angle π/2 and offset (0, +2). Aquatic mobs need
	 * water at the spot; others need a sturdy floor and no fluid. The mob is moved to each
	 * candidate so its real box is tested for collisions, other entities, liquid and the listed
	 * blocks. If no spot passes, it falls back to 2 blocks ahead at the player's height.
	 */
	private static class_243 placement(class_3222 p,class_1308 mob){class_3218 world=p.method_51469();class_2338 center=p.method_24515();boolean aquatic=mob instanceof class_1480||ancestor(mob,"com.yahoo.chirpycricket.mythicmounts.entity.SwimmingMountEntity");for(int radius=2;radius<=8;radius++)for(int side=0;side<16;side++)for(int dy=-2;dy<=3;dy++){double angle=side*Math.PI/8;class_2338 pos=new class_2338(center.method_10263()+(int)Math.round(Math.cos(angle)*radius),center.method_10264()+dy,center.method_10260()+(int)Math.round(Math.sin(angle)*radius));if(!world.method_22340(pos)||!world.method_8621().method_11952(pos)||pos.method_10264()<world.method_31607()+1||pos.method_10264()+mob.method_17682()>=world.method_31600()||(aquatic?!world.method_8316(pos).method_15767(class_3486.field_15517):!world.method_8320(pos.method_10074()).method_26212(world,pos.method_10074())||!world.method_8316(pos).method_15769()))continue;class_243 at=class_243.method_24955(pos);mob.method_5808(at.field_1352,at.field_1351,at.field_1350,p.method_36454(),0);class_238 box=mob.method_5829();if(world.method_8587(mob,box)&&world.method_8335(null,box).isEmpty()&&(aquatic||!world.method_22345(box))&&!world.method_8320(pos.method_10074()).method_26164(class_3481.field_21952)&&!world.method_8320(pos).method_26164(class_3481.field_21952)&&!world.method_8320(pos.method_10074()).method_27852(class_2246.field_10092))return at;}return p.method_19538().method_1031(p.method_5828(1).method_1021(2).field_1352,0,p.method_5828(1).method_1021(2).field_1350);}
	/**
	 * Matches by class name up the superclass chain, so the named class never has to be loaded.
	 * Returns false once the chain ends.
	 */
	private static boolean ancestor(class_1297 e,String name){Class<?> c=e.getClass();while(c!=null){if(c.getName().equals(name))return true;c=c.getSuperclass();}return false;}
	/**
	 * message returns 0 so failed commands report no success. refresh reruns the menu function
	 * only when ht.ui is 1 and ht.page is 0 or -9, from the player's command source at permission
	 * level 4.
	 */
	private static int message(class_3222 p,String value){p.method_7353(class_2561.method_43470(value),false);return 0;}private static void log(String value,Throwable error){LoggerFactory.getLogger("Grimwake Hunter Subdue").warn(value,error);}private static void refresh(class_3222 p){if(score(p,"ht.ui")==1&&(score(p,"ht.page")==0||score(p,"ht.page")==-9))p.method_5682().method_3734().method_44252(p.method_5671().method_9206(4).method_9217(),"function hunter:menu/rerender");}
}
