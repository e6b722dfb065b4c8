// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_634 {
    /** The client's own entry and the other players of its world. */
    public class_640 method_2871(java.util.UUID a0) {
        for (class_640 entry : method_2880()) if (entry.method_2966().getId().equals(a0)) return entry;
        return null;
    }
    public com.mojang.authlib.GameProfile method_2879() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null ? null : client.field_1724.method_7334();
    }
    public java.util.Collection<class_640> method_2880() {
        java.util.List<class_640> entries = new java.util.ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null) for (class_742 p : client.field_1687.method_18456()) entries.add(new class_640(p.method_7334()));
        return entries;
    }
    /** Sends a command to the server, which runs it as the joined player (single player). */
    public void method_45730(String a0) {
        class_310 client = class_310.method_1551();
        if (client != null && client.serverPlayer != null)
            client.serverPlayer.method_5682().method_3734().method_44252(client.serverPlayer.method_5671(), a0);
    }
    public class_634() {}
}
