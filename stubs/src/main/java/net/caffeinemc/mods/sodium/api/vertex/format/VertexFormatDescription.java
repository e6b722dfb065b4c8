// Stand-in for building and running the mod here: a plain replacement of Sodium, not its code.
package net.caffeinemc.mods.sodium.api.vertex.format;

import net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute;

/** The layout of one packed vertex. */
public interface VertexFormatDescription {
    /** Bytes per vertex. */
    int stride();

    boolean containsElement(CommonVertexAttribute element);

    /** Byte offset of the element within a vertex. */
    int getElementOffset(CommonVertexAttribute element);
}
