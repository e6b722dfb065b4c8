/*
 * Projectile hooks for stored ammo and a per-target bonus check.
 */
package dev.prince.grimwake;

import java.util.UUID;

import net.minecraft.class_1799;

public interface HunterDragonProjectile { class_1799 grimwake$dragonAmmo(); void grimwake$dragonAmmo(class_1799 ammo); boolean grimwake$dragonBonus(UUID target); }
