/*
 * Reveals an image centered in area: advance is called each frame with elapsed milliseconds, and
 * draw paints the current state. For HOLD_TIME only a black fill shows. Then the image appears
 * under black masks that open over FADE_TIME: random square cells in mode 0, interleaved 4-pixel
 * stripes in mode 1, or twelve blinds opening from their centers in mode 2. remainingTime counts
 * down only after the fade, so advance returns true about 2200 ms after the fade ends.
 */
package com.ixlelor.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.engine.RandomUtil;

public class TransitionEffect {
	private static final int HOLD_TIME = 1000;
	private static final int FADE_TIME = 1200;
	
	private Paint paint;
	private int mode;
	private Rect area;
	private Bitmap image;
	private int imageWidth;
	private int imageHeight;
	private int holdTimer;
	private int fadeTimer;
	private int remainingTime;
	private int cols;
	private int originX;
	private int originY;
	private int rows;
	private boolean[] cellVisible;
	private int cellSize;
	private int cellCount;
	private int wipeLeft;
	private int wipeRight;
	private int blindStartX;
	private int blindMaxWidth;
	private int[] blindWidths = new int[12];

	public TransitionEffect(Rect area, Bitmap image, int mode) {
		this.area = area;
		this.image = image;
		this.mode = mode;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		int right;
		int bottom;
		switch (mode) {
		case 0:
			cellSize = imageWidth / 48;
			// Cell columns round up so the grid covers the whole width, e.g. width 485 gives cell
			// size 10 and 49 columns spanning 490; rows round up the same way.
			cols = imageWidth / cellSize;
			right = cols * cellSize;
			if (right != imageWidth) {
				right += cellSize;
				++cols;
			}
			rows = imageHeight / cellSize;
			bottom = rows * cellSize;
			if (bottom != imageHeight) {
				bottom += cellSize;
				++rows;
			}
			originX = area.centerX() - (right >> 1);
			originY = area.centerY() - (bottom >> 1);
			cellCount = cols * rows;
			cellVisible = new boolean[cellCount];
			for (int i = cellCount; --i >= 0;) {
				cellVisible[i] = true;
			}
			break;
		case 1:
			wipeLeft = 0;
			wipeRight = imageWidth;
			break;
		case 2:
			// E.g. width 490 gives 40, widened to 41 and then made even as 42, spanning 504.
			blindMaxWidth = imageWidth / 12;
			right = blindMaxWidth * 12;
			if (right != imageWidth) {
				right += 12; // widen each blind by one pixel
				++blindMaxWidth;
			}
			// An even width lets a closed blind's two lifts, each half its width, meet with no
			// gap.
			if ((blindMaxWidth & 1) != 0) {
				right += 12; // keep the blind width even
				++blindMaxWidth;
			}
			blindStartX = area.centerX() - (right >> 1);
			for (int i = blindWidths.length; --i >= 0;) {
				blindWidths[i] = 0;
			}
			break;
		default:
			break;
		}
		holdTimer = HOLD_TIME;
		fadeTimer = FADE_TIME;
		remainingTime = HOLD_TIME + FADE_TIME;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff000000);
	}

	public void draw(Canvas c) {
		c.drawRect(area, paint);
		int left = area.centerX() - imageWidth / 2;
		int top = area.centerY() - imageHeight / 2;
		if (holdTimer <= 0) {
			c.drawBitmap(image, left, top, null);
			if (fadeTimer <= 0) {
				return;
			}
			switch (mode) {
			case 0:
				int x;
				int y;
				x = originX;
				y = originY;
				int col = 0;
				int row = 0;
				for (int i = 0; ; ++i) {
					if (cellVisible[i]) {
						c.drawRect(x, y, x + cellSize, y + cellSize, paint);
					}
					x += cellSize;
					++col;
					if (col >= cols) {
						col = 0;
						x = originX;
						y += cellSize;
						++row;
						if (row >= rows) {
							break;
						}
					}
				}
				break;
			case 1:
				boolean even = true;
				// Even-numbered stripes stay black while they lie beyond wipeLeft, and odd ones
				// while they lie before wipeRight.
				for (int i = 0; i < imageWidth; i += 4) {
					if (even) {
						if (i > wipeLeft) {
							c.drawRect(left + i, top, left + i + 4, top + imageHeight, paint);
						}
					} else {
						if (i < wipeRight) {
							c.drawRect(left + i, top, left + i + 4, top + imageHeight, paint);
						}
					}
					even = !even;
				}
				break;
			case 2:
				x = blindStartX;
				for (int i = 0; i < blindWidths.length; ++i) {
					// Each blind is masked by lift pixels at both sides, so it opens from its
					// center outward.
					int lift = (blindMaxWidth - blindWidths[i]) / 2;
					if (lift > 0) {
						c.drawRect(x, top, x + lift, top + imageHeight, paint);
						c.drawRect(x + blindMaxWidth - lift, top,
								x + blindMaxWidth, top + imageHeight, paint);
					}
					x += blindMaxWidth;
				}
				break;
			default:
				break;
			}
		}
	}

	public boolean advance(int deltaMillis) {
		if (holdTimer > 0) {
			holdTimer -= deltaMillis;
		} else if (fadeTimer > 0) {
			fadeTimer -= deltaMillis;
			// Clamped so the last fade tick computes a ratio of exactly 1 and every mask opens.
			if (fadeTimer < 0) {
				fadeTimer = 0;
			}
			int current = FADE_TIME - fadeTimer;
			float fadeRatio = ((float)current / FADE_TIME);
			int count;
			switch (mode) {
			case 0:
				// Black cells are rerolled each tick: ratio squared times cellCount random cells
				// are cleared, and repeats are possible, so the reveal starts slowly; at ratio 0.5
				// with 2400 cells that is 600 picks.
				for (int i = cellCount; --i >= 0;) {
					cellVisible[i] = true;
				}
				count = (int)(fadeRatio * fadeRatio * cellCount);
				for (int i = count; --i >= 0;) {
					cellVisible[RandomUtil.nextInt(cellCount)] = false;
				}
				break;
			case 1:
				wipeLeft = imageWidth;
				wipeRight = imageWidth;
				// The first half widens wipeLeft to uncover the even stripes, and the second half
				// shrinks wipeRight for the odd ones; width 400 at ratio 0.25 gives wipeLeft 200.
				if (fadeRatio >= .5f) {
					wipeRight = (int)(2 * imageWidth * (1 - fadeRatio));
				} else {
					wipeLeft = (int)(2 * imageWidth * fadeRatio);
				}
				break;
			case 2:
				count = 0;
				for (int i = 0; i < blindWidths.length; ++i) {
					int elapsed = current - count;
					if (elapsed > FADE_TIME / 3) {
						blindWidths[i] = blindMaxWidth;
					} else if (elapsed > 0) {
						blindWidths[i] = blindMaxWidth * elapsed
								/ (FADE_TIME / 3);
					}
					// Blind i starts i times 66 ms into the fade and opens over 400 ms, so the
					// last one starts at 726 ms and is fully open after 1126 ms.
					count += 2 * FADE_TIME / (3 * 12);
				}
				break;
			default:
				break;
			}
		} else {
			remainingTime -= deltaMillis;
		}
		return remainingTime <= 0;
	}
}
