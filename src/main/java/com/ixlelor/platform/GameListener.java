package com.ixlelor.platform;

import com.ixlelor.mysterycastle.CastleInfo;

/**
 * The game's callbacks, as the screen answers them for a store or a controller front end.
 */
public interface GameListener {
  void enterLevel(int levelId, boolean repeat);

  boolean isLevelAvailable(CastleInfo castle, int levelId);

  boolean isCastleAvailable(int castleId);

  boolean isUnlocked(int castleId);

  boolean isCastleStarted(int castleId);

  boolean isPurchasable(int castleId);

  void playSound(int event);

  void advanceStep();
}
