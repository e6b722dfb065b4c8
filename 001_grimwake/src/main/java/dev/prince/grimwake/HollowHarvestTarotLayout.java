/*
 * Pure arithmetic helpers that turn Tarot card state into artwork selector numbers, card and
 * pumpkin positions, click rectangles and one of ten colour themes. theme reads a palette id from
 * a stack and maps it through Theme.fromId. pose and hitPose give the drawn pose and the clickable
 * area for each of three choices, and pumpkinHit derives each head's rectangle from pumpkinPose.
 * Out-of-range choices, heads or selector inputs throw IllegalArgumentException instead of being
 * clamped, while theme ids fall back to JADE.
 */
package dev.prince.grimwake;

import net.minecraft.class_1799;

/** Tarot card geometry, hit areas and colour themes. */
public final class HollowHarvestTarotLayout {
    public static final String THEME_NBT="hh_tarot_palette",CARD_NBT="hh_tarot_region",DECORATION_NBT="hh_tarot_decoration";
    public static final int THEME_COUNT=10,MAX_BACK_CARDS=3;
    public static final double CARD_WIDTH=1.2,CARD_HEIGHT=1.8,BACK_SCALE=1.0;
    public static final double HEADER_CENTER=2.05,HEADER_WIDTH=1.63,HEADER_HEIGHT=1.0601626016260162,SUBTITLE_Y=1.42,SEAL_Y=0.639;
    public static final double PUMPKIN_WIDTH=0.51,PUMPKIN_HEIGHT=0.9516666666666667;

    public enum Theme {
        JADE("Jade",2706242,12358732,16246218,15382886),VIOLET("Violet",4799333,11047114,15655418,13218532),
        ROSE("Blood Red",3935504,9583161,16770524,14247773),AMBER("Amber",6634012,14066261,16773331,16757855),
        MOONLIGHT("Moonlight",2374231,11786223,15398399,11329535),WINE("Wine",2493209,9381454,16507116,15564457),
        EMERALD("Emerald",1456683,7710584,15333080,10282658),MIDNIGHT("Midnight",1514555,6845364,15067135,10988799),
        IVORY("Ivory",4735803,13879211,16774879,15391148),COPPER("Copper",4533029,12288098,16771288,15573368);
        /**
         * WIRE caches values() once, so fromId does not copy the array on each call.
         */
        public final String label; public final int front,back,ink,accent; private static final Theme[] WIRE=values();
        Theme(String label,int front,int back,int ink,int accent){this.label=label;this.front=front;this.back=back;this.ink=ink;this.accent=accent;}
        /**
         * Ids outside 0 to 9, such as -1 or 10, give JADE.
         */
        public static Theme fromId(int id){return id>=0&&id<WIRE.length?WIRE[id]:JADE;}
    }
    public record HandPose(double x,double y,double angle,double depth){} public record HitPose(double x,double y,double width,double height){}
    private HollowHarvestTarotLayout(){}
    /**
     * A stack without a tag reads as id 0 and so as JADE.
     */
    public static Theme theme(class_1799 stack){return Theme.fromId(stack.method_7985()?stack.method_7969().method_10550(THEME_NBT):0);}
    /**
     * Plain art is palette + group*10, so palette 3 group 2 gives 23. Mascot art adds 90 and is
     * allowed only for groups 6 and 8, so palette 3 group 6 gives 153. A flag needs group 8 and
     * gives 200 + palette, plus 10 with mascot, so palette 3 gives 213.
     */
    public static int artworkSelector(int palette,int group,boolean mascot,boolean flag){if(palette<0||palette>=THEME_COUNT||group<0||group>14)throw new IllegalArgumentException("Invalid Tarot selector");if(flag){if(group!=8)throw new IllegalArgumentException("Flag belongs to counter");return 200+palette+(mascot?THEME_COUNT:0);}if(mascot&&group!=6&&group!=8)throw new IllegalArgumentException("Mascot belongs to header or counter");return palette+group*THEME_COUNT+(mascot?90:0);}
    /**
     * Rerolls are dread divided by cost, capped at three; dread 25 at cost 10 gives 2. Negative
     * dread counts as 0, and a non-positive cost gives 0 before any division.
     */
    public static int affordableRerolls(int dread,int cost){return cost<=0?0:Math.min(3,Math.max(0,dread)/cost);}
    public static HandPose pose(int choice){return switch(choice){case 0->new HandPose(0,0.1,0,0);case 1->new HandPose(-0.44,-0.05,18,0.18);case 2->new HandPose(0.46,0.27,-20,0.30);default->throw new IllegalArgumentException("Three Tarot choices only");};}
    public static double center(int choice){return pose(choice).x();} public static double angle(int choice){return pose(choice).angle();}
    public static HitPose hitPose(int choice){return switch(choice){case 0->new HitPose(0,-0.85,1.1,1.7);case 1->new HitPose(-0.42,0.08,0.30,0.64);case 2->new HitPose(0.40,0.25,0.32,0.60);default->throw new IllegalArgumentException("Three Tarot choices only");};}
    /**
     * When stacked, every choice but the first is lighter; otherwise only the WINE theme is
     * lighter, and then only for choices 0 and 2.
     */
    public static HandPose fourthPose(){return new HandPose(0.4,-0.36,-42,0.46);} public static boolean lighterCard(boolean stacked,Theme theme,int choice){return stacked?choice>0:theme==Theme.WINE&&choice!=1;}
    /**
     * Offers are clamped to 0 to MAX_BACK_CARDS and one more plane is added when any remain, so 5
     * offers give 4 planes and 0 give 0.
     */
    public static int planeCount(int offers,int affordable){int safe=Math.max(0,Math.min(MAX_BACK_CARDS,offers));return safe==0?0:safe+1;}
    /**
     * Unstacked, the offset (-0.68, -0.4) is rotated by 6 degrees about (-1.4, 0.10), giving about
     * (-2.03, -0.37) with angle 6 and depth -0.08.
     */
    public static HandPose pumpkinPose(boolean stacked){if(stacked)return new HandPose(-1.8,-0.7,0,0.025);double angle=Math.toRadians(6),x=-0.68,y=-0.4;return new HandPose(-1.4+x*Math.cos(angle)-y*Math.sin(angle),0.10+x*Math.sin(angle)+y*Math.cos(angle),6,-0.08);}
    /**
     * Each head's local y is 0.5 minus its fraction (0.25, 0.54 or 0.81), times PUMPKIN_HEIGHT,
     * giving about 0.238, -0.038 and -0.295. That offset is rotated with the pose and shifted down
     * by half the box height. Stacked, the angle is 0, so head 0 comes out at about (-1.8, -0.58)
     * with a 0.48 by 0.24 box.
     */
    public static HitPose pumpkinHit(boolean stacked,int head){if(head<0||head>2)throw new IllegalArgumentException("Three pumpkin heads only");HandPose pose=pumpkinPose(stacked);double angle=Math.toRadians(pose.angle()),localX=stacked?0:-0.09,localY=(0.5-new double[]{0.25,0.54,0.81}[head])*PUMPKIN_HEIGHT,width=stacked?0.48:0.24,height=stacked?0.24:0.22;return new HitPose(pose.x()+localX*Math.cos(angle)-localY*Math.sin(angle),pose.y()+localX*Math.sin(angle)+localY*Math.cos(angle)-height/2,width,height);}
}
