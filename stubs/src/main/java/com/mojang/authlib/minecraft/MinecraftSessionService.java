// Stand-in for building and running the mod here: a plain replacement of authlib, not its code.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

/** The account service. No service is reached here. */
public class MinecraftSessionService {
    /** The profile with its properties filled in; with no service, it comes back as given. */
    public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        return profile;
    }
}
