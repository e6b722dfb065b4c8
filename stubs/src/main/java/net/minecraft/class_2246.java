// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2246 {
    public static class_2248 field_10009 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10009"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10027 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10027"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10029 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10029"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10033 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10033"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10034 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10034"), new class_2281(new class_4970.class_2251()));
    public static class_2248 field_10036 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10036"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10049 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10049"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10075 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10075"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10091 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10091"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10092 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10092"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10124 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10124"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10147 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10147"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10164 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10164"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10166 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10166"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10184 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10184"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10225 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10225"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10227 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10227"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10248 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10248"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10253 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10253"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10261 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10261"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10272 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10272"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10295 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10295"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10316 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10316"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10331 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10331"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10343 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10343"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10359 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10359"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10380 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10380"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10384 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10384"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10399 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10399"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10477 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10477"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10491 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10491"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10499 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10499"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10535 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10535"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10555 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10555"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10603 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10603"), new class_2480(new class_4970.class_2251()));
    public static class_2248 field_10606 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10606"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_10613 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_10613"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_16999 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_16999"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_17350 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_17350"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_21212 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_21212"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_22089 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_22089"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_23860 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_23860"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_27879 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_27879"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_28048 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_28048"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_9984 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_9984"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_9996 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_9996"), new class_2248(new class_4970.class_2251()));
    public static class_2248 field_9997 = class_2378.method_10230(class_7923.field_41175, new class_2960("minecraft", "field_9997"), new class_2248(new class_4970.class_2251()));
    public class_2246() {}
}
