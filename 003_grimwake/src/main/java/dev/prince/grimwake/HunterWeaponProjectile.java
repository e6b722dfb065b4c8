/*
 * Implemented by arrows that carry a weapon copy plus the launcher's charge and enchantment levels
 * used on hit.
 */
package dev.prince.grimwake;

import net.minecraft.class_1799;

public interface HunterWeaponProjectile {
	class_1799 grimwake$weapon();
	void grimwake$weapon(class_1799 weapon, float charge, int power, int punch, int flame);
	float grimwake$charge();
	int grimwake$power();
	int grimwake$punch();
	int grimwake$flame();
}
