// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The game's static registries, empty until entries are registered. */
public class class_7923 {
    public static class_2378<class_3414> field_41172 = new MapRegistry<>("sound_event", null);
    public static class_7922<class_3611> field_41173 = new MapRegistry<>("fluid", "empty");
    public static class_2378<class_1291> field_41174 = new MapRegistry<>("mob_effect", null);
    public static class_7922<class_2248> field_41175 = new MapRegistry<>("block", "air");
    public static class_2378<class_1887> field_41176 = new MapRegistry<>("enchantment", null);
    public static class_7922<class_1299<?>> field_41177 = new MapRegistry<>("entity_type", "pig");
    public static class_7922<class_1792> field_41178 = new MapRegistry<>("item", "air");
    public static class_2378<class_2396<?>> field_41180 = new MapRegistry<>("particle_type", null);
    public static class_2378<class_3917<?>> field_41187 = new MapRegistry<>("menu", null);
    public static class_2378<class_1320> field_41190 = new MapRegistry<>("attribute", null);
    public class_7923() {}
}
