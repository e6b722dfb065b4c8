// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** NBT forms of ids, profiles and block states. */
public class class_2512 {
    /** Writes the profile's name and id (as an int array) into the compound and gives it. */
    public static class_2487 method_10684(class_2487 a0, com.mojang.authlib.GameProfile a1) {
        if (a1.getName() != null && !a1.getName().isEmpty()) a0.method_10582("Name", a1.getName());
        if (a1.getId() != null) a0.method_25927("Id", a1.getId());
        return a0;
    }
    /** The state's block id under "Name". */
    public static class_2487 method_10686(class_2680 a0) {
        class_2487 nbt = new class_2487();
        class_2960 id = a0 == null ? null : class_7923.field_41175.method_10221(a0.method_26204());
        nbt.method_10582("Name", String.valueOf(id));
        return nbt;
    }
    /** A UUID as four ints, most significant first. */
    public static class_2495 method_25929(java.util.UUID a0) {
        long m = a0.getMostSignificantBits(), l = a0.getLeastSignificantBits();
        return new class_2495(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public static java.util.UUID method_25930(class_2520 a0) {
        if (!(a0 instanceof class_2495 a) || a.length() != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a0);
        int[] v = a.method_10588();
        return new java.util.UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
    public class_2512() {}
}
