// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.tag.convention.v1;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class ConventionalEntityTypeTags {
    private ConventionalEntityTypeTags() {}
    public static final class_6862<class_1299<?>> BOSSES = class_6862.method_40092(class_7924.field_41266, new class_2960("c", "bosses"));
}
