// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1309;
import net.minecraft.class_1282;
import net.minecraft.class_1308;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
        ls -> (entity, source, amount) -> { for (AllowDamage l : ls) if (!l.allowDamage(entity, source, amount)) return false; return true; });
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
        ls -> (entity, damageSource, damageAmount) -> { for (AllowDeath l : ls) if (!l.allowDeath(entity, damageSource, damageAmount)) return false; return true; });
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
        ls -> (entity, damageSource) -> { for (AfterDeath l : ls) l.afterDeath(entity, damageSource); });
    public static final Event<MobConversion> MOB_CONVERSION = EventFactory.createArrayBacked(MobConversion.class,
        ls -> (previous, converted, keepEquipment) -> { for (MobConversion l : ls) l.onConversion(previous, converted, keepEquipment); });

    @FunctionalInterface
    public interface AllowDamage { boolean allowDamage(class_1309 entity, class_1282 source, float amount); }
    @FunctionalInterface
    public interface AllowDeath { boolean allowDeath(class_1309 entity, class_1282 damageSource, float damageAmount); }
    @FunctionalInterface
    public interface AfterDeath { void afterDeath(class_1309 entity, class_1282 damageSource); }
    @FunctionalInterface
    public interface MobConversion { void onConversion(class_1308 previous, class_1308 converted, boolean keepEquipment); }
}
