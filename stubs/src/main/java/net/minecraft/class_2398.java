// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * Each type is registered when this class is first initialized, under an id built from the field's
 * own name in the minecraft namespace rather than Minecraft's particle name, so ids taken from the
 * game do not match these entries; the fields are also not final, unlike Minecraft's, and can be
 * reassigned.
 */
public class class_2398 {
    /**
     * Every type here is built with false, whereas Minecraft passes true for a few of its particle
     * types, so any such type carries the wrong flag in this stub.
     */
    public static class_2400 field_11201 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11201"), new class_2400(false));
    public static class_2400 field_11202 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11202"), new class_2400(false));
    public static class_2400 field_11203 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11203"), new class_2400(false));
    public static class_2400 field_11204 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11204"), new class_2400(false));
    public static class_2400 field_11205 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11205"), new class_2400(false));
    public static class_2400 field_11206 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11206"), new class_2400(false));
    public static class_2400 field_11207 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11207"), new class_2400(false));
    public static class_2400 field_11209 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11209"), new class_2400(false));
    public static class_2400 field_11211 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11211"), new class_2400(false));
    public static class_2400 field_11214 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11214"), new class_2400(false));
    public static class_2400 field_11215 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11215"), new class_2400(false));
    public static class_2400 field_11217 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11217"), new class_2400(false));
    public static class_2400 field_11218 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11218"), new class_2400(false));
    public static class_2400 field_11219 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11219"), new class_2400(false));
    public static class_2400 field_11224 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11224"), new class_2400(false));
    public static class_2400 field_11227 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11227"), new class_2400(false));
    public static class_2400 field_11229 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11229"), new class_2400(false));
    public static class_2400 field_11231 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11231"), new class_2400(false));
    public static class_2400 field_11233 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11233"), new class_2400(false));
    public static class_2400 field_11234 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11234"), new class_2400(false));
    public static class_2400 field_11236 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11236"), new class_2400(false));
    public static class_2400 field_11237 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11237"), new class_2400(false));
    public static class_2400 field_11239 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11239"), new class_2400(false));
    public static class_2400 field_11240 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11240"), new class_2400(false));
    public static class_2400 field_11241 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11241"), new class_2400(false));
    public static class_2400 field_11246 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11246"), new class_2400(false));
    public static class_2400 field_11247 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11247"), new class_2400(false));
    public static class_2400 field_11249 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11249"), new class_2400(false));
    public static class_2400 field_11251 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_11251"), new class_2400(false));
    public static class_2400 field_17741 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_17741"), new class_2400(false));
    public static class_2400 field_17909 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_17909"), new class_2400(false));
    public static class_2400 field_20534 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_20534"), new class_2400(false));
    public static class_2400 field_20535 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_20535"), new class_2400(false));
    public static class_2400 field_22246 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_22246"), new class_2400(false));
    public static class_2400 field_22247 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_22247"), new class_2400(false));
    public static class_2400 field_22248 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_22248"), new class_2400(false));
    public static class_2400 field_23114 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_23114"), new class_2400(false));
    public static class_2400 field_23190 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_23190"), new class_2400(false));
    public static class_2400 field_23956 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_23956"), new class_2400(false));
    public static class_2400 field_27783 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_27783"), new class_2400(false));
    public static class_2400 field_28013 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_28013"), new class_2400(false));
    public static class_2400 field_28479 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_28479"), new class_2400(false));
    public static class_2400 field_28802 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_28802"), new class_2400(false));
    public static class_2400 field_28803 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_28803"), new class_2400(false));
    public static class_2400 field_29642 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_29642"), new class_2400(false));
    public static class_2400 field_29643 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_29643"), new class_2400(false));
    public static class_2400 field_29644 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_29644"), new class_2400(false));
    public static class_2400 field_38002 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_38002"), new class_2400(false));
    public static class_2400 field_38004 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_38004"), new class_2400(false));
    public static class_2400 field_38908 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_38908"), new class_2400(false));
    public static class_2400 field_43379 = class_2378.method_10230(class_7923.field_41180, new class_2960("minecraft", "field_43379"), new class_2400(false));
    public class_2398() {}
}
