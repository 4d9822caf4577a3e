package com.ixlelor.graphics;

import android.graphics.Point;
import android.graphics.Rect;

public class GridMatcher {
  private int[][] grid;
  private int progress[];

  public GridMatcher(int[][] grid) {
    this.grid = grid;
    progress = new int[grid.length];
  }
  
  // maps a 3x3 cell of the rect to the keypad digit used by the matcher
  private static final int[][] KEYPAD = {
    { 1, 2, 3 },
    { 4, 5, 6 },
    { 7, 8, 9 }
  };

  public static int cellOf(Rect rect, Point point) {
    int x = (point.x * 3) / rect.width();
    int y = (point.y * 3) / rect.height();
    return KEYPAD[y][x];
  }

  // returns matched sequence index
  public int advance(Rect rect, Point point) {
    int cell = cellOf(rect, point);
    int match = -1;

    // advance all sequences by one cell
    // if one of them failed to match, restart it from this cell
    for (int seq = 0; seq < grid.length; ++seq) {
      if (grid[seq][progress[seq]] == cell) {
        if (++progress[seq] == grid[seq].length) {
          // sequence completed
          progress[seq] = 0;
          match = seq;
        }
      } else {
        progress[seq] = grid[seq][0] == cell ? 1 : 0;
      }
    }
    
    return match;
  }
}
