// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The players on the server and their operator levels. */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, Integer> operators = new HashMap<>();

    public class_3222 method_14566(String a0) {
        for (class_3222 p : players) if (p.method_7334().getName().equalsIgnoreCase(a0)) return p;
        return null;
    }

    public java.util.List<class_3222> method_14571() { return players; }
    public void method_14576(class_3222 a0) { }

    public class_3222 method_14602(java.util.UUID a0) {
        for (class_3222 p : players) if (p.method_5667().equals(a0)) return p;
        return null;
    }

    /** Saves every player's data in its server's playerdata folder, in a file named by its UUID. */
    public void method_14617() {
        for (class_3222 p : players) method_14577(p);
    }

    /** Saves the player's data in its server's playerdata folder, in a file named by its UUID. */
    protected void method_14577(class_3222 p) {
        java.nio.file.Path folder = p.method_5682().method_27050(class_5218.field_24182);
        try {
            java.nio.file.Files.createDirectories(folder);
            class_2507.method_30614(p.method_5647(new class_2487()), folder.resolve(p.method_5667() + ".dat").toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The player's saved data, read into the player; null when none was saved. */
    public class_2487 method_14600(class_3222 player) {
        java.io.File file = player.method_5682().method_27050(class_5218.field_24182).resolve(player.method_5667() + ".dat").toFile();
        if (!file.exists()) return null;
        try {
            class_2487 nbt = class_2507.method_30613(file);
            player.method_5651(nbt);
            return nbt;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The player joins: its saved data is read, and it is listed and spawned into its world. */
    public void add(class_3222 player) {
        method_14600(player);
        players.add(player);
        player.method_51469().method_8649(player);
    }

    /** The player leaves: its data is saved, and it is taken out of the list and of its world. */
    public void method_14611(class_3222 player) {
        method_14577(player);
        players.remove(player);
        player.method_5650(class_1297.class_5529.field_27001);
    }

    /** Makes the player with the id an operator of the level (1-4), or not one with 0. */
    public void setOperator(UUID id, int level) {
        if (level > 0) operators.put(id, level);
        else operators.remove(id);
    }

    /** The operator level of the player with the id; 0 for one who is not an operator. */
    public int permissionLevel(UUID id) { return operators.getOrDefault(id, 0); }

    public boolean method_14569(com.mojang.authlib.GameProfile profile) { return operators.containsKey(profile.getId()); }

    public class_3324() {}
}
