/*
 * Keeps one saved ritual record per server: when each player's rituals may run again, the night of
 * each player's last free rite, one scarecrow record per owner, a set of retired part ids, and
 * chalk glyph marks with a running count per owner. get loads it through read, or creates it empty
 * when nothing is saved. markGlyph and eraseGlyph call method_80 themselves; code that edits the
 * public collections calls it after its own changes, as perform does. method_75 writes every
 * collection back except the glyph counts, which read rebuilds from the glyph list.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestRitualStore extends class_18 {
    /**
     * Game time in ticks after which each player's rituals may run again; read clamps loaded
     * values to zero or more.
     */
    public final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Night index of the last free rite each player used, compared against nightIndex so that only
     * one rite per night is free.
     */
    public final Map<UUID, Long> freeNights = new HashMap<>();
    public final Map<UUID, HollowHarvestRitualScarecrows.Record> scarecrows = new HashMap<>();
    public final Set<UUID> retiredRitualParts = new HashSet<>();

    public record Glyph(UUID owner, String dimension, class_2338 pos) {}
    /**
     * Keyed by key(): the dimension id, a colon, then the packed block position, so the same
     * position in two dimensions stays distinct.
     */
    private final Map<String, Glyph> glyphs = new HashMap<>();
    /**
     * Live glyph total per owner, kept in step by markGlyph and eraseGlyph and never written out.
     */
    private final Map<UUID, Integer> glyphCounts = new HashMap<>();

    private static String key(class_3218 world, class_2338 pos) {
        return world.method_27983().method_29177() + ":" + pos.method_10063();
    }
    public Glyph glyph(class_3218 world, class_2338 pos) { return glyphs.get(key(world, pos)); }
    public int glyphCount(UUID owner) { return glyphCounts.getOrDefault(owner, 0); }
    public void markGlyph(class_3218 world, class_2338 pos, UUID owner) {
        // Erasing first lowers the previous owner's count before the overwrite, so redrawing a
        // spot moves one count instead of adding a second: if owner A had 3 and owner B redraws
        // it, A drops to 2 and B gains 1.
        eraseGlyph(world, pos);
        glyphs.put(key(world, pos), new Glyph(owner, world.method_27983().method_29177().toString(), pos.method_10062()));
        glyphCounts.merge(owner, 1, Integer::sum);
        method_80();
    }
    public void eraseGlyph(class_3218 world, class_2338 pos) {
        Glyph old = glyphs.remove(key(world, pos));
        // Counts never go below zero, and an absent count is stored as 0. Nothing is flagged for
        // saving when no glyph was at the spot.
        if (old != null) { glyphCounts.compute(old.owner(), (id, count) -> count == null ? 0 : Math.max(0, count - 1)); method_80(); }
    }

    /**
     * Created empty through the constructor when nothing is saved, otherwise loaded by read, under
     * the name grimwake_hollow_rituals in the world from method_30002, so every dimension shares
     * this one store.
     */
    public static HollowHarvestRitualStore get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                HollowHarvestRitualStore::read, HollowHarvestRitualStore::new, "grimwake_hollow_rituals");
    }

    public static HollowHarvestRitualStore read(class_2487 root) {
        HollowHarvestRitualStore store = new HollowHarvestRitualStore();
        class_2487 users = root.method_10562("cooldowns");
        for (String key : users.method_10541()) {
            // A key that is not a UUID throws IllegalArgumentException and only that entry is
            // skipped; negative times load as 0.
            try { store.cooldowns.put(UUID.fromString(key), Math.max(0L, users.method_10537(key))); }
            catch (IllegalArgumentException ignored) {}
        }
        class_2487 nights = root.method_10562("freeNights");
        for (String key : nights.method_10541()) {
            try { store.freeNights.put(UUID.fromString(key), nights.method_10537(key)); }
            catch (IllegalArgumentException ignored) {}
        }
        class_2499 marks = root.method_10554("glyphs", 10);
        for (int i = 0; i < marks.size(); i++) {
            class_2487 n = marks.method_10602(i);
            // Entries without an owner are dropped. The key is rebuilt in the same form key()
            // produces, so glyph() finds loaded marks, and a repeated key keeps the first entry
            // and counts it once.
            if (n.method_25928("owner")) {
                Glyph glyph = new Glyph(n.method_25926("owner"), n.method_10558("dimension"),
                        class_2338.method_10092(n.method_10537("pos")));
                String key = glyph.dimension() + ":" + glyph.pos().method_10063();
                if (!store.glyphs.containsKey(key)) { store.glyphs.put(key, glyph); store.glyphCounts.merge(glyph.owner(), 1, Integer::sum); }
            }
        }
        class_2499 stands = root.method_10554("scarecrows", 10);
        for (int i = 0; i < stands.size(); i++) {
            HollowHarvestRitualScarecrows.Record record = HollowHarvestRitualScarecrows.Record.read(stands.method_10602(i));
            // Null records are skipped, and a later record for an owner already loaded is ignored.
            if (record != null && !store.scarecrows.containsKey(record.owner)) {
                store.scarecrows.put(record.owner, record);
            }
        }
        class_2499 retired = root.method_10554("retiredParts", 11);
        for (int i = 0; i < retired.size(); i++) {
            try { store.retiredRitualParts.add(class_2512.method_25930(retired.method_10534(i))); }
            catch (IllegalArgumentException ignored) {}
        }
        return store;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
        class_2487 users = new class_2487();
        cooldowns.forEach((id, until) -> users.method_10544(id.toString(), Math.max(0L, until)));
        root.method_10566("cooldowns", users);
        class_2487 nights = new class_2487();
        freeNights.forEach((id, night) -> nights.method_10544(id.toString(), night));
        root.method_10566("freeNights", nights);
        class_2499 marks = new class_2499();
        // Only the owner, dimension and packed position are written; the per-owner counts are
        // recomputed from this list on load.
        glyphs.values().forEach(g -> { class_2487 n = new class_2487(); n.method_25927("owner", g.owner()); n.method_10582("dimension", g.dimension()); n.method_10544("pos", g.pos().method_10063()); marks.add(n); });
        root.method_10566("glyphs", marks);
        class_2499 stands = new class_2499();
        scarecrows.values().forEach(r -> stands.add(r.nbt()));
        root.method_10566("scarecrows", stands);
        class_2499 retired = new class_2499();
        retiredRitualParts.forEach(id -> retired.add(class_2512.method_25929(id)));
        root.method_10566("retiredParts", retired);
        // Version 3 is written, but read never checks it.
        root.method_10569("version", 3);
        return root;
    }
}
