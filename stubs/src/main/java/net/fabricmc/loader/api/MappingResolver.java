// Stand-in for building and running the mod here: a plain replacement of the loader, not its code.
package net.fabricmc.loader.api;

/** The game runs from intermediary names here, so every name maps to itself. */
public interface MappingResolver {
    MappingResolver IDENTITY = new MappingResolver() {};

    default String mapClassName(String namespace, String className) { return className; }
    default String mapMethodName(String namespace, String owner, String name, String descriptor) { return name; }
    default String mapFieldName(String namespace, String owner, String name, String descriptor) { return name; }
}
