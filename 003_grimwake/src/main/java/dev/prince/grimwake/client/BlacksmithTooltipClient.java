/*
 * Adds Grimwake soul, lich-darkness and dragon-arrow details to item tooltips. It uses the plain
 * Fabric tooltip event and, when the simplytooltips mod is loaded, a reflective provider plugged
 * into that mod's API. initialize registers the event hook, resolves the API once into an Api
 * holder and registers a dynamic proxy with the value 1000. When asked to build, the proxy finds
 * the provider that would otherwise handle the stack and lets it build a model from raw lines with
 * this class's own lines removed. It then copies that model with a native section appended to its
 * fourth component; a failed load or build switches the shared active flag off and logs once.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterDragonArrows;
import dev.prince.grimwake.LichAppearance;
import dev.prince.grimwake.blacksmith.BeastBindingRules;
import dev.prince.grimwake.blacksmith.BlacksmithGear;
import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_304;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlacksmithTooltipClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Grimwake/Tooltip");
    /**
     * Prefix for the reflective lookups in Api.load; the provider, registry, model and theme types
     * resolve under it, while the generic provider comes from another package.
     */
    private static final String API_PACKAGE = "net.sweenus.simplytooltips.api.";
    /**
     * Prefixed to the heading line of each section nativeSection returns, such as the "Hunter
     * Ammunition" line.
     */
    private static final String SECTION_MARKER = "\uE000";
    // Keeps this adapter out of the provider lookup while it searches for the provider it wraps.
    private static final ThreadLocal<Boolean> FINDING_DELEGATE = ThreadLocal.withInitial(() -> false);
    /**
     * Flipped once by warnOnce, so only the first failure is ever logged; later failures stay
     * silent for the lifetime of the class.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Exact record component names, in declaration order, that Api.load demands of the model; a
     * rename, reorder or different count makes load fail and leaves the integration off. Index 3,
     * "abilityLines", is the list build extends.
     */
    private static final String[] MODEL_FIELDS = {
            "title", "badges", "borderStyle", "abilityLines", "bodyLines", "extraLines", "theme",
            "upgradeSection", "animKeyExtra", "themeKey", "hint", "affixLines", "itemFrameProgress"
    };
    public static final String DRAGON_THEME = "grimwake_hunter_dragon";

    /**
     * Read and written only inside the synchronized initialize, so repeated calls register the
     * hooks once.
     */
    private static boolean initialized;
    /**
     * Volatile because the proxy reads it on tooltip calls while initialize or build may clear it.
     * It is set true only during the first initialize, so after a build failure the proxy stops
     * claiming stacks for good.
     */
    private static volatile boolean active;
    /**
     * Null when the mod is absent or loading failed.
     */
    private static Api api;

    private BlacksmithTooltipClient() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Runs whether or not the optional mod is present; withoutOwnFallback later recomputes and
        // strips these same lines before the delegate provider sees them.
        ItemTooltipCallback.EVENT.register((stack, context, lines) -> {
            try {
                lines.addAll(BlacksmithGear.soulTooltip(stack));
                lines.addAll(fallbackExtras(stack));
            } catch (RuntimeException | LinkageError ex) {
                warnOnce(ex);
            }
        });
        if (!FabricLoader.getInstance().isModLoaded("simplytooltips")) {
            return;
        }
        try {
            api = Api.load();
            // A proxy implements the provider interface, so this class needs no compile-time
            // reference to the mod; calls, including toString, hashCode and equals, are dispatched
            // by method name.
            Object provider = Proxy.newProxyInstance(api.provider.getClassLoader(), new Class<?>[]{api.provider}, (self, method, args) -> switch (method.getName()) {
                // Answers false while this thread is inside delegate(), so the registry's find
                // passes over this proxy; it also requires exactly one stack argument.
                case "supports" -> active
                        && !Boolean.TRUE.equals(FINDING_DELEGATE.get())
                        && args != null && args.length == 1 && args[0] instanceof class_1799 stack && supported(stack);
                case "build" -> build(self, (class_1799) args[0], castTextList(args[1]), (Boolean) args[2]);
                case "toString" -> "Grimwake optional Simply Tooltips content adapter";
                // Identity hash and identity equality agree with each other, since the proxy
                // carries no state to compare.
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> args != null && args.length == 1 && self == args[0];
                default -> throw new UnsupportedOperationException("Unexpected tooltip API method: " + method.getName());
            });
            // Turned on before register; if register throws, the catch below turns it back off.
            active = true;
            // Static call matching the (provider, int) signature resolved in Api.load.
            api.register.invoke(null, provider, 1000);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // With api cleared, the event hook's plain lines are the only output.
            active = false;
            api = null;
            warnOnce(ex);
        }
    }

    /**
     * A valid soul tag wins over the dragon-arrow check, and both over the darkness flag; null
     * when none apply. For sin 2 the key is "grimwake_sin_" plus the lower-cased third SINS entry,
     * and Locale.ROOT keeps that lower-casing independent of the user's locale.
     */
    public static String themeKey(class_1799 stack) {
        class_2487 tag = soul(stack);
        if (tag != null) {
            return "grimwake_sin_" + BlacksmithSoulLedger.SINS.get(tag.method_10550("sin")).toLowerCase(Locale.ROOT);
        }
        if (dragonArrow(stack)) {
            return DRAGON_THEME;
        }
        return darkness(stack) ? "grimwake_lich_" + LichAppearance.element(lichTheme()) : null;
    }

    private static boolean dragonArrow(class_1799 stack) {
        return HunterDragonArrows.isDragonArrow(stack);
    }

    /**
     * The same three cases themeKey handles; the proxy only claims stacks passing one of them.
     */
    private static boolean supported(class_1799 stack) {
        return soul(stack) != null || darkness(stack) || dragonArrow(stack);
    }

    /**
     * Returns the GrimwakeSoul compound only when every check passes, so callers may index SINS
     * with its sin value directly. It needs id and creator entries, epoch and sin entries accepted
     * by method_10573 with 3, an epoch above zero, and a sin within SINS' range.
     */
    private static class_2487 soul(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_2487 tag = stack.method_7941("GrimwakeSoul");
        if (tag == null || !tag.method_25928("id") || !tag.method_25928("creator")
                || !tag.method_10573("epoch", 3) || tag.method_10550("epoch") <= 0
                || !tag.method_10573("sin", 3)) {
            return null;
        }
        int sin = tag.method_10550("sin");
        // With n SINS entries only 0 to n - 1 pass; a sin of n or -1 gives null.
        return sin >= 0 && sin < BlacksmithSoulLedger.SINS.size() ? tag : null;
    }

    /**
     * method_7985 is tested before method_7969 is dereferenced.
     */
    private static boolean darkness(class_1799 stack) {
        return stack != null && !stack.method_7960()
                && stack.method_7985() && stack.method_7969().method_10577("HerDarkness");
    }

    /**
     * Falls back to theme 0 when the client's selection fails validTheme, so element and lichLabel
     * receive a checked index.
     */
    private static int lichTheme() {
        int theme = LichAppearanceClient.selectedThemeForTooltip();
        return LichAppearance.validTheme(theme) ? theme : 0;
    }

    /**
     * Unknown element names read "Lich".
     */
    private static String lichLabel() {
        return switch (LichAppearance.element(lichTheme())) {
            case "hellfire" -> "Sinner";
            case "frost" -> "Frostfire";
            case "plague" -> "Plague";
            case "blood" -> "Bloodfire";
            case "darkness" -> "Void";
            default -> "Lich";
        };
    }

    /**
     * NaN or infinity prints as "unavailable" instead of going through the shared formatter
     * field_8029.
     */
    private static String number(double value) {
        return Double.isFinite(value) ? class_1799.field_8029.format(value) : "unavailable";
    }

    /**
     * Line breaks become spaces and the ends are stripped, so a stored name stays on one tooltip
     * line and a whitespace-only value counts as blank.
     */
    private static String stored(class_2487 tag, String key) {
        return tag.method_10558(key).replace('\n', ' ').replace('\r', ' ').strip();
    }

    private static class_2561 plain(String value) {
        return class_2561.method_43470(value).method_27692(class_124.field_1080);
    }

    /**
     * Lines whose first non-space character is the hourglass get colour 0xF6A23A; all others take
     * plain styling.
     */
    private static class_2561 summonText(String value) {
        return value.stripLeading().startsWith("\u231B")
                ? class_2561.method_43470(value).method_27694(style -> style.method_36139(0xF6A23A))
                : plain(value);
    }

    /**
     * With method_7936 giving 250 and method_7919 giving 40 the line reads "Durability: 210/250".
     * The long subtraction and max(0) keep an excess of the second value from printing negative,
     * and a max of 0 or less reads "Not damageable".
     */
    private static String durabilityLine(class_1799 stack) {
        int max = stack.method_7936();
        return max > 0
                ? "Durability: " + Math.max(0L, (long) max - stack.method_7919()) + "/" + max
                : "Durability: Not damageable";
    }

    /**
     * Rounds up to whole seconds at 20 per second: 1 gives "1s", 1200 gives 60 seconds shown as
     * "1m 00s", and 1201 gives "1m 01s". Negative input clamps to "0s".
     */
    private static String remaining(int ticks) {
        int total = Math.max(0, (ticks + 19) / 20);
        return total >= 60
                ? total / 60 + "m " + String.format(Locale.ROOT, "%02d", total % 60) + "s"
                : total + "s";
    }

    /**
     * Keybinding, duration and cooldown lines shared by both tooltip paths. A missing key, or one
     * where method_1415 is true, shows "Unbound" and a binding hint instead of the dismiss line.
     * When BlacksmithSoulStatusClient has no timing, one "unavailable" line replaces the live
     * lines. The hourglass prefix marks lines summonText colours on the fallback path.
     */
    private static List<String> summonLines(class_1799 stack) {
        List<String> result = new ArrayList<>();
        class_304 key = VillageBlacksmithClient.soulKey;
        boolean unbound = key == null || key.method_1415();
        String binding = unbound ? "Unbound" : "[" + key.method_16007().getString() + "]";
        result.add("Summon / Close \u00b7 Roam: " + binding);
        if (!unbound) {
            result.add("Dismiss: Shift + " + binding);
        }
        if (unbound) {
            result.add("Bind this action in Bloodline: Origins.");
        }
        result.add("Summon duration: " + remaining(1200));
        result.add("\u231B Summon cooldown: 5 min");
        BlacksmithSoulStatusClient.Timing timing = BlacksmithSoulStatusClient.timing(stack);
        if (timing == null) {
            result.add("\u231B Live summon timing: unavailable");
        } else {
            // The remaining-time line appears only while active ticks are positive; the cooldown
            // line shows "Ready" at zero or below.
            if (timing.activeTicks() > 0) {
                result.add("Summon remaining: " + remaining(timing.activeTicks()));
            }
            result.add("\u231B Cooldown remaining: "
                    + (timing.cooldownTicks() > 0 ? remaining(timing.cooldownTicks()) : "Ready"));
        }
        return List.copyOf(result);
    }

    /**
     * Lines for the plain tooltip event: the soul block for a valid soul tag, one lich-theme line
     * for darkness items, otherwise nothing. Unlike nativeSection it has no heading, sealed-beast
     * or while-summoned lines, and dragon arrows get nothing here.
     */
    private static List<class_2561> fallbackExtras(class_1799 stack) {
        class_2487 tag = soul(stack);
        if (tag != null) {
            List<class_2561> result = new ArrayList<>();
            String beastType = stored(tag, "beastType");
            if (!beastType.isBlank()) {
                result.add(plain("Beast type: " + beastType));
            }
            result.add(plain("Weapon damage bonus: +" + number(BeastBindingRules.weaponDamageBonus(
                    tag.method_10574("attack"), tag.method_10574("health")))));
            result.add(plain(durabilityLine(stack)));
            // A health of 30 is shown together with 15 hearts.
            result.add(plain("Beast native max HP: " + number(tag.method_10574("health"))
                    + " (" + number(tag.method_10574("health") / 2.0) + " hearts)"));
            for (String line : summonLines(stack)) {
                result.add(summonText(line));
            }
            return List.copyOf(result);
        }
        return darkness(stack) ? List.of(plain("Lich theme: " + lichLabel())) : List.of();
    }

    /**
     * Lines appended to the model's abilityLines, each section headed by a SECTION_MARKER line.
     * Dragon arrows are checked before a soul tag here, which is the reverse of themeKey's
     * soul-first order.
     */
    private static List<String> nativeSection(class_1799 stack) {
        if (dragonArrow(stack)) {
            List<String> result = new ArrayList<>();
            result.add(SECTION_MARKER + "Hunter Ammunition");
            result.addAll(List.of(HunterDragonArrows.TIP));
            return List.copyOf(result);
        }
        class_2487 tag = soul(stack);
        if (tag == null) {
            return darkness(stack)
                    ? List.of(SECTION_MARKER + "Her Darkness", "Lich theme: " + lichLabel())
                    : List.of();
        }
        List<String> result = new ArrayList<>();
        result.add(SECTION_MARKER + "Sinbound \u00b7 " + BlacksmithSoulLedger.SINS.get(tag.method_10550("sin")));
        String beast = stored(tag, "beastName");
        String beastType = stored(tag, "beastType");
        // Falls back from beast name to beast type, then to "Stored original" when both are blank.
        result.add("Sealed beast: " + (!beast.isBlank() ? beast : !beastType.isBlank() ? beastType : "Stored original"));
        if (!beastType.isBlank()) {
            result.add("Beast type: " + beastType);
        }
        result.add("Weapon damage bonus: +" + number(BeastBindingRules.weaponDamageBonus(
                tag.method_10574("attack"), tag.method_10574("health"))));
        result.add(durabilityLine(stack));
        double nativeHealth = tag.method_10574("health");
        double bonus = BeastBindingRules.summonHealthBonus(nativeHealth);
        result.add("Beast native max HP: " + number(nativeHealth) + " (" + number(nativeHealth / 2.0) + " hearts)");
        result.add("While summoned: +" + number(bonus) + " max HP (+" + number(bonus / 2.0) + " hearts)");
        result.addAll(summonLines(stack));
        return List.copyOf(result);
    }

    /**
     * Recomputes every line this class's event hook could have added, plus the dragon-arrow lines,
     * and drops any raw line equal to one of them, so the delegate does not render them beside the
     * native section. This also drops an equal line that came from another source.
     */
    private static List<class_2561> withoutOwnFallback(class_1799 stack, List<class_2561> raw) {
        List<class_2561> owned = new ArrayList<>(BlacksmithGear.soulTooltip(stack));
        owned.addAll(fallbackExtras(stack));
        if (dragonArrow(stack)) {
            owned.addAll(HunterDragonArrows.lines());
        }
        List<class_2561> result = new ArrayList<>(raw.size());
        for (class_2561 line : raw) {
            // Lines with empty string content are kept, so a blank spacer equal to one of ours
            // survives.
            boolean ours = !line.getString().isEmpty() && owned.stream().anyMatch(line::equals);
            if (!ours) {
                result.add(line);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Queries the registry with FINDING_DELEGATE set, so this proxy's supports returns false and
     * find yields the provider it would otherwise choose. Falls back to the generic provider when
     * nothing is found or when find still returns this proxy.
     */
    private static Object delegate(Object self, class_1799 stack) throws ReflectiveOperationException {
        boolean previous = Boolean.TRUE.equals(FINDING_DELEGATE.get());
        FINDING_DELEGATE.set(true);
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> found = (Optional<Object>) api.find.invoke(null, stack);
            Object delegate = found.isPresent() ? found.get() : api.generic;
            return delegate == self ? api.generic : delegate;
        } finally {
            // Restoring the previous value leaves the flag set for an enclosing call, while
            // remove() clears the thread-local on the outermost one.
            if (previous) {
                FINDING_DELEGATE.set(true);
            } else {
                FINDING_DELEGATE.remove();
            }
        }
    }

    /**
     * Builds the delegate's model from filtered lines, reads all its component values, replaces
     * index 3 with the delegate's list plus nativeSection, and constructs a fresh model. On any
     * failure active goes false, so later stacks go elsewhere. The chain then retries the delegate
     * with unfiltered lines, then the generic provider, and finally returns the delegate's model
     * if one was built, else the emergency model.
     */
    private static Object build(Object self, class_1799 stack, List<class_2561> raw, boolean advanced) {
        Object delegate = api.generic;
        Object delegateModel = null;
        try {
            delegate = delegate(self, stack);
            delegateModel = api.build.invoke(delegate, stack, withoutOwnFallback(stack, raw), advanced);
            Object[] arguments = api.values(delegateModel);
            List<String> nativeExtras = new ArrayList<>(castStringList(arguments[3]));
            nativeExtras.addAll(nativeSection(stack));
            // List.copyOf throws on a null element, which sends control to the fallback chain.
            arguments[3] = List.copyOf(nativeExtras);
            return api.constructor.newInstance(arguments);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            active = false;
            warnOnce(ex);
            try {
                // raw still holds this class's event-hook lines here, so the soul details remain
                // as ordinary text.
                return api.build.invoke(delegate, stack, raw, advanced);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                try {
                    return api.build.invoke(api.generic, stack, raw, advanced);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignoredAgain) {
                    return delegateModel != null ? delegateModel : api.emergency;
                }
            }
        }
    }

	private static List<class_2561> castTextList(Object value) {
		return (List<class_2561>) value;
	}

	private static List<String> castStringList(Object value) {
		return (List<String>) value;
	}

    /**
     * Unwraps InvocationTargetException so the log shows the exception raised inside the reflected
     * method rather than the reflective wrapper.
     */
    private static void warnOnce(Throwable error) {
        if (WARNED.compareAndSet(false, true)) {
            Throwable cause = error instanceof InvocationTargetException && error.getCause() != null
                    ? error.getCause() : error;
            LOGGER.warn(
                    "Optional Grimwake tooltip integration unavailable; using the installed provider and ordinary item text.",
                    cause);
        }
    }

    /**
     * Reflective handles resolved once by load and shared by the proxy and build; generic is the
     * fallback provider and emergency a model of default values used when every build attempt
     * fails.
     */
    private static final class Api {
        final Class<?> provider;
        final Method register;
        final Method find;
        final Method build;
        final RecordComponent[] components;
        final Constructor<?> constructor;
        final Object generic;
        final Object emergency;

        private Api(Class<?> provider, Method register, Method find, Method build,
                    RecordComponent[] components, Constructor<?> constructor,
                    Object generic, Object emergency) {
            this.provider = provider;
            this.register = register;
            this.find = find;
            this.build = build;
            this.components = components;
            this.constructor = constructor;
            this.generic = generic;
            this.emergency = emergency;
        }

        /**
         * Checks the API shape before anything is registered: an interface provider, a record
         * model whose 13 components match MODEL_FIELDS by name and order, build returning the
         * model and supports returning boolean. A mismatch surfaces as NoSuchMethodException, so
         * initialize's catch disables the integration.
         */
        static Api load() throws ReflectiveOperationException {
            Class<?> provider = Class.forName(API_PACKAGE + "TooltipProvider");
            Class<?> registry = Class.forName(API_PACKAGE + "TooltipProviderRegistry");
            Class<?> model = Class.forName(API_PACKAGE + "ModernTooltipModel");
            if (!provider.isInterface() || !model.isRecord()) {
                throw new NoSuchMethodException("Unsupported Simply Tooltips provider/model shape");
            }
            RecordComponent[] components = model.getRecordComponents();
            if (components.length != MODEL_FIELDS.length) {
                throw new NoSuchMethodException("Unsupported Simply Tooltips model components");
            }
            for (int i = 0; i < components.length; i++) {
                if (!components[i].getName().equals(MODEL_FIELDS[i])) {
                    throw new NoSuchMethodException(
                            "Unsupported Simply Tooltips model field " + components[i].getName());
                }
            }
            Method build = provider.getMethod("build", class_1799.class, List.class, boolean.class);
            if (build.getReturnType() != model
                    || provider.getMethod("supports", class_1799.class).getReturnType() != boolean.class) {
                throw new NoSuchMethodException("Unsupported Simply Tooltips provider signatures");
            }
            // The canonical constructor is found from the component types in order, so it accepts
            // the array values() returns.
            Constructor<?> constructor = model.getConstructor(Arrays.stream(components)
                    .map(RecordComponent::getType).toArray(Class[]::new));
            Class<?> genericType = Class.forName(
                    "net.sweenus.simplytooltips.client.tooltip.GenericTooltipProvider");
            Object generic = genericType.getConstructor().newInstance();
            Class<?> themeType = Class.forName(API_PACKAGE + "TooltipTheme");
            Object theme = themeType.getMethod("defaultTheme").invoke(null);
            // Arguments follow MODEL_FIELDS order: empty title, empty lists, 0 for borderStyle,
            // the default theme, and null for the remaining object components.
            Object emergency = constructor.newInstance("", List.of(), 0,
                    List.of(), List.of(), List.of(), theme, null, null, null, null, List.of(), null);
            return new Api(provider,
                    registry.getMethod("register", provider, int.class),
                    registry.getMethod("find", class_1799.class),
                    build, components, constructor, generic, emergency);
        }

        /**
         * Reads each component through its accessor in declaration order, giving an array the
         * canonical constructor accepts unchanged.
         */
        Object[] values(Object model) throws ReflectiveOperationException {
            Object[] result = new Object[components.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = components[i].getAccessor().invoke(model);
            }
            return result;
        }
    }
}
