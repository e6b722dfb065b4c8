/*
 * Draws each page of the pumpkin control sign into a HollowHarvestSign.Sign and returns that
 * page's hint line, with build choosing the page from state.page. Each page reads the owner's
 * saved data (soul store, armory store, ritual ledger, fortune bank, spell cooldowns) and the
 * current server tick. It then lays out cards, chips, bars and text by string id, and registers
 * hit zones whose action strings ("cast:N", "eye:id", "weapon:N", "chalk:N", "skin-spin" and so
 * on) carry clicks back. signature hashes the same inputs for the current page so a caller can
 * compare hashes and skip redrawing. On the ritual page, rituals stores the garden power in
 * state.garden, and signature reuses it between its own garden scans.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

// draws every page of the pumpkin sign; `signature` hashes what a page
// shows so it is only redrawn when that changes.
final class HollowHarvestSignPages {
	private HollowHarvestSignPages() {
	}

	/**
	 * Text scale factors shared by all pages: titles are largest, then headers, names, chip and
	 * card text, with sub-lines and hints smallest.
	 */
	static final float TITLE_SCALE = 0.5f;
	static final float TITLE_LONG = 0.42f, TITLE_START = 0.6f;
	static final float HEAD = 0.38f, HEAD_SMALL = 0.36f, NAME = 0.32f;
	static final float EMPHASIS = 0.3f, STRONG = 0.28f, CARD = 0.28f, LABEL = 0.26f, CHIP = 0.26f;
	static final float CHIP_SMALL = 0.25f, CHIP_TIGHT = 0.24f, SUB = 0.24f, HINT = 0.24f;

	// draws the current page and returns its hint line.
	static String build(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		// Only pages 0 through 6 have views; any other value, negative ones included, falls to the
		// start page, which ignores the open state.
		return switch (state.page) {
			case 0 -> eyes(sign, state);
			case 1 -> rites(sign, state);
			case 2 -> masks(sign, state);
			case 3 -> weapons(sign, state);
			case 4 -> faces(sign, state);
			case 5 -> rituals(sign, state);
			case 6 -> growth(sign, state);
			default -> start(sign);
		};
	}

	// planted pumpkins and hosts as cards, then watch / moon step / return.
	static String eyes(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		// Host cards are slots 342–458 on the right of the split; pumpkins use the left part from
		// 20 to 165.
		var owner = sign.menu.owner();
		sign.split(318f);
		// state.eyes holds pumpkins and hosts together, so each list is filtered by host() and
		// capped at the number of card slots. Extra targets beyond five pumpkins or three hosts
		// are not drawn.
		var planted = state.eyes.stream().filter(t -> !t.host()).limit(5).toList();
		var hosts = state.eyes.stream().filter(HollowHarvestOrigin.EyeTarget::host).limit(3).toList();
		sign.header("eyes-pumpkins", "PUMPKINS " + planted.size() + " / 5", 92f, 17f, HEAD,
				sign.word(4), 20f, 165f, 4);
		sign.header("eyes-hosts", "HOSTS " + hosts.size() + " / 3", 400f, 17f, HEAD, sign.word(5), 342f, 458f, 5);
		// three pumpkin cards on top, two below; hosts stack on the right.
		float[][] eyeAt = {{56f, 62f}, {146f, 62f}, {236f, 62f}, {101f, 124f}, {191f, 124f}};
		// Slots without a target still get a placeholder card; eye receives null for them and
		// draws "EMPTY".
		for (int g = 0; g < 5; g++)
			eye(sign, state, g < planted.size() ? planted.get(g) : null, "PUMPKIN " + (g + 1),
					eyeAt[g][0], eyeAt[g][1], 82f, 52f, false);
		for (int g = 0; g < 3; g++)
			eye(sign, state, g < hosts.size() ? hosts.get(g) : null, "HOST " + (g + 1),
					398f, 54 + g * 50f, 96f, 46f, true);
		sign.textFitD("eyes-hint", "PICK A CARD · SNEAK-CLICK A PUMPKIN TO CARVE IT",
				140f, 162f, 250f, SUB, 1, sign.soft());

		// picked is null when state.selected matches no current eye, for example after the picked
		// pumpkin was removed. Watch and Moon Step are then drawn with style 2, while RETURN uses
		// style 2 only when the owner is not borrowing a body.
		var picked = picked(state);
		boolean bodied = HollowHarvestOrigin.borrowing(owner);
		int watch = sign.chip("label-watch", "WATCH", 14f, 176f, 94f, 200f, 3,
				picked == null ? 2 : 16, CHIP);
		sign.hitChip("button-watch", "watch", watch, "label-watch");
		int moon = sign.chip("label-teleport",
				"MOON STEP · " + HollowHarvestCrusade.cost(owner, 20),
				102f, 176f, 198f, 200f, 4, picked == null ? 2 : 0, CHIP);
		sign.hitChip("button-teleport", "teleport", moon, "label-teleport");
		int back = sign.chip("label-return", "RETURN", 206f, 176f, 262f, 200f, 5,
				bodied ? 0 : 2, CHIP);
		sign.hitChip("button-return", "return", back, "label-return");
		String pick = picked == null
				? (state.eyes.isEmpty() ? "PLANT A PUMPKIN FIRST" : "NOTHING PICKED")
				: "PICKED: " + label(picked);
		sign.textFitD("eyes-picked", pick, 396f, 192f, 150f, CHIP, 1,
				picked == null ? sign.soft() : sign.word(3));
		// The returned string is the page hint, and it changes with the picked target so the
		// player sees what each button will act on.
		return picked == null ? "Pick a pumpkin or a host, then WATCH or MOON STEP."
				: "WATCH looks through " + label(picked) + ". MOON STEP takes you there.";
	}

	/**
	 * Draws one eye card. The icon sits at cx - hw*0.3, and beside is given the icon's right edge
	 * (icon centre plus half its size), so cols[0] and cols[1] are the text column's centre and
	 * width. A null eye draws a placeholder with no hit zone.
	 */
	private static void eye(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state,
							HollowHarvestOrigin.EyeTarget eye, String slot, float ccx, float cy,
							float hw, float hh, boolean host) {
		float cx = sign.lean(ccx, cy);
		// the text column sits right of the icon at the card's left third.
		float size = host ? 25f : 28f;
		float[] cols = HollowHarvestSign.beside(cx, hw, hh, cx - hw * 0.3f + size / 2f);
		float tx = cols[0], room = cols[1];
		// Element ids must be unique on the sign. Empty slots derive theirs from the slot label,
		// e.g. "PUMPKIN 2" gives "empty-pumpkin-2". Real targets use their own id, so a card keeps
		// its id when its slot index shifts.
		String id = eye == null ? "empty-" + slot.toLowerCase(java.util.Locale.ROOT).replace(' ', '-') : "target-" + eye.id();
		if (eye == null) {
			sign.card(cx, cy, hw, hh, 14);
			sign.text(id + "-title", slot, cx, cy - 7f,
					HollowHarvestSign.fit(slot, HollowHarvestSign.cardRoom(hw, hh), CARD), sign.faint());
			sign.text(id + "-detail", "EMPTY", cx, cy + 8f, SUB, sign.faint());
			return;
		}
		boolean aimed = eye.id().equals(state.selected);
		boolean gone = !eye.available();
		// The card style is a bit set: 8 is always on for eye cards, 1 is added when this eye is
		// the selected one, and 2 when it is no longer available.
		int card = sign.card(cx, cy, hw, hh,
				8 | (aimed ? 1 : 0) | (gone ? 2 : 0));
		sign.mainIcon(HollowHarvestOrigin.eyeIcon(sign.menu.owner(), eye), cx - hw * 0.3f, cy, size, gone);
		// hosts show their name on up to two lines plus an HP bar; pumpkins
		// show their slot on one line.
		String title = host ? HollowHarvestSign.upper(eye.name()) : slot;
		int tint = gone ? sign.faint() : eye.watching() ? sign.word(3) : sign.ink();
		if (host) sign.textTop(id + "-title", title, tx, cy - hh / 2f + HollowHarvestSign.rimInset(hw, hh),
				room, CARD, 2, tint);
		else sign.textFit(id + "-title", title, tx, cy - 9f, room, CARD, 1, tint);
		// Status precedence: an unavailable eye always reads "LAST SEEN", even while watched. A
		// watched eye reads "WATCHING". Otherwise hosts show their HP and pumpkins their block
		// coordinates.
		String status = gone ? "LAST SEEN" : eye.watching() ? "WATCHING"
				: host ? hp(eye) : coords(eye);
		sign.textFit(id + "-detail", status, tx, cy + (host ? 5f : 8f), room, SUB, host ? 1 : 2,
				gone ? sign.faint() : eye.watching() ? sign.word(3)
						: HollowHarvestSign.mix(sign.ink(), sign.palette.cardGlass(), 0.2f));
		// The HP bar spans the whole text column, starting at its left edge tx - room/2.
		if (host) sign.bar(tx - room / 2f, cy + 13f, room, 4f, health(eye), 5, 0, gone ? 2 : 0);
		sign.hitCard(id, "eye:" + eye.id(), card, id + "-title");
	}

	/**
	 * One click rite card: click is the action sent on click, key is the element id prefix, dread
	 * is the base cost before HollowHarvestCrusade.cost adjusts it, after is the world tick when
	 * its cooldown ends, and length is the full cooldown in ticks used to scale the ring.
	 */
	private record Rite(String click, String key, class_1799 icon, String title,
						String sub, int dread, long after, int length) {
	}

	// the hold rites by chosen index: cast action, chip label, card title, card detail.
	private static final int[] HOLD_ACTIONS = {230, 231, 301};
	private static final String[] HOLD_LABEL = {"VOLLEY", "CIRCLE", "MASK"};
	private static final String[] HOLD_TITLE = {"STAKE VOLLEY", "STAKE CIRCLE", "MASK TOSS"};
	private static final String[] HOLD_SUB = {"3 STAKES · LANTERN", "SIX STAKES ORBIT", "BINDS UNDER 40% HP"};

	// the four click rites, and the hold rite chosen below them.
	static String rites(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		var soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		// Cooldown end ticks are compared against the overworld time from method_30002, so wait is
		// in ticks. For example, after = now + 25 gives a 25-tick wait, shown as (25+19)/20 = 2 S.
		long now = owner.method_5682().method_30002().method_8510();
		sign.header("rites-title", "RITES", 62f, 17f, TITLE_SCALE, sign.word(6), 18f, 108f, 6);
		String d = "DREAD " + soul.dread + " / 100";
		sign.textD("rites-dread", d, 236f, 17f, HollowHarvestSign.fit(d, 90f, STRONG), sign.word(6));
		// The dread bar fills as dread / 100, so 40 dread fills 40% of the 170-wide bar.
		sign.bar(sign.lean(292f, 17f), 17f, 170f, 10f, soul.dread / 100f, 5, 10, 0);
		sign.tube(new float[]{10f, 152f, 470f, 152f}, 4, 128);

		var target = moonTarget(state);
		// The cards are drawn left to right in this list's order at x = 50 + 80*g, so adding a
		// fifth rite would overlap the hold card at x 404.
		var rites = List.of(
				new Rite("cast:2","ability-2", new class_1799(class_1802.field_8693),
						"LANTERN SENTRY", "AIM AT THE GROUND", 12, soul.anchorAfter, 160),
				new Rite("teleport","button-teleport", new class_1799(moonIcon()),
						"MOON STEP", target == null ? "NO EYE YET" : "TO " + label(target),
						20, soul.manifestAfter, 400),
				new Rite("cast:5", "ability-5", new class_1799(class_1802.field_17518),
						"PUMPKIN PATCH", "BURSTS IN 2 S", 22, soul.rootAfter, 280),
				new Rite("cast:6", "ability-6", new class_1799(class_1802.field_8070),
						"HUNDRED FACES", "FEAR · 10 BLOCKS", 25, soul.fearAfter, 360));
		for (int g = 0; g < rites.size(); g++) {
			var rite = rites.get(g);
			float x = 50f + 80f * g, y = 96f;
			float plate = sign.lean(x, y);
			int cost = HollowHarvestCrusade.cost(owner, rite.dread());
			long wait = rite.after() - now;
			// A rite is shown as ready only when its cooldown has run out and the player holds at
			// least the adjusted cost. Either failing dims the card and icon, but the hit zones
			// are still registered.
			boolean ready = wait <= 0 && soul.dread >= cost;
			int card = sign.card(plate, y, 70f, 104f, ready ? 0 : 2);
			sign.mainIcon(rite.icon(), plate, 76f, 34f, !ready);
			if (wait > 0) {
				// The ring is given an absolute end time in sign clock units, sign.now() + wait,
				// together with the full cooldown length, so it can show the fraction left.
				sign.ring(plate, 76f, 22f, 5, sign.now() + wait, rite.length());
				sign.text(rite.key() + "-cd", (wait + 19) / 20 + " S", plate, 76f, EMPHASIS, sign.white());
			}
			float room = HollowHarvestSign.cardRoom(70f, 104f);
			sign.textFit(rite.key() + "-title", rite.title(), plate, 108f, room, CARD, 2, ready ? sign.ink() : sign.faint());
			sign.textFit(rite.key() + "-detail", rite.sub(), plate, 125f, room, SUB, 2, sign.faint());
			int chip = sign.chip(rite.key() + "-cost", cost + " DREAD", x - 30f, 158f, x + 24f, 176f,
					5, soul.dread < cost ? 2 : 0, CHIP_SMALL);
			sign.hitCard(rite.key(), rite.click(), card, rite.key() + "-title");
			// The cost chip forwards the same action as its card, so clicking either casts the
			// rite.
			sign.hitChip(rite.key() + "-chip", rite.click(), chip, rite.key() + "-title", 1, card);
		}

		// the chosen hold rite; the stake cooldown does not apply to the mask toss.
		int chosen = Math.max(0, Math.min(2, HollowHarvestSpells.chosen(owner)));
		long zealot = HollowHarvestSpells.Cooldowns.get(owner.method_5682()).after
				.getOrDefault(owner.method_5667(), 0L) - now;
		// Only volley (0) and circle (1) read the shared stake cooldown; for mask toss (2) the
		// card is never drawn cooling. The ring uses 160 ticks for the circle and 80 for the
		// volley.
		boolean cooling = chosen < 2 && zealot > 0;
		float hx = sign.lean(404f, 96f);
		float hroom = HollowHarvestSign.cardRoom(124f, 104f);
		int hold = sign.card(hx, 96f, 124f, 104f, cooling ? 2 : 0);
		sign.textFit("rites-hold-title", "HOLD PRIMARY", hx, 61f, hroom, CHIP, 1, sign.word(3));
		sign.mainIcon(chosen == 2 ? new class_1799(class_1802.field_17519) : new class_1799(stakeIcon()),
				hx, 84f, 30f, cooling);
		if (cooling) {
			sign.ring(hx, 84f, 19f, 5, sign.now() + zealot, chosen == 1 ? 160 : 80);
			sign.text("rites-hold-cd", (zealot + 19) / 20 + " S", hx, 84f, EMPHASIS, sign.white());
		}
		sign.textFit("rites-hold-name", HOLD_TITLE[chosen], hx, 112f, hroom, STRONG, 1, cooling ? sign.faint() : sign.ink());
		sign.textFit("rites-hold-detail", HOLD_SUB[chosen] + " · A TAP STILL PLANTS", hx, 128f, hroom, SUB, 2, sign.faint());
		sign.hitCard("button-hold", "cast:" + HOLD_ACTIONS[chosen], hold, "rites-hold-name");

		// Base dread costs per hold rite, in the same order as HOLD_ACTIONS. Each goes through
		// HollowHarvestCrusade.cost before display and comparison.
		int[] holdCosts = {8, 15, 20};
		for (int g = 0; g < 3; g++) {
			int cost = HollowHarvestCrusade.cost(owner, holdCosts[g]);
			// The chosen rite's chip gets colour 3 plus bit 16; any chip the player cannot afford
			// also gets bit 2. Each chip sends that rite's own action, not the chosen one.
			int chip = sign.chip("label-hold-" + g, HOLD_LABEL[g] + " " + cost,
					330f + 48f * g, 158f, 374f + 48f * g, 176f, g == chosen ? 3 : 5,
					(g == chosen ? 16 : 0) | (soul.dread < cost ? 2 : 0), CHIP_TIGHT);
			sign.hitChip("ability-" + HOLD_ACTIONS[g], "cast:" + HOLD_ACTIONS[g], chip, "label-hold-" + g);
		}
		sign.textFitD("rites-hint", "CLICK A RITE TO CAST · PICK A HOLD RITE, THEN HOLD PRIMARY",
				240f, 196f, 440f, SUB, 1, sign.soft());
		return "Click a rite to cast it. Choose Volley, Circle or Mask Toss, then hold Primary; a tap still plants.";
	}

	// up to three hosts on the left, up to two decoys on the right, then the
	// lure, snapping jaw and return chips.
	static String masks(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		var soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		long now = owner.method_5682().method_30002().method_8510();
		sign.split(307f);

		var hosts = state.eyes.stream().filter(HollowHarvestOrigin.EyeTarget::host).limit(3).toList();
		// At most two decoy cards exist, so the count is capped at 2 even if more effigies are
		// stored; only the first two entries of soul.effigies are drawn.
		int standing = Math.min(2, soul.effigies.size());
		sign.header("masks-hosts", "HOSTS " + hosts.size() + " / 3", 84f, 17f, HEAD, sign.word(3), 20f, 152f, 3);
		sign.header("masks-decoys", "DECOYS " + standing + " / 2", 394f, 17f, HEAD, sign.word(5), 334f, 456f, 5);

		float room = HollowHarvestSign.cardRoom(64f, 92f);
		for (int g = 0; g < 3; g++) {
			float x = 52f + 84f * g, y = 82f;
			float plate = sign.lean(x, y);
			sign.frame(plate, y, 74f, 104f, 3, 32);
			var host = g < hosts.size() ? hosts.get(g) : null;
			String id = host == null ? "empty-host-" + (g + 1) : "target-" + host.id();
			if (host == null) {
				sign.card(plate, y, 64f, 92f, 4);
				sign.text(id + "-title", "FREE", plate, 92f, CARD, sign.faint());
				sign.textFit(id + "-detail", "LURE ONE IN", plate, 106f, room, SUB, 1, sign.faint());
			} else {
				boolean gone = !host.available();
				int card = sign.card(plate, y, 64f, 92f,
						(host.id().equals(state.selected) ? 1 : 0) | (gone ? 2 : 0));
				sign.mainIcon(HollowHarvestOrigin.eyeIcon(owner, host), plate, 58f, 30f, gone);
				sign.textFit(id + "-title", HollowHarvestSign.upper(host.name()), plate, 92f, room, CARD, 2, gone ? sign.faint() : sign.ink());
				sign.textFit(id + "-detail", gone ? "LAST SEEN" : hp(host), plate, 105f, room, SUB, 1, sign.faint());
				sign.bar(plate - 25f, 116f, 50f, 4f, health(host), 3, 0, gone ? 2 : 0);
				sign.hitCard(id, "eye:" + host.id(), card, id + "-title");
				// RELEASE appears only under the first host card, and only when that slot holds a
				// host. With no hosts there is no release chip.
				if (g == 0) {
					int release = sign.chip("label-release", "RELEASE", x - 30f, 140f, x + 24f, 158f, 3, 0, CHIP_SMALL);
					sign.hitChip("ability-8", "cast:8", release, "label-release");
				}
			}
		}

		class_1799 scarecrow = decoyIcon();
		for (int g = 0; g < 2; g++) {
			float x = 352f + 80f * g, y = 82f;
			float plate = sign.lean(x, y);
			sign.frame(plate, y, 74f, 104f, 5, 32);
			if (g < standing) {
				var effigy = soul.effigies.get(g);
				// Expiry ticks are clamped to zero, so an expired but not yet removed decoy shows
				// "0 S" rather than a negative time.
				long wait = Math.max(0L, effigy.expires - now);
				int card = sign.card(plate, y, 64f, 92f, 0);
				sign.mainIcon(scarecrow, plate, 58f, 30f, false);
				sign.text("decoy-" + g + "-title", "DECOY", plate, 92f, CARD, sign.ink());
				// The hit count is capped at 5 for display, e.g. 7 hits reads "5/5 HITS".
				String stats = (wait + 19) / 20 + " S · " + Math.min(effigy.hits, 5) + "/5 HITS";
				sign.textFit("decoy-" + g + "-detail", stats, plate, 105f, room, SUB, 2, sign.faint());
				// decoy health out of forty.
				sign.bar(plate - 25f, 116f, 50f, 4f, effigy.health / 40f, 5, 0, 0);
				// SWAP sits only under the first standing decoy and sends cast:11, the same action
				// the PLANT chip sends when no decoy stands.
				if (g == 0) {
					int swap = sign.chip("label-swap", "SWAP", x - 30f, 140f, x + 24f, 158f, 5, 0, CHIP_SMALL);
					sign.hitChip("ability-11", "cast:11", swap, "label-swap", 1, card);
				}
			} else {
				sign.card(plate, y, 64f, 92f, 4);
				sign.text("decoy-" + g + "-title", "FREE", plate, 92f, CARD, sign.faint());
				sign.textFit("decoy-" + g + "-detail", "PLANT ONE", plate, 106f, room, SUB, 1, sign.faint());
				// The PLANT chip goes only on the first free slot, g == standing. Its action is 11
				// when no decoy stands and 12 when one does.
				if (g == standing) {
					int action = standing == 0 ? 11 : 12;
					int plant = sign.chip("label-plant", "PLANT", x - 30f, 140f, x + 24f, 158f, 5, 0, CHIP_SMALL);
					sign.hitChip("ability-" + action, "cast:" + action, plant, "label-plant");
				}
			}
		}

		var lure = selectedAnchor(owner);
		// The label cascade checks null first, then temporary, then shows the anchor name with
		// ON/OFF, e.g. "LURE P2: ON". Null and temporary anchors get style 2 on the chip, and an
		// active lure gets bit 16.
		String lureLabel = lure == null ? "LURE: NO EYE"
				: lure.temporary() ? "LURE: TRAP"
				: "LURE " + lure.name() + ": " + (lure.on() ? "ON" : "OFF");
		int l = sign.chip("label-lure", lureLabel, 12f, 172f, 100f, 196f, 3,
				lure == null || lure.temporary() ? 2 : lure.on() ? 16 : 0, CHIP_SMALL);
		sign.hitChip("ability-7", "cast:7", l, "label-lure");
		int f = sign.chip("label-false-face",
				"SNAPPING JAW · " + HollowHarvestCrusade.cost(owner, 8),
				106f, 172f, 190f, 196f, 4, 0, CHIP_SMALL);
		sign.hitChip("ability-9", "cast:9", f, "label-false-face");
		boolean bodied = HollowHarvestOrigin.borrowing(owner);
		int r = sign.chip("label-return-body", "RETURN", 196f, 172f, 250f, 196f, 5,
				bodied ? 0 : 2, CHIP_SMALL);
		sign.hitChip("ability-10", "cast:10", r, "label-return-body");
		// Plant and swap costs are shown as text only; their clicks come from the decoy chips
		// above.
		String cost = "PLANT " + HollowHarvestCrusade.cost(owner, 18)
				+ " · SWAP " + HollowHarvestCrusade.cost(owner, 10) + " DREAD";
		sign.textFitD("masks-costs", cost, 396f, 184f, 150f, SUB, 1, sign.soft());
		return "LURE wakes the picked pumpkin. RELEASE frees the oldest host; SWAP trades places with the oldest Decoy Scarecrow.";
	}

	// six weapon cards, and a sheet for the focused one with its summon chip.
	static String weapons(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		var soul = HollowHarvestArmory.Store.get(owner.method_5682()).player(owner.method_5667());
		long now = owner.method_5682().method_30002().method_8510();
		int bound = soul.summoned;
		// A focus outside 0–5 (e.g. -1 before any card is clicked) falls back to the bound weapon,
		// and to slot 0 when nothing is bound (summoned < 0).
		int focus = state.focus >= 0 && state.focus < 6 ? state.focus : Math.max(0, bound);
		sign.header("weapons-title", "WEAPONS", 74f, 17f, TITLE_SCALE, sign.word(6), 18f, 130f, 6);

		for (int g = 0; g < 6; g++) {
			// Two rows of three: g % 3 picks the column at 60, 152 or 244, and g < 3 picks the top
			// row at y 70, otherwise y 156.
			float x = 60f + 92f * (g % 3), y = g < 3 ? 70f : 156f;
			float card = sign.lean(x, y);
			int level = HollowHarvestArmory.level(owner, g);
			int xp = HollowHarvestArmory.xp(owner, g);
			int choice = sign.card(card, y, 74f, 78f, g == bound ? 1 : 0);
			sign.mainIcon(HollowHarvestArmory.weaponItem(g), card, y - 6f, 36f, false);
			sign.textFit("weapon-" + g + "-title", arcana(g), card, y + 22f,
					HollowHarvestSign.cardRoom(74f, 78f), CARD, 1,
					g == bound ? sign.word(3) : sign.ink());
			// five level pips above, an xp bar under.
			for (int p = 0; p < 5; p++)
				sign.dot(card - 14f + 7f * p, y - 31f, 2.2f, 5, p < level);
			sign.bar(card - 27f, y + 32f, 54f, 3f, progress(level, xp), 3, 0, 0);
			sign.hitCard("button-weapon:" + g, "weapon:" + g, choice,
					"weapon-" + g + "-title");
		}

		// the focused weapon's sheet.
		int level = HollowHarvestArmory.level(owner, focus);
		int xp = HollowHarvestArmory.xp(owner, focus);
		sign.textD("weapons-name", HollowHarvestSign.upper(HollowHarvestArmory.name(focus)),
				385f, 30f, HollowHarvestSign.fit(
						HollowHarvestSign.upper(HollowHarvestArmory.name(focus)), 160f, NAME), sign.white());
		// At level 5 or higher the denominator is fixed at 80 instead of indexing LEVEL_XP[level].
		sign.textFitD("weapons-level", "LEVEL " + level + " / 5 · " + xp + " / "
						+ (level >= 5 ? 80 : HollowHarvestArmory.LEVEL_XP[level]) + " XP",
				385f, 46f, 160f, SUB, 1, sign.ink());
		sign.mainIcon(HollowHarvestArmory.weaponItem(focus), sign.lean(385f, 73f), 73f, 36f, false);
		sign.textFitD("weapons-art", HollowHarvestArmory.description(focus),
				385f, 106f, 164f, SUB, 3, sign.soft());
		long wait = soul.ready[focus] - now;
		// Slot 5 is labelled "SHOT" and all others "ART". The wait uses the same round-up seconds
		// as the rite cards.
		String art = (focus == 5 ? "SHOT" : "ART") + (wait > 0
				? " IN " + (wait + 19) / 20 + " S" : " READY");
		sign.textD("weapons-art-state", art, 385f, 129f, LABEL, wait > 0 ? sign.faint() : sign.word(5));
		// The summon chip always carries bit 16 and sends weapon:focus, so it re-summons when the
		// focused weapon is already bound.
		int summon = sign.chip("label-summon", bound == focus ? "SUMMON AGAIN" : "SUMMON",
				334f, 140f, 436f, 164f, 3, 16, STRONG);
		sign.hitChip("button-summon", "weapon:" + focus, summon, "label-summon");
		String armed = bound < 0 ? "NOTHING BOUND" : "BOUND: " + arcana(bound);
		sign.textFitD("weapons-bound", armed, 385f, 186f, 150f, SUB, 1, bound < 0 ? sign.soft() : sign.word(3));
		return "Click a weapon card to summon it. One weapon is bound at a time; kills level it up.";
	}

	// the head reels, the face chips and the night look chips.
	static String faces(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		var soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		sign.split(326f);

		int count = HollowHarvestPumpkinSkins.skinCount();
		// floorMod wraps a negative or too-large saved skin index into range, and max(1, count)
		// avoids a modulo by zero when no skins exist.
		int skin = Math.floorMod(HollowHarvestPumpkinSkins.selected(owner), Math.max(1, count));
		int face = Math.floorMod(soul.pumpkinStyle, 3);
		sign.header("faces-title", "FACES & HEADS", 104f, 17f, TITLE_LONG, sign.word(6), 18f, 196f, 6);
		ArrayList<class_1799> faces = new ArrayList<>();
		for (int g = 0; g < count; g++) faces.add(HollowHarvestPumpkinSkins.item(g));
		// The reel receives every skin item plus the selected index and the reel timing fields
		// from the open state, which drive its spin animation.
		sign.reel(faces, skin, state.reelStart, state.reelMode);
		sign.tube(HollowHarvestSlots.PAYLINE, 2, 128);
		// each reel column is a hit zone for SPIN.
		for (int g = 0; g < 3; g++) {
			float[] r = HollowHarvestSlots.REEL[g];
			float center = r[1] + r[3] / 2f;
			sign.hit("skin-reel-" + g, "skin-spin", sign.lean(r[0] - r[4] / 2f, center), r[1],
					sign.lean(r[0] + r[2] - r[4] / 2f, center), r[1] + r[3], "label-skin-spin", 3, g);
		}

		String head = "HEAD " + (skin + 1) + " / " + count;
		sign.header("faces-head", head, 396f, 17f, HEAD_SMALL, sign.word(5), 340f, 456f, 5);
		sign.textFitD("faces-name", HollowHarvestSign.upper(HollowHarvestPumpkinSkins.name(skin)),
				396f, 32f, 140f, SUB, 1, sign.white());
		sign.textD("faces-caption", "FACE · MOOD", 396f, 43f, 0.23f, sign.soft());

		// Chip colours per face index; faces-mood is tinted with the colour of the current face.
		int[] moodColors = {4, 3, 5};
		for (int g = 0; g < 3; g++) {
			// Only the first word of each face name is shown on its chip. The chips send cast:20
			// to cast:22 for faces 0–2.
			String shown = HollowHarvestSign.upper(HollowHarvestHelmet.faceName(g).split(" ")[0]);
			int chip = sign.chip("label-face-" + g, shown, 340f, 50f + g * 22f, 450f,
					68f + g * 22f, moodColors[g], g == face ? 16 : 0, LABEL);
			sign.hitChip("ability-" + (20 + g), "cast:" + (20 + g), chip, "label-face-" + g);
		}
		sign.textFitD("faces-mood", HollowHarvestSign.upper(HollowHarvestHelmet.mood(face)),
				396f, 125f, 144f, SUB, 2, sign.word(moodColors[face]));

		int prev = sign.chip("label-skin-prev", "◀", 338f, 140f, 364f, 164f, 4, 0, EMPHASIS);
		sign.hitChip("button-skin-prev", "skin-prev", prev, "label-skin-prev");
		int spin = sign.chip("label-skin-spin", "SPIN", 372f, 140f, 426f, 164f, 3, 16, STRONG);
		sign.hitChip("button-skin-spin", "skin-spin", spin, "label-skin-spin");
		int next = sign.chip("label-skin-next", "▶", 434f, 140f, 460f, 164f, 4, 0, EMPHASIS);
		sign.hitChip("button-skin-next", "skin-next", next, "label-skin-next");
		sign.textFitD("faces-note", "COSMETIC · YOUR GEAR STAYS AS IT IS", 396f, 186f, 150f, SUB, 1, sign.soft());

		// body and head look, toggled separately.
		var look = owner;
		String leftLabel = HollowHarvestLook.bodyLabel(look);
		int bodyChip = sign.chip("label-night-body", leftLabel, 104f, 186f, 186f, 206f, 3,
				HollowHarvestLook.ownBody(look) ? 16 : 0, CHIP_SMALL);
		sign.hitChip("ability-310", "cast:310", bodyChip, "label-night-body");
		String rightLabel = HollowHarvestLook.headLabel(look);
		int headChip = sign.chip("label-night-head", rightLabel, 192f, 186f, 272f, 206f, 3,
				HollowHarvestLook.ownHead(look) ? 16 : 0, CHIP_SMALL);
		sign.hitChip("ability-311", "cast:311", headChip, "label-night-head");
		return "Step or spin the reels to wear a head. A face chip picks your carving and its mood.";
	}

	// per chalk kind, in Kind order: what it adds and how it is crafted.
	private static final String[] CHALK_USE = {"+1 ANY RITE", "+4 RENEWAL", "+4 GUARDIAN", "+4 LANTERN"};
	private static final String[] CHALK_RECIPE = {"bone meal + clay ball + flint",
			"Ashen chalk + gold nugget + sunflower", "Ashen chalk + iron nugget + lapis lazuli", "Ashen chalk + blaze powder + coal"};

	// the ritual book: three rites, the circle, the chalks and the bind chip.
	static String rituals(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		long now = owner.method_5682().method_30002().method_8510();
		var ledger = HollowHarvestRitualStore.get(owner.method_5682());
		// rest is the ritual cooldown left in ticks; a missing entry reads as tick 0, which leaves
		// rest negative and the page ready.
		long rest = ledger.cooldowns.getOrDefault(owner.method_5667(), 0L) - now;
		boolean resting = rest > 0;
		boolean set = ledger.scarecrows.containsKey(owner.method_5667());
		var center = ritualCenter(owner);
		boolean[] lit = points(owner, center);
		int lick = 0;
		for (boolean l : lit) if (l) lick++;
		// Garden power is 0 when no center is found, and the header then shows "—" instead of a
		// number.
		int garden = center == null ? 0
				: HollowHarvestRituals.environment(owner.method_51469(), center.method_24515()).power();
		// signature reuses this between its periodic garden checks.
		state.garden = garden;

		sign.header("rituals-title", "RITUAL BOOK", 84f, 17f, TITLE_LONG, sign.word(6), 18f, 160f, 6);
		sign.textD("rituals-garden", center == null ? "GARDEN — / 12" : "GARDEN " + garden + " / 12",
				300f, 17f, EMPHASIS, sign.word(5));
		sign.textD("rituals-rest", resting ? "REST " + (rest + 19) / 20 + " S" : "READY",
				424f, 17f, STRONG, resting ? sign.soft() : sign.word(3));

		float rx = sign.lean(68f, 100f);
		int renewal = sign.card(rx, 100f, 104f, 136f, resting ? 2 : 0);
		sign.mainIcon(class_1802.field_17518, rx, 58f, 36f, resting);
		// Ritual rest rings all use 1800 ticks as the full length.
		if (resting) sign.ring(rx, 58f, 23f, 5, sign.now() + rest, 1800);
		float rroom = HollowHarvestSign.cardRoom(104f, 136f);
		sign.text("ritual-220-title", "HARVEST RENEWAL", rx, 92f, HollowHarvestSign.fit("HARVEST RENEWAL", rroom, CARD), sign.ink());
		sign.text("ritual-220-detail", "+30 DREAD", rx, 106f, SUB, sign.word(5));
		offerings(sign, rx, 130f, 18f, class_1802.field_17518, class_1802.field_8324, class_1802.field_8725);
		sign.textFit("ritual-220-offer", "OFFER ALL THREE", rx, 149f, rroom, SUB, 1, sign.faint());
		sign.hitCard("ability-220", "cast:220", renewal, "ritual-220-title");

		// the circle card: eight points on an ellipse around the center icon.
		float cx = sign.lean(240f, 100f);
		int circle = sign.card(cx, 100f, 168f, 136f, 0);
		float plateY = 74f;
		var offsets = HollowHarvestRituals.ringOffsets();
		// The loop is capped at eight both by the offsets list size and by the length of the lit
		// array, so an offsets list longer than eight cannot overrun it.
		for (int g = 0; g < Math.min(8, offsets.size()); g++) {
			class_2338 off = offsets.get(g);
			// Each dot's angle comes from its block offset's x and z via atan2, then it is placed
			// on a 44 by 32 ellipse. Offsets at equal angles overlap, and corners land at 45°
			// rather than in the corners of a square.
			double theta = Math.atan2(off.method_10260(), off.method_10263());
			sign.dot(cx + (float) Math.cos(theta) * 44f, plateY + (float) Math.sin(theta) * 32f, 4.5f, 5, lit[g]);
		}
		// The outline switches to colour 5 only when all eight points are lit.
		sign.tube(ellipse(cx, plateY, 44f, 32f, 40), lick == 8 ? 5 : 4, 64);
		sign.icon(set ? class_1802.field_17528 : decoyIcon().method_7909(), cx, plateY, 24f, center == null);

		float ccroom = HollowHarvestSign.cardRoom(168f, 136f);
		sign.text("ritual-circle-title", "THE HARVEST CIRCLE", cx, 121f, HollowHarvestSign.fit("THE HARVEST CIRCLE", ccroom, CARD), sign.ink());
		// Resting wins over everything else; without a scarecrow the count is not shown, and " ·
		// READY" is appended only at 8 / 8.
		String status = resting ? "RESTING · " + lick + " / 8 POINTS"
				: center == null ? "NO SCARECROW WITHIN 8 BLOCKS"
				: lick + " / 8 POINTS" + (lick == 8 ? " · READY" : "");
		sign.textFit("ritual-circle-detail", status, cx, 137f, ccroom, SUB, 1,
				lick == 8 && !resting ? sign.word(5) : sign.faint());
		sign.hitCard("button-circle", "circle", circle, "ritual-circle-title");

		ritualCard(sign, 221, 400f, 64f, "GUARDIAN ROOT", "RESISTANCE I", class_1802.field_8620,
				resting, rest, class_1802.field_8620, class_1802.field_8606, class_1802.field_8725);
		ritualCard(sign, 222, 400f, 136f, "SOUL LANTERN", "SIGHT + BREATH", class_1802.field_8070,
				resting, rest, class_1802.field_8601, class_1802.field_8070, class_1802.field_8725);

		// one small card per chalk kind: name over use line.
		var kinds = HollowHarvestChalk.Kind.values();
		// At most four chalk cards are drawn, matching the four entries of CHALK_USE and
		// CHALK_RECIPE.
		for (int g = 0; g < kinds.length && g < 4; g++) {
			float x = 50f + 78f * g, y = 190f;
			float plate = sign.lean(x, y);
			int card = sign.card(plate, y, 70f, 32f, 0);
			float[] chalk = HollowHarvestSign.beside(plate, 70f, 32f, plate - 16f);
			sign.icon(HollowHarvestChalk.item(kinds[g]), plate - 24f, y, 16f, false);
			String name = HollowHarvestSign.upper(kinds[g].id);
			sign.textFit("chalk-" + g + "-title", name, chalk[0], y - 6f, chalk[1],
					SUB, 1, kinds[g].color);
			sign.textFit("chalk-" + g + "-detail", CHALK_USE[g],
					chalk[0], y + 6.5f, chalk[1], 0.23f, 1, sign.faint());
			sign.hitCard("button-chalk:" + g, "chalk:" + g, card, "chalk-" + g + "-title");
		}

		// With a bound scarecrow the chip unbinds (cast:224); otherwise it attunes (cast:223).
		int action = set ? 224 : 223;
		String bind = set ? "UNBIND SCARECROW" : "ATTUNE SCARECROW";
		int chip = sign.chip("label-bind", bind, 326f, 178f, 458f, 202f,
				set ? 5 : 4, 0, CHIP_SMALL);
		sign.hitChip("ability-" + action, "cast:" + action, chip, "label-bind");
		return "Click a rite to perform it at your scarecrow. Click the circle or a chalk to read how.";
	}

	// one of the two small rite cards: icon with its rest ring on the left,
	// title, detail and the three offerings to its right.
	private static void ritualCard(HollowHarvestSign.Sign sign, int action, float x, float y, String title,
								   String sub, class_1792 icon, boolean resting, long rest,
								   class_1792 a, class_1792 b, class_1792 c) {
		float plate = sign.lean(x, y);
		int card = sign.card(plate, y, 124f, 64f, resting ? 2 : 0);
		float[] cols = HollowHarvestSign.beside(plate, 124f, 64f, plate - 28f);
		sign.mainIcon(icon, plate - 42f, y - 6f, 28f, resting);
		if (resting) sign.ring(plate - 42f, y - 6f, 18f, 5, sign.now() + rest, 1800);
		String key = "ritual-" + action;
		sign.textFit(key + "-title", title, cols[0], y - 17f, cols[1], CARD, 1, sign.ink());
		sign.textFit(key + "-detail", sub, cols[0], y - 4f, cols[1], SUB, 1, sign.word(5));
		offerings(sign, cols[0], y + 16f, 15f, a, b, c);
		sign.hitCard("ability-" + action, "cast:" + action, card, key + "-title");
	}

	// three offering icons in a row centred on plate.
	private static void offerings(HollowHarvestSign.Sign sign, float plate, float y, float size,
								  class_1792 across, class_1792 down, class_1792 alt) {
		sign.icon(across, plate - size * 1.3f, y, size, false);
		sign.icon(down, plate, y, size, false);
		sign.icon(alt, plate + size * 1.3f, y, size, false);
	}

	// the bound scarecrow if there is one, else the nearest living effigy
	// of the player's own within 8 blocks.
	static class_1297 ritualCenter(class_3222 player) {
		var bound = HollowHarvestRitualScarecrows.center(player);
		if (bound != null) return bound;
		var soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
		String dim = player.method_51469().method_27983().method_29177().toString();
		class_1297 nearest = null;
		double reach = 64.0;
		for (var puppet : soul.effigies) {
			if (!puppet.dimension.equals(dim) || !player.method_51469().method_22340(puppet.pos)) continue;
			var doll = player.method_51469().method_14190(puppet.entity);
			if (!(doll instanceof class_1309) || !doll.method_5805()
					|| !player.method_5667().equals(HollowHarvestOrigin.effigyOwner(doll))) continue;
			if (doll.method_5858(player) <= reach) {
				reach = doll.method_5858(player);
				nearest = doll;
			}
		}
		return nearest;
	}

	// which of the eight ring marks are lit: a redstone mark, or the
	// player's own chalk glyph facing inward.
	static boolean[] points(class_3222 player, class_1297 center) {
		boolean[] frame = new boolean[8];
		if (center == null) return frame;
		class_3218 level = player.method_51469();
		class_2338 base = center.method_24515();
		var ledger = HollowHarvestRitualStore.get(player.method_5682());
		var offsets = HollowHarvestRituals.ringOffsets();
		for (int g = 0; g < Math.min(8, offsets.size()); g++) {
			class_2338 pos = base.method_10081(offsets.get(g));
			if (!level.method_22340(pos)) continue;
			class_2680 block = level.method_8320(pos);
			if (block.method_27852(class_2246.field_10091))
				frame[g] = true;
			else if (HollowHarvestChalk.kind(block) != null) {
				var glyph = ledger.glyph(level, pos);
				frame[g] = glyph != null && player.method_5667().equals(glyph.owner())
						&& block.method_11654(HollowHarvestChalkGlyphBlock.FACING)
						== HollowHarvestChalk.inward(offsets.get(g));
			}
		}
		return frame;
	}

	// the description line for a chalk card, or "" for an unknown index.
	static String chalkInfo(int tab) {
		var kinds = HollowHarvestChalk.Kind.values();
		if (tab < 0 || tab >= kinds.length) return "";
		var kind = kinds[tab];
		String name = kind.id.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + kind.id.substring(1);
		String use = CHALK_USE[tab].toLowerCase(java.util.Locale.ROOT);
		return name + " chalk: " + use + " power, " + kind.charges
				+ " marks. Craft: " + CHALK_RECIPE[tab] + ".";
	}

	// the circle's status line plus how to lay the marks; repairs a
	// mis-encoded middle dot in the status text.
	static String circleInfo(class_3222 player) {
		String status = HollowHarvestRituals.status(player).replace("\u00c2\u00b7", "·").trim();
		// A period is added only when the status does not already end in one, so the two sentences
		// never get a double period.
		return status + (status.endsWith(".") ? " " : ". ")
				+ "Eight marks two blocks from the scarecrow: corners and side centres, all redstone or one chalk kind.";
	}

	// five stat ranks bought with legend points, and three wish slots.
	static String growth(HollowHarvestSign.Sign sign, HollowHarvestPumpkinControls.Open state) {
		var owner = sign.menu.owner();
		var bank = HollowHarvestFortune.bank(owner);
		// Ranks, bars and chips come from the first five choices, but bank.ranks is indexed by the
		// same g, so the choices' order must match the rank order.
		var choices = HollowHarvestFortune.choices(owner, 1);

		sign.header("growth-title", "GROWTH & WISHES", 100f, 17f, TITLE_LONG, sign.word(6), 18f, 190f, 6);
		sign.header("growth-legend", "LEGEND " + bank.level + " · "
						+ bank.points + (bank.points == 1 ? " POINT" : " POINTS"),
				330f, 17f, EMPHASIS, sign.word(5), 262f, 398f, 5);

		int[] moodColors = {3, 4, 5, 3, 4};
		for (int g = 0; g < 5 && g < choices.size(); g++) {
			var choice = choices.get(g);
			float y = 48f + g * 27f;
			String name = HollowHarvestSign.upper(choice.title().split(" ", 2)[0]);
			int rank = bank.ranks[g];
			sign.icon(choice.icon(), sign.lean(22f, y), y, 18f, false);
			sign.textFitD("growth-" + g + "-name", name, 62f, y, 44f, LABEL, 1, sign.ink());
			float bx = sign.lean(90f, y);
			// Ranks run 0–10, so rank 4 fills 40% of the bar.
			sign.bar(bx, y, 150f, 11f, rank / 10f, moodColors[g], 10, 0);
			sign.text("growth-" + g + "-rank", rank + " / 10", bx + 172f, y, SUB, sign.white());
			// A + chip gets bit 16 only when a point is available and the rank is below 10, and
			// bit 2 otherwise. Its click (cast:242 to cast:246) is registered either way.
			boolean spend = bank.points > 0 && rank < 10;
			int chip = sign.chip("label-grow-" + g, "+", 288f, y - 10f, 314f, y + 10f, 3,
					spend ? 16 : 2, NAME);
			sign.hitChip("ability-" + (242 + g), "cast:" + (242 + g), chip, "label-grow-" + g);
		}

		// kills towards the next point; full at level 50.
		float py = 186f, gx = sign.lean(90f, py);
		sign.textD("growth-next", "NEXT POINT", 50f, py, SUB, sign.soft());
		// max(1, needed) guards against a zero requirement, and from level 50 the bar is full and
		// the text reads MAX.
		sign.bar(gx, py, 150f, 6f, bank.level >= 50 ? 1f
				: bank.kills / (float) Math.max(1, bank.needed()), 4, 0, 0);
		sign.textFit("growth-kills", bank.level >= 50 ? "MAX"
				: bank.kills + " / " + bank.needed(), gx + 172f, py, 36f, SUB, 1, sign.soft());

		for (int g = 0; g < 3; g++) {
			float ccy = 52f + g * 54f;
			float card = sign.lean(400f, ccy);
			var wish = bank.wishes[g];
			// An empty stack shows a fallback icon, a dimmed card and the prompt text. A bound
			// wish shows its item and display name in upper case.
			boolean empty = wish.method_7960();
			int plate = sign.card(card, ccy, 124f, 48f, empty ? 2 : 0);
			float[] rite = HollowHarvestSign.beside(card, 124f, 48f, card - 28f);
			sign.mainIcon(empty ? new class_1799(class_1802.field_8407) : wish,
					card - 42f, ccy, 28f, empty);
			sign.text("wish-" + g + "-title", "WISH " + (g + 1), rite[0], ccy - 10f, STRONG, sign.ink());
			String what = empty ? "HOLD AN ITEM, CLICK"
					: HollowHarvestSign.upper(wish.method_7964().getString());
			sign.textFit("wish-" + g + "-detail", what, rite[0], ccy + 6f,
					rite[1], SUB, 2, empty ? sign.faint() : sign.word(5));
			sign.hitCard("ability-" + (247 + g), "cast:" + (247 + g), plate, "wish-" + g + "-title");
		}
		return "Spend a point with +. Hold an item and click a wish to bind it; an empty hand clears it.";
	}

	static String start(HollowHarvestSign.Sign sign) {
		sign.header("start-title", "HOLLOW HARVEST", 240f, 30f, TITLE_START, sign.word(6), 120f, 360f, 6);
		float card = sign.lean(240f, 100f);
		sign.card(card, 100f, 300f, 90f, 0);
		sign.mainIcon(class_1802.field_8693, card - 110f, 100f, 44f, false);
		sign.text("start-help", "LIGHT THE CANDLE BEHIND YOUR FACE.\nYOUR PUMPKIN FORM WAKES EACH NIGHT.",
				card + 30f, 100f, SUB, sign.ink());
		int chip = sign.chip("label-start", "START HOLLOW HARVEST", 146f, 158f, 334f, 186f,
				3, 16, EMPHASIS);
		sign.hitChip("button-start", "start", chip, "label-start");
		// The start page has no state of its own; its single chip sends "start".
		return "One start click. Your activation is saved.";
	}

	// hash of what the current page shows; cooldowns count in whole seconds.
	static long signature(HollowHarvestPumpkinControls.Open state) {
		var owner = state.menu.owner();
		MinecraftServer server = owner.method_5682();
		long now = server.method_30002().method_8510();
		long h = state.page * 31L + (HollowHarvestOrigin.active(owner) ? 1 : 0);
		if (!HollowHarvestOrigin.active(owner)) return h;
		var soul = HollowHarvestStore.get(server).player(owner.method_5667());
		switch (state.page) {
			case 0 -> h = h * 31L + (HollowHarvestOrigin.borrowing(owner) ? 1 : 0);
			case 1 -> {
				h = h * 31L + soul.dread;
				h = h * 31L + HollowHarvestSpells.chosen(owner);
				for (long after : new long[]{soul.anchorAfter, soul.manifestAfter, soul.rootAfter,
						soul.fearAfter, HollowHarvestSpells.Cooldowns.get(server).after
						.getOrDefault(owner.method_5667(), 0L)})
					h = h * 31L + seconds(after - now);
			}
			case 2 -> {
				h = h * 31L + soul.dread + (HollowHarvestOrigin.borrowing(owner) ? 7 : 0);
				var lure = selectedAnchor(owner);
				// The lure term is -1, 0 or 1, plus soul.selected * 3 so that switching anchors
				// changes the hash even when the on state is the same.
				h = h * 31L + (lure == null ? -1 : lure.on() ? 1 : 0) + soul.selected * 3;
				for (var e : soul.effigies)
					h = h * 31L + seconds(e.expires - now) * 97 + Float.floatToIntBits(e.health)
							+ e.hits * 7919;
				h = h * 31L + soul.effigies.size();
			}
			case 3 -> {
				var a = HollowHarvestArmory.Store.get(server).player(owner.method_5667());
				h = h * 31L + a.summoned;
				for (int g = 0; g < 6; g++) h = h * 31L + a.xp[g] * 7 + seconds(a.ready[g] - now);
			}
			case 4 -> {
				h = h * 31L + HollowHarvestPumpkinSkins.selected(owner) * 3 + soul.pumpkinStyle;
				// The look bits are added after a shift by 4 instead of 31, leaving room for
				// values 0–3.
				h = h * 4L + HollowHarvestLook.bits(owner);
			}
			case 5 -> {
				var ledger = HollowHarvestRitualStore.get(server);
				h = h * 31L + seconds(ledger.cooldowns
						.getOrDefault(owner.method_5667(), 0L) - now)
						+ (ledger.scarecrows.containsKey(owner.method_5667()) ? 1000L : 0L);
				var center = ritualCenter(owner);
				h = h * 31L + (center == null ? -1 : center.method_5628());
				// Each ring point adds one bit, so the eight lit flags pack into the hash in
				// order.
				for (boolean l : points(owner, center)) h = h * 2L + (l ? 1 : 0);
				// the garden scan is re-run only every 40 ticks; otherwise the
				// value from the last draw stands in.
				if (center != null && server.method_3780() % 40 == 0)
					h = h * 31L + HollowHarvestRituals
							.environment(owner.method_51469(), center.method_24515())
							.power();
				else
					h = h * 31L + state.garden;
			}
			case 6 -> {
				var bank = HollowHarvestFortune.bank(owner);
				h = h * 31L + bank.points;
				h = h * 31L + bank.level;
				h = h * 31L + bank.kills;
				for (int rank : bank.ranks) h = h * 31L + rank;
				for (var wish : bank.wishes)
					h = h * 31L + (wish.method_7960() ? 0
							: class_7923.field_41178.method_10206(wish.method_7909()));
			}
		}
		return h;
	}

	private static long seconds(long ticks) {
		// Rounds ticks up to whole seconds and maps zero or negative values to 0, e.g. 1 tick
		// gives 1, 20 gives 1 and 21 gives 2.
		return ticks <= 0 ? 0 : (ticks + 19) / 20;
	}

	static HollowHarvestOrigin.EyeTarget picked(HollowHarvestPumpkinControls.Open state) {
		// The first eye whose id equals state.selected, or null when nothing matches.
		return state.eyes.stream().filter(e -> e.id().equals(state.selected))
				.findFirst().orElse(null);
	}

	// the picked eye if available, else the first available one, else the picked one.
	static HollowHarvestOrigin.EyeTarget moonTarget(HollowHarvestPumpkinControls.Open state) {
		var picked = picked(state);
		// Used for the Moon Step subtitle. If the picked eye is unavailable it falls back to the
		// first available eye, and only if none is available does it return the picked one, which
		// may be null.
		if (picked != null && picked.available()) return picked;
		return state.eyes.stream().filter(HollowHarvestOrigin.EyeTarget::available)
				.findFirst().orElse(picked);
	}

	static String label(HollowHarvestOrigin.EyeTarget eye) {
		return HollowHarvestSign.upper(eye.name());
	}

	private static String coords(HollowHarvestOrigin.EyeTarget eye) {
		var pos = eye.pos();
		// A null position reads "PLACE UNKNOWN"; otherwise the block x, y, z, e.g. "12, 64, -30".
		return pos == null ? "PLACE UNKNOWN"
				: pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
	}

	// "HP UNKNOWN" for non-finite, negative or missing health values.
	private static String hp(HollowHarvestOrigin.EyeTarget eye) {
		// Values are rounded to whole numbers, e.g. 14.6 of 20 reads "HP 15 / 20".
		return Float.isFinite(eye.health()) && Float.isFinite(eye.maxHealth())
				&& eye.health() >= 0f && eye.maxHealth() > 0f
				? String.format(java.util.Locale.ROOT, "HP %.0f / %.0f", eye.health(), eye.maxHealth())
				: "HP UNKNOWN";
	}

	private static float health(HollowHarvestOrigin.EyeTarget eye) {
		// The fraction is clamped to 0–1, so 30 of 20 gives 1 and 15 of 20 gives 0.75. A
		// non-positive max or non-finite health gives an empty bar.
		return eye.maxHealth() > 0f && Float.isFinite(eye.health())
				? Math.max(0f, Math.min(1f, eye.health() / eye.maxHealth())) : 0f;
	}

	private static float progress(int level, int xp) {
		// Below level 5 the bar shows progress from this level's threshold to the next one. For
		// example, with thresholds 10 and 30, xp 20 gives 0.5; max(1, …) guards against equal
		// thresholds.
		if (level >= 5) return 1f;
		int low = HollowHarvestArmory.LEVEL_XP[level - 1];
		int high = HollowHarvestArmory.LEVEL_XP[level];
		return Math.max(0f, Math.min(1f, (xp - low) / (float) Math.max(1, high - low)));
	}

	static String arcana(int slot) {
		// Takes the name's last word, or the whole name if it has no space since lastIndexOf then
		// gives -1, e.g. a name ending in "Hook" becomes "THE HOOK".
		String name = HollowHarvestArmory.name(slot);
		return "THE " + HollowHarvestSign.upper(name.substring(name.lastIndexOf(' ') + 1));
	}

	static class_1792 stakeIcon() {
		// Falls back to a vanilla item when the spell system returns no stake item, so the hold
		// card always has an icon.
		var item = HollowHarvestSpells.stakeItem();
		return item == null ? class_1802.field_8600 : item;
	}

	static class_1792 moonIcon() {
		// Falls back to a vanilla item when the travel sigil item is null.
		var item = HollowHarvestTravelSigil.item();
		return item == null ? class_1802.field_8634 : item;
	}

	// the target dummy mod's item when it is installed, else a fallback item.
	static class_1799 decoyIcon() {
		class_2960 id = new class_2960("dummmmmmy", "target_dummy");
		// The id is checked with method_10250 before method_10223 fetches it, so the fallback is
		// used when no item is registered under it.
		return new class_1799(class_7923.field_41178.method_10250(id)
				? class_7923.field_41178.method_10223(id) : class_1802.field_8694);
	}

	/**
	 * What the masks page needs about one anchor: a display name, whether its lure is on, and
	 * whether the anchor is temporary.
	 */
	record Lure(String name, boolean on, boolean temporary) {
	}

	// the lure at the soul's selected anchor, or null when there are no anchors.
	static Lure selectedAnchor(class_3222 owner) {
		var soul = HollowHarvestStore.get(owner.method_5682()).player(owner.method_5667());
		if (soul.anchors.isEmpty()) return null;
		// floorMod wraps a stale or negative selected index into the current anchor list; the name
		// is 1-based, so index 0 is "P1".
		int selected = Math.floorMod(soul.selected, soul.anchors.size());
		var anchor = soul.anchors.get(selected);
		return new Lure("P" + (selected + 1), anchor.lure, anchor.temporary);
	}

	private static float[] ellipse(float cx, float cy, float rx, float ry, int points) {
		// Returns points as flat x, y pairs (length points * 2), evenly spaced by angle; 40 points
		// gives 80 floats at 9° steps. The shape is closed by the caller's tube, not by repeating
		// the first point.
		float[] polygon = new float[points * 2];
		for (int g = 0; g < points; g++) {
			double theta = Math.PI * 2 * g / points;
			polygon[g * 2] = cx + (float) Math.cos(theta) * rx;
			polygon[g * 2 + 1] = cy + (float) Math.sin(theta) * ry;
		}
		return polygon;
	}

}
