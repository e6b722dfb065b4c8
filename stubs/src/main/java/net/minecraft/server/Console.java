// Stand-in for building and running the mod here: the host's part of the game, a console in place of its dedicated server. // hand
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1928;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Starts the mod the way the loader and the game's dedicated server do: reads fabric.mod.json,
 * creates and calls the entrypoints, checks the mixin configs, starts a server, lets one player
 * join and runs what is typed: {@code /command}, {@code tick N}, {@code stop}, and with a client
 * {@code key <translation key>}, which presses that key once for the next client tick.
 * <p>
 * Usage: {@code Console [--client] [playerName] [operatorLevel]}; the run folder is the system
 * property console.dir, or the working folder.
 */
public final class Console {
    public final MinecraftServer server;
    public final boolean client;
    public class_3222 player;
    public class_310 minecraft;
    /** Every line the console printed, in order. */
    public final List<String> lines = new ArrayList<>();
    private final Consumer<String> out;
    private boolean stopped;

    public Console(boolean client, Path runDirectory, Consumer<String> out) {
        this.client = client;
        this.out = out;
        FabricLoader.getInstance().setGameDir(runDirectory);
        FabricLoader.getInstance().setEnvironmentType(client ? EnvType.CLIENT : EnvType.SERVER);
        Wire.clear();
        Wire.acceptAll = !client;
        Wire.listener = s -> print("[packet " + s.channel() + " -> " + s.player().method_5820() + ", " + s.bytes().length + " bytes]");
        this.server = new MinecraftServer(runDirectory);
        server.consoleOutput = line -> print("[server] " + line);
        server.chatOutput = (p, line) -> print("[chat] " + line);
        server.actionBarOutput = (p, line) -> print("[action bar] " + line);
    }

    private void print(String line) {
        lines.add(line);
        out.accept(line);
    }

    /** Creates and initializes the entrypoints, checks the mixins and starts the server. */
    public Console start() throws IOException {
        JsonObject mod = json("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : names(entrypoints, "main")) {
            ((ModInitializer) create(name)).onInitialize();
        }
        if (client) {
            minecraft = new class_310();
            for (String name : names(entrypoints, "client")) {
                ((ClientModInitializer) create(name)).onInitializeClient();
            }
            // The client's first resource load hands its resource manager to every client reload listener.
            for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14188).listeners) {
                // Each client listener is called once, synchronously, in registration order; the
                // game's resource reload instead prepares listeners off the render thread and
                // orders them by their declared dependencies.
                if (listener instanceof SimpleSynchronousResourceReloadListener reload) reload.method_14491(minecraft.method_1478());
            }
        }
        print("[loader] initialized " + names(entrypoints, "main").size() + " main"
            + (client ? " and " + names(entrypoints, "client").size() + " client" : "") + " entrypoints");
        for (JsonElement config : mod.getAsJsonArray("mixins")) checkMixins(config.getAsString());
        loadServerData();
        gameCommands(server.method_3734().method_9235());
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157(),
            class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        if (client) ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        print("[server] started");
        return this;
    }

    /** Lets a player with the given name and operator level join. */
    public class_3222 join(String name, int operatorLevel) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player = new class_3222(server, server.method_30002(), profile);
        server.method_3760().setOperator(player.method_5667(), operatorLevel);
        if (client) {
            minecraft.serverPlayer = player;
            class_638 world = new class_638();
            world.field_9236 = true;
            minecraft.field_1687 = world;
            minecraft.field_1724 = new class_746(world, profile);
            // The join gives the client's player the entity id of the server's player.
            minecraft.field_1724.method_5838(player.method_5628());
            world.method_8649(minecraft.field_1724);
        }
        server.method_3760().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, (c, b) -> Wire.toClient(player, c, b), server);
        if (client) ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(minecraft.method_1562(), (c, b) -> Wire.toServer(player, c, b), minecraft);
        print("[server] " + name + " joined" + (operatorLevel > 0 ? " (operator level " + operatorLevel + ")" : ""));
        return player;
    }

    /** Runs one typed line; returns false once the console has stopped. */
    public boolean run(String line) {
        line = line.trim();
        if (line.isEmpty()) return !stopped;
        if (line.startsWith("/")) {
            if (player == null) print("[server] no player has joined");
            else server.method_3734().method_44252(player.method_5671(), line);
        } else if (line.equals("stop")) {
            stop();
        } else if (line.startsWith("tick")) {
            String[] parts = line.split("\\s+");
            int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            for (int i = 0; i < n; i++) tick();
            print("[server] ran " + n + " tick" + (n == 1 ? "" : "s"));
        } else if (line.startsWith("key ") && client) {
            String key = line.substring(4).trim();
            class_304 binding = java.util.Arrays.stream(minecraft.field_1690.field_1839)
                .filter(k -> k.method_1431().equals(key)).findFirst().orElse(null);
            if (binding == null) print("[client] no key " + key);
            else { binding.press(); print("[client] pressed " + key); }
        } else {
            print("[server] unknown input: commands start with /, or type tick N, key K (with --client) or stop");
        }
        return !stopped;
    }

    /** One server tick (and one client tick in single player), with the loader's tick events. */
    public void tick() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        // Every world's start event fires before the server tick and every end event fires after
        // it; in the game, each world's start and end events bracket only that world's own tick,
        // inside the server tick.
        for (class_3218 world : server.method_3738()) ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(world);
        server.tick();
        for (class_3218 world : server.method_3738()) ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        // The client tick follows each server tick on the same thread, one for one; in single
        // player the game runs its integrated server on a thread of its own, so the two ticks are
        // not kept in step.
        if (client) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
            if (minecraft.field_1687 != null) ClientTickEvents.START_WORLD_TICK.invoker().onStartTick(minecraft.field_1687);
            if (minecraft.field_1687 != null) minecraft.field_1687.tick();
            if (minecraft.field_1687 != null) ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(minecraft.field_1687);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
    }

    public void stop() {
        if (stopped) return;
        // The player leaves before SERVER_STOPPING fires; in the game the stopping event comes
        // first and players are disconnected later, during the server's shutdown, so they are
        // still online when it fires.
        if (player != null) {
            if (client) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.method_1562(), minecraft);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
            server.method_3760().method_14611(player);
        }
        if (client) ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.method_3723(false, true, true);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        stopped = true;
        print("[server] stopped");
    }

    /**
     * The game's own commands that the mod's jobs reach: /reload (level 2) reads the data packs again
     * (recipes, tags, server-data reload listeners) between the data-pack reload events; /gamerule (level 2)
     * tells a boolean rule's value, or sets it in every world.
     */
    private void gameCommands(CommandDispatcher<class_2168> dispatcher) {
        // The data load runs at once, inside the command, and the command registration callback
        // does not fire again; in the game, /reload applies the new data packs asynchronously and
        // rebuilds the command tree, so mods register their commands anew.
        dispatcher.register(class_2170.method_9247("reload").requires(s -> s.method_9259(2)).executes(c -> {
            c.getSource().method_9226(() -> class_2561.method_43470("Reloading!"), true);
            ServerLifecycleEvents.START_DATA_PACK_RELOAD.invoker().startDataPackReload(server, server.method_34864());
            boolean loaded = true;
            try {
                loadServerData();
            } catch (IOException e) {
                loaded = false;
                c.getSource().method_9213(class_2561.method_43470("Reload failed; keeping old data"));
            }
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, server.method_34864(), loaded);
            return loaded ? 1 : 0;
        }));
        LiteralArgumentBuilder<class_2168> gamerule = class_2170.method_9247("gamerule").requires(s -> s.method_9259(2));
        class_1928.NAMES.forEach((name, rule) -> gamerule.then(class_2170.method_9247(name)
            .executes(c -> {
                boolean value = server.method_30002().method_8450().method_8355(rule);
                c.getSource().method_9226(() -> class_2561.method_43470("Gamerule " + name + " is currently set to: " + value), false);
                return value ? 1 : 0;
            })
            .then(class_2170.method_9244("value", BoolArgumentType.bool()).executes(c -> {
                boolean value = BoolArgumentType.getBool(c, "value");
                for (class_3218 world : server.method_3738()) world.method_8450().set(rule, value);
                c.getSource().method_9226(() -> class_2561.method_43470("Gamerule " + name + " is now set to: " + value), true);
                return value ? 1 : 0;
            }))));
        dispatcher.register(gamerule);
    }

    /** The game's data load: the server reads its data packs anew (recipes, tags) and every server-data reload listener reads them. */
    private void loadServerData() throws IOException {
        server.loadDataPacks();
        for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14190).listeners) {
            if (listener instanceof SimpleSynchronousResourceReloadListener reload) reload.method_14491(server.method_34864());
        }
    }

    private void checkMixins(String config) throws IOException {
        JsonObject json = json(config);
        String pkg = json.get("package").getAsString();
        IMixinConfigPlugin plugin = null;
        if (json.has("plugin")) {
            plugin = (IMixinConfigPlugin) create(json.get("plugin").getAsString());
            plugin.onLoad(pkg);
        }
        int total = 0;
        List<String> missing = new ArrayList<>();
        for (String side : List.of("mixins", "client", "server")) {
            if (!json.has(side) || (side.equals("client") && !client)) continue;
            for (String name : names(json, side)) {
                total++;
                String mixin = pkg + "." + name;
                ClassNode node = MixinAgent.node(Console.class.getClassLoader(), mixin.replace('.', '/'));
                if (node == null) { missing.add(mixin); continue; }
                if (plugin != null) {
                    for (String target : MixinAgent.targets(node)) {
                        String dotted = target.replace('/', '.');
                        if (!plugin.shouldApplyMixin(dotted, mixin)) print("[mixin] " + config + ": plugin declines " + name + " for " + dotted);
                    }
                }
            }
        }
        print("[mixin] " + config + ": " + total + " mixins, " + missing.size() + " missing" + (missing.isEmpty() ? "" : " " + missing));
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + className, e);
        }
    }

    private static List<String> names(JsonObject object, String key) {
        List<String> out = new ArrayList<>();
        JsonArray array = object.getAsJsonArray(key);
        if (array != null) for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    private static JsonObject json(String resource) throws IOException {
        JsonObject json = MixinAgent.json(Console.class.getClassLoader(), resource);
        if (json == null) throw new IOException("Missing " + resource + " on the class path");
        return json;
    }

    public static void main(String[] args) throws IOException {
        boolean client = false;
        List<String> rest = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--client")) client = true;
            else rest.add(a);
        }
        String name = rest.size() > 0 ? rest.get(0) : "Player";
        int level = rest.size() > 1 ? Integer.parseInt(rest.get(1)) : 4;
        PrintStream stdout = System.out;
        Path dir = Path.of(System.getProperty("console.dir", "")).toAbsolutePath();
        java.nio.file.Files.createDirectories(dir);
        Console console = new Console(client, dir, stdout::println).start();
        console.join(name, level);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) break;
        }
        console.stop();
    }
}
