// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public interface FabricClientCommandSource extends class_2172 {
    void sendFeedback(class_2561 message);
    void sendError(class_2561 message);
    class_310 getClient();
    class_746 getPlayer();
    default class_638 getWorld() { return getClient().field_1687; }
}
