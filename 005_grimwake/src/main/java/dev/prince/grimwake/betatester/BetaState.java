/*
 * Holds per-world saved data under ID, fetched from the method_30002 world's persistent state
 * manager. It keeps beta-tester flags, as a UUID-to-long map, and one compound tag per player.
 * read rebuilds both maps from the "on" and "saved" tags and skips keys that aren't UUIDs.
 * method_75 writes them back and leaves out empty saved tags. turnOn, turnOff and forget mark the
 * state dirty; saved(id) does not.
 */
package dev.prince.grimwake.betatester;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

/** Persistent beta-tester flags and saved per-player data. */
public final class BetaState extends class_18 {
	static final String ID = "grimwake_beta";

	/**
	 * LinkedHashMap keeps turn-on order, so method_75 writes the flags in that order.
	 */
	final Map<UUID, Long> on = new LinkedHashMap<>();
	/** saved data per player */
	final Map<UUID, class_2487> saved = new HashMap<>();

	public static BetaState get(MinecraftServer s) {
		// When no saved copy exists, BetaState::new supplies empty maps.
		return s.method_30002().method_17983().method_17924(BetaState::read, BetaState::new, ID);
	}

	static BetaState read(class_2487 n) {
		BetaState b = new BetaState();
		class_2487 o = n.method_10562("on");
		for (String k : o.method_10541()) {
			try {
				b.on.put(UUID.fromString(k), o.method_10537(k));
			} catch (IllegalArgumentException ignored) {}
		}
		class_2487 s = n.method_10562("saved");
		for (String k : s.method_10541()) {
			try {
				b.saved.put(UUID.fromString(k), s.method_10562(k).method_10553());
			} catch (IllegalArgumentException ignored) {}
		}
		return b;
	}

	@Override
	public class_2487 method_75(class_2487 n) {
		class_2487 o = new class_2487();
		on.forEach((u, t) -> o.method_10544(u.toString(), t));
		n.method_10566("on", o);

		class_2487 s = new class_2487();
		saved.forEach((u, c) -> {
			// Empty tags are skipped, so entries created by saved(id) and never filled vanish
			// after a save and reload.
			if (!c.method_33133()) s.method_10566(u.toString(), c.method_10553());
		});
		n.method_10566("saved", s);
		return n;
	}

	public boolean isOn(UUID id) { return on.containsKey(id); }

	void turnOn(UUID id, long time) { on.put(id, time); method_80(); }

	void turnOff(UUID id) { on.remove(id); method_80(); }

	/**
	 * The tag is created on first access and is changed in place by callers, who must mark the
	 * state dirty themselves.
	 */
	class_2487 saved(UUID id) { return saved.computeIfAbsent(id, u -> new class_2487()); }

	void forget(UUID id) { saved.remove(id); method_80(); }
}
