// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.loader.api;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/** The mod as loaded from the class path: its files are looked up there. */
public class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id) { this.metadata = new ModMetadata(id); }

    public ModMetadata getMetadata() { return metadata; }

    public Optional<Path> findPath(String file) {
        URL url = ModContainer.class.getClassLoader().getResource(file);
        if (url == null) return Optional.empty();
        try {
            return Optional.of(Paths.get(url.toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
