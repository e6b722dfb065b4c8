// Stand-in for building and running the mod here: a plain replacement of Sodium, not its code.
package net.caffeinemc.mods.sodium.api.vertex.attributes;

/** The vertex elements a format may hold. */
public enum CommonVertexAttribute {
    POSITION,
    COLOR,
    TEXTURE,
    OVERLAY,
    LIGHT,
    NORMAL
}
