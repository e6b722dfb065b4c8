package dev.prince.grimwake.candledecay;

import net.minecraft.class_1297;
import net.minecraft.class_266;
import net.minecraft.class_2995;
import net.minecraft.server.MinecraftServer;

/** Scoreboard read that returns {@code none} when the objective or score is
 *  missing. */
final class CandleDecayScores {
  private CandleDecayScores() {}

  /**
   * Passing none = 0 makes a missing objective, or a missing score, read as 0.
   */
  static int score(MinecraftServer server, class_1297 entity, String objective, int none) {
    class_2995 sb = server.method_3845();
    class_266 o = sb.method_1165(objective);
    if (o == null || !sb.method_1183(entity.method_5820(), o)) {
      return none;
    }
    return sb.method_1180(entity.method_5820(), o).method_1126();
  }
}
