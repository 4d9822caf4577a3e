/*
 * Robolectric tests that drive MainActivity through AppTest's tap, drag, back and idle helpers.
 * They assert on the screen's state number, on private fields read by reflection, on the
 * SharedPreferences store, and on started activities and sent broadcasts. Store entries that a
 * test depends on are written before title() or toMap(), so the launched screen reads them.
 */
package com.ixlelor.mysterycastle.episode4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.ixlelor.engine.Prefs;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One test a job of JOBS.md, from MainActivity. */
public class JobsTest extends AppTest {
  /**
   * The music object's player is read by reflection; a null player counts as not playing.
   */
  private boolean musicPlaying() {
    MediaPlayer player = (MediaPlayer) field(field(view, "music"), "player");
    return player != null && player.isPlaying();
  }

  /**
   * getNextStartedActivity removes the intent it returns, so each call checks the next page the
   * app opened.
   */
  private String opened() {
    return shadowOf(activity).getNextStartedActivity().getDataString();
  }

  @Test
  public void startShowsSplashThenTitleWithMusic() {
    // The app is started directly instead of through title(), so the splash flag can be checked
    // before the 5200 ms wait.
    app = Play.start();
    activity = app.get();
    view = activity.gameView;
    assertTrue((Boolean) field(view, "showingSplash"));
    Play.idle(5200);
    assertEquals(70, state());
    assertTrue(musicPlaying());
  }

  @Test
  public void titleMenuSoundInfoAndStudio() {
    title();
    tap(74, 450);
    Play.idle(300);
    tap(74, 240);
    assertFalse(view.isOptionOn(0));
    // The sound option is checked again after the relaunch at the end, which shows that the
    // setting persists.
    tap(74, 290);
    assertEquals(80, state());
    // An upward drag scrolls the info pager, so its offset must become positive.
    drag(400, 350, 400, 150);
    assertTrue((Float) field(field(view, "pager"), "scrollOffset") > 0);
    back();
    assertEquals(70, state());
    tap(74, 450);
    Play.idle(300);
    tap(74, 340);
    assertEquals("http://www.facebook.com/ExampleStudio", opened());
    tap(74, 450);
    Play.idle(300);
    tap(74, 390);
    assertFalse(menuShown());
    title();
    assertFalse(view.isOptionOn(0));
  }

  @Test
  public void titleBackAsksToQuit() {
    title();
    back();
    // From state 95, option 1 returns to the title and option 0 finishes the activity.
    assertEquals(95, state());
    option(1);
    assertEquals(70, state());
    back();
    option(0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void titleTapCodes() {
    title();
    zones(1, 9, 7, 5);
    zones(1, 9, 7, 9);
    zones(2, 8, 2, 8);
    zones(4, 6, 4, 6);
    // After the four sequences, all four cheats 0 to 3 must be on.
    for (int cheat = 0; cheat < 4; cheat++)
      assertTrue(view.isCheatActive(cheat));
    store().edit().putInt("castle3/stage0/completed", 1).commit();
    // The seven-zone code must remove the completion stored just before it.
    zones(5, 8, 1, 4, 5, 9, 6);
    assertFalse(store().contains("castle3/stage0/completed"));
    zones(1, 3, 7, 9);
    assertEquals(60, state());
  }

  @Test
  public void introGoesToTheMapOnceRun() {
    title();
    // With the announcement marked as seen, the taps lead on to the map (state 10) instead of the
    // announcement (state 96).
    store().edit().putInt("castle5/advertised", 1).commit();
    zones(1, 3, 7, 9);
    tap(400, 240);
    assertEquals(60, state());
    Play.idle(1600);
    tap(400, 240);
    assertEquals(10, state());
  }

  @Test
  public void worldMapAnnouncesPansAndOpensCastles() {
    title();
    tap(726, 450);
    assertEquals(96, state());
    option(0);
    assertEquals(10, state());
    tap(700, 420);
    assertEquals(70, state());
    tap(726, 450);
    assertEquals(10, state());
    drag(400, 300, 600, 300);
    assertEquals(400, field(field(view, "mapScroller"), "offsetX"));
    tap(600, 200);
    assertEquals(21, state());
    // State 21 lasts until the 1200 ms wait ends, and then state 20 follows.
    Play.idle(1200);
    assertEquals(20, state());
    back();
    back();
    assertEquals(70, state());
  }

  @Test
  public void castleScreenOpensLevelsAndTheStore() {
    store().edit().putInt("castle3/stage0/completed", 1).putInt("castle3/stage1/completed", 1).commit();
    title();
    toCastle3();
    assertEquals(50, field(view, "castleScroll"));
    back();
    assertEquals(10, state());
    tap(100, 420);
    Play.idle(1200);
    tap(100, 80);
    assertEquals(20, state());
    tap(726, 450);
    assertEquals("market://details?id=com.ixlelor.mysterycastle.episode6", opened());
    tap(460, 80);
    assertEquals(0, state());
  }

  @Test
  public void levelIsPlayedToItsExitAndStored() {
    title();
    toCastle3();
    // In the first level, a single step down after the tap and the 2000 ms wait must reach the
    // exit with one gem and one star.
    level(250, 70);
    tap(520, 240);
    Play.idle(2000);
    walk("D");
    Play.idle(700);
    assertEquals(90, state());
    assertEquals(1, field(view, "gemCount"));
    assertEquals(1, field(view, "starCount"));
    option(0);
    assertEquals(20, state());
    // The completion is stored once option 0 of the result dialog is taken.
    assertEquals(1, store().getInt("castle3/stage0/completed", 0));
    level(550, 180);
    walk("R");
    tap(726, 450);
    Play.idle(1000);
    walk("RRRRRR");
    Play.idle(700);
    assertEquals(90, state());
    option(0);
    level(250, 290);
    walk("RR");
    Play.idle(700);
    // Two steps right in this level must fail with the fire ending text.
    assertEquals(91, state());
    assertEquals("You walked into the fire.", field(field(view, "dialog"), "subtitle"));
    option(0);
    assertEquals(0, state());
    title();
    toCastle3();
    // After the relaunch, the castle's cursor is expected at 2, after the two levels finished
    // earlier in this test.
    assertEquals(2, field(view, "cursor"));
  }

  @Test
  public void inGameMenuHintRestartSoundAndCastle() {
    title();
    toCastle3();
    level(250, 70);
    menuItem(2);
    assertEquals(93, state());
    assertEquals("You have 5 of 5 hints left.", field(field(view, "dialog"), "subtitle"));
    option(0);
    assertEquals(2, state());
    // Taking the hint stores hintUsed, and seven taps then play the hint through and return to
    // state 0.
    assertEquals(1, store().getInt("castle3/stage0/hintUsed", 0));
    for (int i = 0; i < 7; i++) {
      tap(400, 240);
      Play.idle(200);
    }
    assertEquals(0, state());
    menuItem(3);
    Play.idle(300);
    // Row 3 is expected to replay the level and raise repeatCount to 1.
    assertEquals(1, field(view, "repeatCount"));
    menuItem(1);
    assertFalse(view.isOptionOn(0));
    menuItem(4);
    assertFalse(menuShown());
    menuItem(0);
    Play.idle(300);
    assertEquals(20, state());
  }

  @Test
  public void hintTutorialOnFirstRetry() {
    title();
    toCastle3();
    // The upward drag scrolls the level list so that the level at y 310 can be tapped.
    drag(400, 400, 400, 200);
    level(250, 310);
    walk("DRRR");
    Play.idle(700);
    assertEquals(91, state());
    option(0);
    // The first failure shows state 94 before play returns to state 0.
    assertEquals(94, state());
    option(0);
    assertEquals(0, state());
  }

  @Test
  public void storyPlaysLinesWithVoices() {
    title();
    toCastle3();
    // The level is tapped directly, without level(), so its speech stays open; the voice0 file in
    // the cache directory must have been played through the SoundPool.
    tap(250, 70);
    assertEquals(1, state());
    assertEquals("Where am I? This castle is so quiet...", field(view, "speech"));
    SoundPool pool = (SoundPool) field(field(view, "sound"), "pool");
    assertTrue(shadowOf(pool).wasPathPlayed(new File(activity.getCacheDir(), "voice0").getPath()));
    tap(400, 240);
    tap(400, 240);
    assertEquals("Welcome, visitor. Gems shine for those who look.", field(view, "speech"));
    back();
    assertEquals(0, state());
  }

  @Test
  public void lastLevelLeadsToEndingCreditsAndIntro() {
    title();
    // A cheat code is entered before the last level; the finish must pass through states 1 and 3
    // and end at state 60 with stage 6 stored.
    zones(4, 6, 4, 6);
    toCastle3();
    drag(400, 400, 400, 100);
    level(250, 430);
    walk("RRRRRRR");
    assertEquals(1, state());
    tapUntil(3, 10);
    assertEquals(3, state());
    tap(400, 240);
    assertEquals("Mystery Castle 4", field(view, "speech"));
    tapUntil(60, 10);
    assertEquals(60, state());
    assertEquals(1, store().getInt("castle3/stage6/completed", 0));
  }

  @Test
  public void promoAfterEighthResult() {
    // Prefs are written before launch, and a finished level must then show state 92; option 0
    // opens the app page and returns to state 20.
    Prefs.save(RuntimeEnvironment.getApplication(), "prefs", new byte[] {1, 1, -1});
    title();
    toCastle3();
    level(250, 70);
    walk("RRRRRDD");
    Play.idle(700);
    option(0);
    assertEquals(92, state());
    option(0);
    assertEquals("market://details?id=com.ixlelor.mysterycastle.episode4", opened());
    assertEquals(20, state());
  }

  @Test
  public void pauseStopsMusicAndResumeOpensTheMenu() {
    title();
    toCastle3();
    level(250, 70);
    assertTrue(musicPlaying());
    app.pause();
    // Pausing stops the music. Resuming starts it again and must leave the in-game menu shown.
    assertFalse(musicPlaying());
    app.resume();
    Play.idle(100);
    assertTrue(musicPlaying());
    assertTrue(menuShown());
  }

  @Test
  public void progressIsSharedWithOtherEpisodes() {
    title();
    Intent put = new Intent("com.examplestudio.mysterycastle.BROADCAST");
    activity.sendBroadcast(put.putExtra("PUT", "castle3/stage0/completed=2"));
    // Two PUT broadcasts for one key, 2 and then 1, must leave the stored value at 2.
    activity.sendBroadcast(new Intent(put).putExtra("PUT", "castle3/stage0/completed=1"));
    Play.idle(16);
    assertEquals(2, store().getInt("castle3/stage0/completed", 0));
    // The list is cleared so that only broadcasts sent during toMap are collected.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    toMap();
    StringBuilder sent = new StringBuilder();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
      sent.append(intent.getStringExtra("PUT")).append(' ');
    // The trailing space keeps =1 from matching a longer value such as =12.
    assertTrue(sent.toString().contains("castle3/purchased=1 "));
    assertTrue(sent.toString().contains("castle3/stage0/completed=2 "));
  }
}
