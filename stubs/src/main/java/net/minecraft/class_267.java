// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** One score holder's value in one objective. */
public class class_267 {
    private final String playerName;
    private int score;

    public class_267(String playerName) {
        this.playerName = playerName;
    }

    public void method_1124(int a0) { score += a0; }
    public int method_1126() { return score; }
    public void method_1128(int a0) { score = a0; }
    public String method_1129() { return playerName; }
    public class_267() { this(""); }
}
