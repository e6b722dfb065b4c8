/*
 * Keeps the last dodge value the server sent on GoblinDodge.CHANNEL and uses it to rewrite origin
 * screen entries. The receiver stores the value and rush flag, a disconnect resets them, and
 * decorate appends a gold "Yours now" suffix to the first power whose description contains MARK.
 * Each decorate result is cached against its input entry and a key built from both values.
 */
package dev.prince.grimwake.goblin;

import dev.prince.grimwake.client.OriginDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/** Client appends the LIVE dodge chance to the origin screen's Scrappy Dodge power line. */
public final class GoblinDodgeClient implements ClientModInitializer {

    static final String MARK = "Scrappy Dodge";
    static final int GOLD = 0xF3D179;

    static volatile int live = -1;            // percent*10; -1 = no chance info live
    static volatile boolean rush;             // rushdown currently dodge-active

    /**
     * Single-slot cache for decorate: the last input, its result and the key they were built with;
     * lastLive starts at MIN_VALUE so an empty cache does not match.
     */
    static OriginDetails.Entry lastIn, lastOut;
    static int lastLive = Integer.MIN_VALUE;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(GoblinDodge.CHANNEL, (client, handler, buf, sender) -> {
            int v = buf.method_10816();
            // The rush flag is optional: a packet holding only the varint reads as not rushing.
            boolean r = buf.isReadable() && buf.readBoolean();
            // Both values are handed to client.execute, so they are set together on the client
            // thread rather than the network thread.
            client.execute(() -> { live = v; rush = r; });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            live = -1; rush = false; lastIn = null; lastOut = null; lastLive = Integer.MIN_VALUE;
        });
    }

    /** Current live value, exposed for tests. */
    public static int liveForTests() {
        return live;
    }

    /** Row swap, memoized; decorates only while chance info is live. */
    public static OriginDetails.Entry decorate(OriginDetails.Entry in) {
        int v = live;
        boolean r = rush;
        // The key packs chance and flag so a change in either misses the cache: 125 with rush
        // gives 251, without it 250.
        int key = v < 0 ? v : (v * 2 + (r ? 1 : 0));
        if (in == null || v < 0) return in;
        if (in == lastIn && key == lastLive) return lastOut;

        List<OriginDetails.Power> out = new ArrayList<>(in.powers().size());
        boolean hit = false;
        for (OriginDetails.Power pw : in.powers()) {
            class_2561 d = pw.description();
            if (!hit && d != null && d.getString().contains(MARK)) {
                hit = true;
                // For live 125 this builds "  Yours now: 12.5%" with the number bold; Locale.ROOT
                // keeps the decimal point a dot.
                class_5250 now = class_2561.method_43470("  Yours now: ")
                        .method_27694(s -> s.method_36139(GOLD))
                        .method_10852(class_2561.method_43470(String.format(Locale.ROOT, "%.1f%%", v / 10.0))
                                .method_27694(s -> s.method_36139(GOLD).method_10982(true)));
                if (r) now.method_10852(class_2561.method_43470(" (Rushdown)").method_27694(s -> s.method_36139(GOLD)));
                out.add(new OriginDetails.Power(pw.name(),
                        d.method_27661().method_10852(now)));
            } else {
                out.add(pw);
            }
        }
        // When no power matches, the input entry itself is returned and cached.
        OriginDetails.Entry res = hit
                ? new OriginDetails.Entry(in.description(), List.copyOf(out))
                : in;
        lastIn = in; lastLive = key; lastOut = res;
        return res;
    }
}
