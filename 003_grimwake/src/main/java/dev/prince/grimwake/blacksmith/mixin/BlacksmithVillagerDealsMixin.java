/*
 * Lowers trade prices for a player who is an active village blacksmith, and undoes the cut when
 * that trading session changes or lapses. prepareOffersFor first undoes any earlier discount and
 * then applies new ones, recording each trade's price change in an identity map along with the
 * discount owner. A customer change, a per-tick check on the owner, and saving all depend on that
 * map. Undo subtracts the recorded changes, and saving removes them from the written specialPrice
 * so discounts are never stored.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1914;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3222;
import net.minecraft.class_3988;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1646.class)
public abstract class BlacksmithVillagerDealsMixin extends class_3988 {

    protected BlacksmithVillagerDealsMixin(class_1299<? extends class_3988> type, class_1937 world) { super(type, world); }

    /**
     * Keyed by object identity, so two equal offers each keep their own change. The values are the
     * signed change applied to method_19277, which is zero or negative.
     */
    @Unique private final Map<class_1914, Integer> grimwake$discounts = new IdentityHashMap<>();
    @Unique private class_3222 grimwake$discountOwner;

    /** Undoes any discount left from a previous customer before the offers are prepared again. */
    @Inject(method = "prepareOffersFor", at = @At("HEAD"))
    private void grimwake$clearPrevious(class_1657 customer, CallbackInfo ci) {
        this.grimwake$undoDeals();
    }

    /** Discounts the offers only for a player who is an active village blacksmith. */
    @Inject(method = "prepareOffersFor", at = @At("TAIL"))
    private void grimwake$smithDeals(class_1657 customer, CallbackInfo ci) {
        if (!(customer instanceof class_3222 player) || !VillageBlacksmith.active(player)) {
            return;
        }
        this.grimwake$discountOwner = player;
        for (class_1914 trade : this.method_8264()) {
            int payment = trade.method_19272().method_7947();
            // For example, a payment of 10 with tradeCost returning 7 gives a discount of 3. A
            // price of 0 then becomes -3, and -3 is stored as the change.
            int discount = payment - BlacksmithCraftRules.tradeCost(payment);
            if (discount <= 0) continue;
            int before = trade.method_19277();
            // The subtraction is done in long and clamped at Integer.MIN_VALUE instead of
            // wrapping. The recorded change can therefore be smaller than the discount.
            int after = (int) Math.max(Integer.MIN_VALUE, (long) before - discount);
            trade.method_19273(after);
            // Record the actual delta so undoing restores the exact previous price.
            this.grimwake$discounts.put(trade, after - before);
        }
    }

    /** A different customer loses the discount. */
    @Inject(method = "setCustomer", at = @At("HEAD"))
    private void grimwake$customerChanged(class_1657 next, CallbackInfo ci) {
        if (next != this.grimwake$discountOwner) this.grimwake$undoDeals();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void grimwake$originLost(CallbackInfo ci) {
        class_3222 owner = this.grimwake$discountOwner;
        if (owner == null) return;
        // Undoes the deal when the owner stops being an active blacksmith, is in a different
        // world, or is no longer the value method_8257 returns.
        if (!VillageBlacksmith.active(owner) || owner.method_37908() != this.method_37908()
                || this.method_8257() != owner) {
            // Read before undoing, because only an owner who is still this villager's method_8257
            // value has a session to close. That owner's screen is closed with method_7346, and
            // the villager's customer is set to null.
            boolean closeSession = this.method_8257() == owner;
            this.grimwake$undoDeals();
            if (closeSession) {
                owner.method_7346();
                this.method_8259(null);
            }
        }
    }

    /** Saved offers carry the special price without the blacksmith discount. */
    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void grimwake$noSavedDiscount(class_2487 nbt, CallbackInfo ci) {
        if (this.field_17721 == null || this.grimwake$discounts.isEmpty()) return;
        class_2487 offers = nbt.method_10562("Offers");
        class_2499 recipes = offers.method_10554("Recipes", 10);
        // Saved recipes are matched to live offers by index, bounded by both list sizes.
        // Subtracting the change turns a saved specialPrice of -3 with a change of -3 back into 0.
        for (int i = 0; i < this.field_17721.size() && i < recipes.size(); i++) {
            Integer discount = this.grimwake$discounts.get(this.field_17721.get(i));
            if (discount == null) continue;
            class_2487 tag = recipes.method_10602(i);
            tag.method_10569("specialPrice", grimwake$subtract(tag.method_10550("specialPrice"), discount));
        }
    }

    @Unique private static int grimwake$subtract(int value, int delta) {
        // Clamps at both ends, so subtracting a negative change can never wrap past
        // Integer.MAX_VALUE.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) value - delta));
    }

    @Unique private void grimwake$undoDeals() {
        this.grimwake$discounts.forEach((trade, delta) -> trade.method_19273(
                grimwake$subtract(trade.method_19277(), delta)));
        // Clearing after restoring makes a second undo a no-op, so a price is never restored
        // twice.
        this.grimwake$discounts.clear();
        this.grimwake$discountOwner = null;
    }
}
