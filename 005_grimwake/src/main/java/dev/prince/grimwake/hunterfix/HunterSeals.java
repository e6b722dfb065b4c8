/*
 * Runs the /seal command, which lists a Hunter's Sinbound seals and breaks them, and keeps broken
 * seals off weapons afterwards. Both break paths funnel into shatter: it recalls a summoned soul,
 * retires it in the ledger, records its id in HunterFixState.brokenSeals and hands the beast back
 * through returnBeast, either into the creator's capture bank or into the world beside the actor.
 * strip takes the seal data off one stack, and sweep, run every 40 ticks by tick, strips every
 * weapon in a pack whose id sits in brokenSeals and whose soul is retired or gone. NOTICE_AT with
 * noticeTick delays a one-time stuckNotice after a player joins.
 */
package dev.prince.grimwake.hunterfix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.HunterSubdue;
import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;
import dev.prince.grimwake.blacksmith.BlacksmithSoulSummons;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The /seal command: lists a Hunter's Sinbound seals and breaks them.
 *
 * The seal is broken by the Hunter who made it (or the bearer), and it costs
 * the oath and nothing else: the soul returns to its captured beasts with the
 * captured beast's name on it, the creator is told, and the weapon, should it
 * ever surface, turns out to be an ordinary weapon.
 */
public final class HunterSeals {
    /**
     * Any enchantment row carrying a key of this name is treated as a binding row, and strip
     * deletes it.
     */
    static final String BINDING_TOKEN = "GrimwakeTemporaryBinding";

    private HunterSeals() {}

    static void register(CommandDispatcher<class_2168> dispatcher) {
        // The same tree is registered twice, so /seal and /hunter seal behave identically.
        dispatcher.register(root("seal"));
        dispatcher.register(class_2170.method_9247("hunter").then(root("seal")));
    }

    private static LiteralArgumentBuilder<class_2168> root(String name) {
        // The bare name and "list" both list. "break" with no argument acts on the main-hand
        // stack, and "break <sin>" matches a sin word against the player's own created seals.
        return class_2170.method_9247(name)
                .executes(ctx -> list(ctx.getSource().method_9207()))
                .then(class_2170.method_9247("list").executes(ctx -> list(ctx.getSource().method_9207())))
                .then(class_2170.method_9247("break")
                        .executes(ctx -> breakHeld(ctx.getSource().method_9207()))
                        .then(class_2170.method_9244("sin", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions offer the lower-cased sin name of each seal the
                                    // player created, which is the same word breakSin compares
                                    // case-insensitively.
                                    List<String> out = new ArrayList<>();
                                    try {
                                        class_3222 p = ctx.getSource().method_9207();
                                        for (BlacksmithSoulLedger.Soul s : BlacksmithSoulLedger
                                                .get(p.method_5682()).created(p.method_5667()))
                                            out.add(sinName(s.sin).toLowerCase(Locale.ROOT));
                                    } catch (Exception ignored) {}
                                    return class_2172.method_9265(out, builder);
                                })
                                .executes(ctx -> breakSin(ctx.getSource().method_9207(),
                                        StringArgumentType.getString(ctx, "sin")))));
    }

    static String sinName(int sin) {
        List<String> names = BlacksmithSoulLedger.SINS;
        // An index outside SINS still gets a label: sin 9 yields "Sin 9".
        return sin >= 0 && sin < names.size() ? names.get(sin) : "Sin " + sin;
    }

    /** Where a soul is right now, as only the server can answer. */
    static String where(MinecraftServer server, BlacksmithSoulLedger.Soul s, class_3222 asker) {
        // The checks are ordered. A weapon found in any online pack wins over the summoned state,
        // then Her Darkness, then an offline bearer, and finally the generic fallback.
        for (class_3222 p : server.method_3760().method_14571())
            if (has(p, s.id)) return p == asker ? "in your pack" : "carried by " + p.method_5820();
        if (s.mode > 0) return "out: " + s.name + " is summoned";
        try {
            // A failure inside the Her Darkness lookup is swallowed so the remaining checks still
            // answer.
            if (HerDarknessSeals.forms(server).contains(s.id))
                return "eaten by Her Darkness (one of her forms; deleting the form frees this slot)";
        } catch (RuntimeException | LinkageError ignored) {}
        class_3222 owner = s.bonded == null ? null
                : server.method_3760().method_14602(s.bonded);
        // This only names an offline bearer who is not the creator. A creator-bonded soul falls
        // through to the fallback text.
        if (owner == null && s.bonded != null && !s.bonded.equals(s.creator))
            return "last held by " + (s.bondedName.isEmpty() ? "another player" : s.bondedName) + " (offline)";
        return "not in any online inventory (stored, dropped or destroyed)";
    }

    static boolean has(class_3222 p, UUID id) {
        // Scans every slot index of the inventory, then checks one more stack taken from the
        // player's current handler, which lies outside the slot loop.
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (id.equals(BlacksmithSoulLedger.id(p.method_31548().method_5438(i)))) return true;
        return id.equals(BlacksmithSoulLedger.id(p.field_7512.method_34255()));
    }

    /** The ledger, named. Each line carries its own break button so the
     *  command is one click away, and the sin colours the seal. */
    static int list(class_3222 player) {
        // Only seals this player created are listed. A bearer who did not create a seal sees
        // nothing here for it.
        List<BlacksmithSoulLedger.Soul> mine = BlacksmithSoulLedger
                .get(player.method_5682()).created(player.method_5667());
        // The slot limit of 7 is written into the header, so the output reads, for example,
        // "Sinbound seals: 3 / 7 slots used".
        player.method_7353(class_2561.method_43470("Sinbound seals: " + mine.size() + " / "
                        + 7 + " slots used")
                .method_27694(s -> s.method_36139(0xC9A3E6).method_10982(true)), false);
        if (mine.isEmpty()) {
            player.method_7353(class_2561.method_43470("No sealed weapons. Seal a captured beast at the Forge"
                            + " (Beast Binding).")
                    .method_27694(s -> s.method_36139(0xA9A9A9)), false);
            return 1;
        }
        for (BlacksmithSoulLedger.Soul s : mine) {
            String sin = sinName(s.sin);
            String weapon = weaponName(s);
            // The sin label takes its colour from frame, while the details, which include where's
            // live answer, use a neutral colour with bold turned off.
            class_5250 line = class_2561.method_43470(" " + sin)
                    .method_27694(st -> st.method_36139(frame(s.sin)).method_10982(true))
                    .method_10852(class_2561.method_43470(" · " + s.name + " in " + weapon + " · "
                                    + where(player.method_5682(), s, player))
                            .method_27694(st -> st.method_36139(0xD8D2C4).method_10982(false)));
            // The break button runs the same /seal break <sin> text a player would type, and its
            // hover text spells out the consequence.
            String cmd = "/seal break " + sin.toLowerCase(Locale.ROOT);
            line.method_10852(class_2561.method_43470("  [break]").method_27694(st -> st.method_36139(0xE07A6A)
                    .method_10982(false)
                    .method_10958(new class_2558(class_2558.class_2559.field_11745, cmd))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Frees this Sinbound slot. " + s.name
                                    + " returns to your captured beasts.\nThe weapon (if it still"
                                    + " exists) becomes ordinary.")))));
            player.method_7353(line, false);
        }
        player.method_7353(class_2561.method_43470("/seal break: the sealed weapon in your hand · "
                        + "/seal break <sin>: a lost one")
                .method_27694(s -> s.method_36139(0x8F8A7E)), false);
        // Returns 1 whether or not any seals exist, so listing never counts as a failed command.
        return 1;
    }

    /** The sin's frame colour, one per sin. */
    static int frame(int sin) {
        int[] c = {0x9966CC, 0xE0B050, 0xE05A8A, 0x4CAF6A,
                0xB87333, 0xD23C3C, 0x7A8BA8};
        // floorMod keeps any sin value inside the seven colours. Sin 9 maps to index 2, and sin -1
        // maps to index 6.
        return c[Math.floorMod(sin, c.length)];
    }

    static String weaponName(BlacksmithSoulLedger.Soul s) {
        try {
            // Rebuilds the stored weapon stack from its saved NBT. An empty result or a parse
            // exception both fall back to "its weapon".
            class_1799 w = class_1799.method_7915(s.weapon);
            return w.method_7960() ? "its weapon" : w.method_7964().getString();
        } catch (RuntimeException ignored) {}
        return "its weapon";
    }

    /** Break the seal on the weapon in hand. */
    static int breakHeld(class_3222 player) {
        class_1799 held = player.method_6047();
        UUID id = BlacksmithSoulLedger.id(held);
        // A held stack with no soul id is refused with a hint and returns 0.
        if (id == null) {
            say(player, "Hold a Sinbound weapon to break its seal, or use /seal break <sin>"
                    + " for one that is lost. /seal lists your seals.", 0xE0B070);
            return 0;
        }
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(player.method_5682());
        BlacksmithSoulLedger.Soul s = ledger.soul(id);
        // A weapon whose soul is missing or already retired only loses its seal. There is no
        // ownership check and no shatter, since there is nothing left to free.
        if (s == null || s.retired) {
            // The soul is already gone: just take the seal off the weapon.
            strip(held);
            // Marks the inventory changed and syncs the open handler, so the client sees the
            // stripped stack straight away.
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            say(player, "That seal was already broken. The weapon is an ordinary weapon now.", 0xC9A3E6);
            return 1;
        }
        // Only the creator or the current bonded bearer may break a live seal.
        if (!(player.method_5667().equals(s.creator) || player.method_5667().equals(s.bonded))) {
            say(player, "Only the Hunter who sealed it, or its bearer, can break this seal.", 0xE07A6A);
            return 0;
        }
        // shatter runs before strip. The ledger is retired and the beast returned while the weapon
        // still carries its id.
        String msg = shatter(player.method_5682(), s, player);
        strip(held);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
        say(player, msg, 0xC9A3E6);
        return 1;
    }

    /** Break a sin's seal without holding the weapon. */
    static int breakSin(class_3222 player, String sinWord) {
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(player.method_5682());
        // Only the caller's own created seals are searched, so a bearer who is not the creator
        // cannot break by sin word. The first seal whose sin name matches wins.
        for (BlacksmithSoulLedger.Soul s : ledger.created(player.method_5667())) {
            if (!sinName(s.sin).equalsIgnoreCase(sinWord)) continue;
            String msg = shatter(player.method_5682(), s, player);
            // shatter has just put the id in brokenSeals, so sweep strips the weapon at once if it
            // is in this player's pack.
            sweep(player); // in case the weapon was never truly lost
            say(player, msg, 0xC9A3E6);
            return 1;
        }
        // Reached when nothing matched. The word is echoed back exactly as typed.
        say(player, "You have no " + sinWord + " seal. /seal lists yours.", 0xE07A6A);
        return 0;
    }

    /** The breaking itself. */
    public static String shatter(MinecraftServer server, BlacksmithSoulLedger.Soul s,
                                 class_3222 actor) {
        // Recall a summoned soul first.
        if (s.mode > 0) {
            // A summoned soul is recalled first. A failure there is ignored so the seal still
            // breaks.
            try {
                BlacksmithSoulSummons.recall(server, s, false);
            } catch (RuntimeException ignored) {}
        }
        // Retiring frees the Sinbound slot, because the break paths only ever act on the creator's
        // listed seals and this soul is now retired.
        BlacksmithSoulLedger.get(server).retire(s);

        HunterFixState fix = HunterFixState.get(server);
        // Recording the id lets sweep and tick strip the weapon later, wherever and whenever it
        // reappears in an online pack.
        fix.brokenSeals.add(s.id);
        fix.method_80();

        String sin = sinName(s.sin);
        String back = returnBeast(server, s, actor);
        // Tell the creator when someone else broke it.
        class_3222 creator = server.method_3760().method_14602(s.creator);
        // The creator gets a separate message only when online and not the one breaking the seal,
        // so no one is told twice.
        if (creator != null && creator != actor)
            creator.method_7353(class_2561.method_43470("Your " + sin + " seal was broken by "
                            + actor.method_5820() + ". " + back)
                    .method_27694(st -> st.method_36139(0xC9A3E6)), false);
        // The actor's message ends with returnBeast's outcome, so it says whether the beast came
        // back, went free or faded.
        return "The " + sin + " seal shatters; its Sinbound slot is free. " + back;
    }

    /** Puts the sealed beast back among its creator's captured beasts, or sets
     *  it free beside the actor when those are full. */
    static String returnBeast(MinecraftServer server, BlacksmithSoulLedger.Soul s,
                              class_3222 actor) {
        // The beast data is the soul's own creature tag when present and non-empty, otherwise its
        // source creature. It is copied, and the soul-entity marker is removed so the returned
        // beast is no longer tied to the seal.
        class_2960 idd = class_2960.method_12829(s.type);
        class_2487 nbt = (s.creature != null && !s.creature.method_33133())
                ? s.creature : s.sourceCreature;
        class_2487 data = nbt.method_10553();
        data.method_10551("GrimwakeSoulEntity");

        // An unparsable type or one absent from the entity registry ends here, and nothing is
        // restored.
        if (idd == null || !class_7923.field_41177.method_10250(idd)) {
            // No registry, no beast: there is nothing to give back.
            return s.name + "'s kind is no longer in the game; its soul fades.";
        }

        // The beast comes back.
        data.method_10582("id", idd.toString());
        // A fresh UUID keeps the returned beast from sharing the sealed entity's UUID.
        // repairCaptives applies the same repair to older captives.
        data.method_25927("UUID", UUID.randomUUID());
        HunterSubdue.Bank bank = HunterSubdue.Bank.get(server);
        HunterSubdue.Entry entry = bank.entry(s.creator);
        // The bank holds at most 5 beasts. With 4 stored, the beast is added and the message reads
        // "(5 / 5)". With 5 stored, it falls through to being released.
        if (entry.creatures.size() < 5) {
            HunterSubdue.Stored st = new HunterSubdue.Stored();
            st.token = UUID.randomUUID();
            st.type = idd;
            st.name = s.name;
            st.maxHealth = s.health;
            st.data = data;
            st.dimension = s.dimension;
            class_3222 creatorP = server.method_3760().method_14602(s.creator);
            // The recorded origin is the creator's current block position when they are online, or
            // the zero block position otherwise.
            st.original = creatorP != null ? creatorP.method_24515() : class_2338.field_10980;
            st.legacyType = -1;
            entry.creatures.add(st);
            bank.method_80();
            return s.name + " returns to your captured beasts (" + entry.creatures.size() + " / " + 5 + ").";
        }
        // The bank is full: set the beast free beside the actor.
        try {
            // Creates the entity in the actor's world. Only mob entities are loaded and spawned,
            // and any other result falls through to the fading message.
            class_1297 e = class_7923.field_41177.method_10223(idd).method_5883(actor.method_51469());
            if (e instanceof class_1308 mob) {
                // The saved data is loaded before positioning, so the saved position is
                // overwritten and the mob appears 2 blocks along x from the actor, facing the
                // actor's yaw with level pitch.
                mob.method_5651(data);
                mob.method_5808(actor.method_23317() + 2.0, actor.method_23318(), actor.method_23321(),
                        actor.method_36454(), 0.0F);
                // Health is reset to maximum and the target cleared, so the freed beast does not
                // arrive wounded or hostile.
                mob.method_6033(mob.method_6063());
                mob.method_5980(null);
                // The beast only counts as freed if the world accepts the spawn. Otherwise the
                // message says its soul fades.
                if (actor.method_51469().method_8649(mob)) {
                    return "Your captured beasts are full, so " + s.name + " was set free beside you.";
                }
            }
        } catch (RuntimeException ignored) {}
        return "Your captured beasts are full and " + s.name
                + " could not be set free here; its soul fades.";
    }

    /** Removes the seal from a stack: the binding enchantments, the soul tag
     *  and the sin prefix on its name. */
    public static void strip(class_1799 s) {
        class_2487 et = s.method_7941("GrimwakeSoul");
        // A stack without the GrimwakeSoul sub-tag is left untouched.
        if (et == null) {
            // No Grimwake oath on this stack.
            return;
        }
        // The sin is read before the tag is removed, because the name prefix check below needs it.
        int sin = et.method_10550("sin");
        class_2487 root = s.method_7969();
        // Type 9 is an NBT list and 10 an NBT compound, so this only works on an enchantment list
        // of compounds.
        if (root != null && root.method_10573("Enchantments", 9)) {
            class_2499 rows = root.method_10554("Enchantments", 10);
            // Walking backwards means removing a row never shifts rows that are still to be
            // visited.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.method_10602(i).method_25928(BINDING_TOKEN)) {
                    rows.method_10536(i);
                }
            }
            // Drop the list only if the seal was what created it.
            if (rows.isEmpty() && et.method_10577("bindingListAbsent")) {
                root.method_10551("Enchantments");
            }
        }
        s.method_7983("GrimwakeSoul");
        // If OUR title is still in place, give it back to the clean name.
        if (s.method_7938()) {
            String now = s.method_7964().getString();
            String prefix = sinName(sin) + " · ";
            // Only a name beginning with this sin's prefix is touched. For a name "X · Blade" with
            // sin name X, rest is "Blade". The custom name is cleared, and re-set to "Blade" only
            // if that differs from the item's default name.
            if (now.startsWith(prefix)) {
                String rest = now.substring(prefix.length());
                s.method_7925();
                if (!rest.equals(s.method_7964().getString()))
                    s.method_7977(class_2561.method_43470(rest));
            }
        }
    }

    /** Strips the seal from any weapon in the pack whose seal was broken. */
    static boolean sweep(class_3222 player) {
        HunterFixState fix = HunterFixState.get(player.method_5682());
        // With no broken seals recorded, nothing can match, so the scan is skipped.
        if (fix.brokenSeals.isEmpty()) return false;
        boolean changed = false;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            UUID id = BlacksmithSoulLedger.id(s);
            // Stacks with no soul id, or whose id was never broken, are skipped.
            if (id == null || !fix.brokenSeals.contains(id)) continue;
            BlacksmithSoulLedger.Soul soul = BlacksmithSoulLedger
                    .get(player.method_5682()).soul(id);
            // A live seal is left alone.
            if (soul != null && !soul.retired) continue;
            strip(s);
            changed = true;
        }
        // Sync and message happen once per sweep, however many stacks were stripped.
        if (changed) {
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            say(player, "A weapon whose seal was broken is an ordinary weapon again.", 0xC9A3E6);
        }
        return changed;
    }

    /** Server tick: sweeps every online pack every two seconds. */
    static void tick(MinecraftServer server) {
        // Runs on every 40th server tick, which is two seconds at the normal 20 ticks per second.
        if (server.method_3780() % 40 != 0) return;
        for (class_3222 p : server.method_3760().method_14571()) sweep(p);
    }

    static void say(class_3222 player, String text, int color) {
        player.method_7353(class_2561.method_43470(text).method_27694(s -> s.method_36139(color)), false);
    }

    /** Gives a new UUID to every captured beast that still carries the entity
     *  UUID of a retired soul. */
    static int repairCaptives(MinecraftServer server) {
        // Collects the entity UUIDs of retired souls, the ids a captured beast must no longer
        // carry.
        Set<UUID> dead = new HashSet<>();
        for (BlacksmithSoulLedger.Soul sl : BlacksmithSoulLedger.get(server).all())
            if (sl.retired && sl.entity != null) dead.add(sl.entity);
        if (dead.isEmpty()) return 0;
        HunterSubdue.Bank bank = HunterSubdue.Bank.get(server);
        Map<UUID, HunterSubdue.Entry> entries;
        try {
            // The bank keeps its entries in a private map.
            Field f = HunterSubdue.Bank.class.getDeclaredField("entries");
            // Any reflection failure returns 0 and changes nothing.
            f.setAccessible(true);
            entries = (Map<UUID, HunterSubdue.Entry>) f.get(bank);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
        int fixed = 0;
        for (HunterSubdue.Entry e : entries.values()) {
            for (HunterSubdue.Stored st : e.creatures) {
                // Captives without data or without a UUID entry are skipped.
                if (st.data == null || !st.data.method_25928("UUID")) continue;
                if (dead.contains(st.data.method_25926("UUID"))) {
                    st.data.method_25927("UUID", UUID.randomUUID());
                    fixed++;
                }
            }
        }
        // The bank is flagged and a log line written only when at least one UUID changed.
        if (fixed > 0) {
            bank.method_80();
            HunterFix.LOG.info("Hunter seals: {} captured beast(s) of broken seals got a new UUID",
                    fixed);
        }
        return fixed;
    }

    // -----------------------------------------------------------------
    // The stuck notice: a seal pointing at no weapon anywhere the server
    // can see.
    // -----------------------------------------------------------------

    /** Players waiting for their notice, by the tick it is due. */
    static final Map<UUID, Long> NOTICE_AT = new HashMap<>();

    /** Join: notice five seconds from now. */
    static void queueNotice(class_3222 player) {
        // 100 ticks is five seconds at 20 ticks per second.
        NOTICE_AT.put(player.method_5667(), player.method_5682().method_3780() + 100L);
    }

    static void noticeTick(MinecraftServer server) {
        // Checked only on every 20th tick, so a notice can fire up to 19 ticks after its due tick.
        if (NOTICE_AT.isEmpty() || server.method_3780() % 20 != 0) return;
        long now = server.method_3780();
        for (Iterator<Map.Entry<UUID, Long>> it = NOTICE_AT.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Long> e = it.next();
            if (e.getValue() > now) continue;
            // The entry is removed before delivery, so a player who left before the due tick loses
            // it until the next join queues it again.
            it.remove();
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null) continue;
            try {
                stuckNotice(player);
            } catch (RuntimeException | LinkageError ex) {
                HunterFix.LOG.debug("seal notice", ex);
            }
        }
    }

    /** How many seals the last notice named. */
    public static int lastNoticeForTests = -1;
    /** The sins that last notice named (one entry per line written). */
    public static final List<String> lastNoticeSinsForTests = new ArrayList<>();

    /** Tells a Hunter, once, about seals whose weapon the server cannot find. */
    public static int stuckNotice(class_3222 player) {
        MinecraftServer server = player.method_5682();
        List<BlacksmithSoulLedger.Soul> mine =
                BlacksmithSoulLedger.get(server).created(player.method_5667());
        // Having no seals returns 0 without setting the told flag, so a later join can still
        // notify.
        if (mine.isEmpty()) return lastNoticeForTests = 0;
        HunterFixState fix = HunterFixState.get(server);
        HunterFixState.Hunt h = fix.hunt(player.method_5667());
        // -1: this Hunter was already told once.
        if (h.sealNotice) return -1;
        // The flag is set before any line is written, so a notice that names zero seals still
        // counts as the one notice.
        h.sealNotice = true;
        fix.method_80();
        int told = 0;
        lastNoticeSinsForTests.clear();
        if (!mine.isEmpty()) {
            Set<UUID> forms = HerDarknessSeals.forms(server);
            HerDarknessSeals.Seen seen = HerDarknessSeals.present(server);
            for (BlacksmithSoulLedger.Soul s : mine) {
                // A seal is skipped when it is retired, summoned, one of Her Darkness's forms, or
                // seen carried or stored by HerDarknessSeals. Everything left is treated as lost.
                if (s.retired || s.mode > 0 || forms.contains(s.id)
                        || seen.carried().contains(s.id) || seen.stored().contains(s.id))
                    continue;
                // Skip a weapon last held by another Hunter who is offline now.
                if (s.bonded != null && !s.bonded.equals(s.creator)
                        && server.method_3760().method_14602(s.bonded) == null)
                    continue;
                String sin = sinName(s.sin);
                String cmd = "/seal break " + sin.toLowerCase(Locale.ROOT);
                // Each line carries a clickable break command whose hover text warns to break only
                // when the weapon is really gone.
                class_5250 line = class_2561.method_43470(sin + " seal")
                        .method_27694(st -> st.method_36139(HunterSeals.frame(s.sin)).method_10982(true))
                        .method_10852(class_2561.method_43470(" (" + s.name + " in " + HunterSeals.weaponName(s)
                                        + "): its weapon was not found anywhere the server can see."
                                        + " If Her Darkness ate it, ")
                                .method_27694(st -> st.method_36139(0xD8D2C4).method_10982(false)))
                        .method_10852(class_2561.method_43470(cmd).method_27694(st -> st.method_36139(0xE07A6A)
                                .method_10982(false)
                                .method_10958(new class_2558(
                                        class_2558.class_2559.field_11745, cmd))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        class_2561.method_43470("Frees this Sinbound slot. " + s.name
                                                + " returns to your captured beasts.\nOnly do"
                                                + " this if the weapon is really gone: it"
                                                + " becomes an ordinary weapon if it turns up.")))))
                        .method_10852(class_2561.method_43470(" frees the slot.")
                                .method_27694(st -> st.method_36139(0xD8D2C4).method_10982(false)));
                player.method_7353(line, false);
                told++;
                lastNoticeSinsForTests.add(sin);
            }
        }
        // The count is also stored for tests, one per line written, matching
        // lastNoticeSinsForTests.
        return lastNoticeForTests = told;
    }

    /** Test hook: shows the notice again right now. */
    public static String noticeAgainForTests(class_3222 player) {
        // Clears the told flag so stuckNotice runs fully again. The result string is its count, 0,
        // or -1.
        HunterFixState.get(player.method_5682()).hunt(player.method_5667()).sealNotice = false;
        return String.valueOf(stuckNotice(player));
    }

    public static int slotsForTests(class_3222 player) {
        // Counts the entries created returns for this player, which is the same number list prints
        // as slots used.
        return BlacksmithSoulLedger.get(player.method_5682())
                .created(player.method_5667()).size();
    }

    /** Test hooks for breaking seals. */
    public static String breakSinForTests(class_3222 player, String sin) {
        // Maps the 1 or 0 command result to "ok" or "refused".
        return breakSin(player, sin) == 1 ? "ok" : "refused";
    }

    public static String breakHeldForTests(class_3222 player) {
        return breakHeld(player) == 1 ? "ok" : "refused";
    }
}
