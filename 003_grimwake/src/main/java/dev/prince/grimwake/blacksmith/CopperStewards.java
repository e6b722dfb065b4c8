/*
 * Registers the /grimwake_copper command and carries out its home and link actions. Each
 * subcommand calls a helper that returns a message, and reply() shows it to the caller. active()
 * allows players who either pass the hoarder check or are active for VillageBlacksmith. home()
 * fixes the workshop position and dimension in BlacksmithState, and link() records the block the
 * player is looking at under a storage category; both call method_80 after the change.
 */
package dev.prince.grimwake.blacksmith;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.prince.grimwake.Capacity;
import dev.prince.grimwake.CharacterStore;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class CopperStewards {
    private CopperStewards() {}

    /**
     * Null player or missing server returns false before the store lookup; the rest needs the
     * "hoarder:hoarder" origin, confirmed and not paused, the origin not disabled, method_5805
     * true and method_7325 false.
     */
    public static boolean hoarder(class_3222 player) {
        if (player == null || player.method_5682() == null) return false;
        CharacterStore.Character record = CharacterStore.get(player.method_5682()).player(player.method_5667());
        return "hoarder:hoarder".equals(record.origin) && record.confirmed && !record.paused
                && !Capacity.originDisabled(player) && player.method_5805() && !player.method_7325();
    }

    public static boolean active(class_3222 player) {
        return player != null && (hoarder(player) || VillageBlacksmith.active(player));
    }

    /**
     * Always returns 1 as the command result, so a refusal message still counts as a completed
     * command.
     */
    private static int reply(class_3222 player, String message) {
        player.method_7353(class_2561.method_43470(message), false);
        return 1;
    }

    public static void init() {
        // Subcommands: craft calls build with true, home and link use the helpers below, send-all
        // asks the hunter stash with -1, null and true, and station assigns a sorting station.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_copper")
                        .then(class_2170.method_9247("craft").executes(context -> reply(
                                ((class_2168) context.getSource()).method_9207(),
                                VillageBlacksmith.build(((class_2168) context.getSource()).method_9207(), true))))
                        .then(class_2170.method_9247("home").executes(context -> reply(
                                ((class_2168) context.getSource()).method_9207(),
                                home(((class_2168) context.getSource()).method_9207()))))
                        .then(class_2170.method_9247("link").then(class_2170.method_9244("category", StringArgumentType.word())
                                .suggests((context, suggestions) -> class_2172.method_9265(BlacksmithForge.CATEGORIES, suggestions))
                                .executes(context -> reply(((class_2168) context.getSource()).method_9207(),
                                        link(((class_2168) context.getSource()).method_9207(),
                                                StringArgumentType.getString(context, "category"))))))
                        .then(class_2170.method_9247("send-all").executes(context -> reply(
                                ((class_2168) context.getSource()).method_9207(),
                                BlacksmithHunterStash.request(((class_2168) context.getSource()).method_9207(), -1, null, true))))
                        .then(class_2170.method_9247("station").executes(context -> reply(
                                ((class_2168) context.getSource()).method_9207(),
                                BlacksmithSortingNetwork.assignStation(((class_2168) context.getSource()).method_9207()))))));
    }

    /**
     * Also refused when BlacksmithForge.allowed rejects the player's current position.
     */
    public static String home(class_3222 player) {
        if (!active(player) || !BlacksmithForge.allowed(player, player.method_24515()))
            return "Your copper workshop is inactive or protected.";
        BlacksmithState data = BlacksmithState.get(player);
        BlacksmithState.State state = data.player(player.method_5667());
        class_2338 position = player.method_24515();
        // The dimension is compared as its identifier string, the same form stored in
        // state.dimension.
        String dimension = player.method_37908().method_27983().method_29177().toString();
        // Running home again at the same position and dimension passes and rewrites the same
        // values; any other spot is refused while forge is set.
        if (state.forge != null && (!state.forge.equals(position) || !state.dimension.equals(dimension)))
            return "Your workshop already exists. Clear its links before moving it.";
        state.forge = position.method_10062();
        state.dimension = dimension;
        data.method_80();
        return "Copper workshop established. Link storage before sending items.";
    }

    public static String link(class_3222 player, String category) {
        if (!active(player) || !BlacksmithForge.CATEGORIES.contains(category))
            return "Choose a valid storage category.";
        // Ray cast reaches 6.0 blocks; only a block hit passes the next check, so looking at air
        // or an entity gets the hint message.
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        if (hit.method_17783() != class_239.class_240.field_1332)
            return "Look at a storage chest or barrel within six blocks.";
        class_2338 position = ((class_3965) hit).method_17777();
        BlacksmithState data = BlacksmithState.get(player);
        BlacksmithState.State state = data.player(player.method_5667());
        // A null destination covers every refusal BlacksmithForge.destination makes for this
        // position.
        if (BlacksmithForge.destination(player, position) == null)
            return "Establish your workshop and choose loaded, unlocked, permitted storage within its range.";
        // The containsKey test lets an already linked position change category even at the cap:
        // with 512 links, relinking an existing chest succeeds while a new chest is refused.
        if (!state.links.containsKey(position) && state.links.size() >= BlacksmithState.MAX_LINKS)
            return "The workshop has reached its storage-link limit.";
        state.links.put(position.method_10062(), category);
        data.method_80();
        return "Storage linked: " + category + ". Its contents were not changed.";
    }
}
