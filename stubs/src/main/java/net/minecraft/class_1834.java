// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * The game's tool tiers, each with the item that repairs its tools (made on first asking, as the
 * items are registered after the tiers). Wood and stone are repaired by item tags, which this
 * stand-in does not hold, so they name no ingredient.
 */
public enum class_1834 implements class_1832 {
    field_22033(() -> class_1802.field_22020), field_8922(null), field_8923(() -> class_1802.field_8620),
    field_8927(null), field_8929(() -> class_1802.field_8695), field_8930(() -> class_1802.field_8477);
    private final java.util.function.Supplier<class_1792> repairItem;
    private class_1856 repair;
    class_1834(java.util.function.Supplier<class_1792> repairItem) { this.repairItem = repairItem; }
    @Override public class_1856 method_8023() {
        if (repair == null && repairItem != null) repair = class_1856.method_8091(new class_1935[] {repairItem.get()});
        return repair;
    }
}
