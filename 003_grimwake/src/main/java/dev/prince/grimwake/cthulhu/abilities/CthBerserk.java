/*
 * Drives mobs near a berserking player to attack each other, from two sources: the player's active
 * domains and their bubble pearls. The server calls tick, which runs bubblePass every 20 ticks and
 * domainPass plus sweep every 40. The passes attach a BGoal to each fair mob and record an Entry
 * in ENTRIES, keyed by mob UUID, refreshing its stamp, and sweep removes entries that have gone
 * stale. Each BGoal checks ENTRIES on every call, so removing an entry disables its goal even if
 * the goal stays in the selector. Every 40 ticks, marks sends each owner's affected entity ids,
 * skipping lists that have not changed since the last send according to LAST_HASH.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.abilities.mixin.CthMobAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Turns mobs inside a berserking caster's domains and bubbles against each other by
 * attaching a target goal. If the target-selector accessor fails once, goals are no
 * longer attached and targets are re-aimed on the periodic pass instead.
 */
public final class CthBerserk {
   private CthBerserk() {
   }

   /** Mobs attached per domain per pass. */
   public static final int DOME_CAP = 32;
   /** Mobs attached per bubble per pass. */
   public static final int BUBBLE_CAP = 8;
   /** Domain pass interval, ticks. */
   public static final int PASS = 40;
   /** Hard server-wide goal cap. */
   public static final int SERVER_CAP = 96;
   public static final int SCAN = 16;

   /**
    * Bookkeeping for one affected mob. stamp is the server tick of its last refresh by a pass, and
    * bubble is set when a bubble pass gave the goal a prisoner as bait.
    */
   static final class Entry {
      final class_1308 mob;
      final CthBerserk.BGoal goal;
      final UUID owner;
      boolean bubble;
      int stamp;

      Entry(class_1308 mob, CthBerserk.BGoal goal, UUID owner, int stamp) {
         this.mob = mob;
         this.goal = goal;
         this.owner = owner;
         this.stamp = stamp;
      }
   }

   /**
    * Keyed by mob UUID, so each mob is tracked once, for the owner that first attached it; later
    * passes by other owners only refresh its stamp.
    */
   static final Map<UUID, CthBerserk.Entry> ENTRIES = new HashMap<>();

   /** Hash of the last mark list sent per owner, so unchanged lists are not resent. */
   private static final Map<UUID, Integer> LAST_HASH = new HashMap<>();
   /**
    * Turns false the first time goal attachment throws; after that no goals are attached, and tick
    * re-aims entries directly.
    */
   private static boolean accessorOk = true;
   /**
    * hits counts aims made by goal starts and by the fallback re-aim; passes counts domain passes.
    */
   public static long hits;
   public static long passes;

   public static int activeForTests() {
      return ENTRIES.size();
   }

   /**
    * Counts only goals that were actually added to a selector, so after the accessor fails this
    * trails activeForTests.
    */
   public static int goalsForTests() {
      int n = 0;

      for (CthBerserk.Entry entry : ENTRIES.values()) {
         if (entry.goal != null && entry.goal.attached) {
            n++;
         }
      }

      return n;
   }

   public static boolean accessorForTests() {
      return accessorOk;
   }

   /** Whether a mob may be driven berserk for the caster. */
   static boolean fair(class_3222 caster, class_1309 mob) {
      // Players, armor stands and dead mobs are never driven berserk.
      if (mob instanceof class_1657 || mob instanceof class_1531) {
         return false;
      } else if (!mob.method_5805()) {
         return false;
      } else {
         Set<String> tags = mob.method_5752();
         // Mobs tagged as charmed, entranced, spirit or fauna are left alone.
         if (tags.contains("gw.cth.charmed") || tags.contains("gw.cth.entranced") || tags.contains("gw.cth.spirit")) {
            return false;
         } else {
            // Otherwise CthulhuAllies.eligible decides, and pets of the caster or of an ally are
            // excluded.
            return tags.contains("gw.cth.fauna") ? false : CthulhuAllies.eligible(caster, mob) && !CthAim.pet(caster, mob);
         }
      }
   }

   /**
    * Target goal that aims the mob at the bait or the nearest eligible mob, unless it already has a live target.
    */
   static final class BGoal extends class_1352 {
      final class_1308 mob;
      final UUID owner;
      class_1309 bait;
      class_1309 victim;
      int scan;
      boolean attached;

      BGoal(class_1308 mob, UUID owner) {
         this.mob = mob;
         this.owner = owner;
         // Registered as a target-control goal, so it competes with the mob's other targeting
         // goals.
         this.method_6265(EnumSet.of(class_1352.class_4134.field_18408));
      }

      private class_3222 caster() {
         MinecraftServer s = this.mob.method_5682();
         // Resolves the owner among online players; null while they are offline or the mob has no
         // server.
         return s == null ? null : s.method_3760().method_14602(this.owner);
      }

      private boolean live() {
         CthBerserk.Entry e = CthBerserk.ENTRIES.get(this.mob.method_5667());
         // Live only while ENTRIES still maps this mob to this very goal and the mob is alive and
         // not removed, so a detached or replaced goal does nothing.
         return e != null && e.goal == this && this.mob.method_5805() && !this.mob.method_31481();
      }

      class_1309 pick() {
         // Bait within 24 blocks (576 is 24 squared) wins outright.
         if (this.bait != null && this.bait.method_5805() && this.mob.method_5858(this.bait) <= 576.0) {
            return this.bait;
         } else {
            class_3222 owner = this.caster();
            if (owner == null) {
               return null;
            } else {
               class_1309 best = null;
               // Otherwise the nearest fair mob strictly within 16 blocks (256 is 16 squared) is
               // chosen from the cube query; null if the owner is offline or no mob qualifies.
               double bestd = 256.0;
               List<class_1309> found = this.mob
                  .method_37908()
                  .method_8390(class_1309.class, this.mob.method_5829().method_1014(16.0), ent -> ent != this.mob && CthBerserk.fair(owner, ent));

               for (class_1309 ent : found) {
                  double d = ent.method_5858(this.mob);
                  if (d < bestd) {
                     bestd = d;
                     best = ent;
                  }
               }

               return best;
            }
         }
      }

      public boolean method_6264() {
         if (!this.live()) {
            return false;
         } else {
            class_1309 angry = this.mob.method_5968();
            boolean held = this.bait != null && this.bait.method_5805();
            // A mob with a live target keeps it, unless bait is held and the target is not the
            // bait, so bait overrides a fight already in progress.
            if (angry != null && angry.method_5805() && (!held || angry == this.bait)) {
               return false;
            } else if (!held && --this.scan > 0) {
               return false;
            } else {
               this.scan = 20;
               this.victim = this.pick();
               return this.victim != null;
            }
         }
      }

      public boolean method_6266() {
         // Runs on while the victim lives, is still the mob's target and stays within 26 blocks
         // (676 is 26 squared), slightly beyond the 24-block bait range.
         return this.live() && this.victim != null && this.victim.method_5805() && this.mob.method_5968() == this.victim && this.mob.method_5858(this.victim) <= 676.0;
      }

      public boolean method_6267() {
         return true;
      }

      public void method_6269() {
         if (this.victim != null) {
            CthMind.aim(this.mob, this.victim);
            CthBerserk.hits++;
         }
      }

      public void method_6268() {
         // Re-aims whenever something else has changed the mob's target while the victim still
         // lives.
         if (this.victim != null && this.mob.method_5968() != this.victim && this.victim.method_5805()) {
            CthMind.aim(this.mob, this.victim);
         }
      }

      public void method_6270() {
         // Clears the target only if it is this goal's victim, leaving targets chosen by other
         // logic untouched.
         if (this.victim != null && this.mob.method_5968() == this.victim) {
            CthMind.clear(this.mob);
         }

         this.victim = null;
      }
   }

   /**
    * An existing entry is refreshed even when the cap is full. A new entry is stored before the
    * goal is added, so it stays tracked and re-aimed by tick() even if the accessor fails. New
    * entries stop at SERVER_CAP.
    */
   private static CthBerserk.Entry attach(MinecraftServer server, class_1308 mob, class_3222 caster, int now) {
      CthBerserk.Entry held = ENTRIES.get(mob.method_5667());
      if (held != null) {
         held.stamp = now;
         return held;
      } else if (ENTRIES.size() >= SERVER_CAP) {
         return null;
      } else {
         CthBerserk.BGoal goal = new CthBerserk.BGoal(mob, caster.method_5667());
         CthBerserk.Entry entry = new CthBerserk.Entry(mob, goal, caster.method_5667(), now);
         ENTRIES.put(mob.method_5667(), entry);
         if (accessorOk) {
            try {
               ((CthMobAccessor)mob).cth2$targets().method_6277(0, goal);
               goal.attached = true;
            } catch (ClassCastException | LinkageError ex) {
               // The failure holds for all later calls; this entry stays tracked with attached
               // false and is served by the fallback in tick.
               accessorOk = false;
            }
         }

         return entry;
      }
   }

   private static void detach(CthBerserk.Entry entry) {
      if (entry.goal != null && entry.goal.attached) {
         // Removal errors are ignored, and the flag is cleared anyway, so detach always runs to
         // the target check.
         try {
            ((CthMobAccessor)entry.mob).cth2$targets().method_6280(entry.goal);
         } catch (RuntimeException | LinkageError ex) {
         }

         entry.goal.attached = false;
      }

      // Only the goal's own victim is cleared from the mob's target.
      if (entry.goal != null && entry.goal.victim != null && entry.mob.method_5968() == entry.goal.victim) {
         CthMind.clear(entry.mob);
      }
   }

   static void tick(MinecraftServer server) {
      // Nothing runs while there are no entries, domains or bubbles.
      boolean domes = !CthulhuDomains.ACTIVE.isEmpty();
      boolean bubbles = !CthBubble.ACTIVE.isEmpty();
      if (!ENTRIES.isEmpty() || domes || bubbles) {
         // The server tick count sets the cadence: at tick 120, both 120 % 20 and 120 % 40 are 0,
         // so the bubble pass, domain pass and sweep all run, in that order.
         int now = server.method_3780();
         boolean woke = false;
         if (bubbles && now % 20 == 0) {
            bubblePass(server, now);
            woke = true;
         }

         // The domain pass runs before the sweep on the same tick, so fresh stamps are in place
         // before staleness is judged.
         if (now % 40 == 0) {
            if (domes) {
               domainPass(server, now);
               woke = true;
            }

            sweep(server, now);
            woke = true;
            // Fallback when goals cannot be attached: every 40 ticks, each live entry whose mob
            // lacks a live target, and every bubble entry, is aimed at a freshly picked victim.
            if (!accessorOk) {
               for (CthBerserk.Entry entry : ENTRIES.values()) {
                  if (entry.goal != null && entry.mob.method_5805()) {
                     class_1309 held = entry.mob.method_5968();
                     if (held == null || !held.method_5805() || entry.bubble) {
                        entry.goal.victim = entry.goal.pick();
                        if (entry.goal.victim != null) {
                           CthMind.aim(entry.mob, entry.goal.victim);
                           hits++;
                        }
                     }
                  }
               }
            }
         }

         // On a 40-tick boundary woke is always true because sweep sets it, so marks runs every 40
         // ticks while anything is active.
         if (woke && now % 40 == 0) {
            marks(server);
         }
      }
   }

   private static void domainPass(MinecraftServer server, int now) {
      passes++;

      for (CthulhuDomain domain : List.copyOf(CthulhuDomains.ACTIVE)) {
         class_3222 owner = domain.player;
         // Only owners who are alive and have the berserk flag in CthStore get a pass.
         if (owner != null && owner.method_5805() && CthStore.get(server).p(owner).berserk) {
            int added = 0;

            for (class_1308 mob : domain.world.method_8390(class_1308.class, domain.box(), ent -> domain.contains(ent) && fair(owner, ent))) {
               // 32 matches DOME_CAP. Mobs refused by SERVER_CAP do not count toward it, so
               // scanning goes on and existing entries still get refreshed.
               if (added >= 32) {
                  break;
               }

               if (attach(server, mob, owner, now) != null) {
                  added++;
               }
            }
         }
      }
   }

   private static void bubblePass(MinecraftServer server, int now) {
      for (CthBubble.Pearl bubble : List.copyOf(CthBubble.ACTIVE)) {
         // Bubble owners are found by UUID and need only be online and berserk.
         class_3222 owner = server.method_3760().method_14602(bubble.owner);
         if (owner != null && CthStore.get(server).p(owner).berserk) {
            // Only a bubble that holds a mob offers its prisoner as bait; otherwise the mobs are
            // left to pick each other.
            class_1309 bait = bubble.mob ? CthBubble.prisoner(bubble) : null;
            int added = 0;
            // bubble.bait serves as the search radius around the center, trimmed to a sphere, and
            // the bubble's own victim is skipped.
            List<class_1308> near = bubble.world
               .method_8390(
                  class_1308.class,
                  new class_238(bubble.center, bubble.center).method_1014(bubble.bait),
                  ent -> ent.method_5707(bubble.center) <= bubble.bait * bubble.bait
                     && !ent.method_5667().equals(bubble.victim)
                     && fair(owner, ent)
               );

            for (class_1308 mob : near) {
               // 8 matches BUBBLE_CAP.
               if (added >= 8) {
                  break;
               }

               CthBerserk.Entry entry = attach(server, mob, owner, now);
               if (entry != null) {
                  // Every bubble pass overwrites bait and the flag, including on entries first
                  // attached by a domain, so a bubble without a prisoner clears earlier bait.
                  entry.bubble = bait != null;
                  entry.goal.bait = bait;
                  added++;
               }
            }
         }
      }
   }

   private static void sweep(MinecraftServer server, int now) {
      Iterator<CthBerserk.Entry> it = ENTRIES.values().iterator();

      while (it.hasNext()) {
         CthBerserk.Entry entry = it.next();
         // Stale after 65 ticks without a refresh: an entry refreshed at tick 0 survives the sweep
         // at 40 and is dropped at 80 if no pass refreshed it.
         boolean stale = !entry.mob.method_5805() || entry.mob.method_31481() || now - entry.stamp > 65;
         if (!stale) {
            class_3222 owner = server.method_3760().method_14602(entry.owner);
            // An entry also goes stale once its owner is offline or has berserk turned off.
            if (owner == null || !CthStore.get(server).p(owner).berserk) {
               stale = true;
            }
         }

         if (stale) {
            // Detach runs before removal so the goal leaves the selector and its target is
            // cleared.
            detach(entry);
            it.remove();
         } else if (entry.bubble && now - entry.stamp > 25) {
            entry.bubble = false;
            entry.goal.bait = null;
         }
      }
   }

   private static void marks(MinecraftServer server) {
      HashMap<UUID, List<Integer>> byOwner = new HashMap<>();

      for (CthBerserk.Entry entry : ENTRIES.values()) {
         byOwner.computeIfAbsent(entry.owner, key -> new ArrayList<>()).add(entry.mob.method_5628());
      }

      // Owners who were sent a list but now have no entries get an empty list, so their previous
      // marks are cleared.
      for (UUID key : new ArrayList<>(LAST_HASH.keySet())) {
         if (!byOwner.containsKey(key)) {
            byOwner.put(key, new ArrayList<>());
         }
      }

      for (Map.Entry<UUID, List<Integer>> en : byOwner.entrySet()) {
         class_3222 owner = server.method_3760().method_14602(en.getKey());
         if (owner == null) {
            // Offline owners are forgotten without a send.
            LAST_HASH.remove(en.getKey());
         } else {
            List<Integer> v = en.getValue();
            // Sorting makes the hash independent of map iteration order.
            Collections.sort(v);
            int hash = v.hashCode();
            Integer prior = LAST_HASH.get(en.getKey());
            if (prior == null || prior != hash) {
               // Nothing is sent for an owner with no prior list and no entries. An empty list
               // after a non-empty one is sent once and its hash dropped; e.g. [5, 9] followed by
               // no entries sends one empty set, then nothing more.
               if (prior != null || !v.isEmpty()) {
                  if (v.isEmpty()) {
                     LAST_HASH.remove(en.getKey());
                  } else {
                     LAST_HASH.put(en.getKey(), hash);
                  }

                  // At most 64 ids go out per owner, the lowest after sorting.
                  int[] arr = v.stream().mapToInt(Integer::intValue).limit(64L).toArray();

                  // Sent to each player that CthNet.audience returns for the owner's world and
                  // position.
                  for (class_3222 to : CthNet.audience(owner.method_51469(), owner.method_19538(), owner)) {
                     CthNet.send(to, CthNet.SET, CthNet.write(new CthNet.Ids(1, arr)));
                  }
               }
            }
         }
      }
   }

   static void forget(class_1297 ent) {
      // Stops tracking one entity and detaches its goal if it had one.
      CthBerserk.Entry entry = ENTRIES.remove(ent.method_5667());
      if (entry != null) {
         detach(entry);
      }
   }

   static void endAll() {
      // Detaches from a copy, then clears both maps, so the next marks run has no prior hashes and
      // sends nothing for owners without entries.
      for (CthBerserk.Entry entry : List.copyOf(ENTRIES.values())) {
         detach(entry);
      }

      ENTRIES.clear();
      LAST_HASH.clear();
   }
}
