// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
