package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.cthulhu.CthulhuAllies;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * Filtre de cibles des créatures du domaine : jamais une autre créature du domaine, jamais un
 * allié de leur maître, et rien du tout sans population active.
 */
public final class FaunaGuard {
    private FaunaGuard() {
    }

    /**
     * Ce but est-il refusé ? Ne s'applique que côté serveur, quand des domaines existent, aux
     * entités marquées comme faune du domaine.
     */
    public static boolean refuses(class_1308 mob, class_1309 target) {
        // The cheap checks come first, so mobs outside any domain cost no lookup.
        if (FaunaView.serverCount <= 0 || mob.method_37908().field_9236) return false;
        // Untagged mobs are never refused anything.
        if (!mob.method_5752().contains("gw.cth.fauna")) return false;
        // entre elles, elles ne s'attaquent pas
        if (target.method_5752().contains("gw.cth.fauna")) return true;
        CthulhuFauna.Pop pop = CthulhuFauna.BY_ENTITY.get(mob.method_5667());
        // A tagged mob with no population entry, or one whose population is fading, refuses every
        // target.
        if (pop == null || pop.fading) return true;
        // jamais un allié du maître du domaine
        return CthulhuAllies.isAlly(pop.d.player, target);
    }
}
