/*
 * Creates three item instances when the class loads and registers them in class_7923.field_41178
 * under the grimwake_reborn namespace as hollow_harvest_tarot_front, _back and _decoration.
 * initialize is synchronized and sets its flag only after all three registrations, so later calls
 * return at once. The getters hand out the same instances whether or not initialize has run.
 */
package dev.prince.grimwake;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Items registered to carry the Tarot card artwork.
 */
public final class HollowHarvestTarotArtwork {
    private static final class_1792 FRONT=new class_1792(new class_1792.class_1793().method_7889(1));
    private static final class_1792 BACK=new class_1792(new class_1792.class_1793().method_7889(1));
    private static final class_1792 DECORATION=new class_1792(new class_1792.class_1793().method_7889(1));
    /**
     * Set only after the last registration, so if a registration throws, a later call starts again
     * from the first id.
     */
    private static boolean initialized;
    private HollowHarvestTarotArtwork(){}
    public static synchronized void initialize(){
        if(initialized)return;
        class_2378.method_10230(class_7923.field_41178,new class_2960("grimwake_reborn","hollow_harvest_tarot_front"),FRONT);
        class_2378.method_10230(class_7923.field_41178,new class_2960("grimwake_reborn","hollow_harvest_tarot_back"),BACK);
        class_2378.method_10230(class_7923.field_41178,new class_2960("grimwake_reborn","hollow_harvest_tarot_decoration"),DECORATION);
        initialized=true;
    }
    public static class_1792 frontItem(){return FRONT;}
    public static class_1792 backItem(){return BACK;}
    public static class_1792 decorationItem(){return DECORATION;}
}
