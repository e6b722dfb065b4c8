// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.model;

import net.minecraft.class_1087;
import net.minecraft.class_1092;
import net.minecraft.class_2960;

public final class BakedModelManagerHelper {
    private BakedModelManagerHelper() {}

    public static class_1087 getModel(class_1092 manager, class_2960 id) { return null; }
}
