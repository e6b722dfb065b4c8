// Stand-in for building and running the mod here: a plain replacement of Lootr, not its code.
package net.zestyblaze.lootr.config;

/** Lootr's settings. */
public class ConfigManager {
    /** The refresh settings. */
    public static class Refresh {
        /** Ticks until a chest refreshes. */
        public int refresh_value;
    }
}
