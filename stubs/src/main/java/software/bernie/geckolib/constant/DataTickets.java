// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.core.object.DataTicket;

public final class DataTickets {
    /** The animation tick of the step. */
    public static final DataTicket<Double> TICK = new DataTicket<>("tick");

    private DataTickets() {
    }
}
