// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An ingredient: the stacks it takes, matched by item, or the items of a tag, matched by the tag as it is now. */
public class class_1856 implements java.util.function.Predicate<class_1799> {
    private final class_1799[] stacks;
    private final class_6862<class_1792> tag;
    /** One stack of each item, empty ones left out. */
    public static class_1856 method_8091(class_1935[] a0) {
        return new class_1856(java.util.Arrays.stream(a0).map(class_1799::new).filter(s -> !s.method_7960()).toArray(class_1799[]::new));
    }
    /** The ingredient that takes the items of the tag. */
    static class_1856 ofTag(class_6862<class_1792> tag) { return new class_1856(new class_1799[0], tag); }
    public boolean method_8103() { return method_8105().length == 0; }
    /** Its stacks; for a tag, one stack of each registered item in the tag. */
    public class_1799[] method_8105() {
        if (tag == null) return stacks;
        return class_7923.field_41178.method_40270().filter(e -> e.method_40220(tag)).map(e -> new class_1799(e.comp_349())).toArray(class_1799[]::new);
    }
    /** The ingredient that takes nothing. */
    public static class_1856 field_9017 = new class_1856();
    /** The empty ingredient takes an empty stack; any other takes a stack of one of its items. */
    public boolean method_8093(class_1799 a0) {
        if (a0 == null) return false;
        if (tag != null) return !a0.method_7960() && a0.method_31573(tag);
        if (stacks.length == 0) return a0.method_7960();
        for (class_1799 s : stacks) if (s.method_7909() == a0.method_7909()) return true;
        return false;
    }
    public boolean test(class_1799 a0) { return method_8093(a0); }
    public class_1856() { this(new class_1799[0]); }
    private class_1856(class_1799[] stacks) { this(stacks, null); }
    private class_1856(class_1799[] stacks, class_6862<class_1792> tag) { this.stacks = stacks; this.tag = tag; }
}
