/*
 * Builds a Hunter bestiary: a sorted catalog of registered entity types whose factory yields a
 * class_1308, a per-player ordered list of tracked species, and an in-world menu made of summoned
 * text, item and interaction entities. Commands and datapack button choices move the player's
 * ht.page score between list pages and detail views, and render or renderDetail then emit summon
 * commands that run as one generated function. Tracking feeds doubled damage in quarryDamage, a
 * radar packet of nearby tracked mob ids sent every fifth tick, and a quarry power granted for the
 * first tracked species. Tracks and kills persist in State; the catalog and advancement maps are
 * cached per server and rebuilt after data pack reloads.
 */
package dev.prince.grimwake;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5135;
import net.minecraft.class_5250;
import net.minecraft.class_5575;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Registers the commands and event hooks in onInitialize; every other member is static, so all
 * menu, tracking and radar logic is shared across players and keyed by server or player UUID.
 */
public final class HunterBestiaryJournal implements ModInitializer {
    /**
     * ht.page holds PAGE_BASE plus a list page index, e.g. 1002 shows the third page; any value at
     * or above DETAIL_BASE means a detail view instead.
     */
    public static final int PAGE_BASE = 1000;
    /**
     * Catalog buttons store CHOICE_BASE plus the catalog index, so choice 30013 opens entry 13;
     * the four fixed choices below sit just under this base.
     */
    public static final int CHOICE_BASE = 30000;
    /**
     * Entries per list page, drawn as two rows of three; pageCount and back both divide by this.
     */
    public static final int PER_PAGE = 6;
    /**
     * Detail views store DETAIL_BASE plus the catalog index, e.g. 1000013 for entry 13; back turns
     * that into PAGE_BASE + 13/6 = 1002.
     */
    public static final int DETAIL_BASE = 1000000;
    /**
     * Fixed button choices for the detail view, checked in choose before the value is treated as a
     * catalog choice.
     */
    public static final int SPAWN_PREVIOUS = 29996, SPAWN_NEXT = 29997, BACK_CHOICE = 29998, TRACK_CHOICE = 29999;
    /**
     * Outcome of trackToggle; select only reports ADDED and REMOVED to the player and returns 1
     * for those.
     */
    public enum TrackResult { ADDED, REMOVED, INVALID, INELIGIBLE }
    /**
     * Channel id for the radar packet; send checks that the client can receive it before writing.
     */
    public static final class_2960 RADAR = new class_2960("grimwake_reborn", "hunter_journal_radar");
    private static final class_2960 FONT = new class_2960("grimwake_reborn", "beel_court");
    /**
     * Null when the TTF cannot be loaded, in which case textWidth falls back to a fixed width per
     * code point.
     */
    private static final Font METRIC_FONT = loadMetricFont();
    /**
     * Identity transform with antialiasing and fractional metrics, used only for measuring string
     * width.
     */
    private static final FontRenderContext METRIC_CONTEXT = new FontRenderContext(null, true, true);
    /**
     * Catalog cache per server; weak keys let a stopped server be collected, and SERVER_STOPPED
     * also removes the entry explicitly.
     */
    private static final Map<MinecraftServer, Catalog> CATALOGS = new WeakHashMap<>();
    /**
     * Command tags that exclude a mob from kill records, radar and bonus damage in safe.
     */
    private static final Set<String> PROTECTED = Set.of("fr.pet", "ro.pet", "ro.steed", "sculk.bonded", "sculk.hound", "ss.phantom", "ss.leech", "hx.familiar", "hx.contract", "vb.bound", "ht.pet", "li.mount", "grimwake_protected");
    /**
     * Last radar id list sent to each player; a key is present only while a non-empty list is
     * held, which lets send and tick skip redundant clear packets.
     */
    private static final Map<UUID, List<Integer>> SENT = new HashMap<>();
    /**
     * A catalog entry: registry id, entity type, and the item used as its menu icon.
     */
    public record Species(class_2960 id, class_1299<?> type, class_1792 icon) {}
    /**
     * Entries are copied into an immutable list; historical maps species ids to advancement ids,
     * and legacyPower maps species ids to their hunter:quarry/N tag; both are cleared and refilled
     * by history.
     */
    private static final class Catalog { final List<Species> entries; final Map<class_2960, List<class_2960>> historical = new HashMap<>(); final Map<class_2960, class_2960> legacyPower = new HashMap<>(); Catalog(List<Species> entries){this.entries=List.copyOf(entries);} }
    /**
     * HunterBestiaryDetails is initialized first, before any command or event that uses it is
     * registered.
     */
    @Override public void onInitialize() {
        HunterBestiaryDetails.initialize();
        // Player command /hunter bestiary [creature], allowed only for eligible players; the
        // creature argument is greedy so it takes the rest of the line, and its suggestions come
        // from commandSuggestions.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(class_2170.method_9247("hunter").requires(HunterBestiaryJournal::eligible).then(class_2170.method_9247("bestiary").executes(context -> open(context.getSource())).then(class_2170.method_9244("creature", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).suggests((context, builder) -> class_2172.method_9265(commandSuggestions(context.getSource().method_9211()), builder)).executes(context -> openCreature(context.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(context, "creature")))))));
        // Operator command tree needing permission level 2 (method_9259(2)); its subcommands call
        // the same entry points the datapack menu uses, and clear needs a player source.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(class_2170.method_9247("grimwake_hunter_journal")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("open").executes(context -> open(context.getSource())))
            .then(class_2170.method_9247("render").executes(context -> render(context.getSource())))
            .then(class_2170.method_9247("next").executes(context -> page(context.getSource(), 1)))
            .then(class_2170.method_9247("previous").executes(context -> page(context.getSource(), -1)))
            .then(class_2170.method_9247("back").executes(context -> back(context.getSource())))
            .then(class_2170.method_9247("choose").executes(context -> choose(context.getSource())))
            .then(class_2170.method_9247("clear").executes(context -> { class_3222 player=context.getSource().method_44023(); if(player==null) return 0; clearTracks(player); return 1; }))));
        // After a successful reload the catalog entries are kept but history is rebuilt, since
        // advancements, tags and power files may have changed; quarry powers are then reapplied
        // for each online eligible player.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
            if(success) { Catalog catalog=CATALOGS.get(server); if(catalog!=null) { history(server,catalog); for(class_3222 player: server.method_3760().method_14571()) if(HunterRain.eligible(player)) applyQuarryPower(player, selectedForTests(player)); } }
        });
        // activeTrackedIds is called on join for its side effect of pruning saved tracks whose
        // species are no longer installed, before the quarry power is reapplied.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> { activeTrackedIds(handler.field_14140); if(HunterRain.eligible(handler.field_14140)) applyQuarryPower(handler.field_14140, selectedForTests(handler.field_14140)); });
        // Clearing both caches on stop means a later server start rebuilds the catalog and sends
        // radar updates afresh.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { CATALOGS.remove(server); SENT.clear(); });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SENT.remove(handler.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(HunterBestiaryJournal::tick);
        // Kill recording: only class_1308 victims killed directly by an eligible player and
        // passing safe with dead=true count.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if(!(victim instanceof class_1308) || !(source.method_5529() instanceof class_3222 player) || !HunterRain.eligible(player) || !safe(player,victim,true)) return;
            // The state is marked dirty only when the species id was newly added to the player's
            // slain set, so repeat kills cause no save.
            State state=State.get(player.method_5682()); if(state.slain.computeIfAbsent(player.method_5667(),id->new HashSet<>()).add(class_7923.field_41177.method_10221(victim.method_5864()))) state.method_80();
        });
    }
    /**
     * On first use per server, walks every registry id sorted by its string form, skips the two
     * excluded types and those failing class_5135.method_26875, and keeps a type only if a probe
     * instance built in the server's method_30002 world is a class_1308. The icon is the spawn egg
     * or class_1802.field_8448 when none exists; a factory throwing RuntimeException or
     * LinkageError is logged and omitted. The result is cached and history runs once on it.
     */
    public static List<Species> catalog(MinecraftServer server) { Catalog present=CATALOGS.get(server); if(present!=null) return present.entries; ArrayList<Species> entries=new ArrayList<>(); for(var id: class_7923.field_41177.method_10235().stream().sorted(java.util.Comparator.comparing(class_2960::toString)).toList()) { var type=class_7923.field_41177.method_10223(id); if(type!=class_1299.field_6097 && type!=class_1299.field_6131 && class_5135.method_26875(type)) { try { class_1297 probe=type.method_5883(server.method_30002()); if(probe instanceof class_1308) { class_1826 egg=class_1826.method_8019(type); entries.add(new Species(id,type,egg==null?class_1802.field_8448:egg)); } } catch(RuntimeException | LinkageError ex) { org.slf4j.LoggerFactory.getLogger("Grimwake Hunter Journal").warn("Omitting unavailable entity factory {}: {}", id, ex.toString()); } } } Catalog result=new Catalog(entries); CATALOGS.put(server,result); history(server,result); return result.entries; }
    /**
     * Scans hunter-namespace .json resources under advancements/slain, collects entity-type tags
     * named in their criteria, and maps each catalog species in such a tag to that advancement;
     * e.g. path advancements/slain/zombie.json becomes id hunter:slain/zombie. A tag also sets
     * legacyPower when it has exactly one member, is named hunter:quarry/<digits>, and a matching
     * hunter:powers/quarry/<n>.json exists. Tags with no registered entry list are skipped; any
     * parse or read error skips that file with a debug log.
     */
    private static void history(MinecraftServer server, Catalog catalog) { catalog.historical.clear(); catalog.legacyPower.clear(); var resources=server.method_34864().method_14488("advancements/slain", id->id.method_12836().equals("hunter") && id.method_12832().endsWith(".json")); for(var resource: resources.entrySet()) { try(var reader=resource.getValue().method_43039()) { var json=com.google.gson.JsonParser.parseReader(reader).getAsJsonObject(); var criteria=json.getAsJsonObject("criteria"); if(criteria==null) continue; HashSet<class_2960> tags=new HashSet<>(); for(var criterion: criteria.entrySet()) findTags(criterion.getValue(),tags); String path=resource.getKey().method_12832(); class_2960 advancement=new class_2960("hunter",path.substring("advancements/".length(),path.length()-".json".length())); for(class_2960 tag: tags) { var members=class_7923.field_41177.method_40266(class_6862.method_40092(class_7924.field_41266,tag)); if(members.isEmpty()) continue; for(Species species: catalog.entries) if(species.type().method_20210(class_6862.method_40092(class_7924.field_41266,tag))) { catalog.historical.computeIfAbsent(species.id(),id->new ArrayList<>()).add(advancement); if(members.get().method_40247()==1 && tag.method_12836().equals("hunter") && tag.method_12832().matches("quarry/[0-9]+") && server.method_34864().method_14486(new class_2960("hunter","powers/"+tag.method_12832()+".json")).isPresent()) catalog.legacyPower.put(species.id(),tag); } } } catch(Exception ex) { org.slf4j.LoggerFactory.getLogger("Grimwake Hunter Journal").debug("Cannot read historical mark {}", resource.getKey(), ex); } } }
    /**
     * Recurses through every object and array, adding the id from any predicate.type string
     * beginning with #; unparseable ids are dropped because method_12829 yields null.
     */
    private static void findTags(com.google.gson.JsonElement element,Set<class_2960> out) { if(element.isJsonObject()) { var object=element.getAsJsonObject(); if(object.has("predicate") && object.get("predicate").isJsonObject()) { var predicate=object.getAsJsonObject("predicate"); if(predicate.has("type") && predicate.get("type").isJsonPrimitive()) { String value=predicate.get("type").getAsString(); if(value.startsWith("#")) { var id=class_2960.method_12829(value.substring(1)); if(id!=null) out.add(id); } } } for(var child: object.entrySet()) findTags(child.getValue(),out); } else if(element.isJsonArray()) for(var child: element.getAsJsonArray()) findTags(child,out); }
    /**
     * Rounds up with a floor of one page so an empty catalog still renders; e.g. 13 entries give
     * (13+5)/6 = 3 pages.
     */
    public static int pageCount(MinecraftServer server) { return Math.max(1,(catalog(server).size()+PER_PAGE-1)/PER_PAGE); }
    public static List<class_2960> idsForTests(MinecraftServer server) { return catalog(server).stream().map(Species::id).toList(); }
    public static List<String> commandSuggestions(MinecraftServer server) { return commandSuggestionsForIds(idsForTests(server)); }
    /**
     * Every full id is suggested; the bare path is added only for the minecraft namespace or when
     * no other catalog id shares that path. For minecraft:zombie plus another mod's zombie, both
     * full ids and "zombie" appear. The TreeSet sorts and removes duplicates.
     */
    static List<String> commandSuggestionsForIds(List<class_2960> ids) { TreeSet<String> out=new TreeSet<>(); HashMap<String,Integer> counts=new HashMap<>(); for(class_2960 id: ids) counts.merge(id.method_12832(),1,Integer::sum); for(class_2960 id: ids) { out.add(id.toString()); if(id.method_12836().equals("minecraft") || counts.get(id.method_12832())==1) out.add(id.method_12832()); } return List.copyOf(out); }
    /**
     * Input is trimmed and lowercased. With a colon it must equal a full id; without one it
     * matches paths, and a minecraft match wins outright, so "zombie" resolves to minecraft:zombie
     * even when another mod also has a zombie. Several non-minecraft matches are all returned so
     * the caller can report ambiguity; null input gives no match.
     */
    static List<Integer> commandMatches(List<class_2960> ids, String name) { if(name==null) return List.of(); String requested=name.trim().toLowerCase(Locale.ROOT); ArrayList<Integer> matches=new ArrayList<>(); if(requested.contains(":")) { var id=class_2960.method_12829(requested); if(id!=null) for(int i=0;i<ids.size();i++) if(ids.get(i).equals(id)) matches.add(i); } else { for(int i=0;i<ids.size();i++) if(ids.get(i).method_12832().equals(requested)) matches.add(i); for(int index: matches) if(ids.get(index).method_12836().equals("minecraft")) return List.of(index); } return List.copyOf(matches); }
    /**
     * Resolves the name to exactly one catalog index, resets the detail state, and stores
     * DETAIL_BASE plus that index in ht.page; if the menu is already open (ht.ui is 1) the
     * datapack rerenders it, otherwise render draws it.
     */
    public static int openCreature(class_2168 source,String name) { if(!eligible(source)) { source.method_9213(class_2561.method_43470("Only an active Hunter can open the Bestiary.")); return 0; } List<Species> entries=catalog(source.method_9211()); List<Integer> matches=commandMatches(entries.stream().map(Species::id).toList(),name); if(matches.isEmpty()) { source.method_9213(class_2561.method_43470("No installed Bestiary creature named '"+name+"'. Use Tab for available creatures.")); return 0; } if(matches.size()>1) { source.method_9213(class_2561.method_43470("That creature name is shared. Use its full mod ID: "+String.join(", ",matches.stream().map(i->entries.get(i).id().toString()).toList()))); return 0; } class_3222 player=source.method_44023(); HunterBestiaryDetails.reset(player); setScore(player,"ht.page",DETAIL_BASE+matches.get(0)); return score(player,"ht.ui")==1 ? run(source,"function hunter:menu/rerender") : render(source); }
    /**
     * Uses the type's translation key, with fallbackName as the text shown when that key has no
     * translation.
     */
    public static class_5250 speciesName(Species species) { return class_2561.method_48321(species.type().method_5882(), fallbackName(species.id())); }
    /**
     * Mod display names are cached per namespace; without a non-blank name from mod metadata, the
     * namespace is split on _, . and -, and each word is capitalized except small words after the
     * first, e.g. more_of_the_mobs becomes More of the Mobs.
     */
    private static final Map<String,String> MOD_NAMES=new HashMap<>(); private static final Set<String> SMALL_WORDS=Set.of("of","the","and","a","an","in","on","for","to"); public static String modName(String namespace) { return MOD_NAMES.computeIfAbsent(namespace,ns->FabricLoader.getInstance().getModContainer(ns).map(container->container.getMetadata().getName()).filter(name->name!=null&&!name.isBlank()).orElseGet(()->{ ArrayList<String> words=new ArrayList<>(); for(String word: ns.split("[_.-]+")) if(!word.isEmpty()) words.add(words.isEmpty()||!SMALL_WORDS.contains(word)?Character.toUpperCase(word.charAt(0))+word.substring(1):word); return words.isEmpty()?ns:String.join(" ",words); })); }
    /**
     * Splits the path on /, _, . and - and uppercases each word's first code point, so
     * zombie_villager becomes Zombie Villager; using code points keeps a supplementary first
     * character intact.
     */
    public static String fallbackName(class_2960 id) { ArrayList<String> words=new ArrayList<>(); for(String word: id.method_12832().split("[/_.-]+")) if(!word.isEmpty()) { int first=word.codePointAt(0); int length=Character.charCount(first); words.add(new String(Character.toChars(Character.toUpperCase(first)))+word.substring(length)); } return String.join(" ",words); }
    public static List<class_2960> activeTrackedIds(class_3222 player) { return tracksForTests(State.get(player.method_5682()),player.method_5667(),player.method_5682()); }
    /**
     * Filters saved tracks to installed species and removes duplicates while keeping order; when
     * that changes the list, the cleaned list is written back (or the entry removed if empty) and
     * the state marked dirty, so every read also prunes.
     */
    public static List<class_2960> tracksForTests(State state,UUID uuid,MinecraftServer server) { List<class_2960> saved=state.tracks.getOrDefault(uuid,List.of()); HashSet<class_2960> installed=new HashSet<>(idsForTests(server)); List<class_2960> valid=saved.stream().filter(installed::contains).distinct().toList(); if(!valid.equals(saved)) { if(valid.isEmpty()) state.tracks.remove(uuid); else state.tracks.put(uuid,new ArrayList<>(valid)); state.method_80(); } return valid; }
    public static boolean isTracked(class_3222 player,class_2960 id) { return activeTrackedIds(player).contains(id); }
    /**
     * The first tracked id is the selected species that receives the quarry power; null when
     * nothing is tracked.
     */
    public static class_2960 selectedForTests(class_3222 player) { List<class_2960> ids=activeTrackedIds(player); return ids.isEmpty()?null:ids.get(0); }
    /**
     * Removing the power and sending an empty list clears the client radar; the state is marked
     * dirty only if an entry existed.
     */
    public static void clearTracks(class_3222 player) { State state=State.get(player.method_5682()); if(state.tracks.remove(player.method_5667())!=null) state.method_80(); applyQuarryPower(player,null); send(player,List.of()); }
    /**
     * Toggles the id in the ordered track list, appending new ids at the end so the first track
     * stays selected unless it was the one removed. After saving, the power is reapplied for the
     * new first id, ht.radar is set to 30 with the radar window resource reset, and an empty radar
     * list is sent so the next tick repopulates it.
     */
    public static TrackResult trackToggle(class_3222 player,class_2960 id) { if(!HunterRain.eligible(player)) return TrackResult.INELIGIBLE; if(id==null || !idsForTests(player.method_5682()).contains(id)) return TrackResult.INVALID; ArrayList<class_2960> ids=new ArrayList<>(activeTrackedIds(player)); TrackResult result=ids.remove(id)?TrackResult.REMOVED:(ids.add(id)?TrackResult.ADDED:TrackResult.ADDED); State state=State.get(player.method_5682()); if(ids.isEmpty()) state.tracks.remove(player.method_5667()); else state.tracks.put(player.method_5667(),ids); state.method_80(); applyQuarryPower(player,ids.isEmpty()?null:ids.get(0)); setScore(player,"ht.radar",30); run(player.method_5671(),"resource set @s hunter:radar_window 30"); send(player,List.of()); return result; }
    /**
     * True when the selected species' legacy quarry power is the one recorded in ht.q.
     */
    public static boolean nativePowerForTests(class_3222 player) { class_2960 id=selectedForTests(player); return id!=null&&nativePower(player,id); }
    /**
     * Reads the player's score under their score holder name; a missing objective reads as 0.
     */
    private static int score(class_3222 player,String objective){var scoreObjective=player.method_7327().method_1165(objective); return scoreObjective==null?0:player.method_7327().method_1180(player.method_5820(),scoreObjective).method_1126();}
    /**
     * Writes the score only when the objective exists; otherwise the call does nothing.
     */
    private static void setScore(class_3222 player,String objective,int value){var scoreObjective=player.method_7327().method_1165(objective); if(scoreObjective!=null) player.method_7327().method_1180(player.method_5820(),scoreObjective).method_1128(value);}
    // While a sequence is being built, run() only records commands; sequence() then executes them as one generated function.
    private static final ThreadLocal<List<String>> COMMANDS=new ThreadLocal<>(); static int run(class_2168 source,String command){List<String> commands=COMMANDS.get(); if(commands!=null){commands.add(command);return 1;} return source.method_9211().method_3734().method_44252(source.method_9206(4).method_9217(),command);} static int sequence(class_2168 source,Runnable emit){if(COMMANDS.get()!=null){emit.run();return 1;} ArrayList<String> commands=new ArrayList<>(); COMMANDS.set(commands); try{emit.run();}finally{COMMANDS.remove();} try{var function=class_2158.method_9195(new class_2960("grimwake_reborn","hunter_journal_generated"),source.method_9211().method_3734().method_9235(),source.method_9206(4).method_9217(),commands); source.method_9211().method_3740().method_12904(function,source.method_9206(4).method_9217()); return 1;}catch(IllegalArgumentException ex){throw new IllegalStateException("Invalid generated Hunter Journal command",ex);}}
    /**
     * Requires a player source; console or command-block sources fail.
     */
    private static boolean eligible(class_2168 source){ class_3222 player=source.method_44023(); return player!=null&&HunterRain.eligible(player); }
    /**
     * Always starts at the first list page; with the menu open (ht.ui is 1) the datapack
     * rerenders, otherwise render draws immediately.
     */
    public static int open(class_2168 source){ if(!eligible(source)) return 0; setScore(source.method_44023(),"ht.page",PAGE_BASE); if(score(source.method_44023(),"ht.ui")==1) return run(source,"function hunter:menu/rerender"); return render(source); }
    /**
     * From a detail view, next and previous act as back. Otherwise the page wraps with floorMod,
     * e.g. page 0 with direction -1 and 3 pages goes to page 2.
     */
    public static int page(class_2168 source,int direction){ if(!eligible(source)) return 0; class_3222 player=source.method_44023(); if(score(player,"ht.page")>=DETAIL_BASE) return back(source); int index=Math.max(0,score(player,"ht.page")-PAGE_BASE); setScore(player,"ht.page",PAGE_BASE+Math.floorMod(index+direction,pageCount(player.method_5682()))); return run(source,"function hunter:menu/rerender"); }
    /**
     * Clamps the stored page into range and writes it back, then emits the menu inside one
     * sequence: begin, page score, decoration, title, up to six entry cards, and the footer. Card
     * slot 4 sits at px 350.5+1*423 = 773.5 and py 212+1*347 = 559; each card shows name, icon,
     * mod name, kill status and tracking label over a button carrying CHOICE_BASE plus the entry
     * index. A short last page stops at the catalog end.
     */
    public static int render(class_2168 source){ if(!eligible(source)) return 0; class_3222 player=source.method_44023(); if(score(player,"ht.page")>=DETAIL_BASE) return renderDetail(source); List<Species> catalog=catalog(player.method_5682()); int index=Math.min(pageCount(player.method_5682())-1,Math.max(0,score(player,"ht.page")-PAGE_BASE)); setScore(player,"ht.page",PAGE_BASE+index); return sequence(source,()->{ run(source,"function hunter:menu/begin"); run(source,"scoreboard players set @s ht.page "+(PAGE_BASE+index)); run(source,"function hunter:hud/decorate"); text(source,358,126,class_2561.method_43470("BESTIARY"),0.37f,190); for(int slot=0;slot<PER_PAGE;slot++){ int entry=index*PER_PAGE+slot; if(entry>=catalog.size()) break; Species species=catalog.get(entry); double px=350.5+(slot%3)*423,py=212+(slot/3)*347; text(source,px,py,speciesName(species),0.23f,180); icon(source,px,py+145,species.icon()); boolean slain=slain(player,species.id()), selected=isTracked(player,species.id()); class_5250 detail=class_2561.method_43470(modName(species.id().method_12836())+"\n"+(slain?"Slain":knownHistory(player,species.id())?"Unslain":"Unrecorded")+" · "+(selected?"Currently tracking":"View creature")); text(source,px,py+265,detail,0.21f,225); button(source,px,py+140,390,302,CHOICE_BASE+entry);} text(source,205,904,class_2561.method_43470("◀ Prev"),0.23f,100); button(source,205,911,130,58,10); text(source,445,904,class_2561.method_43470("Journal"),0.23f,100); button(source,445,911,150,58,230); text(source,870,904,class_2561.method_43470((index+1)+" / "+pageCount(player.method_5682())+" · "+catalog.size()+" registered mobs"),0.21f,270); text(source,1310,904,class_2561.method_43470("Next ▶"),0.23f,100); button(source,1310,911,130,58,11);}); }
    /**
     * Reads the #choice holder in ht.tmp. Spawn-page arrows and the track button act only in a
     * detail view with the menu open; any other value is treated as CHOICE_BASE plus a catalog
     * index, and values outside the catalog make preview return 0.
     */
    public static int choose(class_2168 source){ if(!eligible(source)) return 0; class_3222 player=source.method_44023(); class_266 objective=player.method_7327().method_1165("ht.tmp"); if(objective==null) return 0; int choice=player.method_7327().method_1180("#choice",objective).method_1126(); if(choice==SPAWN_PREVIOUS||choice==SPAWN_NEXT){int index=score(player,"ht.page")-DETAIL_BASE; List<Species> entries=catalog(player.method_5682()); if(score(player,"ht.ui")==1&&index>=0&&index<entries.size()){HunterBestiaryDetails.turn(player,entries.get(index).type(),choice==SPAWN_NEXT?1:-1); return run(source,"function hunter:menu/rerender");} return 0;} if(choice==BACK_CHOICE) return back(source); if(choice==TRACK_CHOICE) return score(player,"ht.ui")==1&&score(player,"ht.page")>=DETAIL_BASE?select(player,score(player,"ht.page")-DETAIL_BASE):0; return preview(player,choice-CHOICE_BASE); }
    /**
     * Rejects ineligible players and out-of-range indices before switching to the detail view and
     * asking the datapack to rerender.
     */
    public static int preview(class_3222 player,int index){ if(!HunterRain.eligible(player)||index<0||index>=catalog(player.method_5682()).size()) return 0; HunterBestiaryDetails.reset(player); setScore(player,"ht.page",DETAIL_BASE+index); return run(player.method_5671(),"function hunter:menu/rerender"); }
    /**
     * Works only from a valid detail view and returns to the list page holding that entry, e.g.
     * index 13 gives page 2 (PAGE_BASE + 2).
     */
    public static int back(class_2168 source){ if(!eligible(source)) return 0; class_3222 player=source.method_44023(); int index=score(player,"ht.page")-DETAIL_BASE; if(index<0||index>=catalog(player.method_5682()).size()) return 0; setScore(player,"ht.page",PAGE_BASE+index/PER_PAGE); return run(source,"function hunter:menu/rerender"); }
    /**
     * An out-of-range detail index resets to the first list page and draws that instead. Otherwise
     * it shows name, model, status, base stats and up to three spawn locations from the current
     * location page, e.g. page 2 shows locations 6 to 8. Page arrows appear only with more than
     * one location page, and an empty list shows a note in place of locations.
     */
    private static int renderDetail(class_2168 source){ class_3222 player=source.method_44023(); List<Species> entries=catalog(player.method_5682()); int index=score(player,"ht.page")-DETAIL_BASE; if(index<0||index>=entries.size()){setScore(player,"ht.page",PAGE_BASE); return render(source);} Species species=entries.get(index); var stats=HunterBestiaryDetails.stats(player.method_5682(),species.type()); var locations=HunterBestiaryDetails.locations(player.method_5682(),species.type()); int locationPage=HunterBestiaryDetails.page(player,species.type()); int locationPages=HunterBestiaryDetails.pageCount(player.method_5682(),species.type()); return sequence(source,()->{ run(source,"function hunter:menu/begin"); run(source,"scoreboard players set @s ht.page "+(DETAIL_BASE+index)); run(source,"function hunter:hud/decorate"); text(source,358,126,class_2561.method_43470("BESTIARY"),0.37f,190); text(source,562,225,speciesName(species),0.32f,340); model(source,562,480,species); text(source,562,770,class_2561.method_43470(modName(species.id().method_12836())+" · "+(slain(player,species.id())?"Slain":knownHistory(player,species.id())?"Unslain":"Unrecorded")),0.17f,285); text(source,1196.5,226,class_2561.method_43470("BASE STATS"),0.24f,210); text(source,1196.5,294,class_2561.method_43470("Health: "+HunterBestiaryDetails.number(stats.health())+" HP\nAttack: "+HunterBestiaryDetails.number(stats.damage())+" damage"),0.17f,230); text(source,1196.5,355,class_2561.method_43470("Armor: "+HunterBestiaryDetails.number(stats.armor())+"\nMovement: "+HunterBestiaryDetails.number(stats.speed())),0.17f,230); text(source,1196.5,409,class_2561.method_43470("Base values · spawn, gear & variants can differ"),0.13f,230); text(source,1196.5,452,class_2561.method_43470("SPAWN LOCATIONS"),0.23f,230); if(!locations.isEmpty()) for(int slot=0;slot<3;slot++){int location=locationPage*3+slot; if(location>=locations.size()) break; text(source,1196.5,515+slot*79,HunterBestiaryDetails.locationText(locations.get(location)),0.14f,235);} else text(source,1196.5,570,class_2561.method_43470("No biome or structure table entry.\nMay use a special spawn, summon, breeding or mod rule."),0.16f,225); text(source,1196.5,748,class_2561.method_43470("Tables only · light, height & other rules may apply"),0.12f,230); text(source,1196.5,796,class_2561.method_43470((locationPage+1)+" / "+locationPages+" · "+locations.size()+" locations"),0.15f,205); if(locationPages>1){text(source,1060,796,class_2561.method_43470("◀"),0.2f,35); button(source,1060,796,70,48,SPAWN_PREVIOUS); text(source,1333,796,class_2561.method_43470("▶"),0.2f,35); button(source,1333,796,70,48,SPAWN_NEXT);} text(source,562,716,class_2561.method_43470((isTracked(player,species.id())?"Tracking this creature":"Not tracked")+" · Active tracks "+activeTrackedIds(player).size()),0.18f,285); text(source,430,902.5,class_2561.method_43470("◀ Back to Bestiary"),0.2f,235); button(source,430,902.5,340,57,BACK_CHOICE); text(source,1110,902.5,class_2561.method_43470(isTracked(player,species.id())?"Stop tracking":"Track creature ▶"),0.2f,235); button(source,1110,902.5,340,57,TRACK_CHOICE); }); }
    /**
     * Reports the toggle in chat with the new track count, and rerenders only if the menu is open;
     * returns 1 only when the track list changed.
     */
    public static int select(class_3222 player,int index){ if(!HunterRain.eligible(player)) return 0; List<Species> catalog=catalog(player.method_5682()); if(index<0||index>=catalog.size()) return 0; var species=catalog.get(index); var result=trackToggle(player,species.id()); if(result==TrackResult.ADDED||result==TrackResult.REMOVED) player.method_7353(class_2561.method_43470(result==TrackResult.ADDED?"Tracking ":"Stopped tracking ").method_10852(speciesName(species)).method_10852(class_2561.method_43470(" · "+activeTrackedIds(player).size()+" active tracks.")),false); if(score(player,"ht.ui")==1) run(player.method_5671(),"function hunter:menu/rerender"); return result==TrackResult.ADDED||result==TrackResult.REMOVED?1:0; }
    /**
     * Outside a sequence, re-enters itself inside one so all commands run as one function. It
     * clears any quarry power and zeroes ht.q, calls catalog so the cache exists, then for a
     * species with a legacy tag like hunter:quarry/7 grants that power and sets ht.q to 7 only if
     * the grant succeeded, as stored in ht.tmp.
     */
    private static void applyQuarryPower(class_3222 player,class_2960 id){ var source=player.method_5671(); if(COMMANDS.get()==null){ sequence(source,()->applyQuarryPower(player,id)); return; } run(source,"function hunter:quarry/clear"); run(source,"scoreboard players set @s ht.q 0"); catalog(player.method_5682()); class_2960 old=id==null?null:CATALOGS.get(player.method_5682()).legacyPower.get(id); if(old!=null){int number=Integer.parseInt(old.method_12832().substring("quarry/".length())); run(source,"execute store success score @s ht.tmp run power grant @s "+old+" hunter:quarry"); run(source,"execute if score @s ht.tmp matches 1 run scoreboard players set @s ht.q "+number);} }
    /**
     * Decides between Unslain and Unrecorded: true when the player has a recorded kill or any
     * advancement maps to the species, whether or not the player has earned it.
     */
    private static boolean knownHistory(class_3222 player,class_2960 id){return State.get(player.method_5682()).slain.getOrDefault(player.method_5667(),Set.of()).contains(id) || !CATALOGS.get(player.method_5682()).historical.getOrDefault(id,List.of()).isEmpty();}
    /**
     * A kill counts if recorded in State or if the player has completed any advancement mapped to
     * the species.
     */
    public static boolean slain(class_3222 player,class_2960 id){ if(State.get(player.method_5682()).slain.getOrDefault(player.method_5667(),Set.of()).contains(id)) return true; catalog(player.method_5682()); for(class_2960 mark: CATALOGS.get(player.method_5682()).historical.getOrDefault(id,List.of())){ var advancement=player.method_5682().method_3851().method_12896(mark); if(advancement!=null&&player.method_14236().method_12882(advancement).method_740()) return true; } return false; }
    /**
     * A mob qualifies only if it is a class_1308 in the player's world, passes
     * CombatArts.eligibleVictim, carries no PROTECTED command tag, and its saved data has no true
     * Tame or Tamed flag and none of the three owner keys.
     */
    private static boolean safe(class_3222 player,class_1309 mob,boolean dead){ if(!(mob instanceof class_1308)||mob.method_37908()!=player.method_37908()||!CombatArts.eligibleVictim(player,mob,dead)||!Collections.disjoint(mob.method_5752(),PROTECTED)) return false; var nbt=mob.method_5647(new class_2487()); return !nbt.method_10577("Tame")&&!nbt.method_10577("Tamed")&&!nbt.method_10545("Owner")&&!nbt.method_10545("OwnerUUID")&&!nbt.method_10545("OwnerUuid"); }
    /**
     * Parses the number after quarry/ in the species' legacy tag and compares it to ht.q; false
     * when the species has no legacy tag.
     */
    private static boolean nativePower(class_3222 player,class_2960 id){ catalog(player.method_5682()); class_2960 old=CATALOGS.get(player.method_5682()).legacyPower.get(id); return old!=null&&score(player,"ht.q")==Integer.parseInt(old.method_12832().substring("quarry/".length())); }
    /**
     * Returns the amount unchanged for non-positive or non-finite damage, non-player or ineligible
     * attackers, and unsafe victims. Otherwise it doubles damage against tracked species unless
     * the species' own quarry power is active, so the two bonuses never stack.
     */
    public static float quarryDamage(class_1309 victim,net.minecraft.class_1282 source,float amount) { if(amount<=0F || !Float.isFinite(amount) || !(source.method_5529() instanceof class_3222 player) || !HunterRain.eligible(player) || !safe(player,victim,false)) return amount; class_2960 id=class_7923.field_41177.method_10221(victim.method_5864()); return isTracked(player,id) && !nativePower(player,id) ? amount*2F : amount; }
    /**
     * Same test tick uses per mob: alive, squared distance at most 2500 (50 squared), tracked, and
     * safe.
     */
    public static boolean radarEligibleForTests(class_3222 player,class_1308 mob){ return mob.method_5805()&&player.method_5858(mob)<=2500&&isTracked(player,class_7923.field_41177.method_10221(mob.method_5864()))&&safe(player,mob,false); }
    /**
     * Runs every fifth server tick. With no tracks or an ineligible player, a previously sent
     * radar is cleared once. Otherwise it collects live tracked mobs in a box grown by 50 and
     * within squared distance 2500, sorts them nearest first, and keeps the first 12 that pass
     * safe. The nearest gets the ht.focus tag after it is removed from up to 16 entities within
     * 64, ht.near records whether any were found, and entity ids are sent only while ht.radar is
     * above 0.
     */
    private static void tick(MinecraftServer server){ if(server.method_3780()%5!=0) return; for(class_3222 player: server.method_3760().method_14571()){ List<class_2960> ids=activeTrackedIds(player); if(ids.isEmpty()||!HunterRain.eligible(player)){if(SENT.containsKey(player.method_5667())) send(player,List.of()); continue;} HashSet<class_1299<?>> types=new HashSet<>(); for(class_2960 id: ids) types.add(class_7923.field_41177.method_10223(id)); ArrayList<class_1308> candidates=new ArrayList<>(); player.method_51469().method_47574(class_5575.method_31795(class_1308.class), player.method_5829().method_1014(50),entity->types.contains(entity.method_5864())&&player.method_5858(entity)<=2500&&entity.method_5805(),candidates); candidates.sort(java.util.Comparator.comparingDouble(player::method_5858)); ArrayList<class_1308> found=new ArrayList<>(); for(class_1308 mob: candidates){ if(!safe(player,mob,false)) continue; found.add(mob); if(found.size()==12) break; } run(player.method_5671(),"tag @e[tag=ht.focus,distance=..64,limit=16] remove ht.focus"); if(!found.isEmpty()) found.get(0).method_5780("ht.focus"); setScore(player,"ht.near",found.isEmpty()?0:1); if(score(player,"ht.radar")==30) run(player.method_5671(),"resource set @s hunter:radar_window 30"); send(player,score(player,"ht.radar")>0?found.stream().map(class_1297::method_5628).toList():List.of()); } }
    /**
     * Skips a clear when nothing was sent before, and updates SENT even when the client cannot
     * receive RADAR. The payload is the world key's identifier, the id count, then each entity id
     * as a varint.
     */
    private static void send(class_3222 player,List<Integer> ids){ if(ids.isEmpty()&&!SENT.containsKey(player.method_5667())) return; if(ids.isEmpty()) SENT.remove(player.method_5667()); else SENT.put(player.method_5667(),ids); if(!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player,RADAR)) return; var buf=net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create(); buf.method_10812(player.method_37908().method_27983().method_29177()); buf.method_10804(ids.size()); for(int id: ids) buf.method_10804(id); net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,RADAR,buf); }
    // Map menu pixel coordinates (1536x1024) onto camera-relative offsets at depth z.
    private static double x(double px,double z){return (0.5-px/1536.0)*4.2*z/2.4941*1.12;}
    /**
     * Pixel row 0 is the top, so larger py gives lower offsets; the 0.05 term lifts everything
     * slightly, e.g. py 512 yields 0.05*z/2.4941*1.12 instead of 0.
     */
    private static double y(double py,double z){return ((0.5-py/1024.0)*2.8+0.05)*z/2.4941*1.12;}
    /**
     * position returns an execute prefix that places the next summon at local (^) offsets from the
     * eyes at depth z; transform scales x and y by 1.12 while z keeps the plain scale.
     */
    private static String position(double px,double py,double z){return String.format(Locale.ROOT,"execute anchored eyes positioned ^%.5f ^%.5f ^%.5f",x(px,z),y(py,z),z);}    private static String transform(float scale){return String.format(Locale.ROOT,"{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,%.5ff]}",scale*1.12,scale*1.12,scale);}
    /**
     * Loads the bundled TTF at size 11 for width measurement; a missing resource or any load
     * failure yields null and a debug log.
     */
    private static Font loadMetricFont(){ try(var input=HunterBestiaryJournal.class.getResourceAsStream("/assets/grimwake_reborn/font/beel_serif_bold.ttf")){ return input==null?null:Font.createFont(Font.TRUETYPE_FONT,input).deriveFont(11f); } catch(Exception | LinkageError ex){ org.slf4j.LoggerFactory.getLogger("Grimwake Hunter Journal").debug("TTF metrics unavailable; retaining conservative text fit",ex); return null; } }
    /**
     * Without the metric font, each code point counts as 6 units wide.
     */
    private static double textWidth(String value){ return METRIC_FONT==null ? value.codePointCount(0,value.length())*6.0 : METRIC_FONT.getStringBounds(value,METRIC_CONTEXT).getWidth(); }
    /**
     * textLinesForTests wraps greedily by words: each paragraph starts a line, and a word that
     * would push the line past width starts another, while a single over-wide word stays on its
     * line; the result is at least 1. text styles with FONT and a fixed color, then lowers the
     * anchor by scale*(0.195+0.1375*(lines-1))*1.12, e.g. 2 lines at scale 0.2 lowers it by
     * 0.07448, and summons the text_display at depth 2.1765 with the JSON quoted as an NBT string.
     */
    public static int textLinesForTests(String value,int width){int count=0; for(String paragraph: value.split("\n",-1)){count++; String line=""; for(String word: paragraph.split("\\s+")){ String candidate=line.isEmpty()?word:line+" "+word; if(!line.isEmpty()&&textWidth(candidate)>width){count++; line=word;} else line=candidate;}}return Math.max(1,count);}    static void text(class_2168 s,double px,double py,class_2561 text,float scale,int width){class_5250 styled=text.method_27661().method_10862(net.minecraft.class_2583.field_24360.method_27704(FONT).method_36139(0x30231C)); int lines=textLinesForTests(text.getString(),width); String json=class_2561.class_2562.method_10867(styled); double textY=y(py,2.1765)-scale*(0.195+0.1375*(lines-1))*1.12; String pos=String.format(Locale.ROOT,"execute anchored eyes positioned ^%.5f ^%.5f ^2.1765",x(px,2.1765),textY); run(s,pos+" run summon minecraft:text_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],text:"+class_2519.method_10706(json)+",billboard:\"center\",background:0,line_width:"+width+",alignment:\"center\",brightness:{sky:15,block:15},transformation:"+transform(scale)+"}"); run(s,"function hunter:menu/stamp"); }
    /**
     * Summons the icon item at depth 2.2 with scale 0.138, tagged like the other menu entities so
     * stamp handles it.
     */
    private static void icon(class_2168 s,double px,double py,class_1792 item){ run(s,position(px,py,2.2)+" run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],item:{id:\""+class_7923.field_41178.method_10221(item)+"\",Count:1b},item_display:\"gui\",billboard:\"center\",brightness:{sky:15,block:15},transformation:"+transform(0.138f)+"}"); run(s,"function hunter:menu/stamp"); }
    /**
     * The preview is a panel item whose tag names the species' entity type and its fallback icon
     * item; it is drawn at depth 2.24 with an extra ht.preview tag.
     */
    static void model(class_2168 s,double px,double py,Species species){run(s,position(px,py,2.24)+" run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\",\"ht.preview\"],item:{id:\"grimwake_reborn:hunter_menu_panel\",Count:1b,tag:{poster:17,entity_type:\""+species.id()+"\",fallback:\""+class_7923.field_41178.method_10221(species.icon())+"\"}},item_display:\"gui\",billboard:\"center\",brightness:{sky:15,block:15},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],scale:[2.352f,2.352f,.35f]}}");run(s,"function hunter:menu/stamp");}
    /**
     * Converts the pixel size to world size at depth 2.0941, nearer the eyes than the text
     * (2.1765), icons (2.2) and model (2.24). The spawn point is lowered by half the height
     * because an interaction box rises from its base, centering it on the label; the choice score
     * is then set on an ht.new entity within 6.
     */
    static void button(class_2168 s,double px,double py,double width,double height,int choice) { double w=width/1536.0*4.2*2.0941/2.4941*1.12, h=height/1024.0*2.8*2.0941/2.4941*1.12; run(s,position(px,py,2.0941)+String.format(Locale.ROOT," positioned ~ ~-%.5f ~ run summon minecraft:interaction ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\",\"ht.button\"],width:%.5ff,height:%.5ff,response:1b}",h/2.0,w,h)); run(s,"scoreboard players set @e[tag=ht.new,distance=..6,limit=1] ht.choice "+choice); run(s,"function hunter:menu/stamp"); }
    /**
     * Per-server saved data holding each player's ordered track list and set of slain species ids.
     */
    public static final class State extends class_18 {
        /**
         * In tracks the first id is the selected species; slain holds registry ids of species
         * killed under the rules of the death hook.
         */
        final Map<UUID, List<class_2960>> tracks=new HashMap<>(); final Map<UUID, Set<class_2960>> slain=new HashMap<>();
        /**
         * Loads or creates the data under grimwake_hunter_journal in the method_30002 world's
         * storage, so all worlds of a server share one instance.
         */
        static State get(MinecraftServer server){return server.method_30002().method_17983().method_17924(State::read, State::new, "grimwake_hunter_journal");}
        /**
         * Keys that are not UUIDs are skipped via the IllegalArgumentException from
         * UUID.fromString. A tracks list of strings is used when present, otherwise the single
         * older selected id; ids are deduplicated in order and unparseable ones dropped. Data
         * below version 2 is marked dirty so it is written back in the current layout.
         */
        public static State read(class_2487 root){State state=new State(); var players=root.method_10562("players"); for(String key: players.method_10541()){try{UUID uuid=UUID.fromString(key); var data=players.method_10562(key); LinkedHashSet<class_2960> ids=new LinkedHashSet<>(); if(data.method_10573("tracks",9)) for(var entry: data.method_10554("tracks",8)){var id=class_2960.method_12829(entry.method_10714()); if(id!=null) ids.add(id);} else { var old=class_2960.method_12829(data.method_10558("selected")); if(old!=null) ids.add(old);} if(!ids.isEmpty()) state.tracks.put(uuid,new ArrayList<>(ids)); HashSet<class_2960> marks=new HashSet<>(); for(var entry: data.method_10554("slain",8)){var id=class_2960.method_12829(entry.method_10714()); if(id!=null) marks.add(id);} if(!marks.isEmpty()) state.slain.put(uuid,marks);}catch(IllegalArgumentException ignored){}} if(root.method_10550("version")<2) state.method_80(); return state;}
        /**
         * Writes one compound per UUID found in either map; tracks keep their order without
         * duplicates, slain ids are sorted by string for stable output, and version 2 is recorded
         * for read.
         */
        public class_2487 method_75(class_2487 root){class_2487 players=new class_2487(); HashSet<UUID> keys=new HashSet<>(tracks.keySet()); keys.addAll(slain.keySet()); for(UUID uuid: keys){class_2487 data=new class_2487(); net.minecraft.class_2499 tracked=new net.minecraft.class_2499(); tracks.getOrDefault(uuid,List.of()).stream().distinct().forEach(id->tracked.add(class_2519.method_23256(id.toString()))); data.method_10566("tracks",tracked); net.minecraft.class_2499 marks=new net.minecraft.class_2499(); slain.getOrDefault(uuid,Set.of()).stream().sorted(java.util.Comparator.comparing(class_2960::toString)).forEach(id->marks.add(class_2519.method_23256(id.toString()))); data.method_10566("slain",marks); players.method_10566(uuid.toString(),data);} root.method_10566("players",players); root.method_10569("version",2); return root;}
    }
}
