/*
 * Defines the two Bestiary menu packets and their byte layout. The server sends the client a State
 * holding the cap, a reason code and up to MAX_IDS enabled ids, and the client sends the server a
 * Toggle holding one id and a wanted action. Each write method and its matching read method must
 * keep the same field order. The readers reject out-of-range values and leftover bytes by throwing
 * IllegalArgumentException. send serializes a State, pushes it only when the client can receive
 * SET, and counts each push.
 */
package dev.prince.grimwake.cthulhu.bestiary;

public final class BestiaryNet {
    private BestiaryNet() {}

    /** S→C: the player's cap, a reason code and the enabled ids for the menu screen. */
    public static final net.minecraft.class_2960 SET =
            new net.minecraft.class_2960("grimwake_reborn", "cth4_set");

    /** C→S: toggle request for one species. */
    public static final net.minecraft.class_2960 TOGGLE =
            new net.minecraft.class_2960("grimwake_reborn", "cth4_toggle");

    /**
     * Upper bound on ids in one State packet: write truncates to it, and readState rejects longer
     * lists and any cap above it.
     */
    public static final int MAX_IDS = 32;

    // reason codes (also the local result codes of CthulhuBestiary.toggle)
    public static final int R_SYNC = 0, R_ON = 1, R_OFF = 2, R_FULL = 3,
            R_UNKNOWN = 4, R_CLOSED = 5, R_LOCKED = 6;
    /**
     * Incremented only after a send call returns normally; sentForTests reads it.
     */
    private static int sent;

    public static int sentForTests() {
        return sent;
    }

    public record State(int cap, int reason, java.util.List<net.minecraft.class_2960> on) {}

    /** @param want 1 = enable, 2 = disable, 0 = flip */
    public record Toggle(net.minecraft.class_2960 id, int want) {}

    public static net.minecraft.class_2540 write(State s) {
        net.minecraft.class_2540 buf =
                net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        buf.method_10804(s.cap());
        buf.writeByte(s.reason());
        // Truncation example: a 40-id list writes n = 32 followed by only the first 32 ids, so
        // this writer never trips readState's length check.
        int n = Math.min(MAX_IDS, s.on().size());
        buf.method_10804(n);
        for (int i = 0; i < n; i++) buf.method_10812(s.on().get(i));
        return buf;
    }

    public static net.minecraft.class_2540 write(Toggle t) {
        net.minecraft.class_2540 buf =
                net.fabricmc.fabric.api.networking.v1.PacketByteBufs.create();
        buf.method_10812(t.id());
        buf.writeByte(t.want());
        return buf;
    }

    public static State readState(net.minecraft.class_2540 buf) {
        int cap = buf.method_10816();
        // Read as unsigned, so the reason can't be negative and only its upper bound needs
        // checking.
        int reason = buf.readUnsignedByte();
        int n = buf.method_10816();
        // cap must lie in 1..32, matching the clamp in CthulhuBestiary.state; a reason past
        // R_LOCKED or a count over MAX_IDS marks the packet as malformed.
        if (cap < 1 || cap > MAX_IDS || reason > R_LOCKED || n < 0 || n > MAX_IDS)
            throw new IllegalArgumentException("bad cth4_set");
        var list = new java.util.ArrayList<net.minecraft.class_2960>(n);
        for (int i = 0; i < n; i++) list.add(buf.method_10810());
        // Leftover bytes mean the layout doesn't match write, so the whole packet is rejected
        // instead of partly used.
        if (buf.readableBytes() != 0) throw new IllegalArgumentException("bad cth4_set");
        return new State(cap, reason, list);
    }

    public static Toggle readToggle(net.minecraft.class_2540 buf) {
        net.minecraft.class_2960 id = buf.method_10810();
        // Only 0 (flip), 1 (enable) and 2 (disable) pass the check below.
        int want = buf.readUnsignedByte();
        if (want > 2 || buf.readableBytes() != 0)
            throw new IllegalArgumentException("bad cth4_toggle");
        return new Toggle(id, want);
    }

    public static void send(net.minecraft.class_3222 player, State s) {
        net.minecraft.class_2540 buf = write(s);
        try {
            // When the client can't receive SET, nothing else takes the buffer, so it is released
            // here.
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                    .canSend(player, SET)) {
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                        .send(player, SET, buf);
                sent++;
            } else {
                buf.release();
            }
        } catch (RuntimeException ignored) {
            // If sending throws, a release is still attempted and a second failure is swallowed,
            // so send never throws into the join handler or command callers.
            try {
                buf.release();
            } catch (RuntimeException ignored2) {
            }
        }
    }
}
