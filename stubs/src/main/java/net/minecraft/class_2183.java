// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2183 {
    public class_2183() {}
    public enum class_2184 {
        field_9851;
        /** Where the anchor sits on the entity: the feet anchor is its position. */
        public class_243 method_9302(class_1297 a0) { return a0.method_19538(); }
    }
}
