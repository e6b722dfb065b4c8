// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.animation;

/** A baked animation clip: its name, its length in ticks and how it loops. */
public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType {
        PLAY_ONCE,
        LOOP
    }
}
