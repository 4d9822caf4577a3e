/*
 * Lays out and draws a panel centered on a point: a title, then either word-wrapped subtitle text
 * or an icon, then a row of option sprites. A layout method must run before draw or onTouch, since
 * layoutBox fills the title, subtitle and option rects both read. onTouch highlights an option on
 * press, drops the highlight if the touch leaves it, and reports the option's id to the listener
 * only on release inside it; draw shows the highlighted option with the following sprite frame.
 */
package com.ixlelor.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.engine.BitmapUtil;
import com.ixlelor.engine.RectUtil;
import com.ixlelor.engine.TextStyle;

public class OptionPanel {
  private BitmapFont titleFont, subtitleFont;
  private int spacing, width, padding;

  private String title;
  private int[] optionIds;
  private Bitmap icon;
  private String subtitle;

  // rects for text areas
  private Rect optionRects[] = new Rect[3];
  private int[] subtitleWidths;
  private TextStyle optionSprites;
  private Rect titleRect, subtitleRect, bounds, pressedRect;
  private boolean pressed;
  private PanelListener listener;

  public OptionPanel(PanelListener listener, BitmapFont titleFont,
      BitmapFont subtitleFont, int width, int padding, TextStyle optionsSprites) {
    this.titleFont = titleFont;
    this.subtitleFont = subtitleFont;
    this.width = width;
    this.padding = padding;
    this.spacing = padding;
    this.optionSprites = optionsSprites;
    this.listener = listener;
  }

  // caches rects and returns bounds
  private Rect layoutBox(int subtitleW, int subtitleH, int x, int y) {
    // With an icon the title is drawn in the subtitle font, so it is measured in that font too.
    int textWidth = (icon == null ? (int) titleFont.measureText(title) : (int) subtitleFont.measureText(title));
    int fontHeight = icon == null ? titleFont.getLineHeight() : subtitleFont.getLineHeight();
    int optionHeight = optionSprites.frameHeight;
    // Centers the stack on y, reserving option height even without options. Example: title 20,
    // subtitle 40, options 30, spacing 10 start the title 55 above y.
    int textY = y - (fontHeight + subtitleH + optionHeight + spacing * 2) / 2;

    titleRect = RectUtil.fromAnchor(x, textY, textWidth, fontHeight,
        2);
    subtitleRect = RectUtil.fromAnchor(x, titleRect.bottom + spacing, subtitleW,
        subtitleH, 2);

    bounds = new Rect(titleRect);
    bounds.union(subtitleRect);

    // layout options if needed
    if (optionIds != null) {
      // spread option regions evenly beneath text box
      int optionSpacing = bounds.width() / optionIds.length;
      int optionX = bounds.left + optionSpacing / 2;

      for (int i = 0; i < optionIds.length; ++i) {
        optionRects[i] = RectUtil.fromAnchor(optionX, subtitleRect.bottom + spacing,
            optionSprites.frameWidth, optionSprites.frameHeight, 2);

        bounds.union(optionRects[i]);
        optionX += optionSpacing;
      }
    }

    // A negative inset grows the bounds by padding on every side.
    bounds.inset(-padding, -padding);
    return bounds;
  }

  public Rect layoutIcon(String title, Bitmap icon, int x, int y) {
    return layoutIconWithOptions(title, icon, null, x, y);
  }

  public Rect layoutIconWithOptions(String title, Bitmap icon, int[] options,
      int x, int y) {
    this.title = title;
    this.subtitle = null;
    this.subtitleWidths = null;
    this.icon = icon;
    this.optionIds = options;

    reset();
    // The icon's size stands in for the subtitle area.
    return layoutBox(icon.getWidth(), icon.getHeight(), x, y);
  }

  // layout text box and if necessary options
  public Rect layoutText(String title, String subtitle, int x, int y) {
    return layoutTextWithOptions(title, subtitle, null, x, y);
  }

  public Rect layoutTextWithOptions(String title, String subtitle,
      int[] options, int x, int y) {
    this.title = title;
    this.subtitle = subtitle;
    // Wraps to the panel width less padding on both sides; elements 0 and 1 of the result give the
    // subtitle's width and height.
    this.subtitleWidths = subtitleFont.wrapLines(subtitle, this.width - padding
        * 2);
    this.icon = null;
    this.optionIds = options;

    reset();
    return layoutBox(subtitleWidths[0], subtitleWidths[1], x, y);
  }

  public void reset() {
    pressed = false;
    pressedRect = null;
  }

  // routes touches to options and notifies the listener when one is selected
  public void onTouch(int action, Point point, Point offset) {
    if (optionIds == null) return;

    // Action 0 starts or continues a press, 1 and 2 end it.
    if (action == 0) {
      if (pressedRect != null) { // currently pressed, cancel if moved outside
        // Leaving the held rect, tested with the point shifted by offset, drops the highlight but
        // pressed stays true, so no other option can be pressed until the touch ends.
        if (pressedRect.contains(point.x + offset.x, point.y + offset.y)) return;
        pressedRect = null;
      } else { // not processing press atm
        // check that one of the options have been pressed
        if (pressed) return;
        for (int i = 0; i < optionIds.length; ++i) {
          Rect rect = optionRects[i];
          if (rect.contains(point.x, point.y)) {
            pressedRect = rect;
            pressed = true;
            return;
          }
        }
        return;
      }
    } else if (action == 1 || action == 2) {
      if (pressedRect != null && pressedRect.contains(point.x, point.y)) {
        // released while still inside region - select option
        for (int i = 0; i < optionIds.length; ++i) {
          if (pressedRect == optionRects[i]) {
            // Reports panel id 3 with the chosen option's id.
            listener.onSelect(3, optionIds[i]);
            break;
          }
        }
      }

      pressed = false;
      pressedRect = null;
      return;
    }

  }

  public void draw(Canvas canvas, int offsetY) {
    if (icon == null) {
      titleFont.drawTextAligned(canvas, title, titleRect.centerX(), titleRect.top + offsetY,
          2);
    } else {
      subtitleFont.drawTextAligned(canvas, title, titleRect.centerX(), titleRect.top + offsetY,
          2);
    }
    if (subtitle != null) {
      subtitleFont.drawTextBlock(canvas, subtitle, subtitleWidths, subtitleRect.centerX(),
          subtitleRect.top + offsetY, 2);
    }

    if (icon != null) {
      BitmapUtil.drawAnchored(canvas, icon, subtitleRect.centerX(), subtitleRect.top + offsetY,
          18);
    }

    if (optionIds != null) {
      for (int i = 0; i < optionIds.length; ++i) {
        // Each option uses two frames, normal then pressed. Example: id 2 uses frame 4, or 5 while
        // pressed.
        int frame = optionIds[i] << 1;
        if (pressedRect == optionRects[i]) frame++;
        optionSprites.drawFrame(canvas, optionRects[i].centerX(), optionRects[i].centerY() + offsetY, frame,
            3);
      }
    }
  }
}
