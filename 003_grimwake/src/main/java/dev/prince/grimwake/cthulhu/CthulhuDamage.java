package dev.prince.grimwake.cthulhu;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** The Child of Cthulhu's damage types; if a type can't be created, a plain source is used instead. */
public final class CthulhuDamage {

    private CthulhuDamage() {}

    public static final class_5321<class_8110> CONSUMED = key("consumed");
    public static final class_5321<class_8110> DRAIN = key("drain");
    public static final class_5321<class_8110> PRESSURE = key("pressure");
    public static final class_5321<class_8110> DROWN = key("drown");
    public static final class_5321<class_8110> PIRANHA = key("piranha");
    public static final class_5321<class_8110> PARCHED = key("parched");

    /**
     * Every key sits in the cthulhu namespace, so key("drain") names cthulhu:drain. Renaming a
     * path changes which damage type entry it must match.
     */
    private static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960("cthulhu", path));
    }

    /** The damage source, or a generic one (or one from the attacker) when the type is missing. */
    public static class_1282 of(class_3218 world, class_5321<class_8110> type, class_1297 attacker) {
        // The lookup throws when the world has no such type. The catch then falls back, so callers
        // always get a source.
        try {
            return world.method_48963().method_48796(type, attacker);
        } catch (RuntimeException missing) {
            // With no attacker the source is generic. With one, the attacker fills both roles in
            // the source.
            return attacker == null ? world.method_48963().method_48831()
                    : world.method_48963().method_48815(attacker, attacker);
        }
    }
}
