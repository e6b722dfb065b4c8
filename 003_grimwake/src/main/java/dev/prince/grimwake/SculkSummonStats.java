/*
 * Keeps, for each player UUID, upgrade points per creature kind (0 to 2) and stat levels per kind
 * and stat axis, in a bank saved under "grimwake_sculk_stats". Points are gained through award and
 * spent by buy on stat levels or by rank through a ritual function. The count for the currently
 * selected kind is copied into the ss.points score. apply turns levels into attribute modifiers on
 * live summons, after each buy and every 20 ticks for eligible players.
 */
package dev.prince.grimwake;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1308;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

public final class SculkSummonStats {
	public static final int CAP = 10;
	public static final String[] LABELS = {"HEALTH","ARMOR","TOUGHNESS","AWARENESS","SPEED","DAMAGE"};
	public static final String[] GAINS = {"+10% base health","+1 armor","+0.5 toughness","+4 blocks awareness","+3% base speed","+5% base damage"};
	public static final class_1320[] ATTR = {class_5134.field_23716, class_5134.field_23724, class_5134.field_23725, class_5134.field_23717, class_5134.field_23719, class_5134.field_23721};
	/**
	 * Indexed by axis like LABELS, GAINS and ATTR, so axis 3 at level 4 adds 4 × 4 = 16.
	 */
	private static final double[] STEP = {.10,1,.5,4,.03,.05};
	private static final String[] UNLOCK = {"ss.warden","ss.hound","ss.leech"};
	/**
	 * levels is flattened as kind*6+axis, giving 18 slots. migrated records that the one-time
	 * seeding from the scoreboard has run.
	 */
	private static final class Entry { final int[] points=new int[3]; final int[] levels=new int[18]; boolean migrated; }
	public static final class Bank extends class_18 {
		final Map<UUID, Entry> entries = new HashMap<>();
		public static Bank get(MinecraftServer server) { return server.method_30002().method_17983().method_17924(Bank::read, Bank::new, "grimwake_sculk_stats"); }
		public static Bank read(class_2487 root) {
			Bank bank = new Bank();
			// Entries without an owner are skipped. Short arrays leave zeros and longer ones are
			// cut off. Negative points become 0 and levels are clamped to 0..CAP, so a stored 12
			// loads as 10.
			for (class_2520 value : root.method_10554("players",10)) { class_2487 n=(class_2487)value; if(!n.method_25928("owner")) continue; Entry e=new Entry(); e.migrated=n.method_10577("migrated"); int[] points=n.method_10561("points"), levels=n.method_10561("levels"); for(int i=0;i<3&&i<points.length;i++) e.points[i]=Math.max(0,points[i]); for(int i=0;i<18&&i<levels.length;i++) e.levels[i]=Math.max(0,Math.min(CAP,levels[i])); bank.entries.put(n.method_25926("owner"),e); }
			return bank;
		}
		@Override public class_2487 method_75(class_2487 root) { class_2499 list=new class_2499(); entries.forEach((owner,e)->{ class_2487 n=new class_2487(); n.method_25927("owner",owner); n.method_10539("points",e.points); n.method_10539("levels",e.levels); n.method_10556("migrated",e.migrated); list.add(n); }); root.method_10566("players",list); return root; }
	}
	/**
	 * A missing objective reads as 0 instead of failing.
	 */
	private static int score(class_3222 p, String key){ class_266 o=p.method_7327().method_1165(key); return o==null?0:p.method_7327().method_1180(p.method_5820(),o).method_1126(); }
	private static void score(class_3222 p, String key, int value){ class_266 o=p.method_7327().method_1165(key); if(o!=null) p.method_7327().method_1180(p.method_5820(),o).method_1128(value); }
	/**
	 * Seeding runs once per entry and puts the old ss.points score only into the kind that is
	 * selected at that moment.
	 */
	private static Entry entry(class_3222 p){ Bank bank=Bank.get(p.method_5682()); Entry e=bank.entries.computeIfAbsent(p.method_5667(),x->new Entry()); if(!e.migrated){ e.points[SculkDoorways.selected(p)]=Math.max(0,score(p,"ss.points")); e.migrated=true; bank.method_80(); } return e; }
	/**
	 * For example, kind 1 and axis 2 read slot 8. Out-of-range arguments return 0 without creating
	 * an entry.
	 */
	public static int points(class_3222 p,int k){ return k>=0&&k<3?entry(p).points[k]:0; } public static int level(class_3222 p,int k,int a){ return k>=0&&k<3&&a>=0&&a<6?entry(p).levels[k*6+a]:0; }
	/**
	 * Saturates at Integer.MAX_VALUE instead of wrapping to a negative value.
	 */
	public static void award(class_3222 p){ if(!SculkDoorways.eligible(p))return; Entry e=entry(p); int kind=SculkDoorways.selected(p); e.points[kind]=e.points[kind]==Integer.MAX_VALUE?Integer.MAX_VALUE:e.points[kind]+1; Bank.get(p.method_5682()).method_80(); sync(p); }
	/** Copies the selected creature's stored points into the ss.points score. */ public static void sync(class_3222 p){ score(p,"ss.points",points(p,SculkDoorways.selected(p))); }
	public static String buy(class_3222 p,int kind,int axis){ if(!SculkDoorways.eligible(p)||kind<0||kind>2||axis<0||axis>5)return "Stat upgrade unavailable.";
		// The progression update runs before the unlock score is read, so a creature unlocked just
		// now is accepted.
		SculkCatalystProgression.update(p); if(score(p,UNLOCK[kind])<=0) return "Unlock this creature through Catalysis first. No point spent.";
		Entry e=entry(p); int slot=kind*6+axis; if(e.levels[slot]>=CAP) return LABELS[axis]+" is already level "+CAP+". No point spent.";
		// Each failed check returns before anything changes, so a refusal never spends a point.
		if(e.points[kind]<=0) return "This creature has no upgrade points. Other creatures' points cannot be used.";
		e.points[kind]--; e.levels[slot]++; Bank.get(p.method_5682()).method_80(); sync(p);
		// Only live summons of the upgraded kind are re-applied. The tick handler updates the
		// others later.
		for(class_1308 m:SummonCompanionStorage.live(p)) if(SummonCompanionStorage.sculkKind(m)==kind) apply(m,p);
		p.method_5682().method_30002().method_17983().method_125(); return LABELS[axis]+" level "+e.levels[slot]+" · "+GAINS[axis]+" · 1 creature point spent"; }
	/**
	 * Writes the stored count into ss.points, runs buy_<kind> at permission level 4, then reads
	 * the score back. A drop means the function spent a point, and the new value is stored. sync
	 * then puts the selected kind's count back, which matters when kind is not the selected one.
	 */
	public static String rank(class_3222 p,int kind){ if(!SculkDoorways.eligible(p)||kind<0||kind>2) return "Upgrade unavailable."; Entry e=entry(p); int before=e.points[kind]; score(p,"ss.points",before); String key=kind==0?"warden":kind==1?"hound":"leech"; p.method_5682().method_3734().method_44252(p.method_5671().method_9206(4).method_9217(),"function sculk_system:upgrades/buy_"+key); int after=score(p,"ss.points"); if(after<before){e.points[kind]=after;Bank.get(p.method_5682()).method_80();} sync(p); return after<before?"Ritual rank upgraded · 1 creature point spent":"Requires an unlocked creature, 1 of its points, and ritual rank below III."; }
	/**
	 * A name-based UUID is the same on every call, so a reapply finds and replaces the modifier it
	 * added before.
	 */
	private static UUID modifier(int kind,int axis){ return UUID.nameUUIDFromBytes(("grimwake:sculk-stat:"+kind+":"+axis).getBytes(StandardCharsets.UTF_8)); }
	public static void apply(class_1308 m,class_3222 p){ apply(m,p,SummonCompanionStorage.sculkKind(m)); }
	/**
	 * A modifier is swapped only when its amount changed, and level 0 just removes it. Axes 0, 4
	 * and 5 use field_6330, matching the percentage gains in GAINS. Health is then lowered to the
	 * new maximum, for example after the health bonus shrinks.
	 */
	public static void apply(class_1308 m,class_3222 p,int kind){ if(kind<0||kind>2)return; for(int a=0;a<6;a++){ class_1324 i=m.method_5996(ATTR[a]); if(i==null)continue; int level=level(p,kind,a); double amount=STEP[a]*level; UUID id=modifier(kind,a); class_1322 old=i.method_6199(id); if(old==null||old.method_6186()!=amount){ if(old!=null)i.method_6200(id); if(level>0)i.method_26837(new class_1322(id,"Sculk graph stat",amount,a==0||a==4||a==5?class_1322.class_1323.field_6330:class_1322.class_1323.field_6328)); }} if(m.method_6032()>m.method_6063()) m.method_6033(m.method_6063()); }
	/**
	 * The award subcommand is gated by method_9259(2). The tick handler runs when the tick count
	 * is divisible by 20.
	 */
	public static void initialize(){ CommandRegistrationCallback.EVENT.register((d,r,e)->d.register(class_2170.method_9247("grimwake_sculk_stats").requires(s->s.method_9259(2)).then(class_2170.method_9247("award").executes(c->{award(((class_2168)c.getSource()).method_9207());return 1;})))); ServerTickEvents.END_SERVER_TICK.register(server->{if(server.method_3780()%20==0)for(class_3222 p:server.method_3760().method_14571())if(SculkDoorways.eligible(p)){sync(p); for(class_1308 m:SummonCompanionStorage.live(p)) apply(m,p);}}); }
	private SculkSummonStats(){}
}
