// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    default boolean method_8393(int a0, int a1) { return false; }
    /** Every world has the one plain dimension type here (sky light, a day cycle). */
    default class_2874 method_8597() { return class_2874.PLAIN; }
    default class_2338 method_8598(class_2902.class_2903 a0, class_2338 a1) { return null; }
    default boolean method_8608() { return false; }
    default int method_8615() { return 0; }
    default int method_8624(class_2902.class_2903 a0, int a1, int a2) { return 0; }
    default int method_22339(class_2338 a0) { return 0; }
    default boolean method_22340(class_2338 a0) { return false; }
    default class_2791 method_22342(int a0, int a1, class_2806 a2) { return null; }
    default boolean method_22345(class_238 a0) { return false; }
    default boolean method_22347(class_2338 a0) { return method_8320(a0).method_26215(); }
    default float method_22349(class_2338 a0) { return 0f; }
    default class_2791 method_22350(class_2338 a0) { return null; }
    /** Every position lies in one plain biome here. */
    default class_6880<class_1959> method_23753(class_2338 a0) { return class_1959.plains(); }
    /** The data-driven registries: one set here, shared by every world. */
    default class_5455 method_30349() { return class_5455.STAND_IN; }
}
