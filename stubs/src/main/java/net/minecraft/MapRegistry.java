// Stand-in for building and running the mod here: the game's registries as plain maps, not its code. // hand
package net.minecraft;

import java.util.*;
import java.util.stream.Stream;

/**
 * A registry kept in maps: values by id, ids by value, raw ids in registration order. With a
 * default id it is a defaulted registry: an unknown id gives the default value, an unknown value
 * the default id. Its entries answer whether they are in a tag ({@link TagFiles}); the registry itself lists no tags.
 */
final class MapRegistry<T> implements class_7922<T> {
    private final class_5321<class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final List<T> rawIds = new ArrayList<>();
    private final Map<class_2960, class_6880.class_6883<T>> references = new LinkedHashMap<>();

    MapRegistry(String id, String defaultId) {
        this.key = class_5321.ofRegistry(new class_2960(id));
        this.defaultId = defaultId == null ? null : new class_2960(defaultId);
    }

    @SuppressWarnings("unchecked")
    void add(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
        byId.put(id, value);
        ids.put(value, id);
        rawIds.add(value);
        references.put(id, new class_6880.class_6883<>((class_5321<T>) class_5321.method_29179(key, id), value));
    }

    @Override public class_2960 method_10221(T a0) { class_2960 id = ids.get(a0); return id == null ? defaultId : id; }
    @Override public T method_10223(class_2960 a0) {
        T value = a0 == null ? null : byId.get(a0);
        return value == null && defaultId != null ? byId.get(defaultId) : value;
    }
    @Override public Set<class_2960> method_10235() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public boolean method_10250(class_2960 a0) { return byId.containsKey(a0); }
    @Override public Optional<T> method_17966(class_2960 a0) { return Optional.ofNullable(a0 == null ? null : byId.get(a0)); }
    @Override public T method_29107(class_5321<T> a0) { return a0 == null ? null : byId.get(a0.method_29177()); }
    @Override public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> set = new LinkedHashSet<>();
        for (class_6880.class_6883<T> r : references.values()) set.add(Map.entry(r.method_40237(), r.comp_349()));
        return set;
    }
    @Override public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> a0) { return Optional.ofNullable(a0 == null ? null : references.get(a0.method_29177())); }
    @Override public Optional<class_6885.class_6888<T>> method_40266(class_6862<T> a0) { return Optional.empty(); }
    @Override public Stream<class_6880.class_6883<T>> method_40270() { return references.values().stream(); }
    @Override public Stream<class_6862<T>> method_40273() { return Stream.empty(); }
    @Override public Iterable<class_6880<T>> method_40286(class_6862<T> a0) { return List.of(); }
    @SuppressWarnings("unchecked")
    @Override public class_6880.class_6883 method_40290(class_5321 a0) {
        return method_40264((class_5321<T>) a0).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + a0));
    }
    /** The registered entry of the value, or an unregistered one holding it. */
    @Override public class_6880<T> method_47983(T a0) {
        class_2960 id = ids.get(a0);
        if (id != null) return references.get(id);
        return new class_6880<>() { public T comp_349() { return a0; } };
    }
    @Override public T method_10200(int a0) {
        return a0 >= 0 && a0 < rawIds.size() ? rawIds.get(a0) : defaultId != null ? byId.get(defaultId) : null;
    }
    @Override public int method_10206(T a0) { return rawIds.indexOf(a0); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(rawIds).iterator(); }
    @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
