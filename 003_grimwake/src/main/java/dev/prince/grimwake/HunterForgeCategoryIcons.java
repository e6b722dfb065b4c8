/*
 * Builds category preview panels for forge chest categories: each category gets a cached pool of
 * up to 12 sample item stacks, gathered once by scanning the item registry with accepts. Each
 * preview call then wraps that pool in a new panel stack together with poster 9, a random icon
 * offset and a fixed fallback item per category.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;
import dev.prince.grimwake.blacksmith.BlacksmithForge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_7923;

public final class HunterForgeCategoryIcons {
    private static final Map<String, List<class_1799>> POOLS = new HashMap<>();

    private HunterForgeCategoryIcons() {}

    /**
     * "uncategorized" accepts every non-empty stack except the menu panel itself; other categories
     * must match the forge's category for the stack.
     */
    public static boolean accepts(class_1799 stack, String category) {
        return !stack.method_7960()
                && !stack.method_31574(HunterMenuPanels.PANEL)
                && (category.equals("uncategorized")
                || BlacksmithForge.category(stack).equals(category));
    }

    /**
     * Synchronized so two callers cannot fill the shared pool map at the same time.
     */
    public static synchronized class_1799 preview(String category) {
        if (!BlacksmithChestCategories.ORDER.contains(category)) {
            throw new IllegalArgumentException("Unknown chest category");
        }
        List<class_1799> pool = POOLS.computeIfAbsent(category, value -> {
            List<class_1799> samples = new ArrayList<>();
            int scanned = 0;
            for (class_1792 item : class_7923.field_41178) {
                // The scan stops after 20,000 registry items, so entries beyond that never become
                // samples.
                if (++scanned > 20_000) break;
                try {
                    // Items whose default stack or category lookup throws are skipped instead of
                    // aborting the scan.
                    class_1799 stack = item.method_7854();
                    if (accepts(stack, value)) samples.add(stack.method_7972());
                } catch (RuntimeException
                         | LinkageError ignored) { continue; }
            }
            // The shuffle is seeded by the category's hash, so each category picks the same 12
            // samples on every run.
            Collections.shuffle(samples, new Random(value.hashCode()));
            return List.copyOf(samples.subList(0, Math.min(12, samples.size())));
        });
        class_1799 panel = new class_1799(HunterMenuPanels.PANEL);
        class_2487 tag = panel.method_7948();
        tag.method_10569("poster", 9);
        tag.method_10582("forge_category", category);
        tag.method_10569("icon_offset",
                ThreadLocalRandom.current().nextInt(10_000));
        class_2499 icons = new class_2499();
        for (class_1799 icon : pool) icons.add(icon.method_7953(new class_2487()));
        tag.method_10566("icons", icons);
        tag.method_10582("fallback", class_7923.field_41178.method_10221(switch (category) {
            case "weapons" -> class_1802.field_8371;
            case "armor" -> class_1802.field_8523;
            case "stone" -> class_1802.field_20412;
            case "metal" -> class_1802.field_8620;
            case "wood" -> class_1802.field_8583;
            case "food" -> class_1802.field_8279;
            case "magic" -> class_1802.field_8598;
            case "equipment" -> class_1802.field_8403;
            case "other" -> class_1802.field_8276;
            // "uncategorized" and any category not listed here use the default fallback item.
            default -> class_1802.field_8106;
        }).toString());
        return panel;
    }
}
