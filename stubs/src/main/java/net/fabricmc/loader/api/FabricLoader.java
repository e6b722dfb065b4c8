// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import net.fabricmc.api.EnvType;

/**
 * The loader as the mod sees it: only this mod is loaded, the game runs from intermediary names,
 * and the config folder lies under the run folder.
 */
public final class FabricLoader {
    public static final String MOD_ID = "grimwake_reborn";
    private static final FabricLoader INSTANCE = new FabricLoader();
    private EnvType env = EnvType.SERVER;
    private Path gameDir = Paths.get("").toAbsolutePath();
    private final ModContainer mod = new ModContainer(MOD_ID);

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return MOD_ID.equals(id); }

    public Optional<ModContainer> getModContainer(String id) { return MOD_ID.equals(id) ? Optional.of(mod) : Optional.empty(); }

    public EnvType getEnvironmentType() { return env; }

    public void setEnvironmentType(EnvType env) { this.env = env; }

    public Path getGameDir() { return gameDir; }

    public void setGameDir(Path dir) { this.gameDir = dir; }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir;
    }

    public boolean isDevelopmentEnvironment() { return false; }

    public MappingResolver getMappingResolver() { return MappingResolver.IDENTITY; }
}
