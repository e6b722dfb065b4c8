package dev.prince.grimwake.hunterfix.client;

import dev.prince.grimwake.hunterfix.HunterWebWounds;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

/**
 * Client side of HunterWebWounds: registers the factory for its particle, a rising strand of web.
 */
public final class WebWoundsClient implements ClientModInitializer {
    /** Count of particles made, for tests. */
    public static int madeForTests;

    @Override
    public void onInitializeClient() {
        // Without the particle type, no factory is registered, and the particle never reaches the
        // client.
        if (HunterWebWounds.PARTICLE == null) return;
        ParticleFactoryRegistry.getInstance().register((class_2396) HunterWebWounds.PARTICLE, Factory::new);
    }

    /** Makes a Wisp for each particle of the type. */
    static final class Factory implements class_707<class_2400> {
        final class_4002 sprites;
        Factory(class_4002 sprites) { this.sprites = sprites; }

        @Override
        public class_703 method_3090(class_2400 type, class_638 world,
                double x, double y, double z, double vx, double vy, double vz) {
            // vy is dropped, because the Wisp sets its own vertical drift.
            return new Wisp(world, x, y, z, vx, vz, sprites);
        }
    }

    /**
     * One strand of web: drifts up slowly, spins as it goes, fades in quickly and fades out over
     * the rest of its life.
     */
    static final class Wisp extends class_4003 {
        final float spin;

        Wisp(class_638 world, double x, double y, double z, double vx, double vz, class_4002 sprites) {
            super(world, x, y, z, 0, 0, 0);
            this.method_18140(sprites);
            madeForTests++;
            // The Wisp keeps 40% of the spawn velocity, plus a jitter of up to ±0.006 on each
            // axis.
            this.field_3852 = vx * 0.4 + (this.field_3840.method_43058() - 0.5) * 0.012;
            this.field_3850 = vz * 0.4 + (this.field_3840.method_43058() - 0.5) * 0.012;
            this.field_3869 = 0.004 + this.field_3840.method_43058() * 0.006;
            this.field_3844 = -0.012f;
            this.field_28786 = 0.94f;
            // field_3847 runs 30 to 47 and divides the life fraction in method_3070.
            this.field_3847 = 30 + this.field_3840.method_43048(18);
            this.field_17867 = 0.12f + this.field_3840.method_43057() * 0.08f;
            float shade = 0.7f + this.field_3840.method_43057() * 0.1f; // a pale grey-blue, never pure white
            this.method_3084(shade, shade + 0.01f, shade + 0.04f);
            // It starts fully transparent, and method_3070 fades it in.
            this.field_3841 = 0.0f;
            this.field_3839 = this.field_3857 = this.field_3840.method_43057() * (float) (Math.PI * 2);
            this.spin = (this.field_3840.method_43057() - 0.5f) * 0.08f;
            this.field_3862 = false;
        }

        @Override
        public void method_3070() {
            super.method_3070();
            // Fade in over the first fifth of its life, then out over the rest.
            float life = (float) this.field_3866 / Math.max(1, this.field_3847);
            // Alpha peaks at 0.7 one fifth through life. At 0.6 of life it is 0.35, and at the end
            // it is 0.
            this.field_3841 = life < 0.2f ? (life / 0.2f) * 0.7f
                    : 0.7f * Math.max(0.0f, 1.0f - (life - 0.2f) / 0.8f);
            // The previous angle is copied before it advances, by at most ±0.04 a tick.
            this.field_3857 = this.field_3839;
            this.field_3839 += this.spin;
        }

        @Override
        public class_3999 method_18122() {
            return class_3999.field_17829;
        }
    }
}
