// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.loader.api;

public class ModMetadata {
    private final String id;

    public ModMetadata(String id) { this.id = id; }

    public String getId() { return id; }

    public String getName() { return id; }

    public Version getVersion() { return () -> "1.0.0"; }
}
