package dev.prince.grimwake.goblin.sidebarmixin;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors for the chat hud's visible lines and scroll offset. */
@Mixin(class_338.class)
public interface GoblinChatAccess {
	/** the visible chat lines ({@code field_2064}) */
	@Accessor("field_2064")
	List<class_303.class_7590> grimwake$goblinVisible();

	/** chat's scrolled offset ({@code field_2066}) */
	@Accessor("field_2066")
	int grimwake$goblinScrolled();
}
