/*
 * Lets a projectile hold a captured oil kind and owner, and answer yes/no per victim UUID.
 */
package dev.prince.grimwake;

import java.util.UUID;

public interface HunterOilProjectile {
    boolean grimwake$oilCaptured();

    int grimwake$oilKind();

    UUID grimwake$oilOwner();

    void grimwake$oilCapture(int kind, UUID owner);

    boolean grimwake$oilVictim(UUID victim);
}
