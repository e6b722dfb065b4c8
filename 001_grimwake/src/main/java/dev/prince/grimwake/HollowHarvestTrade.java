/*
 * Lets a player whose character origin is the Hollow Harvest take 20% of another nearby player's
 * health in exchange for a tarot card, adding that amount to a maximum-health bonus capped at
 * BONUS_CAP. complete checks the bargain, grants the card, lowers the recipient's health and
 * records the bonus in the per-server State. refresh then mirrors the stored bonus onto one health
 * attribute modifier keyed by HEALTH. Server tick, join and disconnect hooks call refresh, and
 * death clears the owner's record. State saves each owner's bonus and the set of recipients who
 * have already paid during the owner's current life.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestTrade {
    /**
     * Upper bound on each owner's total bonus, in health points; 20 is the ten hearts named in the
     * messages.
     */
    public static final double BONUS_CAP = 20;
    /**
     * Fixed id for the modifier, so refresh and removeAttribute find and replace the same one.
     */
    public static final UUID HEALTH = UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0020");
    private static boolean initialized;

    private HollowHarvestTrade() {}

    public static void initialize() {
        // Keeps a second call from registering every event hook twice.
        if (initialized) return;
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs for every online player each tick; refresh returns early when the modifier
            // already matches, so this stays cheap.
            for (class_3222 owner : server.method_3760().method_14571()) refresh(owner);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.field_14140));
        // The bonus stays on through logout while it still applies, so the saved health keeps it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> refresh(handler.field_14140));
        // Death ends the owner's current life: dropping the whole record resets both the bonus and
        // the list of recipients who already paid.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof class_3222 owner)) return;
            State state = State.get(owner.method_5682());
            if (state.owners.remove(owner.method_5667()) != null) state.method_80();
            removeAttribute(owner);
        });
    }

    /**
     * Returns a message for the player; only the last return means the bargain went through, and
     * every earlier return leaves health and state untouched.
     */
    public static String complete(class_3222 owner, class_3222 recipient, int cardId) {
        if (owner == null || recipient == null || owner == recipient
                || owner.method_5667().equals(recipient.method_5667())) return "A health bargain needs another living player.";
        MinecraftServer server = owner.method_5682();
        if (server == null || server != recipient.method_5682() || !server.method_18854()) return "The bargain must be confirmed on the server.";
        if (owner.method_31481() || recipient.method_31481() || server.method_3760().method_14602(owner.method_5667()) != owner
                || server.method_3760().method_14602(recipient.method_5667()) != recipient) return "Both partners must still be present.";
        // method_5858 is compared against 64, the square of the eight blocks named in the message.
        if (owner.method_51469() != recipient.method_51469() || owner.method_5858(recipient) > 64) {
            return "Both partners must remain within eight blocks in the same world.";
        }
        if (!HollowHarvestOrigin.active(owner)) return "Awaken and resume the Hollow Harvest before accepting a bargain.";
        float targetHealth = recipient.method_6032();
        if (!recipient.method_5805() || recipient.method_7337() || recipient.method_7325() || !Float.isFinite(targetHealth)
                || targetHealth <= 2.0f) return "The recipient must be alive, outside creative/spectator mode, with more than one heart.";
        class_1324 maxHealth = owner.method_5996(class_5134.field_23716);
        if (maxHealth == null) return "Your health cannot hold a harvest; no health was paid.";

        State state = State.get(server);
        Harvest existing = state.owners.get(owner.method_5667());
        double oldBonus = existing == null ? 0 : existing.bonus;
        // Each recipient may pay an owner only once per life; the set is cleared only when death
        // removes the record.
        if (existing != null && existing.paidRecipients.contains(recipient.method_5667())) {
            return "This partner already paid your current life; no health was paid.";
        }
        float paidHealth = targetHealth * 0.2f;
        float remainingRecipientHealth = targetHealth - paidHealth;
        // Taking the difference of the two floats makes paid equal what the recipient would
        // actually lose after float rounding.
        double paid = (double) targetHealth - remainingRecipientHealth;
        if (remainingRecipientHealth <= 0 || !Double.isFinite(paid) || paid <= 0) {
            return "That payment cannot be made safely; no health was paid.";
        }
        // For example, with oldBonus 18 only 2 points of room remain, so a recipient at 15 health
        // who would pay 3 is refused.
        if (paid > BONUS_CAP - oldBonus) return "Not enough room remains in your ten-heart harvest; no health was paid.";
        if (!HollowHarvestTarot.tradeSupported(recipient, cardId)) {
            return "That borrowed passive is unavailable to this recipient; no health was paid.";
        }

        if (!HollowHarvestTarot.tradeChoose(recipient, cardId)) {
            return "The card could not be granted; no health was paid.";
        }
        // The card swap may change the recipient's health, so the payment is taken from the new value,
        // limited to the room that remains under BONUS_CAP.
        float finalTargetHealth = recipient.method_6032();
        // Trace: initial health 10 passes with oldBonus 17 (pays 2, room 3); if the swap raises
        // health to 20, 20% is 4, so finalPaidHealth becomes 3, the recipient drops to 17 and the
        // bonus reaches exactly 20.
        float finalPaidHealth = Math.min(finalTargetHealth * 0.2f, (float) (BONUS_CAP - oldBonus));
        double finalPaid = Math.min(BONUS_CAP - oldBonus, (double) finalTargetHealth - (finalTargetHealth - finalPaidHealth));
        recipient.method_6033(finalTargetHealth - finalPaidHealth);
        // owner() creates the record on the first bargain.
        Harvest record = state.owner(owner.method_5667());
        record.bonus = oldBonus + finalPaid;
        record.paidRecipients.add(recipient.method_5667());
        state.method_80();
        refresh(owner);
        return "Bargain sealed: the chosen card replaces your previous borrowed card. Paid 20% of current health "
                + "after replacement; the same health joins the Hollow Harvest's life-bound maximum.";
    }

    /**
     * Can be called any number of times; it only changes the attribute when the stored amount
     * differs from the modifier's.
     */
    public static void refresh(class_3222 owner) {
        State state = State.get(owner.method_5682());
        Harvest record = state.owners.get(owner.method_5667());
        boolean eligible = "hollow_harvest:hollow_harvest".equals(CharacterStore.get(owner.method_5682())
                .player(owner.method_5667()).origin);
        // A player whose origin is not Hollow Harvest loses the stored bonus, though the
        // paid-recipient set is kept.
        if (!eligible) {
            if (record != null && record.bonus != 0) {
                record.bonus = 0;
                state.method_80();
            }
            removeAttribute(owner);
            return;
        }
        // When the origin is inactive the bonus stays in State but the modifier is withdrawn until
        // it is active again.
        if (record == null || record.bonus <= 0 || !HollowHarvestOrigin.active(owner)) {
            removeAttribute(owner);
            return;
        }
        class_1324 maxHealth = owner.method_5996(class_5134.field_23716);
        if (maxHealth == null) return;
        class_1322 existing = maxHealth.method_6199(HEALTH);
        if (existing != null && Double.compare(existing.method_6186(), record.bonus) == 0) return;
        // The old modifier must go first because an attribute will not accept a second modifier
        // with the same HEALTH id.
        if (existing != null) maxHealth.method_6200(HEALTH);
        maxHealth.method_26835(new class_1322(HEALTH, "Hollow Harvest health bargains",
                record.bonus, class_1322.class_1323.field_6328));
    }

    /**
     * Once the modifier goes, health above the lowered maximum from method_6063 is cut down to it.
     */
    private static void removeAttribute(class_3222 owner) {
        class_1324 attribute = owner.method_5996(class_5134.field_23716);
        if (attribute == null || attribute.method_6199(HEALTH) == null) return;
        attribute.method_6200(HEALTH);
        if (owner.method_6032() > owner.method_6063()) owner.method_6033(owner.method_6063());
    }

    /**
     * This and paidForTests report 0 or false when the owner has no record.
     */
    public static double bonusForTests(class_3222 owner) {
        Harvest entry = State.get(owner.method_5682()).owners.get(owner.method_5667());
        return entry == null ? 0 : entry.bonus;
    }

    public static boolean paidForTests(class_3222 owner, UUID recipient) {
        Harvest entry = State.get(owner.method_5682()).owners.get(owner.method_5667());
        return entry != null && entry.paidRecipients.contains(recipient);
    }

    private static final class Harvest {
        double bonus;
        final Set<UUID> paidRecipients = new LinkedHashSet<>();
    }

    public static final class State extends class_18 {
        private final Map<UUID, Harvest> owners = new HashMap<>();

        /**
         * Creates an empty record on first use so callers can write to it directly.
         */
        private Harvest owner(UUID id) {
            return owners.computeIfAbsent(id, ignored -> new Harvest());
        }

        /**
         * One shared State per server, loaded from or created in the saved data under the given
         * name.
         */
        public static State get(MinecraftServer server) {
            return server.method_30002().method_17983().method_17924(
                    State::read, State::new, "grimwake_hollow_harvest_trades");
        }

        /**
         * Entries whose key is not a UUID are skipped whole; recipient ids that fail to parse are
         * skipped one by one.
         */
        public static State read(class_2487 root) {
            State state = new State();
            class_2487 owners = root.method_10562("owners");
            for (String key : owners.method_10541()) {
                try {
                    UUID owner = UUID.fromString(key);
                    class_2487 source = owners.method_10562(key);
                    Harvest entry = new Harvest();
                    double bonus = source.method_10574("bonus");
                    // Clamps a loaded bonus into 0..BONUS_CAP, and a NaN or infinite value becomes
                    // 0, so saved data cannot push the bonus past the cap.
                    entry.bonus = Double.isFinite(bonus) ? Math.max(0, Math.min(BONUS_CAP, bonus)) : 0;
                    // 11 is the int array tag type that UUIDs are stored as.
                    class_2499 paid = source.method_10554("paidRecipients", 11);
                    for (int i = 0; i < paid.size(); i++) {
                        try { entry.paidRecipients.add(class_2512.method_25930(paid.method_10534(i))); }
                        catch (IllegalArgumentException ignored) {}
                    }
                    state.owners.put(owner, entry);
                } catch (IllegalArgumentException ignored) {}
            }
            return state;
        }

        /**
         * Writes each owner under its UUID string with its bonus and paid recipient ids, plus a
         * version number of 1.
         */
        @Override
        public class_2487 method_75(class_2487 root) {
            class_2487 values = new class_2487();
            owners.forEach((id, entry) -> {
                class_2487 source = new class_2487();
                source.method_10549("bonus", entry.bonus);
                class_2499 paid = new class_2499();
                entry.paidRecipients.forEach(recipient -> paid.add(class_2512.method_25929(recipient)));
                source.method_10566("paidRecipients", paid);
                values.method_10566(id.toString(), source);
            });
            root.method_10566("owners", values);
            root.method_10569("version", 1);
            return root;
        }
    }
}
