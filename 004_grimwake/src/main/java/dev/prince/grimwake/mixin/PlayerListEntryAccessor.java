/*
 * Exposes a player list entry's texture map, keyed by profile texture type, along with its loaded
 * flag.
 */
package dev.prince.grimwake.mixin;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a player list entry's texture map and its loaded flag. */
@Mixin(class_640.class)
public interface PlayerListEntryAccessor {

    @Accessor("textures")
    Map<MinecraftProfileTexture.Type, class_2960> grimwake$textures();

    @Accessor("texturesLoaded")
    boolean grimwake$texturesLoaded();

    /**
     * A setter alongside the getter lets callers change the loaded state directly, not only read
     * it.
     */
    @Accessor("texturesLoaded")
    void grimwake$setTexturesLoaded(boolean loaded);
}
