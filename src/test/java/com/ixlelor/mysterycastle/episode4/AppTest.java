package com.ixlelor.mysterycastle.episode4;

import android.content.SharedPreferences;
import android.graphics.Rect;

import com.ixlelor.graphics.ChoicePanel;
import com.ixlelor.mysterycastle.CastleScreen;

import java.lang.reflect.Field;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs MainActivity as a user does: taps, drags, the back key, pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
  ActivityController<MainActivity> app;
  MainActivity activity;
  CastleScreen view;

  /** Starts the app and waits out the splash and loading. */
  void title() {
    if (app != null)
      app.pause().stop();
    app = Play.start();
    activity = app.get();
    view = activity.gameView;
    Play.idle(5200);
  }

  static Object field(Object owner, String name) {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  int state() {
    return (Integer) field(view, "state");
  }

  SharedPreferences store() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("MysteryCastle", 0);
  }

  void tap(int x, int y) {
    Play.tap(view, x, y);
  }

  void drag(int x1, int y1, int x2, int y2) {
    Play.drag(view, x1, y1, x2, y2);
  }

  void back() {
    Play.back(activity);
  }

  /** Taps option i of the open dialog. */
  void option(int i) {
    Rect r = ((Rect[]) field(field(view, "dialog"), "optionRects"))[i];
    tap(r.centerX(), r.centerY());
    Play.idle(300);
  }

  /** Taps the title's 3x3 zones by keypad digit. */
  void zones(int... digits) {
    for (int d : digits)
      tap(130 + (d - 1) % 3 * 270, 80 + (d - 1) / 3 * 150);
  }

  /** The title's play button, with castle 5's announcement already seen. */
  void toMap() {
    store().edit().putInt("castle5/advertised", 1).commit();
    tap(726, 450);
    Play.idle(100);
  }

  void toCastle3() {
    toMap();
    tap(400, 200);
    Play.idle(1200);
  }

  /** Enters a castle 3 level shown at (x, y), skipping its speech. */
  void level(int x, int y) {
    tap(x, y);
    Play.idle(100);
    if (state() == 1)
      back();
  }

  /** Steps the hero with the pad: U, R, D, L. */
  void walk(String moves) {
    int[][] pad = {{60, 192}, {108, 240}, {60, 288}, {12, 240}};
    for (char c : moves.toCharArray()) {
      int[] p = pad["URDL".indexOf(c)];
      tap(p[0], p[1]);
      Play.idle(200);
    }
  }

  /** The in-game menu's entry at row 0 (castle) to 4 (close). */
  void menuItem(int row) {
    tap(74, 450);
    Play.idle(300);
    tap(74, 190 + row * 50);
    Play.idle(100);
  }

  boolean menuShown() {
    return ((ChoicePanel) field(view, "menu")).isShown();
  }

  void tapUntil(int target, int max) {
    for (int i = 0; i < max && state() != target; i++) {
      tap(400, 240);
      Play.idle(100);
    }
  }
}
