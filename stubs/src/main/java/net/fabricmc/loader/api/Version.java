// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
