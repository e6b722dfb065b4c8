// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * A mob's goals by priority (a lower number comes first). Each tick the running goals that should not
 * go on stop, the goals that can start do when their controls are free or held only by running goals
 * of a later priority that can stop (those stop), and then the running goals tick.
 */
public class class_1355 {
    private static final class Entry {
        final int priority;
        final class_1352 goal;
        boolean running;

        Entry(int priority, class_1352 goal) { this.priority = priority; this.goal = goal; }
    }

    /** The goals in priority order; among equal priorities, in the order they were added. */
    private final java.util.List<Entry> goals = new java.util.ArrayList<>();

    public void method_6277(int a0, class_1352 a1) {
        int at = goals.size();
        while (at > 0 && goals.get(at - 1).priority > a0) at--;
        goals.add(at, new Entry(a0, a1));
    }
    public void method_6280(class_1352 a0) { method_35113(goal -> goal == a0); }
    /** Stops the running goals the predicate accepts and takes out every goal it accepts. */
    public void method_35113(java.util.function.Predicate<class_1352> a0) {
        for (Entry e : new java.util.ArrayList<>(goals)) {
            if (!a0.test(e.goal)) continue;
            goals.remove(e);
            if (e.running) stop(e);
        }
    }
    public class_1355() {}

    /** One tick of the goals; the mob calls it. */
    void tick() {
        for (Entry e : new java.util.ArrayList<>(goals)) if (e.running && !e.goal.method_6266()) stop(e);
        for (Entry e : new java.util.ArrayList<>(goals)) {
            if (e.running || !goals.contains(e)) continue;
            java.util.List<Entry> holders = new java.util.ArrayList<>();
            boolean free = true;
            for (Entry other : goals) {
                if (!other.running || java.util.Collections.disjoint(other.goal.controls, e.goal.controls)) continue;
                if (other.priority <= e.priority || !other.goal.method_6267()) free = false;
                holders.add(other);
            }
            if (!free || !e.goal.method_6264()) continue;
            for (Entry holder : holders) stop(holder);
            e.running = true;
            e.goal.method_6269();
        }
        for (Entry e : new java.util.ArrayList<>(goals)) if (e.running) e.goal.method_6268();
    }

    private static void stop(Entry e) {
        e.running = false;
        e.goal.method_6270();
    }
}
