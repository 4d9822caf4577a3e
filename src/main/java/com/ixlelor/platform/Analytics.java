/*
 * Hooks for sign-in state, achievement progress and unlocks, level starts, and a full reset.
 */
package com.ixlelor.platform;

public interface Analytics {
  boolean isSignedIn();

  void sync();

  void incrementAchievement(int id, int amount, int total);

  void unlockAchievement(int id);

  void showAchievements();

  void onLevelStarted();

  void resetAll();
}
