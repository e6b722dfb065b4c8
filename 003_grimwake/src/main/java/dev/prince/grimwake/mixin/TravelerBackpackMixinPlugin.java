/*
 * Gates the Traveler's Backpack feeding mixins behind an exact version match and a bytecode check,
 * then reports how well they applied. onLoad sets enabled once, using the installed version and
 * hasExpectedShape. shouldApplyMixin returns that flag for every mixin in this config. preApply
 * and postApply only log: preApply re-checks the target's shape, and postApply looks for calls to
 * the injected handlers. Failures become warnings and never stop the game.
 */
package dev.prince.grimwake.mixin;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies Grimwake's direct Traveler's Backpack mixin only when the installed
 * mod is the verified feeding implementation version.
 * The supported surface is also verified against the target class before enabling.
 */
public final class TravelerBackpackMixinPlugin implements IMixinConfigPlugin {
	private static final Logger LOG = LoggerFactory.getLogger("Grimwake/TravelersBackpack");
	private static final String MOD = "travelersbackpack";
	/**
	 * Compared with equals against the friendly version string, so "9.1.56" or "9.1.55+fabric"
	 * both disable the hooks.
	 */
	private static final String SUPPORTED = "9.1.55";
	private static final String TARGET =
			"com.tiviacz.travelersbackpack.inventory.upgrades.feeding.FeedingUpgrade";
	/**
	 * Set once in onLoad. It is false when the mod is absent, its version differs, or the bytecode
	 * check fails.
	 */
	private boolean enabled;

	@Override
	public void onLoad(String mixinPackage) {
		Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(MOD);
		if (mod.isEmpty()) {
			enabled = false;
			return;
		}
		String actual = mod.get().getMetadata().getVersion().getFriendlyString();
		enabled = SUPPORTED.equals(actual);
		if (!enabled) {
			LOG.warn("Traveler's Backpack {} is not a verified feeding-hook version; Grimwake compatibility is disabled safely (verified: {})", actual, SUPPORTED);
		} else if (!hasExpectedShape()) {
			enabled = false;
			LOG.warn("Traveler's Backpack {} is present, but its feeding bytecode does not match Grimwake's verified hook; compatibility is disabled safely", actual);
		} else {
			LOG.info("Enabling verified Traveler's Backpack {} feeding compatibility", actual);
		}
	}

	private static boolean hasExpectedShape() {
		// Reads the class file as a classloader resource and parses it with ASM instead of loading
		// the class. A missing resource counts as a mismatch.
		String resource = TARGET.replace('.', '/') + ".class";
		try (InputStream input = TravelerBackpackMixinPlugin.class.getClassLoader().getResourceAsStream(resource)) {
			if (input == null) return false;
			ClassNode node = new ClassNode();
			new ClassReader(input).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			// Requires both a method named canEat and a call to UseItemCallback.interact anywhere
			// in the class; descriptors are not compared.
			boolean hasDiet = node.methods.stream().anyMatch(method -> method.name.equals("canEat"));
			boolean hasCallback = hasCallback(node);
			return hasDiet && hasCallback;
		} catch (Exception failure) {
			LOG.warn("Could not inspect Traveler's Backpack feeding compatibility target", failure);
			return false;
		}
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// The same flag answers for every target and mixin this plugin governs.
		return enabled;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (!enabled || !TARGET.equals(targetClassName)) return;
		boolean hasCanEat = targetClass.methods.stream().anyMatch(method -> method.name.equals("canEat"));
		boolean hasCallback = hasCallback(targetClass);
		// Only logs; it does not prevent the mixin from being applied.
		if (!hasCanEat || !hasCallback) {
			LOG.warn("Traveler's Backpack {} is present, but its feeding bytecode no longer matches Grimwake's verified hook; unmatched compatibility hooks will be skipped without stopping Minecraft", SUPPORTED);
		}
	}

	private static boolean hasCallback(ClassNode target) {
		for (MethodNode method : target.methods) {
			// Walks every instruction of every method and returns on the first matching call,
			// whatever its descriptor.
			AbstractInsnNode instruction = method.instructions.getFirst();
			while (instruction != null) {
				if (instruction instanceof MethodInsnNode call
						&& call.owner.equals("net/fabricmc/fabric/api/event/player/UseItemCallback")
						&& call.name.equals("interact")) {
					return true;
				}
				instruction = instruction.getNext();
			}
		}
		return false;
	}

	@Override
	public String getRefMapperConfig() {
		// Null selects the config's default refmap, and getMixins returning null adds no extra
		// mixins.
		return null;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (enabled && TARGET.equals(targetClassName)) {
			// Confirms the handlers are really called. canEat must call the diet handler, and
			// tryFeedingStack must call at least one of the two redirect handlers.
			boolean diet = methodCalls(targetClass, "canEat", "grimwake$feedingDiet");
			boolean callback = methodCalls(targetClass, "tryFeedingStack", "grimwake$namedCallback")
					|| methodCalls(targetClass, "tryFeedingStack", "grimwake$intermediaryCallback");
			if (!diet || !callback) {
				LOG.warn("Traveler's Backpack {} is present, but Grimwake's verified feeding hook did not apply completely (diet={}, callback={}); Minecraft will continue without the missing compatibility hook", SUPPORTED, diet, callback);
			}
		}
	}

	private static boolean methodCalls(ClassNode target, String owner, String mixinName) {
		for (MethodNode method : target.methods) {
			if (!method.name.equals(owner)) continue;
			AbstractInsnNode instruction = method.instructions.getFirst();
			while (instruction != null) {
				// Matches by substring on the called name, so a handler whose name carries added
				// text still counts. The owner parameter names the method being searched, not a
				// class.
				if (instruction instanceof MethodInsnNode call && call.name.contains(mixinName)) return true;
				instruction = instruction.getNext();
			}
		}
		return false;
	}
}
