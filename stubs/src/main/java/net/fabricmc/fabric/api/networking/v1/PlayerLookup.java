// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerLookup {
    private PlayerLookup() {}

    public static Collection<class_3222> all(MinecraftServer server) { return server.method_3760().method_14571(); }

    public static Collection<class_3222> world(class_3218 world) { return world.method_18456(); }

    /**
     * Gives every player in the entity's server world except the entity itself, unlike the loader
     * API, which gives only players whose clients track the entity.
     */
    public static Collection<class_3222> tracking(class_1297 entity) {
        List<class_3222> out = new ArrayList<>();
        if (entity.method_37908() instanceof class_3218 w)
            for (class_3222 p : w.method_18456()) if (p != entity) out.add(p);
        return out;
    }

    public static Collection<class_3222> around(class_3218 world, class_243 pos, double radius) {
        List<class_3222> out = new ArrayList<>();
        for (class_3222 p : world.method_18456()) if (p.method_19538().method_1025(pos) <= radius * radius) out.add(p);
        return out;
    }

    public static Collection<class_3222> around(class_3218 world, class_2382 pos, double radius) {
        return around(world, new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5), radius);
    }
}
