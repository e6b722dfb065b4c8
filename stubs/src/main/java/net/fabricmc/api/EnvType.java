// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
