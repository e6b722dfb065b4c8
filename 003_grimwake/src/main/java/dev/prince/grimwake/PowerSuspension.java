/*
 * Suspends the Origins powers, attribute modifiers and functions that belong to a player's origins
 * whose capacity is zero, reaching Origins and Apoli only through reflection and method handles.
 * Each server tick starts by rebuilding the PowerGate tables, and every tenth tick refresh removes
 * or restores attribute modifiers. blockedPower answers from the gate when no side is armed and
 * otherwise runs check, which uses held to find selected and zero-capacity origins and owned to
 * match power ids to origins. Lookups of classes, fields and methods are cached in ClassValue maps
 * and volatile fields, so repeated checks do not repeat reflection.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.client.PowerGateClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.LoggerFactory;

/**
 * Suspends the Origins powers and functions of origins whose capacity is zero, reached through
 * reflection so the mod runs without Origins installed.
 */
public final class PowerSuspension {
    /**
     * Keeps the exact modifier object next to its attribute so that the same modifier can be added
     * back once the power is no longer suspended.
     */
    private record Modifier(class_1320 attribute, class_1322 modifier) {}

    /** Attribute modifiers taken off suspended powers, kept to restore them. Keyed weakly per power. */
    private static final Map<Object, List<Modifier>> REMOVED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The field is resolved once per concrete power class; find walks up the superclass chain, so
     * a field declared in an Apoli base class is still found.
     */
    private static final ClassValue<Field> ENTITY_FIELD = new ClassValue<Field>() {
        @Override
        protected Field computeValue(Class<?> type) {
            return find(type, "entity");
        }
    };
    private static final ClassValue<Field> MODIFIERS_FIELD = new ClassValue<Field>() {
        @Override
        protected Field computeValue(Class<?> type) {
            return find(type, "modifiers");
        }
    };
    /**
     * Matches by class name along the superclass chain, so no Apoli class has to be loaded to
     * answer whether a power is an attribute power.
     */
    private static final ClassValue<Boolean> ATTRIBUTE_KIND = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return isKind(type, "AttributePower");
        }
    };
    private static final ClassValue<Boolean> CONDITIONED_KIND = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return isKind(type, "ConditionedAttributePower");
        }
    };

    /**
     * Lazily filled from the Origins and Apoli statics. Two threads racing on the first use only
     * repeat the same lookup and store equal values.
     */
    private static volatile Object powerHolderKey;
    private static volatile Object originComponentKey;
    private static volatile Field snapshotField;

    /**
     * Returns the first declared field with this name, searching from the given class up to
     * Object. If no class declares it, the result is an IllegalStateException that wraps
     * NoSuchFieldException.
     */
    private static Field find(Class<?> start, String name) {
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException(new NoSuchFieldException(name));
    }

    private static Object field(Object object, String name) {
        // Only two names are supported: any name other than "entity" reads the modifiers field.
        Field slot = (name.equals("entity") ? ENTITY_FIELD : MODIFIERS_FIELD).get(object.getClass());
        try {
            return slot.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads PowerHolderComponent.KEY on the first call, then asks the key for this player's
     * component. A reflective failure becomes an IllegalStateException.
     */
    private static Object powers(class_1309 player) {
        try {
            Object key = powerHolderKey;
            if (key == null) {
                powerHolderKey = key = Class.forName("io.github.apace100.apoli.component.PowerHolderComponent").getField("KEY").get(null);
            }
            return OriginsCompat.call(key, "get", player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Integer> caps(class_1309 player) {
        // Server players share the capacity map of the server's CharacterStore. Living entities in
        // a server world that are not server players get an empty map.
        if (player instanceof class_3222 serverPlayer) return CharacterStore.get(serverPlayer.method_5682()).caps;
        if (!player.method_37908().field_9236) return Map.of();
        try {
            Field f = snapshotField;
            // On the client the capacities come from the static snapshot in GrimwakeClient. A
            // missing snapshot or any failure yields an empty map, which held treats as nothing
            // disabled.
            if (f == null) snapshotField = f = Class.forName("dev.prince.grimwake.client.GrimwakeClient").getField("snapshot");
            Object snapshot = f.get(null);
            return snapshot == null ? Map.of() : (Map<String, Integer>) OriginsCompat.call(snapshot, "caps");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Map.of();
        }
    }

    /**
     * Method handles are adapted to take and return Object, so they can be invoked on instances
     * whose types are known only at runtime.
     */
    private static final class Handles {
        static volatile Object key;
        static volatile MethodHandle get;

        static final ClassValue<MethodHandle> ORIGINS = new ClassValue<MethodHandle>() {
            @Override
            protected MethodHandle computeValue(Class<?> type) {
                return noArg(type, "getOrigins");
            }
        };
        static final ClassValue<MethodHandle> IDENTIFIER = new ClassValue<MethodHandle>() {
            @Override
            protected MethodHandle computeValue(Class<?> type) {
                return noArg(type, "getIdentifier");
            }
        };

        private static MethodHandle noArg(Class<?> type, String name) {
            try {
                Method m = type.getMethod(name);
                m.trySetAccessible();
                return MethodHandles.lookup().unreflect(m).asType(MethodType.methodType(Object.class, Object.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Picks the first public one-argument get whose parameter type accepts this provider. The
         * handle found for the first player is then cached in Handles and reused for every later
         * player.
         */
        static MethodHandle component(Object componentKey, Object provider) {
            try {
                for (Method m : componentKey.getClass().getMethods()) {
                    if (m.getName().equals("get") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(provider)) {
                        m.trySetAccessible();
                        return MethodHandles.lookup().unreflect(m)
                                .asType(MethodType.methodType(Object.class, Object.class, Object.class));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException(new NoSuchMethodException("get"));
        }

        /**
         * Unchecked exceptions and errors pass through unchanged, so selected can catch them and
         * fall back; only checked throwables are wrapped.
         */
        static Object call(MethodHandle handle, Object target) {
            try {
                return handle.invoke(target);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }

        static Object call(MethodHandle handle, Object target, Object argument) {
            try {
                return handle.invoke(target, argument);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Set<String> selected(class_1309 player) {
        try {
            // Any runtime or linkage failure on the handle path falls back to the name-based calls
            // of selectedLegacy.
            return selectedFast(player);
        } catch (RuntimeException | LinkageError ignored) {
            return selectedLegacy(player);
        }
    }

    /** Selected origin identifiers through cached method handles; falls back to reflection on failure. */
    private static Set<String> selectedFast(class_1309 player) {
        Object key = Handles.key;
        MethodHandle get = Handles.get;
        // Both the key and the handle are rebuilt if either is missing, and the key is published
        // before the handle.
        if (key == null || get == null) {
            try {
                key = Class.forName("io.github.apace100.origins.registry.ModComponents").getField("ORIGIN").get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            get = Handles.component(key, player);
            Handles.key = key;
            Handles.get = get;
        }
        Object component = Handles.call(get, key, player);
        Set<String> ids = new HashSet<>();
        // Only the values of the getOrigins map are used, and null entries are skipped. Each
        // origin contributes the string form of its identifier.
        for (Object origin : ((Map<?, ?>) Handles.call(Handles.ORIGINS.get(component.getClass()), component)).values()) {
            if (origin == null) continue;
            ids.add(Handles.call(Handles.IDENTIFIER.get(origin.getClass()), origin).toString());
        }
        return ids;
    }

    /**
     * Does the same lookup as selectedFast, but through OriginsCompat name-based calls and its own
     * cached key.
     */
    private static Set<String> selectedLegacy(class_1309 player) {
        try {
            Object key = originComponentKey;
            if (key == null) {
                originComponentKey = key = Class.forName("io.github.apace100.origins.registry.ModComponents").getField("ORIGIN").get(null);
            }
            Object component = OriginsCompat.call(key, "get", player);
            Set<String> ids = new HashSet<>();
            for (Object origin : ((Map<?, ?>) OriginsCompat.call(component, "getOrigins")).values()) {
                if (origin == null) continue;
                ids.add(OriginsCompat.call(origin, "getIdentifier").toString());
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean owned(String power, String origin) {
        // Ids that fail to parse own nothing. Origins that SculkGate claims are decided only by
        // SculkGate.powerId.
        class_2960 powerId = class_2960.method_12829(power), originId = class_2960.method_12829(origin);
        if (powerId == null || originId == null) return false;
        if (SculkGate.origin(origin)) return SculkGate.powerId(power);
        // Matching uses the origin's namespace, not its path. For origin "foo:bar", the ids
        // "foo:x", "grimwake:foo/claws" and "grimwake:inventory/foo" are owned, but
        // "grimwake:bar/x" is not.
        return powerId.method_12836().equals(originId.method_12836())
                || (powerId.method_12836().equals("grimwake") && (powerId.method_12832().startsWith(originId.method_12836() + "/")
                        || powerId.method_12832().equals("inventory/" + originId.method_12836())));
    }

    /** The player's selected origin ids and those of them whose capacity is zero. */
    private record Held(Set<String> origins, Set<String> disabled) {
    }

    /**
     * Selected origin ids and those at zero capacity, or null when none is disabled; missing
     * capacity data counts as not disabled.
     */
    private static Held held(class_1309 player) {
        Map<String, Integer> limits = caps(player);
        // If no capacity is zero, no origin can be disabled, so the reflective origin lookup is
        // skipped.
        if (!limits.containsValue(0)) return null;
        Set<String> origins = selected(player);
        Set<String> disabled = new HashSet<>();
        for (String id : origins) {
            // On the server the limit comes from Capacity.originLimit. Elsewhere the limit is read
            // from the capacity map under Capacity.originKey, and a missing key gives -1, which is
            // never treated as disabled.
            int limit = player instanceof class_3222 serverPlayer
                    ? Capacity.originLimit(CharacterStore.get(serverPlayer.method_5682()), serverPlayer.method_5667(), id)
                    : limits.getOrDefault(Capacity.originKey(id), -1);
            if (limit == 0) disabled.add(id);
        }
        // Returns null instead of an empty Held, so callers need only one test.
        return disabled.isEmpty() ? null : new Held(origins, disabled);
    }

    /** Whether the player has a selected origin at zero capacity. */
    static boolean holdsDisabled(class_1309 player) {
        return held(player) != null;
    }

    /** Whether this raw Apoli power is suspended, using the gate's tables where they apply. */
    public static boolean blockedPower(Object power) {
        // When idle, no side is armed, so no table can hold a suspended player and the answer is
        // false without any reflection. The profiler counters only count fast and slow gate
        // decisions.
        if (PowerGate.idle()) {
            if (GrimProfiler.on) GrimProfiler.gateFast++;
            return false;
        }
        if (GrimProfiler.on) GrimProfiler.gateSlow++;
        return check(power, true);
    }

    /**
     * Ignores the gate entirely, both the idle shortcut and the per-player table, and always runs
     * the complete check.
     */
    public static boolean blockedPowerFull(Object power) {
        return check(power, false);
    }

    private static boolean check(Object power, boolean useTable) {
        if (!OriginsCompat.enabled()) return false;
        try {
            // A power whose entity field does not hold a living entity is never blocked.
            if (!(field(power, "entity") instanceof class_1309 player)) return false;
            // Only a table entry that records the player as holding nothing skips the check; a
            // missing entry still takes the full path.
            if (useTable && PowerGate.free(player)) return false;
            Held held = held(player); if (held == null) return false;
            Set<String> origins = held.origins(); Set<String> disabled = held.disabled();
            Object type = OriginsCompat.call(power, "getType");
            String id = OriginsCompat.call(type, "getIdentifier").toString();
            // The sources are the ids that grant this power type to the player, as reported by the
            // player's Apoli power holder.
            Collection<?> sources = (Collection<?>) OriginsCompat.call(powers(player), "getSources", type);
            // A power also granted by an active origin stays on.
            for (Object source : sources) if (origins.contains(source.toString()) && !disabled.contains(source.toString())) return false;
            // A power is blocked if a disabled origin owns its id under the naming rule of owned,
            // or if that origin is itself one of the power's sources.
            for (String origin : disabled) {
                if (owned(id, origin)) return true;
                for (Object other : sources) {
                    if (other.toString().equals(origin)) return true;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure is logged at debug level and the power stays active.
            LoggerFactory.getLogger("Grimwake").debug("Optional power suspension unavailable", e);
        }
        return false;
    }

    /** Whether this function belongs to the disabled origin of the player running it. */
    public static boolean blockedFunction(class_2960 id, class_2168 source) {
        // Only functions run by a server player whose origin is disabled are considered. The
        // origin tested is the one stored in that player's CharacterStore record.
        if (!(source.method_9228() instanceof class_3222 player) || !Capacity.originDisabled(player)) return false;
        String origin = CharacterStore.get(player.method_5682()).player(player.method_5667()).origin;
        // Load functions always run.
        if (id.method_12832().equals("load") || id.method_12832().endsWith("/load")) return false;
        // The full function id is matched with the same namespace rule as powers. For example,
        // "foo:tick" is blocked for origin "foo:x", while "foo:load" and "foo:sub/load" were let
        // through above.
        return owned(id.toString(), origin);
    }

    private static boolean isKind(Class<?> start, String name) {
        String full = "io.github.apace100.apoli.power." + name;
        for (Class<?> c = start; c != null; c = c.getSuperclass()) if (c.getName().equals(full)) return true;
        return false;
    }

    private static boolean kind(Object power, String name) {
        // Any name other than "AttributePower" selects the conditioned-kind cache.
        return (name.equals("AttributePower") ? ATTRIBUTE_KIND : CONDITIONED_KIND).get(power.getClass());
    }

    /**
     * Runs only for attribute and conditioned attribute powers. For a suspended power, each of its
     * modifiers is removed by id from the player's matching attribute instance; modifiers on
     * attributes the player does not have are skipped.
     */
    public static void refresh(class_3222 player) {
        if (!OriginsCompat.enabled()) return;
        try {
            for (Object power : (Collection<?>) OriginsCompat.call(powers(player), "getPowers")) {
                boolean plain = kind(power, "AttributePower"), conditional = kind(power, "ConditionedAttributePower");
                if (!plain && !conditional) continue;
                boolean blocked = blockedPower(power) || SculkGate.blockedPower(power);
                if (blocked) {
                    List<Modifier> modifiers = new ArrayList<>();
                    for (Object value : (Collection<?>) field(power, "modifiers")) {
                        class_1320 attribute = (class_1320) OriginsCompat.call(value, "getAttribute");
                        class_1322 modifier = (class_1322) OriginsCompat.call(value, "getModifier");
                        class_1324 instance = player.method_5996(attribute);
                        if (instance == null) continue;
                        // Only plain attribute powers record what was removed, so this method
                        // never puts back the modifiers of conditioned powers.
                        if (plain) modifiers.add(new Modifier(attribute, modifier));
                        instance.method_6200(modifier.method_6189());
                    }
                    // The list is built from the power's own modifiers field, not from what the
                    // player still has. A later refresh while the power is still blocked therefore
                    // stores the same full list again.
                    if (plain) REMOVED.put(power, modifiers);
                    // Lowering max health could leave current health above it, so health is
                    // clamped.
                    if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
                } else if (plain) {
                    List<Modifier> removed = REMOVED.remove(power);
                    if (removed != null) for (Modifier modifier : removed) {
                        class_1324 instance = player.method_5996(modifier.attribute());
                        // Each recorded modifier is added back unless the instance already has it,
                        // so a repeated restore does not add it twice.
                        if (instance != null && !instance.method_6196(modifier.modifier())) instance.method_26835(modifier.modifier());
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure stops this player's refresh for this tick and is logged as a warning; the
            // next tenth tick tries again.
            LoggerFactory.getLogger("Grimwake").warn("Could not refresh suspended origin attributes", e);
        }
    }

    public static void init() {
        ServerTickEvents.START_SERVER_TICK.register((ServerTickEvents.StartTick) server -> {
            PowerGate.tickServer(server);
            // Attributes are refreshed only when the server tick count is divisible by ten. On
            // tick 20 every player is refreshed, and ticks 21 to 29 skip the refresh, so attribute
            // changes can lag by up to nine ticks.
            if (server.method_3780() % 10 == 0) {
                for (class_3222 player : server.method_3760().method_14571()) refresh(player);
            }
        });
        // Joins, respawns and data pack reloads rearm the gate.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> PowerGate.invalidate());
        ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> PowerGate.invalidate());
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> PowerGate.invalidate());
        // The client gate hooks are set up only when the loader reports a client environment.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) PowerGateClient.init();
    }

    private PowerSuspension() {}
}
