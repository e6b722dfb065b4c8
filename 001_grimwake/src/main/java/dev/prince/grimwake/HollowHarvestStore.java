/*
 * Keeps per-player Hollow Harvest state in a map keyed by player UUID and saves it as one named
 * saved-data object on the server. get loads or creates the store, read rebuilds every Soul from
 * the saved compound, and method_75 writes the Souls back. Both directions clamp numbers and cap
 * list lengths, so out-of-range saved values are reset or dropped before game code sees them.
 * Anchor, Host and Effigy each write themselves with nbt and rebuild with read, and valid decides
 * whether a loaded entry is kept. assignEyeCarvings runs on both load and save, so every stored
 * anchor and host ends up with a carving of 0, 1 or 2.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestStore extends class_18 {
    /**
     * ANCHOR_CAP is used as ANCHOR_CAP+1 in both read and method_75, so up to six anchors survive
     * a save and load; HOST_CAP and EFFIGY_CAP are applied as they stand.
     */
    public static final int ANCHOR_CAP = 5;
    public static final int HOST_CAP = 3;
    public static final int EFFIGY_CAP = 2;
    public static final int DREAD_CAP = 100;
    /**
     * Starting health of a new Effigy and also the upper bound applied when effigy health is
     * loaded.
     */
    public static final float EFFIGY_HEALTH = 40f;

    /**
     * A saved position in a named dimension; marker is a fresh random UUID for each new instance
     * and is replaced on read only when the tag carries one.
     */
    public static final class Anchor {
        public UUID marker = UUID.randomUUID();
        public String dimension = "minecraft:overworld";
        public class_2338 pos = class_2338.field_10980;
        public boolean lure = true,temporary;
        public long expires;
        public int carving = -1;
        /**
         * carving is written only when it is 0, 1 or 2; any other value leaves the key out, so
         * readCarving turns it into -1 on load.
         */
        public class_2487 nbt(){class_2487 tag=new class_2487();tag.method_25927("marker",marker);tag.method_10582("dimension",dimension);tag.method_10544("pos",pos.method_10063());tag.method_10556("lure",lure);tag.method_10556("temporary",temporary);tag.method_10544("expires",expires);if(carving>=0&&carving<3)tag.method_10569("carving",carving);return tag;}
        /**
         * expires is clamped to at least 0, and carving goes through readCarving so only 0 to 2
         * survive.
         */
        public static Anchor read(class_2487 tag){Anchor anchor=new Anchor();if(tag.method_25928("marker"))anchor.marker=tag.method_25926("marker");anchor.dimension=tag.method_10558("dimension");anchor.pos=class_2338.method_10092(tag.method_10537("pos"));anchor.lure=tag.method_10577("lure");anchor.temporary=tag.method_10577("temporary");anchor.expires=Math.max(0,tag.method_10537("expires"));anchor.carving=readCarving(tag);return anchor;}
        /**
         * Only x and z are bounded, strictly below 30,000,000 in magnitude; y is not checked, and
         * dimension must parse through class_2960.method_12829.
         */
        public boolean valid(){return class_2960.method_12829(dimension)!=null&&Math.abs(pos.method_10263())<30_000_000&&Math.abs(pos.method_10260())<30_000_000;}
    }
    public static final class Host {
        public UUID entity; public String dimension="minecraft:overworld"; public long possessedAt; public int carving=-1; public class_2338 lastPos;
        public String entityType=""; public float lastHealth=-1,maxHealth=-1;
        /**
         * lastPos, entityType and the health pair are optional and written only when present and
         * well-formed, with health written as a pair or not at all; for example lastHealth 30 with
         * maxHealth 20 stores 20 and 20, while maxHealth 0 stores neither.
         */
        public class_2487 nbt(){class_2487 tag=new class_2487();tag.method_25927("entity",entity);tag.method_10582("dimension",dimension);tag.method_10544("possessedAt",possessedAt);if(carving>=0&&carving<3)tag.method_10569("carving",carving);
            if(lastPos!=null)tag.method_10544("lastPos",lastPos.method_10063()); if(class_2960.method_12829(entityType)!=null)tag.method_10582("entityType",entityType);
            if(Float.isFinite(lastHealth)&&lastHealth>=0&&Float.isFinite(maxHealth)&&maxHealth>0){tag.method_10548("lastHealth",Math.min(lastHealth,maxHealth));tag.method_10548("maxHealth",maxHealth);}
            return tag;}
        public static Host read(class_2487 tag){Host host=new Host();if(tag.method_25928("entity"))host.entity=tag.method_25926("entity");host.dimension=tag.method_10558("dimension");host.possessedAt=Math.max(0,tag.method_10537("possessedAt"));host.carving=readCarving(tag);
            // lastPos is taken only when the key exists and its x and z pass the same 30,000,000
            // bound used by Anchor.valid; otherwise it stays null.
            if(tag.method_10573("lastPos",99)){class_2338 pos=class_2338.method_10092(tag.method_10537("lastPos"));if(Math.abs(pos.method_10263())<30_000_000&&Math.abs(pos.method_10260())<30_000_000)host.lastPos=pos;}
            String type=tag.method_10558("entityType"); if(class_2960.method_12829(type)!=null)host.entityType=type; float hp=tag.method_10583("lastHealth"),max=tag.method_10583("maxHealth");
            // Health is restored only when lastHealth exists and both values pass the same checks
            // as on write; otherwise both stay -1, which nbt skips again on the next save.
            if(tag.method_10573("lastHealth",99)&&Float.isFinite(hp)&&hp>=0&&Float.isFinite(max)&&max>0){host.lastHealth=Math.min(hp,max);host.maxHealth=max;} return host;}
        /**
         * A host is kept on load only with an entity id and a parsable dimension; lastPos,
         * entityType and health may be absent.
         */
        public boolean valid(){return entity!=null&&class_2960.method_12829(dimension)!=null;}
    }
    public static final class Effigy {
        public UUID entity; public String dimension="minecraft:overworld"; public class_2338 pos=class_2338.field_10980; public float health=EFFIGY_HEALTH; public long expires; public int hits;
        public final List<UUID> visuals=new ArrayList<>();
        /**
         * hits is clamped to 0 to 5 but health is written as held, and visuals is written in full
         * even though read keeps at most the first eight.
         */
        public class_2487 nbt(){class_2487 tag=new class_2487();tag.method_25927("entity",entity);tag.method_10582("dimension",dimension);tag.method_10544("pos",pos.method_10063());tag.method_10548("health",health);tag.method_10544("expires",expires);tag.method_10569("hits",Math.max(0,Math.min(5,hits)));class_2499 ids=new class_2499();for(UUID id:visuals)ids.add(class_2512.method_25929(id));tag.method_10566("visuals",ids);return tag;}
        /**
         * Health outside 0 to EFFIGY_HEALTH is clamped and a non-finite value becomes 0. Only the
         * first eight visuals entries are tried, and an entry that throws IllegalArgumentException
         * is skipped without losing the rest of the effigy.
         */
        public static Effigy read(class_2487 tag){Effigy effigy=new Effigy();if(tag.method_25928("entity"))effigy.entity=tag.method_25926("entity");effigy.dimension=tag.method_10558("dimension");effigy.pos=class_2338.method_10092(tag.method_10537("pos"));float health=tag.method_10583("health");effigy.health=Float.isFinite(health)?Math.max(0,Math.min(EFFIGY_HEALTH,health)):0;effigy.expires=Math.max(0,tag.method_10537("expires"));effigy.hits=Math.max(0,Math.min(5,tag.method_10550("hits")));class_2499 ids=tag.method_10554("visuals",11);for(int i=0;i<Math.min(8,ids.size());i++)try{effigy.visuals.add(class_2512.method_25930(ids.method_10534(i)));}catch(IllegalArgumentException ignored){}return effigy;}
        public boolean valid(){return entity!=null&&class_2960.method_12829(dimension)!=null&&Math.abs(pos.method_10263())<30_000_000&&Math.abs(pos.method_10260())<30_000_000;}
    }
    /**
     * All mutable state for one player; a new Soul starts with dread 45, tarotChosen -1 and every
     * *After value at 0, and its collections are final, so callers change them in place.
     */
    public static final class Soul {
        public boolean awakened,wasBanished,beforeInvisible,beforeSilent; public int dread=45,selected,scanCursor,pumpkinStyle;
        public final List<Integer> tarotOffers=new ArrayList<>();
        public int tarotChosen=-1; public long tarotAfter; public boolean tarotTrade;
        public class_1799 savedHelmet=class_1799.field_8037; public long anchorAfter,manifestAfter,rootAfter,fearAfter,effigyAfter,rescueAfter;
        public int counterMascot;
        public final List<Anchor> anchors=new ArrayList<>(); public final List<Host> hosts=new ArrayList<>(); public final List<Effigy> effigies=new ArrayList<>(); public final Set<UUID> retiredEffigyParts=new LinkedHashSet<>();
    }

    /**
     * Filled by read and by player; method_75 writes every entry, so a Soul created only by a
     * lookup is saved too.
     */
    public final Map<UUID,Soul> players = new HashMap<>();
    /**
     * Returns the stored carving only when the key exists and holds 0, 1 or 2, and -1 otherwise;
     * for example a saved 7 loads as -1.
     */
    private static int readCarving(class_2487 tag){int value=tag.method_10573("carving",99)?tag.method_10550("carving"):-1;return value>=0&&value<3?value:-1;}
    /**
     * Fills only missing or out-of-range carvings with the entry's index modulo 3 and leaves valid
     * ones alone. Five anchors with no carvings get 0, 1, 2, 0, 1, while an existing carving is
     * kept even if it repeats a neighbour's. Anchors and hosts are numbered separately, and the
     * result reports whether anything changed.
     */
    public static boolean assignEyeCarvings(Soul s){boolean changed=false;for(int i=0;i<s.anchors.size();i++){Anchor anchor=s.anchors.get(i);if(anchor.carving<0||anchor.carving>2){anchor.carving=i%3;changed=true;}}for(int i=0;i<s.hosts.size();i++){Host host=s.hosts.get(i);if(host.carving<0||host.carving>2){host.carving=i%3;changed=true;}}return changed;}
    /**
     * Creates and stores a default Soul on first lookup, so this never returns null and a lookup
     * alone adds an entry.
     */
    public Soul player(UUID id){return players.computeIfAbsent(id,x->new Soul());}

    /**
     * Fetches the store under the name grimwake_hollow_harvest, building it with read when saved
     * data exists and with the no-argument constructor when it does not.
     */
    public static HollowHarvestStore get(MinecraftServer s){return s.method_30002().method_17983().method_17924(HollowHarvestStore::read,HollowHarvestStore::new,"grimwake_hollow_harvest");}
    /**
     * Each key under players must be a UUID string. A bad key, or any other
     * IllegalArgumentException while rebuilding that player, drops only that player and the rest
     * still load.
     */
    public static HollowHarvestStore read(class_2487 root){HollowHarvestStore store=new HollowHarvestStore();class_2487 users=root.method_10562("players");
        for(String key:users.method_10541())try{UUID id=UUID.fromString(key);class_2487 tag=users.method_10562(key);Soul s=new Soul();
            // pumpkinStyle uses floorMod so negatives wrap instead of failing, for example -1
            // loads as 2, and a counterMascot outside 0 to 4 falls back to 0.
            s.awakened=tag.method_10577("awakened");s.wasBanished=tag.method_10577("wasBanished");s.beforeInvisible=tag.method_10577("beforeInvisible");s.beforeSilent=tag.method_10577("beforeSilent");s.pumpkinStyle=Math.floorMod(tag.method_10550("pumpkinStyle"),3);s.savedHelmet=tag.method_10545("savedHelmet")?class_1799.method_7915(tag.method_10562("savedHelmet")):class_1799.field_8037;int mascot=tag.method_10550("counterMascot");s.counterMascot=mascot>=0&&mascot<5?mascot:0;
            // Offers keep only non-negative, distinct cards, at most three, in saved order; for
            // example [4,4,-1,7,2,9] loads as [4,7,2].
            for(int card:tag.method_10561("tarotOffers"))if(card>=0&&!s.tarotOffers.contains(card)&&s.tarotOffers.size()<3)s.tarotOffers.add(card);
            // Outside a trade, the chosen card must be one of the loaded offers or it resets to
            // -1; this check runs after offers are filtered, so a choice removed by that filter is
            // cleared too.
            s.tarotChosen=tag.method_10545("tarotChosen")?Math.max(-1,tag.method_10550("tarotChosen")):-1;s.tarotAfter=Math.max(0,tag.method_10537("tarotAfter"));s.tarotTrade=tag.method_10577("tarotTrade");if(!s.tarotTrade&&!s.tarotOffers.contains(s.tarotChosen))s.tarotChosen=-1;
            // dread is clamped to 0 to DREAD_CAP, and the remaining counters and timestamps to at
            // least 0.
            s.dread=Math.max(0,Math.min(DREAD_CAP,tag.method_10550("dread")));s.selected=Math.max(0,tag.method_10550("selected"));s.scanCursor=Math.max(0,tag.method_10550("scanCursor"));s.anchorAfter=Math.max(0,tag.method_10537("anchorAfter"));s.manifestAfter=Math.max(0,tag.method_10537("manifestAfter"));s.rootAfter=Math.max(0,tag.method_10537("rootAfter"));s.fearAfter=Math.max(0,tag.method_10537("fearAfter"));s.effigyAfter=Math.max(0,tag.method_10537("effigyAfter"));s.rescueAfter=Math.max(0,tag.method_10537("rescueAfter"));
            // Each cap counts saved entries, not kept ones, so invalid anchors or hosts still use
            // up slots; anchors are read from up to six entries.
            class_2499 anchors=tag.method_10554("anchors",10);for(int i=0;i<Math.min(ANCHOR_CAP+1,anchors.size());i++){Anchor anchor=Anchor.read(anchors.method_10602(i));if(anchor.valid())s.anchors.add(anchor);} class_2499 hosts=tag.method_10554("hosts",10);for(int i=0;i<Math.min(HOST_CAP,hosts.size());i++){Host host=Host.read(hosts.method_10602(i));if(host.valid())s.hosts.add(host);}
            // Carvings are assigned after anchors and hosts load and before effigies, and
            // store.method_80 is called only when some carving had to be filled in. Retired parts
            // have no cap, and each malformed id is skipped on its own.
            if(assignEyeCarvings(s))store.method_80();class_2499 effigies=tag.method_10554("effigies",10);for(int i=0;i<Math.min(EFFIGY_CAP,effigies.size());i++){Effigy effigy=Effigy.read(effigies.method_10602(i));if(effigy.valid())s.effigies.add(effigy);}class_2499 retired=tag.method_10554("retiredEffigyParts",11);for(int i=0;i<retired.size();i++)try{s.retiredEffigyParts.add(class_2512.method_25930(retired.method_10534(i)));}catch(IllegalArgumentException ignored){}
            // selected resets to 0 when it no longer points at a kept anchor, for example selected
            // 4 with three anchors loaded.
            if(s.selected>=s.anchors.size())s.selected=0;store.players.put(id,s);}catch(IllegalArgumentException ignored){}return store;}
    /**
     * counterMascot is normalized and carvings are assigned on the live Soul objects, so saving
     * also changes in-memory state; list lengths are capped to the same limits read uses.
     */
    @Override public class_2487 method_75(class_2487 root){players.values().forEach(s->{if(s.counterMascot<0||s.counterMascot>=5)s.counterMascot=0;});class_2487 users=new class_2487();players.forEach((id,s)->{assignEyeCarvings(s);
        // tarotChosen is always written, even as -1, and savedHelmet only when method_7960 is
        // false; read falls back to class_1799.field_8037 when savedHelmet is missing.
        class_2487 tag=new class_2487();tag.method_10539("tarotOffers",s.tarotOffers.stream().limit(3).mapToInt(Integer::intValue).toArray());tag.method_10569("tarotChosen",s.tarotChosen);tag.method_10544("tarotAfter",s.tarotAfter);tag.method_10556("tarotTrade",s.tarotTrade);tag.method_10569("pumpkinStyle",Math.floorMod(s.pumpkinStyle,3));if(!s.savedHelmet.method_7960())tag.method_10566("savedHelmet",s.savedHelmet.method_7953(new class_2487()));tag.method_10556("awakened",s.awakened);tag.method_10556("wasBanished",s.wasBanished);tag.method_10556("beforeInvisible",s.beforeInvisible);tag.method_10556("beforeSilent",s.beforeSilent);tag.method_10569("dread",Math.max(0,Math.min(DREAD_CAP,s.dread)));tag.method_10569("selected",Math.max(0,s.selected));tag.method_10569("scanCursor",Math.max(0,s.scanCursor));tag.method_10544("anchorAfter",s.anchorAfter);tag.method_10544("manifestAfter",s.manifestAfter);tag.method_10544("rootAfter",s.rootAfter);tag.method_10544("fearAfter",s.fearAfter);tag.method_10544("effigyAfter",s.effigyAfter);tag.method_10544("rescueAfter",s.rescueAfter);
        class_2499 anchors=new class_2499();s.anchors.stream().limit(ANCHOR_CAP+1).forEach(v->anchors.add(v.nbt()));tag.method_10566("anchors",anchors);class_2499 hosts=new class_2499();s.hosts.stream().limit(HOST_CAP).forEach(v->hosts.add(v.nbt()));tag.method_10566("hosts",hosts);class_2499 effigies=new class_2499();s.effigies.stream().limit(EFFIGY_CAP).forEach(v->effigies.add(v.nbt()));tag.method_10566("effigies",effigies);class_2499 retired=new class_2499();s.retiredEffigyParts.forEach(v->retired.add(class_2512.method_25929(v)));tag.method_10566("retiredEffigyParts",retired);
        // version 6 is written but read does not check it. counterMascot is added in a second pass
        // that looks each player compound back up by its id string, using the value normalized at
        // the start of this method.
        users.method_10566(id.toString(),tag);});root.method_10566("players",users);root.method_10569("version",6);class_2487 savedUsers=root.method_10562("players");players.forEach((id,soul)->savedUsers.method_10562(id.toString()).method_10569("counterMascot",soul.counterMascot));return root;}
}
