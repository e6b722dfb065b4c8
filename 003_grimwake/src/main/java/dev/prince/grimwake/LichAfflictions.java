/*
 * Records, per living entity, which player set each of six numbered affliction slots and a
 * fallback damage scale, then uses those slots to scale status damage, block healing and hold
 * targets to the ground, all on the server side only. Carrier exposes the State stored on the
 * entity. mark fills a slot; tick and removed clear a slot once its condition ends. updating and
 * updated wrap an effect's damage tick in a thread-local so statusDamage can tell which effect
 * dealt the damage. State saves slots, scales and gravity bookkeeping under one compound tag.
 */
package dev.prince.grimwake;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

public final class LichAfflictions {
    public interface Carrier { State grimwake$lichAfflictions(); }

    public static final class State {
        /**
         * Indexed by element number; a null entry means that slot is inactive.
         */
        public final UUID[] owners=new UUID[6];
        public final float[] scales={1,1,1,1,1,1};
        public long sinnerReady;
        public boolean gravityChanged,previousNoGravity,forceFall;
        /**
         * Nothing is written while every owner is null, sinnerReady is zero and gravity is
         * untouched. A scale is saved only for a slot that has an owner.
         */
        public void write(class_2487 root){if(Arrays.stream(owners).allMatch(Objects::isNull)&&sinnerReady==0L&&!gravityChanged)return; class_2487 tag=new class_2487();for(int i=0;i<6;i++)if(owners[i]!=null){tag.method_25927("owner"+i,owners[i]);tag.method_10548("scale"+i,scales[i]);}tag.method_10544("sinnerReady",sinnerReady);tag.method_10556("gravityChanged",gravityChanged);tag.method_10556("previousNoGravity",previousNoGravity);tag.method_10556("forceFall",forceFall);if(!tag.method_33133())root.method_10566("GrimwakeLichAfflictions",tag);}
        /**
         * A missing scale reads as 0 and is raised to 1, and so is any saved scale below 1: a
         * stored 0.5 comes back as 1.
         */
        public void read(class_2487 root){class_2487 tag=root.method_10562("GrimwakeLichAfflictions");for(int i=0;i<6;i++){owners[i]=tag.method_25928("owner"+i)?tag.method_25926("owner"+i):null;scales[i]=Math.max(1,tag.method_10583("scale"+i));}sinnerReady=tag.method_10537("sinnerReady");gravityChanged=tag.method_10577("gravityChanged");previousNoGravity=tag.method_10577("previousNoGravity");forceFall=tag.method_10577("forceFall");}
    }
    // Status effect whose tick is currently applying damage on this thread.
    private static final ThreadLocal<class_1291> UPDATING=new ThreadLocal<>();
    public static State state(class_1309 entity){return ((Carrier)entity).grimwake$lichAfflictions();}
    /**
     * The scale is captured now so damage can still be scaled after the lich leaves the server.
     */
    public static void mark(class_1309 target,int element,class_3222 lich){State state=state(target);state.owners[element]=lich.method_5667();state.scales[element]=LichElements.damageScale(lich);}
    /**
     * All three checks must hold: server side, slot 3 owned, and the matching effect still
     * present.
     */
    public static boolean preventsHealing(class_1309 target){return !target.method_37908().method_8608()&&state(target).owners[3]!=null&&target.method_6059(class_1294.field_5899);}
    public static boolean grounded(class_1309 target){return !target.method_37908().method_8608()&&state(target).owners[5]!=null&&target.method_6059(class_1294.field_5919);}
    /**
     * Must be paired with updated, or a stale effect would be matched against later, unrelated
     * damage on this thread.
     */
    public static void updating(class_1291 effect){UPDATING.set(effect);}
    public static void updated(){UPDATING.remove();}
    /**
     * The first matching case wins: slots 3 and 0 need both the effect being ticked and its damage
     * type, while slots 1 and 2 need a damage type plus a condition on the target. An online owner
     * supplies a live scale, and an offline owner or a missing server falls back to the stored
     * one. Example: 4 damage with scale 1.5 returns 6.
     */
    public static float statusDamage(class_1309 target,class_1282 source,float amount){if(target.method_37908().method_8608())return amount;int element=-1;class_1291 updating=UPDATING.get();if(updating==class_1294.field_5899&&source.method_49708(class_8111.field_42349))element=3;else if(updating==class_1294.field_5920&&source.method_49708(class_8111.field_42350))element=0;else if(source.method_49708(class_8111.field_42337)&&target.method_5809())element=1;else if(source.method_49708(class_8111.field_42354)&&target.method_32312()>0)element=2;State state=state(target);if(element<0||state.owners[element]==null)return amount;MinecraftServer server=target.method_5682();class_3222 owner=server==null?null:server.method_3760().method_14602(state.owners[element]);float scale=owner!=null?LichElements.damageScale(owner):state.scales[element];return amount*scale;}
    /**
     * Ending the slot 5 effect also undoes the gravity change that tick made.
     */
    public static void removed(class_1309 target,class_1291 effect){if(target.method_37908().method_8608())return;State state=state(target);if(effect==class_1294.field_5920)state.owners[0]=null;if(effect==class_1294.field_5899)state.owners[3]=null;if(effect==class_1294.field_5919){state.owners[5]=null;restoreGravity(target,state);}}
    /**
     * The no-gravity flag is restored only if tick replaced it, so an entity's own setting
     * survives. forceFall is cleared in every case.
     */
    private static void restoreGravity(class_1309 target,State state){if(state.gravityChanged){target.method_5875(state.previousNoGravity);state.gravityChanged=false;}state.forceFall=false;}
    // Clears owners of expired afflictions and, while grounded, stops flight and pulls the target down.
    public static void tick(class_1309 target){if(target.method_37908().method_8608())return;State state=state(target);if(!target.method_6059(class_1294.field_5899))state.owners[3]=null;if(!target.method_6059(class_1294.field_5920))state.owners[0]=null;if(!target.method_5809())state.owners[1]=null;if(target.method_32312()==0)state.owners[2]=null;if(!grounded(target)){state.owners[5]=null;restoreGravity(target,state);return;}state.forceFall=true;if(target instanceof class_3222 player){state.forceFall|=player.method_31549().field_7479||player.method_6128();if(player.method_31549().field_7479){player.method_31549().field_7479=false;player.method_7355();}if(player.method_6128())player.method_23670();}if(target instanceof class_1307||target.method_5740())state.forceFall=true;if(!state.gravityChanged){state.previousNoGravity=target.method_5740();state.gravityChanged=true;}target.method_5875(false);if(state.forceFall&&!target.method_24828())target.method_18800(target.method_18798().field_1352,Math.min(target.method_18798().field_1351,-.08D),target.method_18798().field_1350);}
    /**
     * The same downward clamp as tick, applied to the computed move so an airborne forced target
     * cannot rise. Example: a y of 0.4 becomes -0.08, while -0.5 stays -0.5.
     */
    public static class_243 movement(class_1297 entity,class_243 movement){movement=DarknessAid.movement(entity,movement);if(entity instanceof class_1309 target&&grounded(target)){State state=state(target);if(state.forceFall&&!target.method_24828())return new class_243(movement.field_1352,Math.min(movement.field_1351,-.08D),movement.field_1350);}return movement;}
    /**
     * Static helpers only; no instances.
     */
    private LichAfflictions(){}
}
