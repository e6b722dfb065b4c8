/*
 * Keeps a checked snapshot of server-synced minions and draws them on the client. A packet on the
 * HollowHarvestEffigyVisuals channel lists up to 64 minions, each with an entity id, a UUID, up to
 * four part entities and a hit count from 0 to 5. The packet is validated in full, then swapped on
 * the client thread into immutable maps tied to the sending connection and dimension. render draws
 * each eligible minion with the animated decoy stakes model, falling back to the headsman preview
 * with hit pips, while hidesVisual reports which part entities to skip. SEEN and SPOTS hold
 * per-entity animation state, pruned on each packet and cleared on disconnect.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestEffigyVisuals;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.client.GeoDraw;
import dev.prince.grimwake.geo.client.GeoFxClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_7833;
import net.minecraft.class_8113;

import org.joml.Matrix4f;

/**
 * Client-side drawing for the minions the server syncs over this mod's channel:
 * the decoy stakes model (or the headsman preview as a fallback), the hit pips
 * above them, and hiding of their display-entity parts while they are drawn.
 */
public final class HollowHarvestMinionRenderer {
        /**
         * Shared scale for the stakes model, the headsman preview and the burst effect.
         */
        public static final float SCALE = 0.75f;
        public static final float VISUAL_HEIGHT = 1.59375f;

        /**
         * A part entity's UUID together with its minion's id and UUID, so hiding can check both
         * sides of the link.
         */
        private record Visual(UUID uuid, int parentId, UUID parentUuid) {}

        /**
         * These three maps are replaced wholesale by each packet and never mutated, so readers
         * always see one consistent snapshot.
         */
        private static Map<Integer,UUID> bases = Map.of();
        private static Map<Integer,Integer> hits = Map.of();
        private static Map<Integer,Visual> visuals = Map.of();
        private static class_2960 dimension; private static class_634 connection; private static boolean initialized;
        private static long draws, hidden, packets;
        private HollowHarvestMinionRenderer() {}
        public static void initialize(){
                if (initialized) return;
                initialized=true;
                HollowHarvestHeadsmanModel.initialize();
                ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
                ClientPlayNetworking.registerGlobalReceiver(HollowHarvestEffigyVisuals.CHANNEL,(client,handler,buf,sender)->{
                        // Oversized payloads are dropped before any parsing.
                        if(buf.readableBytes()>12_288) return;
                        try{
                        var nextDimension=buf.method_10810(); var count=buf.method_10816(); if(count<0||count>64) return;
                        var nextBases=new HashMap<Integer,UUID>(); var nextVisuals=new HashMap<Integer,Visual>(); var nextHits=new HashMap<Integer,Integer>(); var ids=new HashSet<Integer>(); var uuids=new HashSet<UUID>();
                        // Every id and UUID must be unique across both minions and parts. Any bad
                        // value, more than four parts or a hit count above 5 discards the whole
                        // packet and leaves the previous snapshot in place.
                        for(int i=0;i<count;i++){int id=buf.method_10816(); var uuid=buf.method_10790(); int parts=buf.method_10816(); if(id<0||!ids.add(id)||!uuids.add(uuid)||parts<0||parts>4) return; nextBases.put(id,uuid); for(int j=0;j<parts;j++){int part=buf.method_10816();var partUuid=buf.method_10790(); if(part<0||!ids.add(part)||!uuids.add(partUuid)) return; nextVisuals.put(part,new Visual(partUuid,id,uuid));} int taken=buf.readUnsignedByte(); if(taken>5) return; nextHits.put(id,taken);}
                        // Leftover bytes also mark the packet as malformed.
                        if(buf.isReadable()) return;
                        var immutableBases=Map.copyOf(nextBases); var immutableVisuals=Map.copyOf(nextVisuals); var immutableHits=Map.copyOf(nextHits);
                        client.execute(()->{
                                // A packet that arrives after the connection has changed is
                                // ignored.
                                if(client.method_1562()!=handler) return;
                                connection=handler; dimension=nextDimension; bases=immutableBases; visuals=immutableVisuals; hits=immutableHits; packets++;
                                // Drop animation state for entities that are no longer synced.
                                SEEN.keySet().removeIf(entity -> { boolean gone=!immutableBases.containsKey(entity); if(gone) GeoDraw.forget(DECOY.id(),entity); return gone; });
                                // Spots of entities no longer synced are dropped too, so burst
                                // cannot land on a stale one.
                                SPOTS.keySet().retainAll(immutableBases.keySet());
                        });
                        }catch(RuntimeException e){
                                // Malformed payloads are ignored.
                        }
                });
        }
        /**
         * Animation state is forgotten for each seen entity before SEEN is cleared, so GeoDraw
         * drops it as well.
         */
        private static void clear(){bases=Map.of(); visuals=Map.of(); hits=Map.of(); dimension=null; connection=null; for(int entity:SEEN.keySet()) GeoDraw.forget(DECOY.id(),entity); SEEN.clear(); SPOTS.clear();}

        /**
         * idle is the base animation passed to draw; rise and the hit_ names are what stakes
         * triggers.
         */
        public static final GeoModels.Asset DECOY=GeoModels.register(GeoModels.conventional(GeoModels.id("hollow/decoy_stakes"),"idle",
                List.of("rise","hit_1","hit_2","hit_3","hit_4","hit_5","end"),1,6));
        private record Spot(class_243 pos,float yaw){}
        /**
         * SEEN holds, per entity, the last hit level whose animation was triggered. SPOTS holds
         * where and at what yaw each entity was last drawn, for burst.
         */
        private static final Map<Integer,Integer> SEEN=new HashMap<>(); private static final Map<Integer,Spot> SPOTS=new HashMap<>();
        private static long geoDraws,bursts;
        /**
         * Returns false when the model is not ready or its draw fails, letting render fall back to
         * the headsman preview.
         */
        private static boolean stakes(class_1309 entity,float delta,class_4587 matrices,class_4597 providers,int light){
                class_2960 id=DECOY.id(); if(!GeoDraw.ready(id)) return false; int level=Math.min(5,hits.getOrDefault(entity.method_5628(),0));
                // Triggers only on first sight or when the level rises. First seen at 0 plays
                // rise, and at 3 plays hit_3; a later 4 then plays hit_4. An unchanged or lower
                // level triggers nothing, and SEEN keeps the higher value.
                var seen=SEEN.get(entity.method_5628()); if(seen==null||level>seen){GeoDraw.trigger(id,entity.method_5628(),level>0?"hit_"+level:"rise"); SEEN.put(entity.method_5628(),level);}
                float yaw=class_3532.method_17821(delta,entity.field_6220,entity.field_6283); matrices.method_22903();
                // Returning false inside the try still pops the matrix in finally.
                try{matrices.method_22907(class_7833.field_40716.rotationDegrees(180f-yaw)); matrices.method_22905(SCALE,SCALE,SCALE); if(!GeoDraw.draw(id,entity.method_5628(),matrices,providers,light,"idle",null,1,1)) return false;}finally{matrices.method_22909();}
                // The spot is recorded only after a successful draw.
                geoDraws++; SPOTS.put(entity.method_5628(),new Spot(entity.method_30950(delta),yaw)); return true;
        }
        /**
         * Plays the burst at the recorded spot nearest to one block below center, within 2.5
         * blocks (6.25 squared). On a tie, the spot found later in map order wins.
         */
        public static void burst(class_243 center){
                if(!GeoDraw.ready(DECOY.id())) return; Spot best=null; double d=2.5*2.5;
                for(var spot:SPOTS.values()){double q=spot.pos().method_1025(center.method_1023(0,1,0)); if(q<=d){d=q; best=spot;}}
                if(best==null) return; GeoFxClient.playLocal(DECOY.id(),best.pos(),best.yaw(),0,SCALE,"burst",30); bursts++;
        }
        public static long geoDrawCountForTests(){return geoDraws;} public static long burstCountForTests(){return bursts;} public static String playingForTests(int entity){return GeoDraw.playing(DECOY.id(),entity,"react");} public static String burstEffectForTests(){return GeoFxClient.activeForTests()+" active, playing "+GeoFxClient.playingForTests();}
        /**
         * An entity counts as current only when it is in the client's world, the snapshot came
         * over the present connection and the snapshot's dimension matches the world's.
         */
        private static boolean current(class_1297 e){class_310 client=class_310.method_1551(); return client.field_1687!=null&&e.method_37908()==client.field_1687&&client.method_1562()==connection&&dimension!=null&&dimension.equals(client.field_1687.method_27983().method_29177());}
        /**
         * The UUID check stops a reused entity id from matching a different entity.
         */
        private static boolean eligible(class_1309 entity){return current(entity)&&entity.method_5805()&&!entity.method_31481()&&!entity.method_5767()&&entity.method_5667().equals(bases.get(entity.method_5628()));}
        /**
         * Returns true when the minion was drawn here; false means nothing was drawn for it.
         */
        public static boolean render(class_1309 entity,float yaw,float delta,class_4587 matrices,class_4597 providers,int light){
                if(!eligible(entity)) return false;
                if(stakes(entity,delta,matrices,providers,light)) return true;
                if(!HollowHarvestHeadsmanModel.minionReady()) return false;
                matrices.method_22903();
                // The negative x and y scale flips the preview; pips are drawn only on this
                // fallback path.
                try{float renderedYaw=class_3532.method_17821(delta,entity.field_6220,entity.field_6283); matrices.method_22907(class_7833.field_40716.rotationDegrees(180f-renderedYaw)); matrices.method_22905(-SCALE,-SCALE,SCALE); if(!HollowHarvestHeadsmanModel.renderMinionPreview(matrices,providers,light,entity.field_6012+delta)) return false; draws++;}finally{matrices.method_22909();}
                pips(entity,matrices,providers); return true;
        }
        /**
         * Draws five quads 0.16 apart at height 1.91375, skipped beyond 32 blocks from the player.
         * Pip i is filled when i is below the hit count d and hollow otherwise. With d 4, pips 0
         * to 3 are filled and pip 4 is hollow, its green channel pulsing between 60 and 120.
         */
        private static void pips(class_1309 entity,class_4587 matrices,class_4597 providers){int d=hits.getOrDefault(entity.method_5628(),0); var client=class_310.method_1551(); var player=client.field_1724; if(player!=null&&entity.method_5858(player)>32d*32d)return; matrices.method_22903(); try{matrices.method_22904(0,1.91375,0); matrices.method_22907(client.method_1561().method_24197()); class_4588 buffer=providers.getBuffer(class_1921.method_49042()); Matrix4f m=matrices.method_23760().method_23761(); float pulse=.75f+.25f*(float)Math.sin(entity.field_6012*.35); for(int i=0;i<5;i++){float x=(i-2)*.16f,s=.055f; boolean hollow=i>=d; int r=hollow?255:70,g=hollow?i==d&&d==4?(int)(120f*pulse):150:55,b=hollow?40:45,a=hollow?230:150; float[][] q={{x-s,-s},{x+s,-s},{x+s,s},{x-s,s}}; for(float[] v:q) buffer.method_22918(m,v[0],v[1],0).method_1336(r,g,b,a).method_1344();}}finally{matrices.method_22909();}}
        /**
         * Only class_8113.class_8115 entities qualify. The part's id and UUID, its parent's id and
         * UUID, the parent's eligibility and a ready model must all hold before the part is
         * counted and hidden.
         */
        public static boolean hidesVisual(class_1297 entity){if(!(entity instanceof class_8113.class_8115))return false;if(!current(entity)||entity.method_31481())return false;var visual=visuals.get(entity.method_5628());if(visual==null||!visual.uuid().equals(entity.method_5667()))return false;var parent=entity.method_37908().method_8469(visual.parentId());if(!(parent instanceof class_1309 living)||!visual.parentUuid().equals(parent.method_5667())||!eligible(living)||!(HollowHarvestHeadsmanModel.minionReady()||GeoDraw.ready(DECOY.id())))return false;hidden++;return true;}
        /**
         * Counters and sizes exposed for tests.
         */
        public static boolean readyForTests(){return HollowHarvestHeadsmanModel.minionReady();} public static int syncedCountForTests(){return bases.size();} public static int visualPartCountForTests(){return visuals.size();} public static long drawCountForTests(){return draws;} public static long hiddenPartCountForTests(){return hidden;} public static long packetCountForTests(){return packets;}
}
