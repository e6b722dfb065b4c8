/*
 * Runs an operator-only command flow that walks a player through a fixed list of 59 structure-tag
 * readings and keeps the progress in one shared command-storage compound. begin resets that
 * compound to a new survey owned by the caller. marker tags the nearest owned survey armor stand
 * as the active anchor. check and result write a status for the reading chosen by the player's
 * li.scan score, and finish tallies those statuses into chat. Every step except clear first passes
 * owned(), and state() returns the stored compound only to the player whose UUID it holds, so one
 * player's begin replaces another's survey.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_1959;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class LichDivinationSurvey implements ModInitializer {
    /**
     * Equals the 13 priority entries plus the 46 family names, so expectedTag maps 1..59 onto
     * every entry, and record stops adding new readings at 59.
     */
    public static final int READINGS = 59;
    /**
     * The cap is tested before the counter increments, so 2048 entries are inspected and a 2049th
     * entry records too-large.
     */
    public static final int MAX_STRUCTURES_PER_TAG = 2048;
    /**
     * Key of the storage compound that holds the owner UUID, the readings list and the marker UUID
     * and world.
     */
    private static final class_2960 STORAGE = new class_2960("lich","survey22");
    /**
     * Indexed by reading minus 14: reading 14 gives lich:survey161/minecraft and reading 59 gives
     * lich:survey161/twigs.
     */
    private static final String[] FAMILIES = "minecraft ad_astra ae2 amendments ancient_trials aquamirae archon betterarcheology betterdeserttemples betterdungeons betterend betterfortresses betterjungletemples bettermineshafts betternether betteroceanmonuments betterwitchhuts brewery ctov deeperdarker derelict eldritch_end explorations explorify friendsandfoes graveyard integrated_api integrated_stronghold integrated_villages mes minecells mobs_of_mythology morevillagers mvs philipsruins promenade rpg-minibosses simply_houses skyvillages spellbladenext supplementaries swampier_swamps the_bumblezone tlc towns_and_towers twigs".split(" ");
    /**
     * Entries repeat, so several readings expect the same tag; they are still recorded separately
     * because record keys on the reading number.
     */
    private static final String[] PRIORITY = {"farsight_v","farsight_a","farsight_b","farsight_s49","farsight_s50","farsight_s51","farsight_s52","farsight_v","farsight_a","farsight_b","farsight_v","farsight_a","farsight_b"};
    /**
     * lastInspected is static and shared by every caller; check resets it on each call and
     * lastInspectedForTests reads it back.
     */
    private static boolean initialized; private static int lastInspected;

    @Override public void onInitialize() { initialize(); }
    public static void initialize() {
        // The flag makes repeated calls register the events and the command only once.
        if (initialized) return; initialized = true; LichDivinationAtlas.init();
        // Clearing on start and stop strips an active tag left on a stand and drops the stored
        // marker reference.
        ServerLifecycleEvents.SERVER_STARTED.register(LichDivinationSurvey::clearMarker);
        ServerLifecycleEvents.SERVER_STOPPED.register(LichDivinationSurvey::clearMarker);
        // Every subcommand needs permission level 2. clear acts on the whole server and needs no
        // player, while the others turn a non-player source into null through player().
        CommandRegistrationCallback.EVENT.register((dispatcher,registry,environment) -> dispatcher.register(class_2170.method_9247("lichdivination")
            .requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("begin").executes(c -> begin(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("marker").executes(c -> marker(player(c.getSource().method_9228()))))
            .then(class_2170.method_9247("clear").executes(c -> { clearMarker(c.getSource().method_9211()); return 1; }))
            .then(class_2170.method_9247("check").then(class_2170.method_9244("tag",StringArgumentType.greedyString()).executes(c -> check(player(c.getSource().method_9228()),StringArgumentType.getString(c,"tag")))))
            .then(class_2170.method_9247("result").then(class_2170.method_9244("status",StringArgumentType.word()).executes(c -> result(player(c.getSource().method_9228()),StringArgumentType.getString(c,"status")))))
            .then(class_2170.method_9247("finish").executes(c -> finish(player(c.getSource().method_9228()))))));
    }

    private static class_3222 player(class_1297 e){ return e instanceof class_3222 p ? p : null; }
    /**
     * Reads the named objective for the player through LichArts, using the server scoreboard.
     */
    private static int score(class_3222 p,String name){return LichArts.score(p.method_5682().method_3845(),p,name);}
    // Readings 1..13 use the priority tags, the rest map onto one survey tag per mod family.
    public static String expectedTag(int reading){ if(reading<1||reading>READINGS)return null; return "lich:"+(reading<=PRIORITY.length?PRIORITY[reading-1]:"survey161/"+FAMILIES[reading-PRIORITY.length-1]); }

    // The player must be in survey state, hold the active survey id and stand within 96 blocks of one of their survey stands.
    private static boolean owned(class_3222 p){
        if(!LichBookmarks.eligible(p)||score(p,"li.sstate")!=1)return false;
        class_2995 sb=p.method_5682().method_3845(); class_266 objective=sb.method_1170("li.tmp"); if(objective==null)return false;
        // The #survey score on li.tmp must equal the player's positive li.id, so a player whose id
        // is not the running survey is refused.
        int id=score(p,"li.id"); if(id<=0||sb.method_1180("#survey",objective).method_1126()!=id)return false;
        class_266 owner=sb.method_1170("li.owner"); if(owner==null)return false;
        // Stands match by their li.owner score under the stand's scoreboard name. 9216 is 96
        // squared, which trims the box search to a sphere, and the limit of 1 stops at the first
        // match.
        List<class_1531> markers=new ArrayList<>(); p.method_51469().method_47575(class_5575.method_31795(class_1531.class),p.method_5829().method_1014(96),e->e.method_5752().contains("li.survey")&&e.method_5858(p)<=9216&&sb.method_1180(e.method_5820(),owner).method_1126()==id,markers,1); return !markers.isEmpty();
    }
    /**
     * Works on a copy of the storage and writes it back after removing marker and markerWorld. The
     * active tag is removed only while the world and entity can be looked up, but the stored keys
     * are dropped either way.
     */
    public static void clearMarker(MinecraftServer server){ class_2487 state=server.method_22827().method_22546(STORAGE).method_10553(); if(state.method_25928("marker")){ class_2960 world=class_2960.method_12829(state.method_10558("markerWorld")); if(world!=null){class_3218 w=server.method_3847(class_5321.method_29179(class_7924.field_41223,world)); if(w!=null){class_1297 e=w.method_14190(state.method_25926("marker"));if(e!=null)e.method_5752().remove("li.survey22.active");}} state.method_10551("marker"); state.method_10551("markerWorld"); server.method_22827().method_22547(STORAGE,state); } }
    /**
     * Returns 1 once the nearest owned stand is tagged active and its UUID and world id are saved.
     * State is re-read after clearMarker because the earlier copy still holds the old marker keys,
     * and saving that copy would restore them.
     */
    public static int marker(class_3222 p){ if(!owned(p))return 0; class_2487 state=state(p); if(state==null)return 0;
        // Drop stale active tags nearby; give up if there are more than 64 of them.
        clearMarker(p.method_5682()); state=state(p); List<class_1531> scratch=new ArrayList<>(); p.method_51469().method_47575(class_5575.method_31795(class_1531.class),p.method_5829().method_1014(96),e->e.method_5752().contains("li.survey22.active"),scratch,65); if(scratch.size()>64)return 0; for(class_1531 stale:scratch)stale.method_5752().remove("li.survey22.active");
        // Up to 64 owned stands are collected and the closest by squared distance wins. For
        // example, stands 10 and 40 blocks away give 100 against 1600, so the first is chosen.
        class_2995 sb=p.method_5682().method_3845(); class_266 owner=sb.method_1170("li.owner"); int id=score(p,"li.id"); List<class_1531> found=new ArrayList<>(); p.method_51469().method_47575(class_5575.method_31795(class_1531.class),p.method_5829().method_1014(96),e->e.method_5752().contains("li.survey")&&e.method_5858(p)<=9216&&sb.method_1180(e.method_5820(),owner).method_1126()==id,found,64); class_1531 selected=found.stream().min(Comparator.comparingDouble(e->e.method_5858(p))).orElse(null); if(selected==null)return 0; selected.method_5780("li.survey22.active"); state.method_25927("marker",selected.method_5667()); state.method_10582("markerWorld",p.method_37908().method_27983().method_29177().toString()); p.method_5682().method_22827().method_22547(STORAGE,state); return 1; }
    /**
     * Confirms the stored marker still holds: same world, an armor stand not removed, carrying
     * both tags, within 96 blocks and scored to the player's li.id. Any failed test yields null,
     * which makes check refuse.
     */
    private static class_1531 anchor(class_3222 p){ class_2487 s=state(p); if(s==null||!s.method_25928("marker")||!p.method_37908().method_27983().method_29177().toString().equals(s.method_10558("markerWorld")))return null; class_1297 e=p.method_51469().method_14190(s.method_25926("marker")); if(!(e instanceof class_1531 a)||a.method_31481()||!a.method_5752().contains("li.survey22.active")||!a.method_5752().contains("li.survey")||a.method_5858(p)>9216)return null; class_266 owner=p.method_5682().method_3845().method_1170("li.owner"); return owner!=null&&p.method_5682().method_3845().method_1180(a.method_5820(),owner).method_1126()==score(p,"li.id")?a:null; }

    /**
     * Replaces the whole storage with an empty readings list owned by the caller, so earlier
     * readings and another player's survey are discarded.
     */
    public static int begin(class_3222 p){ if(!owned(p))return 0; clearMarker(p.method_5682()); class_2487 state=new class_2487(); state.method_25927("owner",p.method_5667()); state.method_10566("readings",new class_2499()); p.method_5682().method_22827().method_22547(STORAGE,state); return 1; }
    /**
     * Returns a copy, so callers must save their own changes. A compound owned by another UUID, or
     * with no owner, gives null.
     */
    private static class_2487 state(class_3222 p){ class_2487 state=p.method_5682().method_22827().method_22546(STORAGE).method_10553(); return state.method_25928("owner")&&state.method_25926("owner").equals(p.method_5667())?state:null; }
    /**
     * The request must equal the tag expected for the current li.scan exactly; for example,
     * li.scan 14 accepts only lich:survey161/minecraft. An unparsable id returns 0 without
     * recording anything.
     */
    public static int check(class_3222 p,String requested){ lastInspected=0; if(!owned(p)||anchor(p)==null||!Objects.equals(expectedTag(score(p,"li.scan")),requested))return 0; class_2487 state=state(p); if(state==null)return 0; class_2960 id=class_2960.method_12829(requested); if(id==null)return 0;
        // An absent or empty tag keeps the unregistered status. The loop does not stop at the
        // first compatible structure, so every entry counts toward the 2048 cap.
        class_2378<class_3195> registry=p.method_5682().method_30611().method_30530(class_7924.field_41246); Optional<class_6885.class_6888<class_3195>> entries=registry.method_40266(class_6862.method_40092(class_7924.field_41246,id)); String status="unregistered"; boolean compatible=false;
        // A tag is searchable if any of its structures may generate in a biome of this dimension.
        if(entries.isPresent()&&entries.get().method_40247()>0){ Set<class_6880<class_1959>> palette=p.method_51469().method_14178().method_12129().method_12098().method_28443(); for(class_6880<class_3195> entry:entries.get()){ if(lastInspected>=MAX_STRUCTURES_PER_TAG){record(p,state,"too-large");return 0;} lastInspected++; if(entry.comp_349().method_41607().method_40239().anyMatch(palette::contains))compatible=true; } status=compatible?"searching":"biome-incompatible"; }
        // Returns 1 only for searching. Unregistered and biome-incompatible readings are still
        // recorded but report 0.
        record(p,state,status); return compatible?1:0; }
    /**
     * Accepts only found, empty or outside. Unlike check it needs no active anchor, and the status
     * goes to the reading chosen by li.scan.
     */
    public static int result(class_3222 p,String status){ if(!owned(p)||!Set.of("found","empty","outside").contains(status))return 0; class_2487 state=state(p); if(state==null)return 0; record(p,state,status); return 1; }
    /**
     * Updates the first record with the same reading number, or else appends one with its tag. An
     * out-of-range li.scan or a full list of 59 drops the write. Each call saves the whole
     * storage.
     */
    private static void record(class_3222 p,class_2487 state,String status){ int reading=score(p,"li.scan"); String tag=expectedTag(reading); if(tag==null)return; class_2499 records=state.method_10554("readings",10); class_2487 record=null; for(int i=0;i<records.size();i++)if(records.method_10602(i).method_10550("reading")==reading){record=records.method_10602(i);break;} if(record==null){ if(records.size()>=READINGS)return; record=new class_2487(); record.method_10569("reading",reading); record.method_10582("tag",tag); records.add(record);} record.method_10582("status",status); state.method_10566("readings",records); p.method_5682().method_22827().method_22547(STORAGE,state); }
    /**
     * Tallies records by status. Only found, outside, unregistered, biome-incompatible and empty
     * appear in the messages, while searching and too-large are counted but not shown.
     */
    public static int finish(class_3222 p){ if(!owned(p))return 0; class_2487 state=state(p); if(state==null)return 0; class_2499 records=state.method_10554("readings",10); Map<String,Integer> counts=new HashMap<>(); for(int i=0;i<records.size();i++)counts.merge(records.method_10602(i).method_10558("status"),1,Integer::sum); p.method_7353(class_2561.method_43470("Divination: "+counts.getOrDefault("found",0)+" map readings found; "+counts.getOrDefault("outside",0)+" family readings beyond 2,000 blocks. Duplicate sites are shown once."),false); p.method_7353(class_2561.method_43470("Skipped: "+counts.getOrDefault("unregistered",0)+" unavailable/unregistered tags; "+counts.getOrDefault("biome-incompatible",0)+" incompatible biome palettes in this dimension; "+counts.getOrDefault("empty",0)+" without a locatable generated placement in search range."),false); p.method_7353(class_2561.method_43470("Results are nearest-per-family, in this dimension only\u2014not every site. Missing mods, disabled/unplaced structures and distant sites cannot supply a map."),false); return 1; }
    /**
     * snapshotForTests returns an empty compound instead of null when the player does not own the
     * storage.
     */
    public static int lastInspectedForTests(){return lastInspected;} public static class_2487 snapshotForTests(class_3222 p){class_2487 s=state(p);return s==null?new class_2487():s;}
}
