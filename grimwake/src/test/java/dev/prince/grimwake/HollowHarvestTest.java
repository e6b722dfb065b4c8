/*
 * One console server, started once in start, is shared by every test; each test joins its own
 * named player through hollow, which writes a confirmed Hollow Harvest character straight into
 * CharacterStore. The tests act the way a client would: input sends a one-byte action on the
 * origin's INPUT channel, click and menuClick fire UseEntityCallback on a menu hitbox entity, and
 * sent and tagged read back what went out on the wire or into the world. Since the server and its
 * stores are shared, each test uses a fresh player name and builds blocks in its own area, such as
 * near x 300, 400, 500 or 600.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1311;
import net.minecraft.class_1493;
import net.minecraft.class_1642;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2621;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_5544;
import net.minecraft.class_8111;
import net.minecraft.class_8113;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hollow Harvest as the console starts it: its commands, input packet, sign and tarot menus, and book. */
class HollowHarvestTest {
    @TempDir static Path run;
    /**
     * Set once in start and used by every helper; state saved by one test stays visible to the
     * tests that run after it.
     */
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        console.join("Admin", 4);
        // Side origins start capped at 0 (disabled).
        console.run("/grimwake cap origin hollow_harvest:hollow_harvest -1");
    }

    /** A new player whose stored character is a confirmed Hollow Harvest. */
    static class_3222 hollow(String name) {
        // The stored character object is edited in place instead of being picked by a command, and
        // the player is returned for the test to drive.
        class_3222 p = console.join(name, 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = HollowHarvestOrigin.ID;
        c.confirmed = true;
        return p;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) console.tick();
    }

    /** The input packet; the origin takes one every 3 ticks, so a few ticks pass first. */
    static void input(class_3222 p, int action) {
        // The tests read the effects of input straight after it returns, for example awakened
        // after input(p, 1), with no tick after the send.
        ticks(4);
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(action);
        Wire.toServer(p, HollowHarvestOrigin.INPUT, buf);
    }

    /**
     * Counts the entities in every world of the server whose tags include the given one; the menu
     * tests use it to see that menu entities were spawned (above zero) or removed (zero).
     */
    static long tagged(String tag) {
        long n = 0;
        for (class_3218 w : console.server.method_3738())
            for (class_1297 e : w.method_27909()) if (e.method_5752().contains(tag)) n++;
        return n;
    }

    /** Uses the first box of a sign button, after the 4-tick click debounce. */
    static void click(class_3222 p, String key) {
        // Five ticks clear the 4-tick debounce; findButton gives null for a key not on the current
        // page, which assertNotNull reports with the key as its message.
        ticks(5);
        var button = WorldMenus.get(p).findButton(key);
        assertNotNull(button, key);
        // The interaction goes through the UseEntityCallback invoker, so it reaches every
        // registered listener, not only the menu that owns the button.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, button.entities().get(0), null);
    }

    static boolean sent(class_3222 p, class_2960 channel) {
        // Players are compared by identity, so only packets sent to this exact player object
        // count.
        return Wire.SENT.stream().anyMatch(s -> s.player() == p && s.channel().equals(channel));
    }

    @Test
    void lookAndGhostCommandsReplyAndSave() {
        class_3222 p = hollow("Looker");
        console.run("/grimwake hollow look body own");
        assertTrue(console.lines.contains("[chat] Night look: your own skin, the pumpkin head, mood L1 Jack, hover at night."),
            console.lines.toString());
        // OWN_BODY is a single bit of the look's bit set: masking keeps only it, so this check
        // passes when the bit is on, and the one after headsman passes when it is off.
        assertEquals(HollowHarvestLook.OWN_BODY, HollowHarvestLook.bits(p) & HollowHarvestLook.OWN_BODY);
        console.run("/grimwake hollow look body headsman");
        assertEquals(0, HollowHarvestLook.bits(p) & HollowHarvestLook.OWN_BODY);
        // g2 is stored as preset 2, as both the reply and the preset check show.
        console.run("/grimwake hollow ghostfx g2");
        assertTrue(console.lines.contains("[chat] Ghost effects: G2 Grave Motes."), console.lines.toString());
        assertEquals(2, HollowHarvestGhostFx.preset(p));
    }

    @Test
    void beforeStartTheInputOpensTheSignWhoseStartButtonAwakens() {
        class_3222 p = hollow("Sleeper");
        // Before awakening, action 0 opens the pumpkin sign; its menu entities carry the tag
        // gw.menu. followed by p.method_5845().
        input(p, 0);
        assertTrue(HollowHarvestPumpkinControls.isOpen(p));
        assertTrue(tagged("gw.menu." + p.method_5845()) > 0);
        // Clicking button-start is what sets awakened, read straight from the store.
        click(p, "button-start");
        assertTrue(HollowHarvestStore.get(console.server).player(p.method_5667()).awakened);
        // The active sign shows the eyes page with its tab bar.
        assertNotNull(WorldMenus.get(p).findButton("button-watch"));
        assertNotNull(WorldMenus.get(p).findButton("button-tarot"));
    }

    @Test
    void awakenThenTarotMenuCardBindsThroughTheTarot() {
        class_3222 p = hollow("Reaper");
        // Action 1 awakens the origin without the sign and sends the STATE packet to this player.
        input(p, 1);
        assertTrue(HollowHarvestStore.get(console.server).player(p.method_5667()).awakened);
        assertTrue(sent(p, HollowHarvestOrigin.STATE));
        // Fortune's refresh grants the starter hand.
        ticks(40);
        assertEquals(1, HollowHarvestCrusade.rewards(p));
        // With the origin awakened, action 0 opens the tarot world menu rather than the sign.
        input(p, 0);
        assertTrue(HollowHarvestWorldMenu.isOpen(p));
        // Showing the offers draws the hand.
        assertEquals(3, HollowHarvestCrusade.handIds(p).size());
        assertTrue(tagged(HollowHarvestWorldMenu.TAG) > 0);
        // Six ticks, as in menuClick, clear the tarot page's click debounce before hitbox 100 is
        // used.
        ticks(6);
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            HollowHarvestWorldMenu.buttonForTests(p, 100), null);
        assertEquals(1, HollowHarvestCrusade.boundCards(p).size());
        // Binding the card spends the one reward the refresh granted: rewards goes from 1 to 0
        // while boundCards goes from 0 to 1, which is the (1 / 6) in the reply.
        assertEquals(0, HollowHarvestCrusade.rewards(p));
        assertTrue(console.lines.get(console.lines.size() - 1).contains("bound until death (1 / 6)"),
            console.lines.get(console.lines.size() - 1));
        // The next open cycles to the sign.
        input(p, 0);
        assertFalse(HollowHarvestWorldMenu.isOpen(p));
        assertTrue(HollowHarvestPumpkinControls.isOpen(p));
    }

    @Test
    void signTarotCardIsReadOnTheFirstClickAndBoundOnTheSecond() {
        class_3222 p = hollow("Seer");
        input(p, 1);
        // Forty ticks let the refresh grant the starter hand, as in the test above, so the page
        // has a card 1 to click.
        ticks(40);
        HollowHarvestPumpkinControls.openPage(p, 8); // the TAROT tab
        click(p, "button-card:1");
        assertEquals(0, HollowHarvestCrusade.boundCards(p).size());
        // The page is rebuilt with the card in focus; the same card again binds it.
        click(p, "button-card:1");
        assertEquals(1, HollowHarvestCrusade.boundCards(p).size());
    }

    @Test
    void signTabsAndChipsReachTheirPagesAndOwners() {
        class_3222 p = hollow("Gardener");
        input(p, 1);
        ticks(40);
        HollowHarvestPumpkinControls.open(p);
        // ownsInteraction is checked on the faces button's first entity before any click, so the
        // sign must claim the entities it spawned for this player.
        assertTrue(HollowHarvestPumpkinControls.ownsInteraction(p, WorldMenus.get(p).findButton("button-faces").entities().get(0)));
        click(p, "button-faces");
        int before = HollowHarvestPumpkinSkins.selected(p);
        click(p, "button-skin-next");
        // The modulo wraps the expected skin: with 4 skins, for example, next from 3 gives 0.
        assertEquals((before + 1) % HollowHarvestPumpkinSkins.skinCount(), HollowHarvestPumpkinSkins.selected(p));
        // The slot machine page: its lever spends the starter spin.
        click(p, "button-slots");
        // Credits are read after the slots page opens and before the lever is used, so exactly the
        // one credit the spin spends is measured.
        int credits = HollowHarvestFortune.bank(p).credits;
        click(p, "button-spin");
        assertEquals(credits - 1, HollowHarvestFortune.bank(p).credits);
        click(p, "button-close");
        assertFalse(HollowHarvestPumpkinControls.isOpen(p));
    }

    @Test
    void fortuneVigorHeartsAreKeptAtLogout() {
        class_3222 p = hollow("Napper");
        input(p, 1);
        // Rank slot 1 is raised to 2 and refresh applies it; health is then filled to
        // p.method_6063(), so any drop caused by the disconnect would show in the comparison.
        HollowHarvestFortune.bank(p).ranks[1] = 2;
        HollowHarvestFortune.refresh(p);
        p.method_6033(p.method_6063());
        float health = p.method_6032();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.field_13987, console.server);
        assertEquals(health, p.method_6032());
    }

    @Test
    void signClosesOnceTheOriginIsNoLongerSelected() {
        class_3222 p = hollow("Turncoat");
        input(p, 0);
        assertTrue(HollowHarvestPumpkinControls.isOpen(p));
        // The stored origin is overwritten directly, without a command; ten ticks later the sign
        // is closed and none of its tagged entities remain.
        CharacterStore.get(console.server).player(p.method_5667()).origin = "";
        ticks(10);
        assertFalse(HollowHarvestPumpkinControls.isOpen(p));
        assertEquals(0, tagged("gw.menu." + p.method_5845()));
    }

    @Test
    void bookOpenRequestSendsTheBookToTheClient() {
        class_3222 p = hollow("Reader");
        input(p, 1);
        // Four ticks after awakening, an empty OPEN packet is sent, and the STATE reply is looked
        // for in Wire.SENT without a further tick.
        ticks(4);
        Wire.toServer(p, HollowHarvestBookNetwork.OPEN, PacketByteBufs.create());
        assertTrue(sent(p, HollowHarvestBookNetwork.STATE));
    }

    @Test
    void holdRiteCastsTheGraveStakeVolleyForItsDreadAndItsStakesLandOnAZombieAndAWall() {
        class_3222 p = hollow("Staker");
        input(p, 1);
        // A zombie in the middle stake's way and a wall five blocks ahead, where the side stakes fly.
        p.method_5808(300.5, 64, 300.5, 0, 0);
        for (int x = 298; x <= 302; x++) for (int y = 63; y <= 67; y++)
            p.method_51469().method_8501(new class_2338(x, y, 305), class_2246.field_10009.method_9564());
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        // The zombie stands at z 303.5, between the player at z 300.5 and the wall blocks at z
        // 305.
        zombie.method_5808(300.5, 64, 303.5, 0, 0);
        p.method_51469().method_8649(zombie);
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(console.server).player(p.method_5667());
        // Dread is read before the cast so the drop can be checked against cost(p, 8).
        int dread = soul.dread;
        ticks(4);
        class_2540 buf = PacketByteBufs.create();
        // Unlike input, this packet carries HOLD_RITE as a short, not a byte.
        buf.writeShort(HollowHarvestOrigin.HOLD_RITE);
        Wire.toServer(p, HollowHarvestOrigin.INPUT, buf);
        assertTrue(console.lines.contains("[action bar] Three grave stakes fly from your hand. The first to land lights a lantern."),
            console.lines.toString());
        assertEquals(dread - HollowHarvestCrusade.cost(p, 8), soul.dread);
        int stakes = 0;
        for (class_1297 e : p.method_51469().method_27909()) if (e instanceof HollowHarvestStakeEntity) stakes++;
        assertEquals(3, stakes);
        // Four more ticks are enough for all three stakes to land, after which activeStakes reads
        // 0 and one lantern eye exists.
        ticks(4);
        // The middle stake struck the zombie, the first to land lit the lantern, and every stake has landed.
        assertEquals(zombie.method_6063() - 6f, zombie.method_6032(), 1e-4);
        assertTrue(console.lines.contains("[action bar] Lantern Stake lit for 10s. Shift + Primary looks through it."),
            console.lines.toString());
        assertEquals(0, HollowHarvestSpells.activeStakes(p));
        assertEquals(1, HollowHarvestSpells.lanternEyes(p).size());
    }

    @Test
    void cinderBowReleasedAfterAFullDrawFiresAnArrowFromTheInventoryWithItsDamage() {
        class_3222 p = hollow("Archer");
        input(p, 1);
        // Clicking button-weapon:5 on the GEAR page puts armory weapon 5 in the inventory.
        HollowHarvestPumpkinControls.openPage(p, 3); // the GEAR tab
        click(p, "button-weapon:5");
        // The bow is found by HollowHarvestArmory.index among the stacks in field_7547;
        // orElseThrow fails the test if the click added none.
        class_1799 bow = p.method_31548().field_7547.stream().filter(s -> HollowHarvestArmory.index(s) == 5).findFirst().orElseThrow();
        // Sixteen of field_8107 go into slot 20, so a single shot must leave 15 there.
        p.method_31548().method_5447(20, new class_1799(class_1802.field_8107, 16));
        // Released 20 ticks into the draw.
        bow.method_7909().method_7840(bow, p.method_37908(), p, bow.method_7935() - 20);
        class_1665 arrow = null;
        for (class_1297 e : p.method_51469().method_27909()) if (e.method_5752().contains("hollow_harvest.armory_arrow")) arrow = (class_1665) e;
        assertNotNull(arrow);
        assertEquals(p, arrow.method_24921());
        assertEquals(2.25, arrow.method_7448(), 1e-9);
        assertEquals(15, p.method_31548().method_5438(20).method_7947());
    }

    @Test
    void cinderBowDrawnTenTicksFiresAtTheGamesPullAndTheKegLetsTheFlyingArrowBe() {
        class_3222 p = hollow("Kegger");
        input(p, 1);
        HollowHarvestCrusade.earnForTests(p, HollowHarvestTarotRelics.KEG);
        ticks(10); // the relic mask is read every 10 ticks
        // summon(p, 5) is used here instead of the GEAR page, and the bow is then taken from
        // p.method_6047().
        HollowHarvestArmory.summon(p, 5);
        class_1799 bow = p.method_6047();
        p.method_31548().method_5447(20, new class_1799(class_1802.field_8107, 16));
        // The bow's use starts the draw; the player lets go 10 ticks later.
        bow.method_7909().method_7836(p.method_37908(), p, class_1268.field_5808);
        ticks(10);
        p.method_6075();
        class_1665 arrow = null;
        for (class_1297 e : p.method_51469().method_27909()) if (e.method_5752().contains("hollow_harvest.armory_arrow")) arrow = (class_1665) e;
        // Pulled 10 ticks: f = 0.5, (0.25 + 1) / 3 = 0.4167, times 3.
        assertEquals(1.25, arrow.method_18798().method_1033(), 0.05);
        // Still moving past its second tick, the keg's arrow is not taken as blocked.
        ticks(4);
        assertFalse(arrow.method_31481());
    }

    @Test
    void fortuneSeekerPrizesWithoutItsModGiveTheirFallbackItems() {
        class_3222 p = hollow("Seeker");
        // The list comparison keeps order, so prize 9 must give exactly these four fallback items
        // in this sequence; prize 10 is checked only by its first item.
        assertEquals(List.of(class_1802.field_8660, class_1802.field_8396, class_1802.field_8523, class_1802.field_8743),
            HollowHarvestFortune.prepareGift(p, 9).items.stream().map(class_1799::method_7909).toList());
        assertEquals(class_1802.field_8288, HollowHarvestFortune.prepareGift(p, 10).items.get(0).method_7909());
    }

    @Test
    void treasureFieldGiftRaisesChestsCarryingAChestTable() {
        class_3222 p = hollow("Digger");
        // The floor spans 392 to 408 on x and z, eight blocks each way from the player, and the
        // chest scan below covers the same square at y 64 to 66.
        p.method_5808(400.5, 64, 400.5, 0, 0);
        for (int x = 392; x <= 408; x++) for (int z = 392; z <= 408; z++)
            p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        // prepareGift(p, 26) builds the gift and deliverGift places it, returning a reply that
        // ends with the count of chests raised.
        String reply = HollowHarvestFortune.deliverGift(p, HollowHarvestFortune.prepareGift(p, 26));
        assertTrue(reply.endsWith(": 3 treasure chests rise around you."), reply);
        int chests = 0;
        for (int x = 392; x <= 408; x++) for (int y = 64; y <= 66; y++) for (int z = 392; z <= 408; z++)
            if (p.method_51469().method_8321(new class_2338(x, y, z)) instanceof class_2621 chest
                    && chest.method_38244().method_10558("LootTable").equals("minecraft:chests/simple_dungeon")) chests++;
        assertEquals(3, chests);
    }

    @Test
    void lastCandleSavesItsHolderFromOneLethalHitAndIsSpent() {
        class_3222 p = hollow("Candlebearer");
        input(p, 1);
        HollowHarvestCrusade.earnForTests(p, HollowHarvestTarotPacts.DEATH_WARD);
        // A 1000 hit is far beyond the player's health, so only the card can keep them alive; it
        // leaves them at 4 health.
        p.method_5643(p.method_48923().method_48831(), 1000.0F);
        assertTrue(p.method_5805());
        assertEquals(4.0F, p.method_6032());
        assertTrue(console.lines.contains("[action bar] The Last Candle saves you. This life's death ward is spent."),
            console.lines.toString());
        // Spent, the card saves no second time in this life.
        ticks(11);
        p.method_5643(p.method_48923().method_48831(), 1000.0F);
        assertFalse(p.method_5805());
    }

    @Test
    void eightAshenGlyphsDrawnFacingTheScarecrowLetTheRingRitualStart() {
        class_3222 p = hollow("Chalker");
        input(p, 1);
        // The floor spans x 494 to 506 and z 494 to 512 around the player at 500.5, 500.5,
        // reaching further along z, the side the player faces when placing the scarecrow.
        for (int x = 494; x <= 506; x++) for (int z = 494; z <= 512; z++)
            p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(console.server).player(p.method_5667());
        soul.dread = 100;
        p.method_5808(500.5, 64, 500.5, 0, 25);
        input(p, 11); // the Decoy Scarecrow, on the ground looked at
        // The base is read from the first effigy's entity, so the ring offsets are taken from
        // where the scarecrow actually stands.
        class_2338 base = p.method_51469().method_14190(soul.effigies.get(0).entity).method_24515();
        class_1799 chalk = new class_1799(HollowHarvestChalk.item(HollowHarvestChalk.Kind.ASHEN));
        for (class_2338 o : HollowHarvestRituals.ringOffsets()) {
            // Facing the scarecrow: south from a northern point, north from a southern one, else east or west.
            p.method_36456(o.method_10260() < 0 ? 0 : o.method_10260() > 0 ? 180 : o.method_10263() < 0 ? 270 : 90);
            // Each glyph is drawn by using the chalk item on the block below the ring point, at
            // its centre and on face field_11036.
            class_2338 floor = base.method_10081(o).method_10074();
            chalk.method_7909().method_7884(new class_1838(p, class_1268.field_5808, chalk,
                new class_3965(class_243.method_24953(floor), class_2350.field_11036, floor, false)));
        }
        // These three stacks are the rite's offerings; after the rite no field_17518 is left in
        // the inventory.
        p.method_31548().method_7394(new class_1799(class_1802.field_17518));
        p.method_31548().method_7394(new class_1799(class_1802.field_8324));
        p.method_31548().method_7394(new class_1799(class_1802.field_8725));
        soul.dread = 50;
        HollowHarvestPumpkinControls.openPage(p, 5); // the RITUALS tab
        click(p, "ability-220");
        // The rite ran: its offerings are spent and its rest begins.
        assertEquals(0, p.method_31548().method_18861(class_1802.field_17518));
        assertTrue(HollowHarvestRitualStore.get(console.server).cooldowns.containsKey(p.method_5667()));
    }

    @Test
    void tamedCreatureOfferingStandsTwoBlocksAheadOfItsClaimer() {
        class_3222 p = hollow("Tamer");
        input(p, 1);
        p.method_5808(600.5, 64, 600.5, 90, 0);
        // A saved tamed-creature offering, as a spin saves it.
        HollowHarvestFortune.Prize prize = new HollowHarvestFortune.Prize();
        prize.result = HollowHarvestSlots.TAMED;
        prize.creature = "minecraft:wolf";
        HollowHarvestFortune.bank(p).prizes.add(prize);
        HollowHarvestPumpkinControls.openFortune(p);
        click(p, "button-claim");
        // Only the one prize was in the bank, so the claim must leave the list empty.
        assertTrue(HollowHarvestFortune.bank(p).prizes.isEmpty());
        // Facing west, two blocks ahead.
        long wolves = 0;
        for (class_1297 e : p.method_51469().method_27909())
            if (e instanceof class_1493 && e.method_19538().equals(new class_243(598.5, 64, 600.5))) wolves++;
        assertEquals(1, wolves);
    }

    /** Clicks a tarot page hitbox, after its click debounce. */
    static void menuClick(class_3222 p, int action) {
        // Six ticks, one more than click waits, clear the tarot page's debounce; the hitbox is
        // found by its action number.
        ticks(6);
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            HollowHarvestWorldMenu.buttonForTests(p, action), null);
    }

    /** The rolls on the colour and layout dice that the action shows; -1 for a die not shown. */
    static long[] dice(class_3222 p, Runnable action) {
        // Only new entities of type class_8113.class_8122 count; a stack matching layout() fills
        // slot 1 and one matching colors() fills slot 0, with the roll read from the stack's
        // hh_dice_roll tag.
        Set<class_1297> before = new HashSet<>();
        p.method_51469().method_27909().forEach(before::add);
        action.run();
        long[] rolls = {-1, -1};
        for (class_1297 e : p.method_51469().method_27909()) {
            if (before.contains(e) || !(e instanceof class_8113.class_8122 display)) continue;
            class_1799 stack = display.method_48900();
            if (stack.method_31574(HollowHarvestDice.colors()) || stack.method_31574(HollowHarvestDice.layout()))
                rolls[stack.method_31574(HollowHarvestDice.layout()) ? 1 : 0] = stack.method_7969().method_10537("hh_dice_roll");
        }
        return rolls;
    }

    @Test
    void tarotPageShowsBothDiceAndEachControlRollsItsOwn() {
        class_3222 p = hollow("Gambler");
        input(p, 1);
        ticks(40);
        assertArrayEquals(new long[]{0, 0}, dice(p, () -> input(p, 0)));
        // Control 645 rolls the colour die to the world's method_8510() value and leaves layout at
        // 0; control 646 then rolls layout the same way and keeps the colour roll.
        long[] recoloured = dice(p, () -> menuClick(p, 645));
        assertArrayEquals(new long[]{p.method_51469().method_8510(), 0}, recoloured);
        long[] relaid = dice(p, () -> menuClick(p, 646));
        assertArrayEquals(new long[]{recoloured[0], p.method_51469().method_8510()}, relaid);
    }

    @Test
    void pumpkinHeadHalvesAnArrowAtHeadHeightOnly() {
        class_3222 p = hollow("Archer");
        p.method_5808(0.5, 64, 0.5, 0, 0);
        p.method_5673(class_1304.field_6169, HollowHarvestHelmet.create(0));
        class_1642 shooter = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        // HollowHarvestHelmetMixin's damage hook hands the amount to HollowHarvestHelmet.damage.
        assertEquals(3f, HollowHarvestHelmet.damage(p, arrowAt(p, shooter, 65.7), 6f));
        // The arrow at 65.7 halves the 6 damage to 3, while the one at 64.5, lower on the body,
        // leaves all 6.
        assertEquals(6f, HollowHarvestHelmet.damage(p, arrowAt(p, shooter, 64.5), 6f));
    }

    /** An arrow flying north to south through the player at the height, as its hit reaches the damage. */
    private static net.minecraft.class_1282 arrowAt(class_3222 p, class_1642 shooter, double y) {
        class_1667 arrow = new class_1667(p.method_51469(), shooter);
        // field_6014 and field_6036 get the same x and y as the arrow's position, and field_5969
        // gets -1 against z 0, matching the unit velocity on z set next.
        arrow.method_5808(0.5, y, 0, 0, 0);
        arrow.field_6014 = 0.5;
        arrow.field_6036 = y;
        arrow.field_5969 = -1;
        arrow.method_18799(new class_243(0, 0, 1));
        return p.method_51469().method_48963().method_48797(class_8111.field_42321, arrow, shooter);
    }

    @Test
    void litCandlesWithinReachAddToTheGardenPower() {
        class_3218 world = hollow("Chandler").method_51469();
        class_2338 base = new class_2338(40, 64, 40);
        // Of the four candles, the ones at +1 x and at (-4, +1, +2) are lit and counted; the one
        // at +3 z is unlit, and the lit one at +5 x is out of reach, so the count is 2.
        world.method_8501(base.method_10069(1, 0, 0), class_2246.field_27099.method_9564().method_11657(class_5544.field_27175, true));
        world.method_8501(base.method_10069(-4, 1, 2), class_2246.field_27099.method_9564().method_11657(class_5544.field_27175, true));
        world.method_8501(base.method_10069(0, 0, 3), class_2246.field_27099.method_9564());
        world.method_8501(base.method_10069(5, 0, 0), class_2246.field_27099.method_9564().method_11657(class_5544.field_27175, true));
        // The ritual status and the rites read the garden around the scarecrow's spot.
        assertEquals(2, HollowHarvestRituals.environment(world, base).candles());
    }
}
