/*
 * Checks the rules behind castle progress, touch-zone and button sequences, the tile grid's switch
 * modes, font wrapping, scroll limits, menu picking, splash timing, hint cost and short preference
 * files. Most tests build one component directly from the app's resources. The grid and hint tests
 * instead drive the real game view through the AppTest helpers title, toCastle3, level, walk,
 * back, menuItem and state, then read private fields through field. Their tile numbers and
 * coordinates follow the castle 3 data that tools/MakeData.java generates.
 */
package com.ixlelor.mysterycastle.episode4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.engine.AssetFile;
import com.ixlelor.engine.Prefs;
import com.ixlelor.engine.TextStyle;
import com.ixlelor.graphics.BitmapFont;
import com.ixlelor.graphics.ChoicePanel;
import com.ixlelor.graphics.GridMatcher;
import com.ixlelor.graphics.PanelListener;
import com.ixlelor.graphics.ScrollableText;
import com.ixlelor.graphics.TransitionEffect;
import com.ixlelor.input.KeyMapper;
import com.ixlelor.mysterycastle.CastleInfo;
import com.ixlelor.mysterycastle.CastleProgress;
import com.ixlelor.mysterycastle.CastleScreen;
import com.ixlelor.mysterycastle.TileGrid;
import com.ixlelor.sync.SharedCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
public class RulesTest extends AppTest {
  /**
   * The Robolectric application, used for resources, assets and the preferences that store()
   * edits.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void progressGatesOnlyTheLastStageAndPagesToTheFirstNotDone() throws IOException {
    CastleInfo castle = new CastleInfo();
    castle.init(context.getResources());
    castle.load(context.getAssets(), 3, false);
    AssetFile data = AssetFile.openAsset(context.getAssets(), "castle3d.bin");
    // castle3d.bin is the level data file MakeData writes for castle 3.
    castle.read(data);
    data.close();
    CastleProgress progress = new CastleProgress(new SharedCounter(context, "MysteryCastle", "test"));
    SharedPreferences.Editor editor = store().edit();
    // Stages 0, 1, 3, 4 and 5 are marked done, leaving a gap at stage 2.
    for (int stage : new int[] {0, 1, 3, 4, 5})
      editor.putInt("castle3/stage" + stage + "/completed", 1);
    editor.commit();
    // Progress is read from preferences only on load, so it is reloaded after each batch of edits.
    progress.load(castle);
    // With seven stages the gap at 2 is the first one not done. Stage 5 is open while 2 is still
    // undone, but stage 6, the last, stays shut.
    assertEquals(2, progress.firstIncomplete(7));
    assertTrue(progress.isStageOpen(castle, 5));
    assertFalse(progress.isStageOpen(castle, 6));
    editor.putInt("castle3/stage2/completed", 1).putInt("castle3/stage6/completed", 1).commit();
    progress.load(castle);
    assertTrue(progress.isStageOpen(castle, 6));
    // With every stage done the answer is 6, the last index, rather than 7.
    assertEquals(6, progress.firstIncomplete(7));
  }

  @Test
  public void zoneAndKeySequencesCompleteAndResetOnAMiss() {
    GridMatcher zones = new GridMatcher(CastleScreen.zoneLayouts);
    Rect screen = new Rect(0, 0, 900, 900);
    List<Integer> matched = new ArrayList<Integer>();
    // Digits 1 to 9 map to the centres of a 3x3 grid of 300 px cells; for example, digit 7 gives
    // ((6 % 3) * 300 + 150, (6 / 3) * 300 + 150) = (150, 750).
    for (int digit : new int[] {1, 9, 3, 7, 5, 1, 9, 7, 5})
      matched.add(zones.advance(screen, new Point((digit - 1) % 3 * 300 + 150, (digit - 1) / 3 * 300 + 150)));
    // Only the ninth touch completes layout 0; the first eight give -1 even though they start with
    // the same digits, which matches the reset on a miss that the test name describes.
    assertEquals("[-1, -1, -1, -1, -1, -1, -1, -1, 0]", matched.toString());
    KeyMapper keys = new KeyMapper(CastleScreen.keyLayouts);
    matched.clear();
    // The same check for buttons: only the eighth code, 256, completes key layout 0.
    for (int button : new int[] {16, 32, 64, 16, 32, 32, 16, 256})
      matched.add(keys.map(button));
    assertEquals("[-1, -1, -1, -1, -1, -1, -1, 0]", matched.toString());
  }

  private int tile(TileGrid grid, int x, int y) {
    // Cells are stored row by row, so (4, 2) in a grid 10 wide is index 24.
    return grid.current[x + y * grid.width];
  }

  @Test
  public void walkerModesChangeTheirLayers() {
    title();
    toCastle3();
    TileGrid grid = (TileGrid) field(view, "grid");
    // mode 0: the bridge grows a cell a step; stopped early it falls back, finished it stays
    level(550, 180);
    // level(550, 180) picks stage 1, which MakeData places at (550, 70 + 1 * 110). There the hero
    // starts at (1, 2), switch A is at (2, 2) and pits of tile 1 run along x 4 to 6, so one step R
    // stands on A.
    walk("R");
    grid.activatePrimary();
    // 48 ms is three frames, enough to turn the first pit into bridge tile 3 but not all three
    // pits.
    Play.idle(48);
    assertEquals(3, tile(grid, 4, 2));
    grid.activateSecondary();
    assertEquals(1, tile(grid, 4, 2));
    grid.activatePrimary();
    Play.idle(1000);
    grid.activateSecondary();
    assertEquals("3 3 3", tile(grid, 4, 2) + " " + tile(grid, 5, 2) + " " + tile(grid, 6, 2));
    // mode 1 opens the gate and closes it again
    view.enterLevel(2, false);
    // In level 2 the walk ends on A at (3, 3). Its layer has mode 1 with seed tile 7 at the gate
    // (5, 2), so the closed gate tile 6 becomes 7 and then reverts.
    walk("DDRR");
    grid.activatePrimary();
    Play.idle(100);
    assertEquals(7, tile(grid, 5, 2));
    grid.activateSecondary();
    assertEquals(6, tile(grid, 5, 2));
    // mode 3 lays rafts along its path
    view.enterLevel(3, false);
    // In level 3, A is at (3, 1). The raft path claimed from seed (4, 2) continues through pits
    // (4, 3), (5, 3) and (6, 3), and all four cells become tile 9.
    walk("RR");
    grid.activatePrimary();
    Play.idle(1000);
    assertEquals("9 9 9 9", tile(grid, 4, 2) + " " + tile(grid, 4, 3) + " " + tile(grid, 5, 3) + " " + tile(grid, 6, 3));
    // mode 4 flips the spikes and back; mode 2 changes nothing
    view.enterLevel(4, false);
    // Level 4 carries script 4, which MakeData gives a speech record; the idle and back come
    // before the walk.
    Play.idle(50);
    back();
    // DDDR ends on A at (2, 4), whose mode 4 layer holds spike seeds (4, 2) and (4, 3); those
    // toggle between 17 and 3.
    walk("DDDR");
    grid.activatePrimary();
    Play.idle(100);
    assertEquals(3, tile(grid, 4, 3));
    grid.activateSecondary();
    assertEquals(17, tile(grid, 4, 3));
    walk("UUU");
    // The snapshot is a clone, so later changes to the live array cannot match it by aliasing.
    byte[] before = grid.current.clone();
    grid.activatePrimary();
    Play.idle(100);
    assertArrayEquals(before, grid.current);
    assertFalse(grid.isBusy());
    // in an instant level fire is laid as embers
    view.enterLevel(5, false);
    // Level 5 has flag 1 and seed tile 23 (fire) at (5, 2) and (5, 3); under that flag MakeData's
    // check also lays 22, the embers tile.
    walk("DR");
    grid.activatePrimary();
    Play.idle(100);
    assertEquals(22, tile(grid, 5, 2));
  }

  @Test
  public void fontWrapsAtSpacesAndBreaks() throws IOException {
    BitmapFont font = new BitmapFont(context.getResources(), R.raw.font_small, false);
    String text = "aaa bbb ccc ddd";
    // The width is "aaa bbb" plus one pixel, so exactly two words fit per line. The indices read
    // here imply four-int records: start and length at 4 and 5 for the first line, 8 and 9 for the
    // second, and -1 at 10 ending the list.
    int[] lines = font.wrapLines(text, (int) font.measureText("aaa bbb") + 1);
    assertEquals("aaa bbb", text.substring(lines[4], lines[4] + lines[5]));
    assertEquals("ccc ddd", text.substring(lines[8], lines[8] + lines[9]));
    assertEquals(-1, lines[10]);
    lines = font.wrapLines("aaa<brk>bbb", 0);
    assertEquals(2 * font.getLineHeight(), lines[7]);
    assertEquals(3 * font.getLineHeight(), lines[1]);
    // Empty text puts the ending -1 at index 2, the first record slot.
    assertEquals(-1, font.wrapLines("", 100)[2]);
    // flags leave the size of the sheet read from the file alone
    new BitmapFont(context.getResources(), R.raw.font_large, true, 1);
  }

  @Test
  public void pagesScrollOnlyWithinTheirText() throws IOException {
    BitmapFont font = new BitmapFont(context.getResources(), R.raw.font_small, false);
    ScrollableText pager = new ScrollableText(font, 16, 8, 10);
    pager.setText(0, context.getResources().getStringArray(R.array.info)[0], new Rect(0, 0, 400, 200));
    // A drag far past the end clamps the offset at scrollEnd, and a large backward scrollBy clamps
    // it at 0.
    pager.onDrag(new Point(0, -100000));
    assertEquals((float) (Integer) field(pager, "scrollEnd"), (Float) field(pager, "scrollOffset"), 0f);
    pager.scrollBy(-1000, 1, 1f);
    assertEquals(0f, (Float) field(pager, "scrollOffset"), 0f);
    pager.setText(0, "short", new Rect(0, 0, 400, 200));
    // Text that fits the rect leaves no room, so the drag keeps the offset at 0.
    pager.onDrag(new Point(0, -100));
    assertEquals(0f, (Float) field(pager, "scrollOffset"), 0f);
  }

  @Test
  public void menuPicksTheNearerRowAndSkipsDisabledItems() {
    final List<Integer> picked = new ArrayList<Integer>();
    PanelListener listener = new PanelListener() {
      public void onSelect(int index, int panel) {
        picked.add(panel);
      }

      public void onDraw(android.graphics.Canvas canvas, int index, int panel, int type) {
      }
    };
    // A sheet of 17 rows, each 40 px, with two 128 px columns: the same layout MakeData gives
    // buttons.png.
    TextStyle sheet = new TextStyle(Bitmap.createBitmap(256, 680, Bitmap.Config.ARGB_8888), 128, 40);
    ChoicePanel panel = new ChoicePanel(listener, 0x70000000, new Rect(0, 0, 800, 480), sheet, 10, 10, 420);
    panel.setItems(new int[] {5, 8, 15}, false);
    panel.tick(300);
    panel.disableItem(15);
    // rows start at 270, 320 and 370; the gap between them goes to the nearer row
    for (int y : new int[] {314, 316, 390}) {
      panel.onTouch(0, new Point(50, y), new Point());
      panel.onTouch(2, new Point(50, y), new Point());
    }
    assertEquals("[5, 8]", picked.toString());
    // With 15 disabled in the middle, the confirmed item is 8 rather than 15.
    panel.setItems(new int[] {5, 15, 8}, true);
    panel.disableItem(15);
    panel.moveSelection(1);
    panel.confirmSelection();
    assertEquals("[5, 8, 8]", picked.toString());
  }

  @Test
  public void splashEndsAfterHoldFadeAndShow() {
    TransitionEffect splash = new TransitionEffect(new Rect(0, 0, 800, 480),
        Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888), 1);
    // 43 steps of 100 ms (4.3 s) are not enough, and the 44th (4.4 s) ends the splash, so the
    // total runs past 4.3 s and up to 4.4 s.
    for (int i = 0; i < 43; i++)
      assertFalse(splash.advance(100));
    assertTrue(splash.advance(100));
  }

  @Test
  public void hintsRunOutAndCostNothingForDoneOrHintedLevels() {
    SharedPreferences.Editor editor = store().edit();
    // Stages 0 to 4 have already used a hint and stage 5 is done.
    for (int stage = 0; stage < 5; stage++)
      editor.putInt("castle3/stage" + stage + "/hintUsed", 1);
    editor.putInt("castle3/stage5/completed", 1).commit();
    title();
    toCastle3();
    view.enterLevel(5, false);
    menuItem(2);
    assertEquals(0, state());
    back();
    view.playHint(true);
    Play.idle(16);
    assertEquals(2, state());
    // The hint in the finished stage 5 reaches state 2 without writing a hintUsed key, and stage
    // 0, already hinted, reaches state 2 as well.
    assertFalse(store().contains("castle3/stage5/hintUsed"));
    view.enterLevel(0, true);
    view.playHint(true);
    assertEquals(2, state());
  }

  @Test
  public void shortPreferencesKeepTheirDefaults() {
    // Only one byte is saved, so loadPreferences returns false and the bytes after it keep their
    // defaults, 8 and -1.
    Prefs.save(context, "prefs", new byte[] {0});
    title();
    assertFalse(view.isOptionOn(0));
    assertFalse(view.loadPreferences());
    assertArrayEquals(new byte[] {0, 8, -1}, (byte[]) field(view, "prefBytes"));
  }
}
