/*
 * Loads a bitmap font from a binary resource of header metrics, a hashed glyph table and an
 * encoded sheet image, then measures and draws text by copying each glyph's rectangle from the
 * sheet onto a Canvas, scaled by one shared factor. charAdvance and measureChars follow drawChar's
 * per-glyph advance rules, so measured widths match drawn text. wrapLines builds a line table that
 * drawTextBlockWithPaint replays; that table holds scaled widths and heights, so the scale should
 * be set before wrapping.
 */
package com.ixlelor.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

import com.ixlelor.engine.AssetFile;

public final class BitmapFont {
  /**
   * Scanned once at load to find the furthest glyph bottom among the capitals, which getMaxHeight
   * reports.
   */
  public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  public BitmapFont(Resources resources, int id, boolean isAlpha) throws IOException {
    this(resources, id, isAlpha, 0);
  }

  public BitmapFont(Resources resources, int id, boolean isAlpha, int flags) throws IOException {
    AssetFile file = AssetFile.openResource(resources, id);
    // The leading int is discarded; each read here must match the resource's field order and
    // sizes, or every later field is misaligned.
    file.readInt();
    tracking = file.readByte(); // tracking
    spaceWidth = file.readInt(); // space width
    lineHeight = file.readInt(); // line height
    ascent = file.readInt(); // ascent
    capHeight = file.readInt(); // cap height
    fallbackWidth = ascent;

    // read glyph list
    charCodes = file.readString().toCharArray();
    hashMask = file.readShort();
    charCount = charCodes.length;

    srcX = new int[charCount];
    srcY = new int[charCount];
    advances = new int[charCount];
    srcHeights = new int[charCount];
    yOffsets = new int[charCount];
    
    for (int i = 0; i < charCount; ++i) {
      srcX[i] = file.readShort();
      srcY[i] = file.readShort();
      // Advances and heights are masked to 0-255, while tracking and y offsets are not masked, so
      // they keep readByte's sign.
      advances[i] = file.readByte() & 0xff;
      srcHeights[i] = file.readByte() & 0xff;
      yOffsets[i] = file.readByte();
    }

    // find character with max hanging
    for (int i = 0; i < ALPHABET.length; ++i) {
      // Runs only after the glyph table is filled, since findGlyph reads it. Example: yOffset -20
      // and height 24 give an extent of 4.
      int glyph = findGlyph(ALPHABET[i]);
      if (glyph >= 0) {
        int yExtent = yOffsets[glyph] + srcHeights[glyph];
        if (yExtent > maxYExtent) maxYExtent = yExtent;
      }
    }

    // load bitmap, if necessary make it alpha based
    byte[] buffer = new byte[file.readShort() & 0xffff];
    // The length read just before is masked to 16 unsigned bits, so the embedded image is at most
    // 65535 bytes.
    file.readFully(buffer);
    file.close();

    sheet = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    // An ALPHA_8 bitmap keeps only coverage, and Canvas draws such a bitmap in the Paint's color,
    // which lets setColor tint the text.
    if (isAlpha) sheet = sheet.copy(Bitmap.Config.ALPHA_8, false);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
  }

  // shares glyph data with another bitmap font
  public BitmapFont(BitmapFont other) {
    tracking = other.tracking;
    spaceWidth = other.spaceWidth;
    lineHeight = other.lineHeight;
    maxYExtent = other.maxYExtent;
    ascent = other.ascent;
    capHeight = other.capHeight;
    fallbackWidth = ascent;

    // copy glyph list
    charCodes = other.charCodes;
    hashMask = other.hashMask;
    charCount = other.charCount;

    // Arrays and the sheet are shared by reference, so both fonts read the same glyph data; scale
    // starts again at 1 and the new Paint keeps colors separate.
    srcX = other.srcX;
    srcY = other.srcY;
    advances = other.advances;
    srcHeights = other.srcHeights;
    yOffsets = other.yOffsets;
    sheet = other.sheet;

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
  }

  // hash table for glyphs
  private char[] charCodes;

  private short hashMask;

  private Bitmap sheet;

  // read only glyph data
  private int[] srcX, srcY;
  private int[] advances;
  private int[] srcHeights;

  private int[] yOffsets;

  private Paint paint;

  private float scale = 1f;

  private int tracking, spaceWidth, lineHeight, maxYExtent, ascent, fallbackWidth,
      capHeight;

  private int charCount;

  /**
   * Returns the pen x for the next char: space and unknown chars draw nothing and advance by
   * spaceWidth or fallbackWidth, and tracking is added after every char, the last included.
   */
  private float drawChar(Canvas canvas, char theChar, float x, float y, Paint paint) {
    if (theChar == ' ') {
      x += spaceWidth * scale;
    } else {
      int glyph = findGlyph(theChar);
      
      if (glyph < 0) { // unknown char - only advance by the fallback width
        x += fallbackWidth * scale;
      } else {
        int advance = advances[glyph];

        boolean kerning = alignMode != 0;
        if (kerning && kerningChars != null) {
          kerning = false;
          for (int i = kerningChars.length; --i >= 0;)
            if (kerningChars[i] == theChar) {
              kerning = true;
              break;
            }
        }
        
        int srcHeight = srcHeights[glyph];

        // compensate for Y
        y += yOffsets[glyph] * scale;

        float align = 0;
        
        // in kerning mode the glyph is placed inside the fallback width
        if (kerning) {
          // Example at scale 1: fallbackWidth 20 and advance 12 give 8; mode 2 halves it to 4 so
          // the glyph sits centered in the cell, mode 3 keeps 8 to push it to the cell's right
          // edge.
          align = fallbackWidth - advance;
          
          // 2 centers the glyph, 3 aligns it to the right, others to the left
          switch (alignMode) {
            case 2: align /= 2.0f; break;
            case 3: break;
            default: align = 0;
          }
        }

        // glyph rect on the sheet
        srcRect.set(srcX[glyph], srcY[glyph], srcX[glyph] + advance, srcY[glyph] + srcHeight);
        
        dstRect.set(x + align, y, x + align + advance * scale, y + srcHeight
            * scale);
        canvas.drawBitmap(sheet, srcRect, dstRect, paint);

        x += kerning ? fallbackWidth * scale : advance * scale;
      }
    }

    x += tracking * scale;
    return x;
  }

  private Rect srcRect = new Rect();
  private RectF dstRect = new RectF();

  private void drawChars(Canvas canvas, char[] chars, float x, int y, Paint paint) {
    drawCharRange(canvas, chars, 0, chars.length, x, y, paint);
  }

  private void drawCharRange(Canvas canvas, char[] chars, int startFrom, int count, float x, int y, Paint paint) {
    for (int i = startFrom; i < startFrom + count; ++i) x = drawChar(canvas, chars[i], x, y, paint);
  }

  private void drawCharsAligned(Canvas canvas, char[] chars, int x, int y, int align,
      Paint paint) {
    int w = 0; // text width

    // Bits 8 and 2 align right or center on x, bits 32 and 1 lift y by the full or half cap
    // height. Example: width 50, align 2|1, capHeight 20, scale 1 move (100, 100) to (75, 90).
    if ((align & (1 | 2 | 8 | 32)) > 0) w = (int) measureChars(chars, 0, chars.length);

    if ((align & (8)) > 0)
      x -= w;
    else if ((align & (2)) > 0) x -= w / 2;

    if ((align & (32)) > 0)
      y -= capHeight * scale;
    else if ((align & (1)) > 0) y -= capHeight * scale / 2.0f;

    drawCharRange(canvas, chars, 0, chars.length, x, y, paint);
  }

  /**
   * Linear probing: starts at ch & hashMask, steps forward wrapping past the last slot to 0, and
   * returns -1 after charCount + 1 misses. Example: mask 31 sends 'A' (65) to slot 1, then 2, 3
   * and so on until charCodes matches.
   */
  private int findGlyph(int ch) {
    int x = ch & hashMask;
    for (int probe = charCount; ; --probe, ++x) {
      if (x >= charCount) {
        x = 0;
      }
      if (charCodes[x] == ch) {
        return x;
      }
      if (probe == 0) {
        break;
      }
    }
    return -1;
  }

  private char kerningChars[] = null;
  private int alignMode = 0;

  /**
   * Returns the scaled advance drawChar would use, without tracking, so measureChars can add
   * tracking between chars only.
   */
  public float charAdvance(char theChar) {
    float x = spaceWidth;

    if (theChar != ' ') {
      int glyph = findGlyph(theChar);
      x = glyph < 0 ? fallbackWidth : advances[glyph];

      boolean kerning = alignMode != 0;
      if (kerning && kerningChars != null) {
        kerning = false;
        for (int i = kerningChars.length; --i >= 0;)
          if (kerningChars[i] == theChar) {
            kerning = true;
            break;
          }
      }

      // in kerning mode every glyph takes the fallback width
      if (kerning) x = fallbackWidth;
    }
    x *= scale;
    return x;
  }

  public float measureText(String value) {
    return measureChars(value.toCharArray(), 0, value.length());
  }

  /**
   * Example: advances 10 and 12, tracking 2, scale 1 measure "AB" as 24; the tracking drawChar
   * adds after the last char is not counted here.
   */
  public float measureChars(char[] chars, int offset, int length) {
    float x = 0;
    while (--length >= 0) {
      char theChar = chars[offset++];
      x += charAdvance(theChar);
      if (length != 0) x += tracking * scale; // increment tracking between
      // symbols
    }
    return x;
  }

  public int getLineHeight() {
    return (int) (lineHeight * scale);
  }

  // scale by preferred dims
  public void setScale(float fontWidth, int width) {
    scale = width / fontWidth;
  }

  // scale by dimension that doesn't break either metrics
  public void fitScale(float fontWidth, int targetWidth, int minHeight) {
    // Takes the larger of the width-fit and cap-height scales. Example: fontWidth 200, targetWidth
    // 100 gives 0.5, but minHeight 30 over capHeight 20 gives 1.5, which wins.
    scale = targetWidth / fontWidth;
    float heightScale = (float) minHeight / capHeight;
    if (scale < heightScale) scale = heightScale;
  }


  public void setColor(int color) {
    paint.setColor(color);
  }

  public void drawNumber(Canvas canvas, int number, int x, int y, int align) {
    drawCharsAligned(canvas, Integer.toString(number).toCharArray(), x, y, align,
        paint);
  }

  public void drawText(Canvas canvas, String text, int x, int y) {
    drawChars(canvas, text.toCharArray(), x, y, paint);
  }

  public void drawTextAligned(Canvas canvas, String text, int x, int y,
      int align) {
    drawCharsAligned(canvas, text.toCharArray(), x, y, align, paint);
  }

  public void drawTextBlock(Canvas canvas, String text, int[] lines, int x, int y,
      int align) {
    drawTextBlockWithPaint(canvas, text, lines, -1, 0, 0, x, y, align, paint);
  }
  
  public void drawTextBlockAt(Canvas canvas, String text, int[] lines, int maxChars, int topY,
      int height, int x, int y, int align) {
    drawTextBlockWithPaint(canvas, text, lines, maxChars, topY, height, x, y, align, paint);
  }

  public void drawTextBlockWithPaint(Canvas canvas, String text, int[] lines, int maxChars,
      int topY, int height, int x, int y, int align, Paint paint) {
    int cacheIndex = 2;
    
    if (maxChars < 0) maxChars = text.length();
    
    char[] textArray = text.toCharArray();
    
    while (maxChars > 0 && cacheIndex < lines.length) {
      int lineWidth = lines[cacheIndex++];
      int at = lines[cacheIndex++];
      if (lineWidth < 0) break;
      
      int index = lines[cacheIndex++];
      int chars = Math.min(lines[cacheIndex++], maxChars);
     
      // Lines whose bottom is above topY are skipped and do not use up maxChars; height 0 or less
      // disables the bottom clip.
      if (getLineHeight() + at < topY) continue;
      
      if (height > 0 && at >= topY + height) break;
      
      // Align 2 centers each line on x by half its width, any other value left-aligns at x;
      // subtracting topY scrolls the block.
      drawCharRange(canvas, textArray, index, chars, align == 2 ? x - (lineWidth >> 1) : x, y + at - topY, paint);
      maxChars -= chars;
    }
  }
  
  // wraps text into lines of at most the given width; returns
  // [max width, total height, (line width, y, start, length)..., -1]
  public int[] wrapLines(String text, int width) {
    // Holds the two header ints, four ints per line and the -1 terminator, so at most 127 lines
    // fit.
    int[] cache = new int[128 << 2];
    int cacheIndex = 2;
    int lineWidth = 0;
    int at = 0;
    int i = 0;
    // lastChar is the last non-space char scanned, lineEnd the last char of the line's final whole
    // word, nextStart where the next line begins.
    int lastChar = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int nextStart = 0;
    boolean flush = false;
    boolean done = text.length() == 0;

    while (true) {
      if (flush) {
        // no break point inside the line: break before the current char
        if (lineEnd <= lineStart) {
          lineEnd = i - 1;
          nextStart = i;
        }
       
        // Example: with 10-pixel glyphs and spaces and width 25, "ab cd" becomes "ab" (start 0,
        // length 2) and "cd" (start 3, length 2); the space is dropped as the second line's
        // leading space.
        int measure = (int) measureText(text.substring(lineStart, lineEnd + 1));
        cache[cacheIndex++] = measure;
        cache[cacheIndex++] = at;
        cache[cacheIndex++] = lineStart;
        cache[cacheIndex++] = (lineEnd + 1) - lineStart;
        if (measure > lineWidth) lineWidth = measure;
        
        at += getLineHeight();
        flush = false;
        
        // continue scanning from the start of the next line
        lineStart = nextStart;
        i = lineStart;
      }

      if (done) {
        break;
      }

      char theChar = text.charAt(i);
      int next;
      if (theChar == '<') { // skip until >
        if (lineStart < i) {
          // end the pending line before the tag
          nextStart = i;
          lineEnd = lastChar;
          flush = true;
          continue;
        }

        // Every '<' needs a later '>', or indexOf gives -1 and substring throws; any tag ends the
        // current line, and "brk" also adds one empty line of height.
        int xi = text.indexOf('>', i + 1);
        String tag = text.substring(i + 1, xi);
        if (tag.equals("brk")) {
          at += getLineHeight();
        }
        lineStart = xi + 1;
        next = xi + 1;
      } else if (theChar == ' ') {
        if (lineStart == i) {
          // skip leading space
          lineStart = lineEnd = lineStart + 1;
        } else {
          lineEnd = lastChar;
        }
        next = i + 1;
      } else {
        int w = (int) measureText(text.substring(lineStart, i + 1));
        // Only a width above 0 wraps; with 0 or less, only tags split lines.
        if (width > 0 && w > width) {
          lastChar = i;
          nextStart = lineEnd + 1;
          flush = true;
          continue;
        }
        lastChar = i;
        next = i + 1;
      }

      if (next >= text.length()) {
        lineEnd = lastChar;
        flush = true;
        done = true;
      }
      i = next;
    }
 
    cache[0] = lineWidth;
    cache[1] = at;
    cache[cacheIndex] = -1;
    
    return cache;
  }
  
  public int getMaxHeight() {
    return (int)(maxYExtent * scale);
  }
}
