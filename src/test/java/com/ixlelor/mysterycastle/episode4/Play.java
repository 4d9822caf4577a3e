/*
 * Runs the app's main activity under Robolectric with native graphics on a landscape 800x480 dp
 * screen, and replays a script of user steps read from the file named by the steps system
 * property. start sets up the activity and keeps its game view in static state. idle advances the
 * main looper in 16 ms slices and redraws that view after each slice. tap, drag and back send
 * input and then idle so the frame loop can react, and shot writes the view to a PNG. start must
 * run before idle or any input helper, because idle draws the view that start stores.
 */
package com.ixlelor.mysterycastle.episode4;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs MainActivity in Robolectric and performs a user's steps from the file named by
 * -Dsteps (tap X Y, drag X1 Y1 X2 Y2, back, pause, resume, wait MS, shot NAME), writing each shot
 * to target/play/NAME.png. Its helpers are the host's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
  /**
   * Game view from the latest start; idle reads its size and draws it, so it is null until start
   * has run.
   */
  private static View screen;
  /**
   * Bitmap that idle reuses for every frame. It is created lazily once the view has a width, and
   * start resets it so a new activity gets one of its own size.
   */
  private static Bitmap frame;

  public static ActivityController<MainActivity> start() {
    // Android plays the raw music; Robolectric needs to be told its length.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // setup takes the activity through create, start, resume and visible, so the view is attached
    // before the first idle.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    screen = controller.get().gameView;
    frame = null;
    // One 16 ms slice lets a first frame run and lay out the view before the caller acts.
    idle(16);
    return controller;
  }

  /** Lets the frame loop run for ms of virtual time, drawing the view after each frame as a device does. */
  public static void idle(int ms) {
    // Time advances in whole 16 ms slices, rounding up: idle(0) does nothing, idle(20) runs two
    // slices (t = 0 and 16), and idle(48) runs three.
    for (int t = 0; t < ms; t += 16) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
      // Before layout the view is zero wide and createBitmap rejects a zero size, so drawing waits
      // until layout has happened.
      if (screen.getWidth() > 0) {
        if (frame == null)
          frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(frame));
      }
    }
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, and the last argument is meta state 0.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  public static void tap(View view, int x, int y) {
    touch(view, MotionEvent.ACTION_DOWN, x, y);
    // The 16 ms between down and up lets a frame see the press; the 32 ms after release gives two
    // frames to react.
    idle(16);
    touch(view, MotionEvent.ACTION_UP, x, y);
    idle(32);
  }

  public static void drag(View view, int x1, int y1, int x2, int y2) {
    touch(view, MotionEvent.ACTION_DOWN, x1, y1);
    // Ten moves at equal fractions, using integer division. For x1 = 0 and x2 = 25 the x values
    // are 2, 5, 7, 10 and so on up to 25, so the last move lands exactly on the end point that UP
    // repeats.
    for (int i = 1; i <= 10; i++) {
      idle(16);
      touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
    }
    touch(view, MotionEvent.ACTION_UP, x2, y2);
    idle(32);
  }

  public static void back(MainActivity activity) {
    // The back key goes through the activity's own dispatch as a down and up pair, the way a
    // hardware key arrives.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(32);
  }

  public static void shot(View view, String name) throws IOException {
    // Draws into a fresh bitmap rather than the shared frame, so the capture shows the state at
    // call time without advancing time.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File file = new File("target/play/" + name + ".png");
    // target/play is created relative to the working directory.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void run() throws IOException {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    View view = activity.gameView;
    // Each line is split on whitespace and its first word picks the step; a blank line gives an
    // empty word and is skipped like any unknown word. A missing argument or a non-number throws
    // and fails the run, and if steps is unset Paths.get throws NullPointerException.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
      String[] w = line.trim().split("\\s+");
      switch (w[0]) {
        case "tap": tap(view, Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
        case "drag": drag(view, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
        case "back": back(activity); break;
        // pause and resume run the lifecycle through the controller but do not idle, so frames
        // only follow on a later wait or input step.
        case "pause": controller.pause(); break;
        case "resume": controller.resume(); break;
        case "wait": idle(Integer.parseInt(w[1])); break;
        case "shot": shot(view, w[1]); break;
        default: break;
      }
    }
  }
}
