// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.class_2400;

public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    public static class_2400 simple() { return new class_2400(false); }

    public static class_2400 simple(boolean alwaysSpawn) { return new class_2400(alwaysSpawn); }
}
