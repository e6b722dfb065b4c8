/*
 * Lets the player pick a werewolf fur color. It shows one button per dye color in four columns,
 * plus a natural brown button that sends −1 and a back button that returns to the parent screen.
 * Pressing a color button sends the request to the server and sets `selected`, which the wolf-head
 * preview uses on the next render.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_630;

/**
 * Fur color picker: a 3D wolf head preview above a button for each of the
 * vanilla dye colors plus natural brown, and a BACK button. Each color button
 * sends its choice to the server.
 */
public final class WerewolfColorScreen extends class_437 {
    private final class_437 parent;
    private class_630 head;
    private int selected;
    /**
     * Changes only the subtitle text.
     */
    private final boolean locked;

    public WerewolfColorScreen(class_437 parent) {
        // A screen opened without the flag is treated as locked.
        this(parent, true);
    }

    public WerewolfColorScreen(class_437 parent, boolean locked) {
        super(class_2561.method_43470("Werewolf Fur Color"));
        this.parent = parent;
        this.locked = locked;
    }

    private void colorButton(int x, int y, int w, int color, String label) {
        method_37063(new MenuButton(x, y, w, 18, label, () -> {
            selected = color;
            WerewolfColorClient.request(color);
        }, () -> color < 0 ? 0xCDAF81 : color, () -> 1F, "Saved fur preference; this does not unlock the race."));
    }

    @Override
    protected void method_25426() {
        // Starts from the color cached for this player, or −1 when there is no player.
        selected = field_22787.field_1724 == null ? -1 : WerewolfColorClient.color(field_22787.field_1724.method_5667());
        head = OriginScreen.bewitchmentHead();

        // Four columns of dye buttons below the wolf head, then NATURAL BROWN
        // and BACK side by side.
        int w = Math.min(360, field_22789 - 24);
        int x = (field_22789 - w) / 2;
        int y = field_22790 / 2 + 18;
        // Four cells with gaps of 4; for example, w = 360 gives cells 87 wide.
        int cell = (w - 12) / 4;
        for (class_1767 dye : class_1767.values()) {
            int id = dye.method_7789();
            // The dye id picks the column (id % 4) and the row (id / 4), with rows 22 apart.
            colorButton(x + (id % 4) * (cell + 4), y + (id / 4) * 22, cell,
                    dye.method_7790(), dye.method_7792().replace('_', ' '));
        }
        colorButton(x, y + 92, (w - 4) / 2, -1, "NATURAL BROWN");
        method_37063(new MenuButton(x + (w + 4) / 2, y + 92, (w - 4) / 2, 18,
                "BACK", this::method_25419, () -> 0xCDAF81, () -> 1f, null));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        method_25420(ctx);
        ctx.method_25300(field_22793, "WEREWOLF FUR COLOR", field_22789 / 2, Math.max(8, field_22790 / 2 - 95), 0xEEE3D4);
        ctx.method_25300(field_22793,
                locked ? "Color preview only - race remains locked" : "Saved fur preference - pick the race on the wheel",
                field_22789 / 2, Math.max(21, field_22790 / 2 - 81), 0xBAAFA4);

        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        // Moves the origin to the centre, 27 above the middle, where the head is drawn.
        ms.method_46416(field_22789 / 2, field_22790 / 2 - 27, 0f);
        OriginScreen.drawWolfHead(ctx, head, selected, 90f);
        ms.method_22909();
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
