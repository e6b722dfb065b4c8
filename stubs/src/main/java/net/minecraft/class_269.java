// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objectives by name and, for each score holder name, a score per objective. */
public class class_269 {
    private final Map<String, class_266> objectives = new LinkedHashMap<>();
    private final Map<String, Map<class_266, class_267>> scores = new LinkedHashMap<>();

    public java.util.Collection<class_266> method_1151() { return new ArrayList<>(objectives.values()); }

    /** Drops the holder's score in the objective, or all its scores when the objective is null. */
    public void method_1155(String a0, class_266 a1) {
        Map<class_266, class_267> held = scores.get(a0);
        if (held == null) return;
        if (a1 == null) scores.remove(a0);
        else held.remove(a1);
    }

    public class_268 method_1164(String a0) { return null; }
    public class_266 method_1165(String a0) { return objectives.get(a0); }

    public class_266 method_1168(String a0, class_274 a1, class_2561 a2, class_274.class_275 a3) {
        if (objectives.containsKey(a0)) throw new IllegalArgumentException("An objective with the name '" + a0 + "' already exists!");
        class_266 objective = new class_266(a0);
        objectives.put(a0, objective);
        return objective;
    }

    public class_266 method_1170(String a0) { return a0 == null ? null : objectives.get(a0); }

    /** The holder's score in the objective, made at 0 when it has none. */
    public class_267 method_1180(String a0, class_266 a1) {
        return scores.computeIfAbsent(a0, k -> new HashMap<>()).computeIfAbsent(a1, k -> new class_267(a0));
    }

    public boolean method_1183(String a0, class_266 a1) {
        Map<class_266, class_267> held = scores.get(a0);
        return held != null && held.containsKey(a1);
    }

    public java.util.Collection<class_267> method_1184(class_266 a0) {
        List<class_267> found = new ArrayList<>();
        for (Map<class_266, class_267> held : scores.values()) {
            class_267 score = held.get(a0);
            if (score != null) found.add(score);
        }
        found.sort(Comparator.comparingInt(class_267::method_1126));
        return found;
    }

    public class_269() {}
}
