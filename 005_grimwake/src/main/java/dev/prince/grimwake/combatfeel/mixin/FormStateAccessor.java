package dev.prince.grimwake.combatfeel.mixin;

import java.util.Set;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes the unmapped fields on FormMotion's nested State class.
 */
@Mixin(targets = "dev/prince/grimwake/client/FormMotion$State", remap = false)
public interface FormStateAccessor {

    /**
     * remap = false because these are FormMotion's own field names, not game names. drive and
     * comboSince have setters; time and lastAction are only read.
     */
    @Accessor(value = "drive", remap = false)
    float getCfDrive();

    @Accessor(value = "drive", remap = false)
    void setCfDrive(float v);

    @Accessor(value = "time", remap = false)
    float getCfTime();

    @Accessor(value = "lastAction", remap = false)
    float getCfLastAction();

    /**
     * comboSince can be written back, so the combo start can be moved from outside FormMotion.
     */
    @Accessor(value = "comboSince", remap = false)
    float getCfComboSince();

    @Accessor(value = "comboSince", remap = false)
    void setCfComboSince(float v);

    /** Model parts currently held paused by FormMotion. */
    @Accessor(value = "paused", remap = false)
    Set<class_630> getCfPaused();

    /** Model parts FormMotion treats as overlays. */
    @Accessor(value = "overlays", remap = false)
    Set<class_630> getCfOverlays();
}
