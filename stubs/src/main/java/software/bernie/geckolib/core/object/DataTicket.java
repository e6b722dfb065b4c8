// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.object;

/** A typed key for a value handed to the animation step. */
public class DataTicket<D> {
    private final String id;

    public DataTicket(String id) {
        this.id = id;
    }
}
