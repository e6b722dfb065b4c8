/*
 * Strips the attribute modifiers of origin powers while every origin granting them has a capacity
 * of zero, and puts them back when that capacity returns. A tick listener calls refresh for each
 * online player every tenth tick. refresh walks the player's powers and asks blockedPower and
 * SculkGate whether each attribute power is suspended. It removes that power's modifiers and
 * stores the plain attribute ones in REMOVED so a later refresh can restore them. The Origins and
 * Apoli classes are reached only through reflection and OriginsCompat calls: failures in
 * blockedPower count as not suspended, and failures in refresh are logged.
 */
package dev.prince.grimwake;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.LoggerFactory;

/** Suspends origin powers and their attribute modifiers while the origin's capacity is zero. */
public final class PowerSuspension {
    /**
     * One attribute modifier taken off the player, kept with its attribute so it can be added back
     * to the same attribute instance.
     */
    private record Modifier(class_1320 attribute, class_1322 modifier) {}

    /**
     * Modifiers removed per power object. Weak keys let an entry go once the power object is no
     * longer referenced elsewhere, and the synchronized wrapper makes each map call atomic.
     */
    private static final Map<Object, List<Modifier>> REMOVED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Reflected fields, cached per class and field name. */
    private static final Map<String, Field> FIELDS = new HashMap<>();

    /**
     * Reads a possibly private field by name, searching the object's class and then each
     * superclass. The resolved Field is cached under "class name:field name" and made accessible
     * once. The whole lookup runs under the FIELDS lock because HashMap is not thread-safe. Any
     * reflective failure, including a field absent from the whole hierarchy, becomes an
     * IllegalStateException.
     */
    private static Object field(Object object, String name) {
        String key = object.getClass().getName() + ':' + name;
        synchronized (FIELDS) {
            try {
                Field field = FIELDS.get(key);
                if (field == null) {
                    Class<?> klass = object.getClass();
                    while (klass != null) {
                        try {
                            field = klass.getDeclaredField(name);
                            break;
                        } catch (NoSuchFieldException ignored) {
                            klass = klass.getSuperclass();
                        }
                    }
                    if (field == null) throw new NoSuchFieldException(name);
                    field.setAccessible(true);
                    FIELDS.put(key, field);
                }
                return field.get(object);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private static Object powers(class_1309 player) {
        try {
            // Fetches the static component key reflectively and asks it for this player's power
            // holder component.
            Object key = Class.forName("io.github.apace100.apoli.component.PowerHolderComponent")
                    .getField("KEY").get(null);
            return OriginsCompat.call(key, "get", player);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Map<String, Integer> caps(class_1309 player) {
        // Server players read caps from the server's CharacterStore. On the client they come from
        // a static snapshot on the client entry class, and a missing snapshot or any failure gives
        // an empty map, so nothing counts as suspended.
        if (player instanceof class_3222 server) {
            return CharacterStore.get(server.method_5682()).caps;
        }
        // A non-server player in a server world has no caps source.
        if (!player.method_37908().field_9236) return Map.of();
        try {
            Object snapshot = Class.forName("dev.prince.grimwake.client.GrimwakeClient")
                    .getField("snapshot").get(null);
            return snapshot == null ? Map.of() : (Map<String, Integer>) OriginsCompat.call(snapshot, "caps");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return Map.of();
        }
    }

    private static Set<String> selected(class_1309 player) {
        try {
            Object key = Class.forName("io.github.apace100.origins.registry.ModComponents")
                    .getField("ORIGIN").get(null);
            // Collects the identifier of every origin in the component's map values, skipping
            // nulls; blockedPower compares these strings against power source ids.
            Object component = OriginsCompat.call(key, "get", player);
            Set<String> ids = new HashSet<>();
            for (Object origin : ((Map<?, ?>) OriginsCompat.call(component, "getOrigins")).values()) {
                if (origin != null) ids.add(OriginsCompat.call(origin, "getIdentifier").toString());
            }
            return ids;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A power belongs to an origin when it shares its namespace or is a grimwake power filed under that origin. */
    private static boolean owned(String power, String origin) {
        // Parsing yields null for an unparsable id, so malformed power or origin ids never own
        // anything.
        class_2960 powerId = class_2960.method_12829(power);
        class_2960 originId = class_2960.method_12829(origin);
        if (powerId == null || originId == null) return false;
        // Sculk origins own only the powers SculkGate recognizes.
        if (SculkGate.origin(origin)) return SculkGate.powerId(power);
        // Owned when the namespaces match, or when the power is in the grimwake namespace under
        // the origin's namespace. For origin "vampire:vampire", "vampire:bite",
        // "grimwake:vampire/bite" and "grimwake:inventory/vampire" are owned, but
        // "grimwake:other/bite" is not.
        return powerId.method_12836().equals(originId.method_12836())
                || powerId.method_12836().equals("grimwake") && (
                powerId.method_12832().startsWith(originId.method_12836() + '/')
                        || powerId.method_12832().equals("inventory/" + originId.method_12836()));
    }

    /** Whether the power comes only from origins whose capacity is zero and should be suspended. */
    public static boolean blockedPower(Object power) {
        // Leaves the power active when compatibility is off, the power's owner is not a living
        // entity, or no cap is zero. The containsValue check skips the reflective origin lookups
        // in the common case.
        if (!OriginsCompat.enabled()) return false;
        try {
            Object owner = field(power, "entity");
            if (!(owner instanceof class_1309 player)) return false;
            Map<String, Integer> limits = caps(player);
            if (!limits.containsValue(0)) return false;

            Set<String> origins = selected(player);
            Set<String> disabled = new HashSet<>();
            for (String origin : origins) {
                // An origin with no cap entry defaults to -1, so only an explicit cap of zero
                // disables it.
                if (limits.getOrDefault(Capacity.originKey(origin), -1) == 0) disabled.add(origin);
            }
            if (disabled.isEmpty()) return false;

            Object type = OriginsCompat.call(power, "getType");
            String id = OriginsCompat.call(type, "getIdentifier").toString();
            Object component = powers(player);
            Collection<?> sources = (Collection<?>) OriginsCompat.call(component, "getSources", type);
            // A power granted by any selected origin that is still enabled stays active, even if a
            // disabled origin also grants it.
            if (sources.stream().anyMatch(source -> origins.contains(source.toString())
                    && !disabled.contains(source.toString()))) {
                return false;
            }
            // Otherwise the power is suspended when a disabled origin owns its id by namespace, or
            // when it was granted with that origin as a source.
            for (String origin : disabled) {
                if (owned(id, origin)) return true;
                for (Object source : sources) {
                    if (source.toString().equals(origin)) return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError exception) {
            LoggerFactory.getLogger("Grimwake").debug(
                    "Optional power suspension unavailable", exception);
            return false;
        }
    }

    /** Whether a function run by a player with a disabled origin belongs to that origin. */
    public static boolean blockedFunction(class_2960 id, class_2168 source) {
        // Only server players whose origin is disabled can have functions blocked; the origin
        // checked is the one stored in CharacterStore.
        if (!(source.method_9228() instanceof class_3222 player) || !Capacity.originDisabled(player)) {
            return false;
        }
        // Load functions are never blocked.
        String origin = CharacterStore.get(player.method_5682()).player(player.method_5667()).origin;
        if (id.method_12832().equals("load") || id.method_12832().endsWith("/load")) return false;
        // A function is blocked when the disabled origin owns its id under the same namespace
        // rules used for powers.
        return owned(id.toString(), origin);
    }

    private static boolean kind(Object power, String name) {
        // Matches by fully qualified class name along the superclass chain, so subclasses of the
        // named power type also count.
        for (Class<?> type = power.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("io.github.apace100.apoli.power." + name)) return true;
        }
        return false;
    }

    public static void refresh(class_3222 player) {
        if (!OriginsCompat.enabled()) return;
        try {
            Object component = powers(player);
            for (Object power : (Collection<?>) OriginsCompat.call(component, "getPowers")) {
                boolean attribute = kind(power, "AttributePower");
                boolean conditioned = kind(power, "ConditionedAttributePower");
                // Only attribute powers are handled here; every other power kind is skipped.
                if (!attribute && !conditioned) continue;
                // Suspension applies when either this class or SculkGate blocks the power.
                boolean suspend = blockedPower(power) || SculkGate.blockedPower(power);
                if (suspend) {
                    List<Modifier> previous = new ArrayList<>();
                    for (Object holder : (Collection<?>) field(power, "modifiers")) {
                        class_1320 attribute_type = (class_1320) OriginsCompat.call(holder, "getAttribute");
                        class_1322 modifier = (class_1322) OriginsCompat.call(holder, "getModifier");
                        class_1324 instance = player.method_5996(attribute_type);
                        // Modifiers for attributes the player lacks are neither removed nor
                        // recorded.
                        if (instance == null) continue;
                        // Only plain attribute powers record what was removed; conditioned
                        // attribute powers lose their modifiers but nothing here restores them.
                        if (attribute) previous.add(new Modifier(attribute_type, modifier));
                        // Removes by the modifier's id, so repeating this on later ticks while
                        // suspended is harmless and rebuilds the same list.
                        instance.method_6200(modifier.method_6189());
                    }
                    // The list is replaced on each suspended refresh, keeping it in step with the
                    // power's current modifiers.
                    if (attribute) REMOVED.put(power, previous);
                    // Health above the lowered maximum is cut down to the new maximum.
                    if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
                } else if (attribute) {
                    // Removing the entry means each list is restored once; powers that were never
                    // suspended have no entry and are skipped.
                    List<Modifier> previous = REMOVED.remove(power);
                    if (previous == null) continue;
                    for (Modifier modifier : previous) {
                        class_1324 instance = player.method_5996(modifier.attribute());
                        // A modifier already present on the instance is not added a second time.
                        if (instance != null && !instance.method_6196(modifier.modifier())) {
                            instance.method_26835(modifier.modifier());
                        }
                    }
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            LoggerFactory.getLogger("Grimwake").warn(
                    "Could not refresh suspended origin attributes", exception);
        }
    }

    public static void init() {
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // Runs only on ticks divisible by ten, so each online player is refreshed every tenth
            // server tick.
            if (server.method_3780() % 10 != 0) return;
            for (class_3222 player : server.method_3760().method_14571()) refresh(player);
        });
    }

    private PowerSuspension() {
    }
}
