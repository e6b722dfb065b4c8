// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2398 {
    public static class_2400 field_11201;
    public static class_2400 field_11202;
    public static class_2400 field_11203;
    public static class_2400 field_11204;
    public static class_2400 field_11205;
    public static class_2400 field_11206;
    public static class_2400 field_11207;
    public static class_2400 field_11209;
    public static class_2400 field_11211;
    public static class_2400 field_11214;
    public static class_2400 field_11215;
    public static class_2400 field_11217;
    public static class_2400 field_11218;
    public static class_2400 field_11219;
    public static class_2400 field_11224;
    public static class_2400 field_11227;
    public static class_2400 field_11229;
    public static class_2400 field_11231;
    public static class_2400 field_11233;
    public static class_2400 field_11234;
    public static class_2400 field_11236;
    public static class_2400 field_11237;
    public static class_2400 field_11239;
    public static class_2400 field_11240;
    public static class_2400 field_11241;
    public static class_2400 field_11246;
    public static class_2400 field_11247;
    public static class_2400 field_11249;
    public static class_2400 field_11251;
    public static class_2400 field_17741;
    public static class_2400 field_17909;
    public static class_2400 field_20534;
    public static class_2400 field_20535;
    public static class_2400 field_22246;
    public static class_2400 field_22247;
    public static class_2400 field_22248;
    public static class_2400 field_23114;
    public static class_2400 field_23190;
    public static class_2400 field_23956;
    public static class_2400 field_27783;
    public static class_2400 field_28013;
    public static class_2400 field_28479;
    public static class_2400 field_28802;
    public static class_2400 field_28803;
    public static class_2400 field_29642;
    public static class_2400 field_29643;
    public static class_2400 field_29644;
    public static class_2400 field_38002;
    public static class_2400 field_38004;
    public static class_2400 field_38908;
    public static class_2400 field_43379;
    public class_2398() {}
}
