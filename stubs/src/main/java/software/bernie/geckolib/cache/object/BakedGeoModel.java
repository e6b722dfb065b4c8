// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.cache.object;

/** A model's baked geometry. */
public final class BakedGeoModel {
}
