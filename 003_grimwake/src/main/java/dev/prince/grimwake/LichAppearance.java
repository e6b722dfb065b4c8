/*
 * Tells each player which nearby eligible players carry which element theme, over one custom
 * channel, and parses that list strictly on receipt. A server tick handler runs every
 * REFRESH_TICKS ticks, gathers the eligible players once, and sends snapshots to at most 128
 * observers per pass, rotating where it starts through the online list. A player who joins, or who
 * starts tracking another player, is sent a fresh snapshot at once. write and read share one
 * format: dimension string, count, then entity id, UUID and theme byte for each entry.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class LichAppearance implements ModInitializer {
    public static final class_2960 STATE=new class_2960("grimwake_reborn","lich_appearance");
    /**
     * Caps both the entries per snapshot and the length of the dimension string.
     */
    public static final int LIMIT=128;
    public static final int REFRESH_TICKS=10;
    public static final int EXPIRY_TICKS=40;
    /**
     * Squared so it can be compared with squared distances without a square root: 128 blocks.
     */
    public static final double RANGE_SQUARED=128.0D*128.0D;
    /**
     * Keeps a second initialize call from registering every handler again.
     */
    private static boolean initialized;
    /**
     * Kept across passes so each pass resumes where the last one stopped.
     */
    private static int observerCursor;

    /**
     * theme indexes LichElements.ID and LichElements.COLOR.
     */
    public record Visible(int entityId,UUID uuid,int theme){}
    public record Snapshot(String dimension,List<Visible>players){}

    @Override public void onInitialize(){initialize();}
    public static void initialize(){if(initialized)return;initialized=true;
        ServerTickEvents.END_SERVER_TICK.register(server->{
            // With 10, ticks 20 and 30 send and tick 25 returns early.
            if(server.method_3780()%REFRESH_TICKS!=0)return;
            var online=server.method_3760().method_14571();
            int count=online.size();
            // With no players online the cursor restarts at zero.
            if(count==0){observerCursor=0;return;}
            var active=new ArrayList<class_3222>();
            // Built once per pass and shared by every observer refreshed in that pass.
            for(var player:online)if(eligible(player))active.add(player);
            // Refresh a bounded number of observers per pass, rotating through the player list.
            int start=Math.floorMod(observerCursor,count);
            // Example: 200 online with cursor 150 visits indices 150 to 199, then 0 to 77, and the
            // cursor becomes 278 % 200 = 78.
            int checks=Math.min(count,128);
            for(int offset=0;offset<checks;offset++)send(online.get((start+offset)%count),active);
            observerCursor=(start+checks)%count;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server->observerCursor=0);
        ServerPlayConnectionEvents.JOIN.register((handler,sender,server)->send(handler.field_14140));
        // Only players being tracked trigger a resend; other entities are ignored.
        EntityTrackingEvents.START_TRACKING.register((entity,observer)->{if(entity instanceof class_3222)send(observer);});
    }

    public static boolean eligible(class_3222 player){return LichBookmarks.eligible(player);}
    public static boolean validTheme(int theme){return theme>=0&&theme<LichElements.ID.length;}
    /**
     * An out-of-range theme falls back to entry 0 instead of throwing.
     */
    public static int color(int theme){return LichElements.COLOR[validTheme(theme)?theme:0];}
    public static String element(int theme){return LichElements.ID[validTheme(theme)?theme:0];}
    /**
     * The palette is clamped to 0..255 and scales the channel by 0.82 to 1.0. Example: original
     * 200 stays 200 at palette 255 and becomes 164 at palette 0.
     */
    public static int tintChannel(int original,int palette){int mask=Math.max(0,Math.min(255,palette));return Math.max(0,Math.min(255,Math.round(original*(.82F+.18F*mask/255F))));}

    /**
     * Players qualify when they share the observer's world, are within RANGE_SQUARED and are
     * eligible; the list stops at LIMIT. The result is unmodifiable.
     */
    public static Snapshot snapshot(class_3222 observer){var result=new ArrayList<Visible>();
        for(var player:observer.method_5682().method_3760().method_14571()){
            if(player.method_37908()!=observer.method_37908()||player.method_5858(observer)>RANGE_SQUARED||!eligible(player))continue;
            if(result.size()>=LIMIT)break;result.add(new Visible(player.method_5628(),player.method_5667(),LichElements.element(player)));
        }return new Snapshot(observer.method_37908().method_27983().method_29177().toString(),List.copyOf(result));}

    /**
     * Rejects an oversized list before any bytes reach the buffer.
     */
    public static void write(class_2540 buffer,Snapshot state){if(state.players.size()>LIMIT)throw new IllegalArgumentException("Too many Lich cosmetics");
        buffer.method_10788(state.dimension,LIMIT);
        buffer.method_10804(state.players.size());
        for(Visible player:state.players){
            buffer.method_10804(player.entityId);
            buffer.method_10797(player.uuid);
            // Only the low 8 bits of the theme are written; read takes them back as unsigned
            // 0..255.
            buffer.writeByte(player.theme);
        }}

    /**
     * Rejects a buffer over 4096 readable bytes before any parsing.
     */
    public static Snapshot read(class_2540 buffer){if(buffer.readableBytes()>4096)throw new IllegalArgumentException("Oversize Lich cosmetics");
        // The string must parse as an identifier; otherwise the packet is refused.
        String dimension=buffer.method_10800(LIMIT);if(class_2960.method_12829(dimension)==null)throw new IllegalArgumentException("Invalid realm");
        int count=buffer.method_10816();
        if(count<0||count>LIMIT)throw new IllegalArgumentException("Invalid count");
        var result=new ArrayList<Visible>(count);
        var ids=new HashSet<Integer>();
        var uuids=new HashSet<UUID>();
        for(int i=0;i<count;i++){
            var player=new Visible(buffer.method_10816(),buffer.method_10790(),buffer.readUnsignedByte());
            // An entity id or UUID seen twice fails the whole packet, as do a negative id or a
            // theme outside validTheme.
            if(player.entityId<0||!validTheme(player.theme)||!ids.add(player.entityId)||!uuids.add(player.uuid))throw new IllegalArgumentException("Invalid Lich identity");
            result.add(player);
        }
        // Any bytes left over after the stated count make the packet invalid.
        if(buffer.isReadable())throw new IllegalArgumentException("Trailing Lich data");return new Snapshot(dimension,List.copyOf(result));}

    /**
     * Observers flagged removed, or whose client cannot receive this channel, get nothing.
     */
    private static void send(class_3222 observer,List<class_3222>active){if(observer.method_31481()||!ServerPlayNetworking.canSend(observer,STATE))return;
        var visible=new ArrayList<Visible>();
        for(var player:active)
            if(player.method_37908()==observer.method_37908()&&player.method_5858(observer)<=RANGE_SQUARED){
                if(visible.size()>=LIMIT)break;visible.add(new Visible(player.method_5628(),player.method_5667(),LichElements.element(player)));
            }
        // The dimension is the observer's own world key, which the receiver can compare with its
        // current world.
        sendState(observer,new Snapshot(observer.method_37908().method_27983().method_29177().toString(),List.copyOf(visible)));}

    private static void send(class_3222 observer){if(observer.method_31481()||!ServerPlayNetworking.canSend(observer,STATE))return;
        sendState(observer,snapshot(observer));}

    /**
     * Each observer gets its own new buffer.
     */
    private static void sendState(class_3222 observer,Snapshot state){var buffer=PacketByteBufs.create();write(buffer,state);ServerPlayNetworking.send(observer,STATE,buffer);}
}
