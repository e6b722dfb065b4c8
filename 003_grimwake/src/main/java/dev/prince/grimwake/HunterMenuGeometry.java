package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithState;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;

public final class HunterMenuGeometry implements ModInitializer {
    /** Distance in front of the eye to the click page. */
    public static final double PAGE = 2.4941D;
    /** The click page sits this much below the board's position. */
    public static final double LIFT = 0.056D;
    /** Fraction of a display's distance to the page kept when flattening. */
    static final double KEEP = 0.12D;

    @Override
    public void onInitialize() {
        // Only sources passing method_9259(2) see the command; each subcommand returns the
        // helper's result as its command result.
        CommandRegistrationCallback.EVENT.register((d, a, e) -> d.register(
                class_2170.method_9247("grimwake_hunter_menu").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9247("pick").executes(c -> pick(c.getSource())))
                    .then(class_2170.method_9247("flatten").executes(c -> flatten(c.getSource())))
                    .then(class_2170.method_9247("ink").executes(c -> ink(c.getSource())))
                    .then(class_2170.method_9247("ready").executes(c -> ready(c.getSource())))));
    }

    /** Dial maximum (ticks) per art, in ready() order. */
    static final int[] ART_MAX = {1200, 600, 300, 300, 2400};
    /** Extra width and height (blocks) added to each flattened button. */
    static final float SLACK = 0.2F;

    /** Writes each art's remaining cooldown, its dial maximum and the
     *  current time onto the board's tag. */
    static int ready(net.minecraft.class_2168 source) {
        net.minecraft.class_3222 p = source.method_44023();
        // A source with no player yields 0 and writes nothing.
        if (p == null) return 0;
        net.minecraft.class_269 sb = p.method_7327();
        String h = p.method_5820();
        net.minecraft.server.MinecraftServer server = p.method_5682();
        long now = server.method_30002().method_8510();
        // Order matches ART_MAX: rush, archery, rain, volley, subdue.
        int[] r = new int[5];
        // Negative scores are clamped so a dial never shows below zero.
        r[0] = Math.max(0, score(sb, h, "ht.rushcd"));
        // A failed read leaves that art at 0 (ready) instead of
        // skipping every later art.
        try { r[1] = (int) Math.max(0L,
            archeryReady(server, p.method_5667()) - now); }
        catch (RuntimeException ignored) {}
        // A ready time already past gives 0, meaning ready.
        try { r[2] = (int) Math.max(0L,
            CharacterStore.get(server).player(p.method_5667()).rainReadyAt - now); }
        catch (RuntimeException ignored) {}
        r[3] = Math.max(0, score(sb, h, "ht.volleycd"));
        // LinkageError is caught too, so a failure to load HunterSubdue leaves this art at 0
        // instead of failing the command.
        try { r[4] = Math.max(0,
            HunterSubdue.Bank.get(server).entry(p.method_5667()).cooldown); }
        catch (RuntimeException | LinkageError ignored) {}
        // Cloned so the shared ART_MAX is never changed. A remaining time above the maximum raises
        // that dial's maximum, e.g. 1500 left on rush makes its maximum 1500, not 1200.
        int[] m = ART_MAX.clone();
        for (int i = 0; i < 5; i++) m[i] = Math.max(m[i], r[i]);
        // Without a board nothing is written, but the command still reports 1.
        boardTag(p, t -> {
            t.method_10539("cdr", r);
            t.method_10539("cdm", m);
            // Stored with the readings so elapsed ticks can be measured against the time the
            // values were taken.
            t.method_10544("cdt", now);
        });
        return 1;
    }

    /** The player's archery ready time from the saved reserve, or 0
     *  when there is no entry. */
    private static long archeryReady(net.minecraft.server.MinecraftServer server,
                                     java.util.UUID id) {
        // The whole reserve is written into a fresh compound on each call and searched linearly.
        net.minecraft.class_2499 list =
            HunterArchery.Reserve.get(server).method_75(new net.minecraft.class_2487())
                .method_10554("players", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.class_2487 e = list.method_10602(i);
            try {
                // An entry whose id cannot be read throws IllegalArgumentException and is skipped,
                // not treated as a match.
                if (e.method_25926("id").equals(id))
                    return e.method_10537("ready");
            } catch (IllegalArgumentException ignored) {}
        }
        // 0 lies before any current time, so ready() clamps this to 0 remaining.
        return 0;
    }

    /** Left, up and forward unit axes for a yaw/pitch rotation. */
    public static net.minecraft.class_243[] basis(float yaw, float pitch) {
        // Degrees to radians: 0.017453292 is about pi / 180.
        float r = 0.017453292F;
        float cy = net.minecraft.class_3532.method_15362((yaw + 90.0F) * r);
        float sy = net.minecraft.class_3532.method_15374((yaw + 90.0F) * r);
        float cp = net.minecraft.class_3532.method_15362(-pitch * r);
        float sp = net.minecraft.class_3532.method_15374(-pitch * r);
        float cu = net.minecraft.class_3532.method_15362((-pitch + 90.0F) * r);
        float su = net.minecraft.class_3532.method_15374((-pitch + 90.0F) * r);
        net.minecraft.class_243 forward = new net.minecraft.class_243(cy * cp, sp, sy * cp);
        net.minecraft.class_243 up = new net.minecraft.class_243(cy * cu, su, sy * cu);
        // The first axis is built from forward and up, so it is perpendicular to both. With yaw 0
        // and pitch 0, up is (0, 1, 0) and forward is (0, 0, 1).
        return new net.minecraft.class_243[]{forward.method_1036(up).method_1021(-1.0D), up, forward};
    }

    private static int score(net.minecraft.class_269 sb, String holder, String name) {
        net.minecraft.class_266 o = sb.method_1165(name);
        // A missing objective and a holder without a score both read as 0, the same as a real
        // zero.
        return o != null && sb.method_1183(holder, o) ? sb.method_1180(holder, o).method_1126() : 0;
    }

    private static void set(net.minecraft.class_269 sb, String holder, String name, int value) {
        net.minecraft.class_266 o = sb.method_1165(name);
        // Writes nothing when the objective does not exist.
        if (o != null) sb.method_1180(holder, o).method_1128(value);
    }

    /** Whether the entity belongs to this owner's current menu generation. */
    private static boolean mine(net.minecraft.class_269 sb, net.minecraft.class_1297 e,
                                int owner, int gen) {
        // Entities with neither score read as owner 0 and generation 0, so they match a player
        // whose own scores are missing.
        return score(sb, e.method_5820(), "ht.owner") == owner
            && score(sb, e.method_5820(), "ht.uigen") == gen;
    }

    private static net.minecraft.class_2487 item(net.minecraft.class_8113.class_8122 d) {
        return d.method_5647(new net.minecraft.class_2487()).method_10562("item");
    }

    /** Whether the item display shows the menu page panel (poster 0). */
    private static boolean page(net.minecraft.class_8113.class_8122 d) {
        net.minecraft.class_2487 item = item(d);
        return item.method_10558("id").equals("grimwake_reborn:hunter_menu_panel")
            && item.method_10562("tag").method_10545("poster")
            && item.method_10562("tag").method_10550("poster") == 0;
    }

    /** Finds the button the player is aiming at and reports its choice
     *  and pet pick in #choice / #petpick; #picked is 0 on a miss. */
    static int pick(net.minecraft.class_2168 source) {
        net.minecraft.class_3222 p = source.method_44023();
        if (p == null) return 0;
        net.minecraft.class_269 sb = p.method_7327();
        String h = p.method_5820();
        int id = score(sb, h, "ht.id"), gen = score(sb, h, "ht.gen");
        set(sb, "#picked", "ht.tmp", 0);
        net.minecraft.class_3218 w = p.method_51469();
        net.minecraft.class_238 near = p.method_5829().method_1014(10.0D);
        net.minecraft.class_6335 anchor = null;
        // If several anchors match, the last one returned wins.
        for (net.minecraft.class_6335 m1 : w.method_8390(
                net.minecraft.class_6335.class, near,
                m -> m.method_5752().contains("ht.anchor") && mine(sb, m, id, gen)))
            anchor = m1;
        if (anchor == null) return 0;
        net.minecraft.class_243[] u = basis(anchor.method_36454(),
            anchor.method_36455());
        net.minecraft.class_243 right = u[0], up = u[1], normal = u[2];
        net.minecraft.class_243 eye = p.method_33571(),
            aim = p.method_5828(1.0F);
        // Also rejects negative values, so an aim pointing away from the page never hits.
        double dn = aim.method_1026(normal);
        // An aim (nearly) parallel to the page plane never meets it.
        if (dn < 1.0E-3) return 0;
        net.minecraft.class_8113.class_8122 card = null;
        for (net.minecraft.class_8113.class_8122 d1 : w.method_8390(
                net.minecraft.class_8113.class_8122.class, near,
                d -> d.method_5752().contains("ht.menu") && mine(sb, d, id, gen)
                    && page(d)))
            card = d1;
        // With a page card, buttons are tested on the click page plane:
        // the eye the page was laid out from, and where the aim ray
        // crosses the card's plane.
        net.minecraft.class_243 page0 = card == null ? null
            : card.method_19538()
                .method_1020(up.method_1021(LIFT))
                .method_1020(normal.method_1021(PAGE));
        // The ray parameter is the card's depth from the eye divided by dn.
        net.minecraft.class_243 hit1 = card == null ? null
            : eye.method_1019(aim.method_1021(
                card.method_19538().method_1020(eye).method_1026(normal) / dn));
        net.minecraft.class_8150 btn = null;
        double bestA = Double.MAX_VALUE;
        for (net.minecraft.class_8150 b1 : w.method_8390(
                net.minecraft.class_8150.class, near,
                b -> b.method_5752().contains("ht.button") && mine(sb, b, id, gen))) {
            double[] sz = size(b1);
            double w2 = sz[0] / 2.0D, h2 = sz[1] / 2.0D;
            double d, ru, uu;
            // Centre of the button: its position raised by half its stored height.
            net.minecraft.class_243 c = b1.method_19538()
                .method_1031(0.0D, boxHeight(b1) / 2.0D, 0.0D);
            if (page0 != null) {
                // Project the button onto the page plane and scale its
                // half-extents by PAGE / depth.
                net.minecraft.class_243 c1 = c.method_1020(page0);
                d = c1.method_1026(normal);
                // Buttons less than 0.3 in front of the page eye, or behind it, are skipped so
                // PAGE / d stays finite.
                if (d < 0.3D) continue;
                // Example: at depth 1.2, s is about 2.078, so a 0.25 half-width covers about 0.52
                // on the page.
                double s = PAGE / d;
                net.minecraft.class_243 h1 = hit1.method_1020(page0);
                ru = h1.method_1026(right) - c1.method_1026(right) * s;
                uu = h1.method_1026(up) - c1.method_1026(up) * s;
                w2 *= s;
                h2 *= s;
            } else {
                // Without a card, the aim is intersected with the plane through the button's own
                // centre.
                net.minecraft.class_243 h1 = eye.method_1019(aim.method_1021(
                    c.method_1020(eye).method_1026(normal) / dn)).method_1020(c);
                ru = h1.method_1026(right);
                uu = h1.method_1026(up);
            }
            // The negated form also rejects NaN offsets.
            if (!(Math.abs(ru) <= w2) || !(Math.abs(uu) <= h2)) continue;
            // The smallest box under the aim wins.
            if (w2 * h2 < bestA) { bestA = w2 * h2; btn = b1; }
        }
        if (btn == null) {
            set(sb, "#picked", "ht.tmp", 0);
            return 0;
        }
        set(sb, "#choice", "ht.tmp", score(sb, btn.method_5820(), "ht.choice"));
        set(sb, "#petpick", "ht.tmp", score(sb, btn.method_5820(), "ht.petpick"));
        set(sb, "#picked", "ht.tmp", 1);
        return 1;
    }

    /** A button's size: the ht.size:W:H tag first, else the entity's
     *  width and height. */
    private static double[] size(net.minecraft.class_8150 b) {
        // A malformed size tag (missing part or bad number) falls through to the next tag, then to
        // the entity's own width and height.
        for (String t : b.method_5752()) if (t.startsWith("ht.size:")) {
            String[] s = t.split(":");
            try { return new double[]{Double.parseDouble(s[1]), Double.parseDouble(s[2])}; }
            catch (RuntimeException ignored) {}
        }
        net.minecraft.class_2487 nbt = b.method_5647(new net.minecraft.class_2487());
        return new double[]{nbt.method_10583("width"), nbt.method_10583("height")};
    }

    private static double boxHeight(net.minecraft.class_8150 b) {
        return b.method_5647(new net.minecraft.class_2487()).method_10583("height");
    }

    /** Flattens newly spawned (ht.new) menu entities onto the click
     *  page: buttons are shifted onto the page, recorded with their
     *  original size and enlarged by SLACK; displays between the eye
     *  and the page are pulled toward the page depth and scaled to
     *  match; the rest are shifted. Touched slots are marked on the
     *  board. */
    static int flatten(net.minecraft.class_2168 source) {
        net.minecraft.class_3222 player = source.method_44023();
        if (player == null) return 0;
        net.minecraft.class_3218 w = player.method_51469();
        net.minecraft.class_238 near = net.minecraft.class_238
            .method_30048(source.method_9222(), 16.0D, 16.0D, 16.0D);
        // Eye at the source position raised by the player's eye height, facing along the source
        // rotation.
        net.minecraft.class_243 eye = source.method_9222()
            .method_1031(0.0D, player.method_5751(), 0.0D);
        net.minecraft.class_243[] u = basis(
            source.method_9210().field_1342, source.method_9210().field_1343);
        net.minecraft.class_243 normal = u[2];
        int changed = 0;
        net.minecraft.class_8113.class_8122 menu = board(player, eye);
        // The eye the page was laid out from; without a board, the
        // current eye.
        net.minecraft.class_243 obsPage = menu == null ? eye
            : menu.method_19538()
                .method_1020(u[1].method_1021(LIFT))
                .method_1020(normal.method_1021(PAGE));
        // Zero when there is no board, since obsPage is then the eye itself.
        net.minecraft.class_243 clickShift = obsPage.method_1020(eye);
        for (net.minecraft.class_8150 b1 : w.method_8390(
                net.minecraft.class_8150.class, near,
                b -> b.method_5752().contains("ht.new")
                    && b.method_5752().contains("ht.button"))) {
            // The size tag marks a flattened button, so running flatten again never enlarges or
            // moves it twice.
            if (b1.method_5752().stream().anyMatch(t -> t.startsWith("ht.size:")))
                continue; // already flattened
            net.minecraft.class_2487 tag = b1.method_5647(new net.minecraft.class_2487());
            float bw = tag.method_10583("width"), bh = tag.method_10583("height");
            // No size tag is written here, so a later run tries this button again.
            if (bw <= 0.0F || bh <= 0.0F) continue;
            // The card is marked at the shifted centre, using the height from before SLACK is
            // added.
            markCard(player, obsPage, u, b1.method_19538().method_1019(clickShift)
                .method_1031(0.0D, bh / 2.0F, 0.0D), true);
            // Locale.ROOT keeps '.' as the decimal mark, which Double.parseDouble in size() needs.
            b1.method_5780(String.format(java.util.Locale.ROOT, "ht.size:%.5f:%.5f", bw, bh));
            // Read again so the written-back data includes the tag just added.
            tag = b1.method_5647(new net.minecraft.class_2487());
            // Example: a 1.0 x 0.5 button becomes 1.2 x 0.7.
            tag.method_10548("width", bw + SLACK);
            tag.method_10548("height", bh + SLACK);
            b1.method_5651(tag);
            // Lowered by half of SLACK: its centre at half the enlarged height, 0.1 + bh / 2 above
            // the new position, stays where it was before.
            b1.method_5808(b1.method_23317() + clickShift.field_1352,
                b1.method_23318() - 0.1F + clickShift.field_1351,
                b1.method_23321() + clickShift.field_1350, b1.method_36454(), b1.method_36455());
            changed++;
        }
        // On dark pages, text displays get light ink.
        boolean darkPage = menu != null && DARK.contains(
            item(menu).method_10562("tag").method_10550("page"));
        for (net.minecraft.class_8113 ent : w.method_8390(
                net.minecraft.class_8113.class, near,
                t -> t.method_5752().contains("ht.new") && t.method_5752().contains("ht.menu"))) {
            // The page panel itself is never recoloured or moved.
            if (ent instanceof net.minecraft.class_8113.class_8122 panel && page(panel))
                continue;
            // Recolouring comes before the depth test, so text displays that are only shifted also
            // get light ink.
            if (darkPage && ent instanceof net.minecraft.class_8113.class_8123) {
                net.minecraft.class_2487 nbt = ent.method_5647(new net.minecraft.class_2487());
                net.minecraft.class_5250 text =
                    net.minecraft.class_2561.class_2562.method_10877(nbt.method_10558("text"));
                // Text that does not parse is left unchanged.
                if (text != null) {
                    nbt.method_10582("text", net.minecraft.class_2561.class_2562
                        .method_10867(lightInk(text)));
                    ent.method_5651(nbt);
                }
            }
            net.minecraft.class_243 rel = ent.method_19538().method_1020(eye);
            double d = rel.method_1026(normal);
            // Block displays, displays too close and displays at or
            // beyond the page are only shifted.
            if (ent instanceof net.minecraft.class_8113.class_8115
                || d < 0.5D || d >= 2.4841D) {
                // With no shift (no board) these are left alone and not counted.
                if (clickShift.method_1027() > 1.0E-8D) {
                    net.minecraft.class_243 p =
                        ent.method_19538().method_1019(clickShift);
                    ent.method_5808(p.field_1352, p.field_1351, p.field_1350,
                        ent.method_36454(), ent.method_36455());
                    changed++;
                }
                continue;
            }
            // slot() rescales by PAGE over the depth, so every point on the same ray from the eye
            // gives the same slot; marking before the move is safe.
            net.minecraft.class_243 point = obsPage.method_1019(rel);
            markCard(player, obsPage, u, point, false);
            // Move toward the page along the view ray, keeping KEEP of
            // the remaining distance, and scale so it looks unchanged.
            double factor = (PAGE - (PAGE - d) * 0.12D) / d;
            net.minecraft.class_2487 nbt = ent.method_5647(new net.minecraft.class_2487());
            net.minecraft.class_2487 tf = nbt.method_10562("transformation");
            // Translation is scaled with scale so offsets inside the display grow by the same
            // factor. Lists that do not hold exactly three floats are left as they are.
            for (String k : new String[]{"scale", "translation"}) {
                net.minecraft.class_2499 a = tf.method_10554(k, 5);
                if (a.size() != 3) continue;
                net.minecraft.class_2499 scaled = new net.minecraft.class_2499();
                for (int i = 0; i < 3; i++) scaled.add(
                    net.minecraft.class_2494.method_23244((float) (a.method_10604(i) * factor)));
                tf.method_10566(k, scaled);
            }
            nbt.method_10566("transformation", tf);
            ent.method_5651(nbt);
            point = obsPage.method_1019(rel.method_1021(factor));
            ent.method_5808(point.field_1352, point.field_1351, point.field_1350,
                ent.method_36454(), ent.method_36455());
            changed++;
        }
        return changed;
    }

    /** Page numbers whose panel is dark, so their text is inked light. */
    private static final java.util.Set<Integer> DARK =
        java.util.Set.of(-11, -22, -23, -29);

    /** Copies the text with its dark inks swapped for light ones,
     *  recursing into siblings. */
    private static net.minecraft.class_2561 lightInk(net.minecraft.class_2561 t) {
        net.minecraft.class_2583 style = t.method_10866();
        net.minecraft.class_5251 ink = style.method_10973();
        // Colours outside these three cases are kept.
        if (ink != null) switch (ink.method_27716()) {
            case 0x30231C -> style = style.method_36139(0xEDE3CC);
            case 0x564638, 0x816440 -> style = style.method_36139(0xC2B696);
            default -> {}
        }
        // Builds a copy; t itself is not modified.
        net.minecraft.class_5250 out = t.method_27662().method_10862(style);
        for (net.minecraft.class_2561 sib : t.method_10855())
            out.method_10852(lightInk(sib));
        return out;
    }

    /** The player's menu page card near the given point, or null. */
    private static net.minecraft.class_8113.class_8122 board(
            net.minecraft.class_3222 player, net.minecraft.class_243 eye) {
        net.minecraft.class_269 sb = player.method_7327();
        String h = player.method_5820();
        int id = score(sb, h, "ht.id"), gen = score(sb, h, "ht.gen");
        net.minecraft.class_8113.class_8122 menu = null;
        // If several cards match, the last one returned wins.
        for (net.minecraft.class_8113.class_8122 d : player.method_51469().method_8390(
                net.minecraft.class_8113.class_8122.class,
                net.minecraft.class_238.method_30048(eye, 12.0D, 12.0D, 12.0D),
                d1 -> d1.method_5752().contains("ht.menu") && mine(sb, d1, id, gen)
                    && page(d1)))
            menu = d;
        return menu;
    }

    /** Sets the board's "cards" bit for the slot the point lands in,
     *  and for buttons the "clicks" bit too. */
    private static void markCard(net.minecraft.class_3222 player,
                                 net.minecraft.class_243 eye,
                                 net.minecraft.class_243[] u,
                                 net.minecraft.class_243 point,
                                 boolean card) {
        net.minecraft.class_8113.class_8122 menu = board(player, eye);
        if (menu == null) return;
        net.minecraft.class_2487 panel = menu.method_5647(new net.minecraft.class_2487());
        net.minecraft.class_2487 item = panel.method_10562("item");
        net.minecraft.class_2487 tag = item.method_10562("tag");
        // Pages numbered 1,000,000 or more are never marked.
        if (tag.method_10550("page") >= 1_000_000) return;
        int slot = slot(tag, eye, u, point);
        if (slot < 0) return;
        // At most 8 slots (4 x 2), so the bit always fits in an int.
        int bit = 1 << slot;
        int cards = tag.method_10550("cards"), clicks = tag.method_10550("clicks");
        // Skips the write when nothing would change, so the panel is not rewritten each run.
        if ((cards & bit) != 0 && tag.method_10545("cards")
                && (!card || ((clicks & bit) != 0 && tag.method_10545("clicks"))))
            return; // already marked
        tag.method_10569("cards", cards | bit);
        if (card) tag.method_10569("clicks", clicks | bit);
        // The tags are copies, so each level has to be put back and written to the entity.
        item.method_10566("tag", tag);
        panel.method_10566("item", item);
        menu.method_5651(panel);
    }

    /** The grid slot `point` lands in on the page (grid shape depends
     *  on "stash"), or -1 off the grid. */
    private static int slot(net.minecraft.class_2487 tag,
                            net.minecraft.class_243 eye,
                            net.minecraft.class_243[] u,
                            net.minecraft.class_243 point) {
        net.minecraft.class_243 r = point.method_1020(eye);
        double d = r.method_1026(u[2]);
        if (d < 0.3D) return -1;
        double s = PAGE / d;
        // Page pixel coordinates on a 1536x1024 layout.
        double px = (0.5D - r.method_1026(u[0]) * s / 4.704D) * 1536.0D;
        double py = (0.5D - (r.method_1026(u[1]) * s - LIFT) / 3.136D) * 1024.0D;
        int stash = tag.method_10550("stash");
        int cols = stash == 2 ? 4 : 3, rows = stash == 3 ? 1 : 2;
        double pitch = cols == 4 ? 317.25D : 423.0D;
        // Cells are 28 px wider apart and 22 px higher apart than they are wide or tall; points in
        // those gaps give -1. Example: px 300, py 300 is slot 0. The centre (768, 512) falls
        // between rows when there are two.
        for (int col = 0; col < cols; col++) for (int row = 0; row < rows; row++) {
            double rx = 153.0D + col * pitch, ry = 185 + row * 347,
                rx2 = rx + pitch - 28.0D, ry2 = ry + (rows == 1 ? 672 : 325);
            if (px >= rx && px <= rx2 && py >= ry && py <= ry2)
                return row * cols + col;
        }
        return -1;
    }

    /** Inks the menu's text displays: with a theme, every non-blank
     *  text takes the theme's text colour; without one, texts in slots
     *  marked as cards but not clicked get light ink. Returns the
     *  number of texts changed. */
    static int ink(net.minecraft.class_2168 source) {
        net.minecraft.class_3222 player = source.method_44023();
        if (player == null) return 0;
        net.minecraft.class_8113.class_8122 menu = board(player, player.method_33571());
        if (menu == null) return 0;
        net.minecraft.class_2487 mp = menu.method_5647(new net.minecraft.class_2487());
        net.minecraft.class_2487 item = mp.method_10562("item");
        net.minecraft.class_2487 tag = item.method_10562("tag");
        int page = tag.method_10550("page");
        int theme = BlacksmithState.get(player).player(player.method_5667()).theme;
        // The theme is stored on the panel only when it changed.
        if (tag.method_10550("hunter_theme") != theme) {
            tag.method_10569("hunter_theme", theme);
            item.method_10566("tag", tag);
            mp.method_10566("item", item);
            menu.method_5651(mp);
        }
        net.minecraft.class_269 sb = player.method_7327();
        int id = score(sb, player.method_5820(), "ht.id");
        int gen = score(sb, player.method_5820(), "ht.gen");
        int touched = 0;
        java.util.List<net.minecraft.class_8113.class_8123> texts = player.method_51469().method_8390(
            net.minecraft.class_8113.class_8123.class,
            menu.method_5829().method_1014(6.0D),
            t -> t.method_5752().contains("ht.menu") && mine(sb, t, id, gen));
        if (theme != 0) {
            int lit = HunterForgeThemes.palette(theme).text();
            for (net.minecraft.class_8113.class_8123 t : texts) {
                net.minecraft.class_2487 tn = t.method_5647(new net.minecraft.class_2487());
                net.minecraft.class_5250 txt = net.minecraft.class_2561.class_2562
                    .method_10877(tn.method_10558("text"));
                if (txt == null || txt.getString().isBlank()) continue;
                String j = net.minecraft.class_2561.class_2562.method_10867(tint(txt, lit));
                // Text already in the target colour is neither rewritten nor counted.
                if (j.equals(tn.method_10558("text"))) continue;
                tn.method_10582("text", j);
                t.method_5651(tn);
                touched++;
            }
            return touched;
        }
        // Without a theme only boards with clicks are inked, skipping
        // dark pages and pages -26 to -24.
        if (!tag.method_10545("clicks") || page >= 1_000_000
            || DARK.contains(page) || page >= -26 && page <= -24) {
            return touched;
        }
        // Slots marked as cards but never clicked.
        int strike = tag.method_10550("cards") & ~tag.method_10550("clicks");
        if (strike == 0) return touched;
        // Turned 180 degrees with pitch negated, giving axes that face the board, the same way the
        // page was laid out.
        net.minecraft.class_243[] u = basis(menu.method_36454() - 180.0F,
            -menu.method_36455());
        net.minecraft.class_243 eye = menu.method_19538()
            .method_1020(u[1].method_1021(LIFT))
            .method_1020(u[2].method_1021(PAGE));
        for (net.minecraft.class_8113.class_8123 t : texts) {
            int slot = slot(tag, eye, u, t.method_19538());
            if (slot < 0 || (strike & (1 << slot)) == 0) continue;
            net.minecraft.class_2487 tn =
                t.method_5647(new net.minecraft.class_2487());
            net.minecraft.class_5250 txt = net.minecraft.class_2561.class_2562
                .method_10877(tn.method_10558("text"));
            if (txt == null) continue;
            String j = net.minecraft.class_2561.class_2562
                .method_10867(lightInk(txt));
            if (j.equals(tn.method_10558("text"))) continue;
            tn.method_10582("text", j);
            t.method_5651(tn);
            touched++;
        }
        return touched;
    }

    /** Applies an edit to the board panel's item tag and writes it back. */
    public static void boardTag(net.minecraft.class_3222 player,
                                java.util.function.Consumer<net.minecraft.class_2487> edit) {
        // Does nothing when the player has no board nearby.
        net.minecraft.class_8113.class_8122 menu = board(player, player.method_33571());
        if (menu == null) return;
        net.minecraft.class_2487 mp = menu.method_5647(new net.minecraft.class_2487());
        net.minecraft.class_2487 item = mp.method_10562("item");
        net.minecraft.class_2487 tag = item.method_10562("tag");
        edit.accept(tag);
        item.method_10566("tag", tag);
        mp.method_10566("item", item);
        menu.method_5651(mp);
    }

    private static net.minecraft.class_5250 tint(net.minecraft.class_2561 t, int rgb) {
        // Every node gets the colour, overriding any colour it had.
        net.minecraft.class_5250 out = t.method_27662().method_10862(
            t.method_10866().method_36139(rgb));
        for (net.minecraft.class_2561 s : t.method_10855()) out.method_10852(tint(s, rgb));
        return out;
    }
}
