/*
 * Highlights the menu button a player is looking at while their fr.ui score is 1, by animating
 * that button's card glyph and enlarging the nearest item icon. Every server tick, tick keeps only
 * players with the needed scores, and update casts the look ray through pick to find the nearest
 * owned button. When the hovered choice changes, unlight restores the previous highlight before
 * light swaps in the lit glyph and grows the icon. While the choice holds, the glyph cycles
 * through lit frames. All entity edits go through patch, and State keeps the unlit text and icon
 * transform so they can be restored.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class ReanimatorHover {
    static final String BUTTON = "fr.button";
    static final String MENU = "fr.menu";
    static final char CARD = '\uE001', LIT0 = '\uE002';
    static final int FRAMES = 8;
    /**
     * A full animation loop lasts FRAMES * FRAME_TICKS = 16 ticks.
     */
    static final int FRAME_TICKS = 2;
    /**
     * Interpolation length, in ticks, for the icon grow and restore.
     */
    static final int SMOOTH = 3;
    /**
     * The icon is scaled by 10% and raised 0.02 on its y translation while lit.
     */
    static final float ICON_GROW = 1.1f;
    static final float ICON_LIFT = 0.02f;

    /** Per-player hover state, cleared by {@link #reset()}. */
    private static final class State {
        /**
         * -1 means no button is hovered, and it is compared against the fr.choice score every
         * tick.
         */
        int choice = -1;
        /**
         * frame is the lit frame now shown; next is the server tick at which it advances.
         */
        int frame, next;
        /**
         * Tick of the last spark sound; starting at -100 lets the first hover play a sound even at
         * tick 0.
         */
        int sound = -100;
        /**
         * UUIDs of the lit glyph text and icon entities, or null when nothing is lit.
         */
        UUID glyph, icon;
        /**
         * Raw JSON of the glyph before lighting, written back by unlight.
         */
        String glyphText = "";
        String glyphChars = "";
        class_2583 glyphStyle = class_2583.field_24360;
        /**
         * iconScale and iconShift hold the icon's original scale and translation, three floats
         * each.
         */
        float[] iconScale;
        float[] iconShift;
    }

    /**
     * Keyed by player UUID; an entry is dropped on disconnect, on a failed update, or when the
     * player's scores no longer qualify.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Static and untouched by reset, so a hover failure is logged at most once while the class is
     * loaded.
     */
    private static boolean warned;

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(ReanimatorHover::tick);
        // Drop the state of a leaving player so no entry outlives its session.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) ->
                STATES.remove(h.field_14140.method_5667()));
    }

    public static void reset() {
        // Forgets every player's state without touching any entity.
        STATES.clear();
    }

    /**
     * Returns null when the objective does not exist or the entity holds no score in it; the score
     * holder is the entity's method_5820 name.
     */
    private static Integer score(class_1297 e, String obj) {
        var b = e.method_37908().method_8428();
        var o = b.method_1165(obj);
        return o != null && b.method_1183(e.method_5820(), o)
                ? Integer.valueOf(b.method_1180(e.method_5820(), o).method_1126()) : null;
    }

    private static void tick(MinecraftServer server) {
        // Skip the player loop entirely when nobody is tracked and the fr.ui objective is absent.
        if (STATES.isEmpty() && server.method_3845()
                .method_1165("fr.ui") == null) return;
        for (class_3222 p : server.method_3760().method_14571()) {
            Integer ui = score(p, "fr.ui"), id = score(p, "fr.id");
            // Players need fr.ui equal to 1 and some fr.id; the id is later matched against each
            // entity's fr.owner.
            if (ui == null || ui != 1 || id == null) {
                STATES.remove(p.method_5667());
                continue;
            }
            try {
                update(server, p, id);
            } catch (RuntimeException e) {
                STATES.remove(p.method_5667());
                if (!warned) {
                    warned = true;
                    LoggerFactory.getLogger("Grimwake")
                            .warn("Reanimator menu hover failed, the menu itself still works", e);
                }
            }
        }
    }

    private static void update(MinecraftServer server, class_3222 p, int id) {
        class_3218 w = p.method_51469();
        State st = STATES.computeIfAbsent(p.method_5667(), k -> new State());
        class_8150 hit = pick(p, w, id);
        // A hovered button without an fr.choice score counts as no choice, -1.
        Integer c = hit == null ? null : score(hit, "fr.choice");
        int choice = c == null ? -1 : c;
        int now = server.method_3780();

        // On a choice change, the old highlight is undone before the new one. The sound needs at
        // least 4 ticks since the last spark: a spark at tick 100 silences a change at 102 but not
        // one at 104.
        if (choice != st.choice) {
            unlight(w, st);
            st.choice = choice;
            boolean lit = hit != null && light(w, st, hit, id, now);
            if (lit && now - st.sound >= 4) {
                st.sound = now;
                spark(p);
            }
            // Return here so the first frame advance waits for st.next.
            return;
        }

        // Nothing to animate when light found no glyph.
        if (st.glyph == null) return;
        class_1297 g = w.method_14190(st.glyph);
        // If the glyph entity was removed, light runs again from the still hovered button to find
        // its replacement.
        if (g == null || g.method_31481()) {
            // glyph entity is gone: look it up again from the hovered button
            unlight(w, st);
            if (hit != null) light(w, st, hit, id, now);
            return;
        }
        if (now < st.next) return;
        // Wraps from frame 7 back to 0.
        st.frame = (st.frame + 1) % FRAMES;
        st.next = now + FRAME_TICKS;
        setGlyph(g, litJson(st, st.frame));
    }

    /**
     * Rebuilds the glyph's json from its unlit chars, with the card swapped for the given lit frame.
     */
    private static String litJson(State st, int frame) {
        // The result is one literal component with the root style, and every CARD in the flattened
        // text is replaced by the lit frame character.
        return class_2561.class_2562.method_10867(
                class_2561.method_43470(st.glyphChars.replace(CARD, (char) (LIT0 + frame)))
                        .method_10862(st.glyphStyle));
    }

    private static class_8150 pick(class_3222 p, class_3218 w, int id) {
        class_243 from = p.method_33571();
        // The ray starts at the eye and reaches 6 blocks when method_7337 is true, else 3.
        class_243 to = from.method_1019(p.method_5828(1f).method_1021(p.method_7337() ? 6 : 3));
        class_8150 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_8150 e : w.method_18023(class_1299.field_42623,
                new class_238(from, to).method_1014(0.5), t -> t.method_5752().contains(BUTTON))) {
            class_238 b = e.method_5829();
            Optional<class_243> hit = b.method_992(from, to);
            // Distance is the squared distance to where the ray enters the box, 0 if the eye is
            // inside it, and MAX_VALUE if the ray misses.
            double d = hit.isPresent() ? hit.get().method_1025(from)
                    : b.method_1006(from) ? 0 : Double.MAX_VALUE;
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        Integer o = best == null ? null : score(best, "fr.owner");
        // Only the single nearest button is checked for ownership; if it belongs to another player
        // the result is null, without falling back to the next button.
        return o != null && o == id ? best : null;
    }

    /**
     * Returns true only if a glyph text was found and lit; otherwise state keeps no glyph.
     */
    private static boolean light(class_3218 w, State st, class_8150 hit, int id, int now) {
        // union nearby buttons of the same owner and choice so the whole button is covered
        class_238 span = hit.method_5829();
        for (class_8150 b : w.method_18023(class_1299.field_42623,
                span.method_1009(1.2, 0.6, 1.2), t -> t.method_5752().contains(BUTTON))) {
            Integer o = score(b, "fr.owner"), ch = score(b, "fr.choice");
            if (o != null && o == id && ch != null && ch == st.choice)
                span = span.method_991(b.method_5829());
        }
        class_238 near = span.method_1014(0.15);
        class_243 centre = span.method_1005();
        List<class_8113.class_8123> texts = new ArrayList<>();
        for (class_8113.class_8123 e : w.method_18023(class_1299.field_42457, near,
                t -> t.method_5752().contains(MENU))) {
            Integer o = score(e, "fr.owner");
            // A text must be owned by the player and stand inside the span grown by 0.15.
            if (o != null && o == id && near.method_1006(e.method_19538())) texts.add(e);
        }
        // nearest first
        texts.sort(Comparator.comparingDouble(e -> e.method_19538().method_1025(centre)));
        // take the nearest text whose content carries the card glyph
        class_8113.class_8123 glyph = null;
        String text = "";
        class_5250 base = null;
        for (class_8113.class_8123 e : texts) {
            // Reads the raw JSON text stored on the display entity.
            String t = e.method_5647(new class_2487()).method_10558("text");
            class_5250 parsed = class_2561.class_2562.method_10877(t);
            // Texts whose JSON does not parse, or whose plain string lacks CARD, are passed over.
            if (parsed != null && parsed.getString().indexOf(CARD) >= 0) {
                glyph = e;
                text = t;
                base = parsed;
                break;
            }
        }
        if (glyph == null) return false;

        st.glyph = glyph.method_5667();
        st.glyphText = text;
        st.glyphChars = base.getString();
        st.glyphStyle = base.method_10866();
        st.frame = 0;
        // The first frame change is due FRAME_TICKS after lighting.
        st.next = now + FRAME_TICKS;
        setGlyph(glyph, litJson(st, 0));

        // grow and lift the item icon closest to the glyph
        class_8113.class_8122 icon = null;
        // 0.09 is a squared distance, so only icons within 0.3 blocks of the glyph's position
        // qualify.
        double best = 0.09;
        for (class_8113.class_8122 e : w.method_18023(class_1299.field_42456,
                glyph.method_5829().method_1014(0.35), t -> t.method_5752().contains(MENU))) {
            Integer o = score(e, "fr.owner");
            if (o == null || o != id) continue;
            double d = e.method_19538().method_1025(glyph.method_19538());
            if (d < best) {
                best = d;
                icon = e;
            }
        }
        if (icon != null) {
            class_2487 tr = icon.method_5647(new class_2487()).method_10562("transformation");
            // 5: float list elements
            class_2499 sc = tr.method_10554("scale", 5);
            class_2499 sh = tr.method_10554("translation", 5);
            // The icon is tracked and grown only when both scale and translation are three-element
            // lists; otherwise only the glyph lights.
            if (sc.size() == 3 && sh.size() == 3) {
                st.icon = icon.method_5667();
                st.iconScale = new float[]{sc.method_10604(0), sc.method_10604(1), sc.method_10604(2)};
                st.iconShift = new float[]{sh.method_10604(0), sh.method_10604(1), sh.method_10604(2)};
                iconFx(icon, st, true);
            }
        }
        return true;
    }

    /**
     * Restores only entities that still exist, but clears both ids in every case so a later light
     * starts fresh.
     */
    private static void unlight(class_3218 w, State st) {
        if (st.glyph != null) {
            class_1297 g = w.method_14190(st.glyph);
            if (g != null && !g.method_31481()) setGlyph(g, st.glyphText);
        }
        if (st.icon != null) {
            class_1297 i = w.method_14190(st.icon);
            if (i != null && !i.method_31481()) iconFx(i, st, false);
        }
        st.glyph = null;
        st.icon = null;
        st.glyphText = "";
    }

    private static void setGlyph(class_1297 g, String text) {
        patch(g, c -> c.method_10582("text", text));
    }

    /** On: grow the relative transformation and lift it. Off: restore. */
    private static void iconFx(class_1297 icon, State st, boolean on) {
        // Off uses factor 1 and no lift, so the saved scale and translation are written back
        // exactly.
        float k = on ? ICON_GROW : 1f;
        patch(icon, c -> {
            class_2487 tr = c.method_10562("transformation");
            tr.method_10566("scale", floats(st.iconScale[0] * k, st.iconScale[1] * k, st.iconScale[2] * k));
            tr.method_10566("translation", floats(st.iconShift[0],
                    st.iconShift[1] + (on ? ICON_LIFT : 0f), st.iconShift[2]));
            c.method_10566("transformation", tr);
            // Restarting interpolation at 0 over SMOOTH ticks lets the change animate instead of
            // snapping.
            c.method_10569("start_interpolation", 0);
            c.method_10569("interpolation_duration", SMOOTH);
        });
    }

    // round-trips the entity's nbt through the change, keeping its uuid
    private static void patch(class_1297 e, Consumer<class_2487> change) {
        class_2487 c = e.method_5647(new class_2487());
        change.accept(c);
        UUID u = e.method_5667();
        // Loading the edited tag back into the entity is what applies the change.
        e.method_5651(c);
        e.method_5826(u);
    }

    private static class_2499 floats(float... v) {
        class_2499 l = new class_2499();
        // Each value is wrapped as a float tag, in argument order.
        for (float f : v) l.add(class_2494.method_23244(f));
        return l;
    }

    // a distortion arc when that sound is registered, else a fallback; pitch jittered per spark
    private static void spark(class_3222 p) {
        class_5819 r = p.method_6051();
        class_3414 s = class_3417.field_19199;
        float vol = 0.2f;
        Optional<class_3414> arc = class_7923.field_41172.method_17966(new class_2960("simplyswords",
                "distortion_arc_0" + (1 + r.method_43048(3))));
        if (arc.isPresent()) {
            s = arc.get();
            vol = 0.25f;
        }
        // The packet goes only to this player's connection, with pitch between 0.95 and 1.10.
        p.field_13987.method_14364(new class_2767(class_7923.field_41172.method_47983(s), class_3419.field_15248,
                p.method_23317(), p.method_23318(), p.method_23321(), vol, 0.95f + r.method_43057() * 0.15f,
                r.method_43055()));
    }
}
