// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.*;

/**
 * The dedicated server: its worlds (overworld, nether, end), players, commands, scoreboard and tick count,
 * saving under world/ in its run directory. Text for the console and the players goes through the output hooks.
 */
public class MinecraftServer extends class_1255<Runnable> implements class_2165 {
    private final Path runDirectory;
    private final Map<class_5321, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_2995 scoreboard = new class_2995();
    private final class_4565 dataCommandStorage = new class_4565();
    private final class_2991 functionManager = new class_2991();
    private final class_1863 recipeManager = new class_1863();
    private final class_3312 userCache = new class_3312();
    private final class_2989 advancementLoader = new class_2989();
    private final class_60 lootManager = new class_60();
    private int ticks;

    /** Lines for the server console: command feedback and errors of sources without a player. */
    public Consumer<String> consoleOutput = System.out::println;
    /** A player's chat lines. */
    public BiConsumer<class_3222, String> chatOutput = (player, text) -> System.out.println("[" + player.method_5820() + "] " + text);
    /** A player's action-bar lines (the line above the hotbar). */
    public BiConsumer<class_3222, String> actionBarOutput = (player, text) -> System.out.println("[" + player.method_5820() + " action bar] " + text);

    /** A server running in the directory; worlds save under its world/ folder. */
    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        Path world = method_27050(class_5218.field_24188);
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, world.resolve("data").toFile()));
        worlds.put(class_1937.field_25180, new class_3218(this, class_1937.field_25180, world.resolve("DIM-1/data").toFile()));
        worlds.put(class_1937.field_25181, new class_3218(this, class_1937.field_25181, world.resolve("DIM1/data").toFile()));
    }

    /** A server running in the process's working directory. */
    public MinecraftServer() { this(Path.of("").toAbsolutePath()); }

    /** One tick: the count goes up and every world ticks; the loader API's tick events are the caller's to fire. */
    public void tick() {
        ticks++;
        for (class_3218 world : worlds.values()) world.tick();
    }

    public void method_43496(class_2561 a0) { consoleOutput.accept(a0.getString()); }
    public boolean method_18854() { return true; }
    public void execute(Runnable a0) { a0.run(); }

    /** Writes the dirty saved states of every world. */
    public boolean method_3723(boolean a0, boolean a1, boolean a2) {
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
        return true;
    }

    public net.minecraft.class_2170 method_3734() { return commandManager; }
    public Iterable<class_3218> method_3738() { return worlds.values(); }

    public net.minecraft.class_2168 method_3739() {
        class_3218 overworld = method_30002();
        return new class_2168(this, new class_243(0, 64, 0), new class_241(0, 0), overworld, 4, "Server",
                class_2561.method_43470("Server"), this, null);
    }

    public net.minecraft.class_2991 method_3740() { return functionManager; }
    public java.io.File method_3758(String a0) { return runDirectory.resolve(a0).toFile(); }
    public net.minecraft.class_3324 method_3760() { return playerManager; }
    public net.minecraft.class_1863 method_3772() { return recipeManager; }
    public int method_3780() { return ticks; }
    public net.minecraft.class_3312 method_3793() { return userCache; }
    public boolean method_3816() { return true; }
    public net.minecraft.class_2995 method_3845() { return scoreboard; }
    public net.minecraft.class_3218 method_3847(net.minecraft.class_5321 a0) { return worlds.get(a0); }
    public net.minecraft.class_2989 method_3851() { return advancementLoader; }
    public boolean method_3852() { return true; }
    public net.minecraft.class_60 method_3857() { return lootManager; }
    public boolean method_19466(com.mojang.authlib.GameProfile a0) { return false; }
    public net.minecraft.class_4565 method_22827() { return dataCommandStorage; }

    /** The world folder itself for ROOT, else its playerdata or datapacks folder. */
    public java.nio.file.Path method_27050(net.minecraft.class_5218 a0) {
        Path world = runDirectory.resolve("world");
        if (a0 == class_5218.field_24188) return world;
        if (a0 == class_5218.field_24182) return world.resolve("playerdata");
        if (a0 == class_5218.field_24186) return world.resolve("datapacks");
        return world;
    }

    public net.minecraft.class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    /** The data-driven registries, the one set every world shares. */
    public net.minecraft.class_5455.class_6890 method_30611() { return net.minecraft.class_5455.STAND_IN; }
    /** The folders of the data packs the server reads (DataPacks.roots), listed again by each data load. */
    private java.util.List<Path> dataPacks = java.util.List.of();

    /** Lists the data packs anew and reads their recipes and tags, as the game's data load does at start and on /reload. */
    public void loadDataPacks() throws java.io.IOException {
        dataPacks = DataPacks.roots(method_27050(class_5218.field_24186));
        recipeManager.load(dataPacks);
        net.minecraft.TagFiles.load(dataPacks);
    }

    /** The server's data: each data pack's data/&lt;namespace&gt;/&lt;path&gt; by id, a later pack's file replacing an earlier one's. */
    public net.minecraft.class_3300 method_34864() { return resources; }
    private final net.minecraft.class_3300 resources = new net.minecraft.class_3300() {
        /** The files under &lt;start&gt;/ of every namespace, by id &lt;namespace&gt;:&lt;start&gt;/..., that the filter takes. */
        @Override
        public Map<class_2960, class_3298> method_14488(String start, java.util.function.Predicate<class_2960> filter) {
            Map<class_2960, class_3298> found = new java.util.TreeMap<>();
            try {
                for (Path data : dataPacks) try (var namespaces = java.nio.file.Files.list(data)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(start);
                        if (!java.nio.file.Files.isDirectory(dir)) continue;
                        try (var files = java.nio.file.Files.walk(dir)) {
                            for (Path file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                                class_2960 id = class_2960.method_12829(ns.getFileName().toString().replace("/", "") + ":" + start + "/"
                                    + dir.relativize(file).toString().replace('\\', '/'));
                                if (id != null && filter.test(id)) found.put(id, resource(file));
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return found;
        }

        /** The file of the id in the last data pack that has it. */
        @Override
        public java.util.Optional<class_3298> method_14486(class_2960 id) {
            java.util.Optional<class_3298> found = java.util.Optional.empty();
            for (Path data : dataPacks) {
                Path file = data.resolve(id.method_12836()).resolve(id.method_12832());
                if (java.nio.file.Files.isRegularFile(file)) found = java.util.Optional.of(resource(file));
            }
            return found;
        }

        private class_3298 resource(Path file) {
            return new class_3298() {
                @Override public java.io.InputStream method_14482() {
                    try { return java.nio.file.Files.newInputStream(file); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
                }
                @Override public java.io.BufferedReader method_43039() {
                    return new java.io.BufferedReader(new java.io.InputStreamReader(method_14482(), java.nio.charset.StandardCharsets.UTF_8));
                }
            };
        }
    };
    public com.mojang.authlib.GameProfile method_43824() { return null; }
}
