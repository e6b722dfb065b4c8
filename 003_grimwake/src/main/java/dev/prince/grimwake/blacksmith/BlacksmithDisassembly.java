/*
 * Works out which materials a held weapon gives back when taken apart at the forge, and carries
 * out the attempt. record writes the exact inputs paid for a forged weapon into its GrimwakeForge
 * tag. quote then prefers that record and falls back to the cheapest crafting recipe, then a
 * smithing addition, then two repair-material items. summary turns a Quote into player text, and
 * attempt re-quotes the main-hand weapon before rolling for success. Materials are staged in a
 * copy of the forge inventory or in a prepared shared-stash state, so nothing is changed until the
 * roll succeeds.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CharacterStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1831;
import net.minecraft.class_1852;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_8059;

public final class BlacksmithDisassembly {
   /**
    * Keys under the GrimwakeForge tag; record and quote spell the same strings inline, so a rename
    * has to change both.
    */
   private static final String PAID = "paid_inputs";
   private static final String RECIPE = "paid_recipe";
   private static final String BLOCKED = "recycling_blocked";

   private BlacksmithDisassembly() {
   }

   /**
    * Each damageable weapon result starts blocked, with any earlier record cleared. Only a single,
    * non-conserved craft with no leftover remainders and no damageable inputs is unblocked.
    * Returning early on a damageable input leaves the block set.
    */
   public static void record(class_1799 result, class_3955 recipe, List<class_1799> inputs, List<class_1799> remainders, int level, boolean conserved) {
      if (!result.method_7960() && result.method_7963() && BlacksmithGear.weapon(result)) {
         class_2487 data = result.method_7911("GrimwakeForge");
         data.method_10551("paid_inputs");
         data.method_10551("paid_recipe");
         data.method_10556("recycling_blocked", true);
         if (!conserved && result.method_7947() == 1 && !remainders.stream().anyMatch(stack -> !stack.method_7960())) {
            class_2499 paid = new class_2499();

            for (class_1799 input : inputs) {
               if (!input.method_7960()) {
                  if (input.method_7963()) {
                     return;
                  }

                  // Keeps no more of each input than BlacksmithCraftRules.ingredientCount allows
                  // for this level and input; e.g. a slot holding 5 with a limit of 1 is recorded
                  // as 1.
                  class_1799 original = input.method_46651(Math.min(input.method_7947(), BlacksmithCraftRules.ingredientCount(level, input.method_7946())));
                  paid.add(original.method_7953(new class_2487()));
               }
            }

            // A record is stored only with 1 to 9 entries, which matches the bound quote checks;
            // otherwise recycling stays blocked.
            if (!paid.isEmpty() && paid.size() <= 9) {
               data.method_10566("paid_inputs", paid);
               data.method_10582("paid_recipe", recipe.method_8114().toString());
               data.method_10556("recycling_blocked", false);
            }
         }
      }
   }

   private static BlacksmithDisassembly.Quote denied(String reason) {
      return new BlacksmithDisassembly.Quote(List.of(), reason);
   }

   /**
    * Checks run in order: soul seal, then forge state, then a single damageable sealable stack,
    * then the stored record or a recipe search. A null forge tag skips the record checks and goes
    * straight to the search.
    */
   public static BlacksmithDisassembly.Quote quote(class_3222 player, class_1799 held) {
      if (held.method_7941("GrimwakeSoul") != null) {
         return denied(
            "A sealed original cannot be disassembled. Release its beast by breaking the weapon."
         );
      } else if (!VillageBlacksmith.active(player) || player.method_31549().field_7477) {
         return denied("Your forge must be active in survival.");
      } else if (!held.method_7960() && held.method_7947() == 1 && held.method_7963() && BlacksmithSoulShots.sealable(held)) {
         class_2487 data = BlacksmithGear.data(held);
         // A weapon marked crafted but with no paid_inputs is refused rather than priced from a
         // recipe, so a saved or unknown payment can't be recycled.
         if (data != null && (data.method_10577("recycling_blocked") || data.method_10577("crafted") && !data.method_10545("paid_inputs"))) {
            return denied("The exact paid materials of this weapon are unknown or were saved.");
         } else if (data != null && data.method_10545("paid_inputs")) {
            class_2960 id = class_2960.method_12829(data.method_10558("paid_recipe"));
            // The stored recipe must still exist and still output this item; an unparsable id
            // yields null and ends in the "no longer available" denial.
            class_1860<?> recipe = id == null ? null : player.method_5682().method_3772().method_8130(id).orElse(null);
            if (recipe instanceof class_3955 craftingRecipe
               && craftingRecipe.method_8110(player.method_37908().method_30349()).method_31574(held.method_7909())) {
               // Type 10 reads the list as compound tags; any other stored type gives an empty
               // list and a denial.
               class_2499 list = data.method_10554("paid_inputs", 10);
               if (!list.isEmpty() && list.size() <= 9) {
                  List<class_1799> materials = new ArrayList<>();

                  for (int i = 0; i < list.size(); i++) {
                     class_1799 stack = class_1799.method_7915(list.method_10602(i));
                     // One bad entry rejects the whole record: empty, damageable, or a count above
                     // 2.
                     if (stack.method_7960() || stack.method_7963() || stack.method_7947() > 2) {
                        return denied("The paid-material record is invalid.");
                     }

                     materials.add(stack);
                  }

                  return new BlacksmithDisassembly.Quote(List.copyOf(materials), "");
               } else {
                  return denied("The paid-material record is invalid.");
               }
            } else {
               return denied("This weapon's original recipe is no longer available.");
            }
         } else {
            // Pick the crafting recipe with the fewest materials, ties broken by recipe id.
            List<class_1799> found = null;
            String foundId = null;
            // Every recipe counts toward the 20000 cap, including the ones skipped below, so a
            // very large recipe set denies instead of scanning on.
            int examined = 0;
            class_5455 registry = player.method_37908().method_30349();

            for (class_3955 craftingRecipe : player.method_5682().method_3772().method_30027(class_3956.field_17545)) {
               if (++examined > 20000) {
                  return denied("Too many recipes to resolve this weapon safely.");
               }

               // Recipes of type class_1852 are never used as a refund source.
               if (!(craftingRecipe instanceof class_1852)) {
                  class_1799 output;
                  try {
                     output = craftingRecipe.method_8110(registry);
                  } catch (RuntimeException broken) {
                     continue;
                  }

                  // Only recipes making exactly one of this item with no NBT beyond damage
                  // qualify.
                  if (output != null && output.method_31574(held.method_7909()) && output.method_7947() == 1 && plain(output)) {
                     List<class_1799> materials = refund(craftingRecipe.method_8117());
                     if (materials != null) {
                        String recipeId = craftingRecipe.method_8114().toString();
                        // Fewer materials wins, and equal counts go to the lexically smaller id,
                        // e.g. 3 items from "a:x" beat 3 from "b:y", so iteration order doesn't
                        // change the result.
                        if (found == null || materials.size() < found.size() || materials.size() == found.size() && recipeId.compareTo(foundId) < 0) {
                           found = materials;
                           foundId = recipeId;
                        }
                     }
                  }
               }
            }

            if (found == null) {
               found = smithing(player, held);
            }

            if (found == null) {
               found = repair(held);
            }

            return found == null
               ? denied("This weapon has no recipe or repair material to take apart.")
               : new BlacksmithDisassembly.Quote(List.copyOf(found), "");
         }
      } else {
         return denied("Hold one weapon to disassemble.");
      }
   }

   /**
    * Empty ingredients are skipped and ingredients with no acceptable stack are dropped, so the
    * refund can be shorter than the recipe; null means nothing or more than nine items.
    */
   private static List<class_1799> refund(List<class_1856> ingredients) {
      List<class_1799> out = new ArrayList<>();

      for (class_1856 ingredient : ingredients) {
         if (!ingredient.method_8103()) {
            class_1799 pick = representative(ingredient);
            if (pick != null) {
               out.add(pick);
            }
         }
      }

      return !out.isEmpty() && out.size() <= 9 ? out : null;
   }

   // Chooses one plain stack for an ingredient, preferring vanilla items.
   private static class_1799 representative(class_1856 ingredient) {
      class_1799[] options;
      try {
         // A failing ingredient makes this ingredient unusable instead of aborting the quote.
         options = ingredient.method_8105();
      } catch (RuntimeException broken) {
         return null;
      }

      class_1799 pick = null;

      for (class_1799 option : options) {
         if (!option.method_7960()
            && !option.method_7963()
            && !option.method_7985()
            && !option.method_7909().method_7857()
            && (pick == null || vanilla(option) && !vanilla(pick))) {
            pick = option;
         }
      }

      return pick == null ? null : pick.method_46651(1);
   }

   private static boolean vanilla(class_1799 stack) {
      return class_7923.field_41178.method_10221(stack.method_7909()).method_12836().equals("minecraft");
   }

   private static List<class_1799> smithing(class_3222 player, class_1799 held) {
      class_5455 registry = player.method_37908().method_30349();

      // Uses the first matching smithing recipe, in iteration order, that yields a usable
      // addition; later matches are not compared.
      for (class_8059 recipe : player.method_5682().method_3772().method_30027(class_3956.field_25388)) {
         class_1799 output;
         try {
            output = recipe.method_8110(registry);
         } catch (RuntimeException broken) {
            continue;
         }

         if (output != null && output.method_31574(held.method_7909())) {
            // The last ingredient field declared on the recipe is taken as the addition.
            class_1856 addition = null;

            for (Field field : recipe.getClass().getDeclaredFields()) {
               if (field.getType() == class_1856.class) {
                  try {
                     field.setAccessible(true);
                     // A field that can't be read is ignored and keeps the previous value, so a
                     // later readable ingredient field still wins.
                     addition = (class_1856)field.get(recipe);
                  } catch (ReflectiveOperationException | RuntimeException ignored) {
                  }
               }
            }

            class_1799 pick = addition == null ? null : representative(addition);
            if (pick != null) {
               return List.of(pick);
            }
         }
      }

      return null;
   }

   private static List<class_1799> repair(class_1799 held) {
      class_1856 material = null;

      try {
         if (held.method_7909() instanceof class_1831 tool) {
            // The ingredient comes from the tool's method_8022 material; items other than
            // class_1831 have none and return null.
            material = tool.method_8022().method_8023();
         }
      } catch (RuntimeException broken) {
         return null;
      }

      class_1799 pick = material == null ? null : representative(material);
      // Separate copies, so the two returned stacks don't share one instance.
      return pick == null ? null : List.of(pick.method_7972(), pick.method_7972());
   }

   // True when the output carries no NBT besides damage.
   private static boolean plain(class_1799 output) {
      class_2487 nbt = output.method_7969();
      if (nbt == null) {
         return true;
      } else {
         // Works on a copy so the recipe output's own tag isn't changed.
         class_2487 rest = nbt.method_10553();
         rest.method_10551("Damage");
         return rest.method_33133();
      }
   }

   /**
    * Counts are summed by display name in first-seen order, e.g. two single iron ingot stacks
    * print as "{Iron Ingot=2}". Denials come back unchanged.
    */
   public static String summary(BlacksmithDisassembly.Quote quote) {
      if (!quote.allowed()) {
         return quote.denial();
      } else {
         Map<String, Integer> rows = new LinkedHashMap<>();

         for (class_1799 stack : quote.materials()) {
            rows.merge(stack.method_7964().getString(), stack.method_7947(), Integer::sum);
         }

         return "40% success: " + rows + ". Failure loses 10% maximum durability and can break the weapon.";
      }
   }

   public static String summary(class_3222 player, BlacksmithDisassembly.Quote quote) {
      // Depends on the exact "40% success:" prefix above; denial texts lack it, so they pass
      // through as they are.
      return summary(quote).replace("40% success:", BlacksmithLavaForge.disassemblyChance(player) + "% success:");
   }

   public static String attempt(class_3222 player, class_1799 confirmed) {
      // Proceeds only when method_18854 holds and the confirmed stack still equals the main-hand
      // stack; the quote is rebuilt because the weapon or its tag may have changed since the
      // preview.
      if (player.method_5682().method_18854() && class_1799.method_7973(confirmed, player.method_6047())) {
         class_1799 held = player.method_6047();
         BlacksmithDisassembly.Quote quote = quote(player, held);
         if (!quote.allowed()) {
            return quote.denial();
         } else {
            BlacksmithState ledger = BlacksmithState.get(player);
            BlacksmithState.State state = ledger.player(player.method_5667());
            // Players whose stored origin is "hunter:hunter" receive materials in the shared stash
            // instead of forge storage.
            boolean shared = "hunter:hunter".equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin);
            if (shared) {
               BlacksmithForgeCrafting.storage(player);
            }

            class_2487 bank = shared ? BlacksmithHunterStash.bank(player) : null;
            // The stash insert is only prepared here; a null result aborts before any roll or
            // damage.
            class_2487 sharedAfter = shared ? BlacksmithHunterStash.prepareInsert(player, bank, quote.materials()) : null;
            if (shared && sharedAfter == null) {
               return "Your shared stash is full, busy or unavailable. Nothing was changed.";
            } else {
               // Inserts go into a copy so a full forge leaves the real inventory untouched.
               class_2371<class_1799> after = BlacksmithCrafting.copy(state.inventory);
               if (!shared) {
                  for (class_1799 material : quote.materials()) {
                     if (!BlacksmithCrafting.insert(after, material.method_7972())) {
                        return "Forge storage is full. Nothing was changed.";
                     }
                  }
               }

               // With a chance of 40, rolls 0–39 succeed and 40–99 fail. A failure keeps the
               // weapon and adds no materials.
               if (player.method_6051().method_43048(100) >= BlacksmithLavaForge.disassemblyChance(player)) {
                  // Summed as a long so a large penalty can't overflow int. Reaching maximum
                  // damage destroys one from the stack instead of setting damage.
                  long damage = (long)held.method_7919() + BlacksmithCraftRules.disassemblyDamage(held.method_7936());
                  if (damage >= held.method_7936()) {
                     held.method_7934(1);
                     player.method_20236(class_1268.field_5808);
                  } else {
                     held.method_7974((int)damage);
                  }

                  player.method_31548().method_5431();
                  player.field_7512.method_7623();
                  player.method_7353(class_2561.method_43470("Disassembly failed. Weapon durability lost."), false);
                  return held.method_7960() ? "Disassembly failed. The weapon broke." : "Disassembly failed. Lost 10% maximum durability.";
               } else {
                  if (shared) {
                     // The commit can still fail if the stash changed after preparing; the weapon
                     // is then kept too.
                     if (!BlacksmithHunterStash.commit(player, bank, sharedAfter)) {
                        return "Your shared stash changed. Weapon and materials were kept.";
                     }
                  } else {
                     // Copies slot by slot so state.inventory stays the same list object.
                     for (int i = 0; i < state.inventory.size(); i++) {
                        state.inventory.set(i, after.get(i));
                     }
                  }

                  // The weapon is removed only after materials are committed.
                  player.method_6122(class_1268.field_5808, class_1799.field_8037);
                  ledger.method_80();
                  player.method_31548().method_5431();
                  player.field_7512.method_7623();
                  String where = shared ? "shared Field Supplies stash" : "forge";
                  player.method_7353(class_2561.method_43470("Disassembled. Materials returned to your " + where + "."), false);
                  return "Disassembled. Original materials returned to your " + where + ".";
               }
            }
         }
      } else {
         return "Your held weapon changed. Review it again.";
      }
   }

   /**
    * A denied Quote carries no materials; an empty denial string is what marks it allowed.
    */
   public record Quote(List<class_1799> materials, String denial) {
      public boolean allowed() {
         return this.denial.isEmpty();
      }
   }
}
