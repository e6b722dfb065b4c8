package dev.prince.grimwake.lichdk.mixin;

import dev.prince.grimwake.lichdk.LichDeathKnight;
import dev.prince.grimwake.lichdk.LichEnchantCap;
import dev.prince.grimwake.lichdk.LichLook;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes LichEnchants' hard-coded five-slot cap and its texts through
 * LichEnchantCap, and runs the lich hooks after apply.
 */
@Mixin(targets = "dev/prince/grimwake/LichEnchants", remap = false)
public abstract class LichEnchantCapMixin
{
	/** Captures the player before toggle's cap checks. */
	@Inject(method = "toggle(Lnet/minecraft/class_3222;)I", at = @At("HEAD"), remap = false)
	private static void grimwake$capToggleBegin(class_3222 player,
		CallbackInfoReturnable<Integer> info)
	{
		// Runs at HEAD so the player is set before the literal 5 and the refusal text below are
		// read. cap() and text() take no player of their own.
		LichEnchantCap.begin(player);
	}

	/** Replaces toggle's five-slot cap with LichEnchantCap's cap. */
	@ModifyConstant(method = "toggle(Lnet/minecraft/class_3222;)I", constant = @Constant(intValue = 5),
		remap = false)
	private static int grimwake$capToggle(int old)
	{
		// With no ordinal given, every int literal 5 in toggle is replaced, not only the cap
		// check.
		return LichEnchantCap.cap();
	}

	/** Rewrites toggle's five-slot refusal message. */
	@ModifyConstant(method = "toggle(Lnet/minecraft/class_3222;)I",
		constant = @Constant(stringValue = "5 are already on. Turn one off first."),
		remap = false)
	private static String grimwake$capToggleText(String old)
	{
		// Matches only this exact literal. Any other wording in toggle passes through unchanged.
		return LichEnchantCap.text(old);
	}

	/** Captures the player before view builds its text. */
	@Inject(method = "view(Lnet/minecraft/class_3222;)I", at = @At("HEAD"), remap = false)
	private static void grimwake$capViewBegin(class_3222 player,
		CallbackInfoReturnable<Integer> info)
	{
		LichEnchantCap.begin(player);
	}

	/** Rewrites each literal text line built by view. */
	@ModifyArg(method = "view(Lnet/minecraft/class_3222;)I",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2561;method_43470(Ljava/lang/String;)Lnet/minecraft/class_5250;", remap = false),
		index = 0, remap = false)
	private static String grimwake$capViewText(String text)
	{
		// Index 0 is the String argument, so every literal line view builds passes through text(),
		// not only lines about the cap.
		return LichEnchantCap.text(text);
	}

	/** Uses the cap in view's colour lambda. */
	@ModifyConstant(method = "lambda$view$7(ILnet/minecraft/class_2583;)Lnet/minecraft/class_2583;", constant = @Constant(intValue = 5),
		remap = false)
	private static int grimwake$capViewColour(int old)
	{
		return LichEnchantCap.cap();
	}

	/** Raises migrate's five-slot limit to six. */
	@ModifyConstant(method = "migrate(Lnet/minecraft/class_3222;)I", constant = @Constant(intValue = 5),
		remap = false)
	private static int grimwake$capMigrate(int old)
	{
		// Fixed at 6 rather than cap(), because migrate has no HEAD hook here and so no player is
		// set for it.
		return 6;
	}

	/**
	 * After LichEnchants.apply, refreshes the death knight summon and the
	 * look for the player. Errors in either hook are ignored.
	 */
	@Inject(method = "apply(Lnet/minecraft/class_3222;)V", at = @At("TAIL"), remap = false)
	private static void grimwake$lookAfterApply(class_3222 player, CallbackInfo info)
	{
		// The hooks sit in separate try blocks so a failure in summoned still lets onApply run.
		// Only RuntimeException is swallowed.
		try
		{
			LichDeathKnight.summoned(player);
		}
		catch (RuntimeException ignored)
		{}

		try
		{
			LichLook.onApply(player);
		}
		catch (RuntimeException ignored)
		{}
	}
}
