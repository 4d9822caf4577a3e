/*
 * Draws a word-wrapped text block inside a frame and scrolls it vertically by a pixel offset kept
 * between 0 and scrollEnd. setText must run first: it wraps the text and treats index 1 of the
 * wrap result as the total text height. When that height overflows, setText builds a scrollbar
 * track and thumb; otherwise it centers the shorter text with no scrollbar. Dragging and timed
 * scrolling move the same offset, which draw uses to place both the thumb and the text.
 */
package com.ixlelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class ScrollableText {
	private BitmapFont renderer;
	private int padding;
	private int scrollbarMargin;
	private int scrollbarWidth;
	private String text;
	private Paint trackPaint;
	private Rect scrollTrack;
	private RectF thumb;
	private Rect textArea;
	private float scrollOffset;
	private int scrollEnd;
	private Point lastTouch = new Point();
	private int maxLines;
	private Rect frame;
	private int[] lineMetrics;
	
	public ScrollableText(BitmapFont r, int pad, int margin,
			int barWidth) {
		renderer = r;
		padding = pad;
		scrollbarMargin = margin;
		scrollbarWidth = barWidth;
	}
	
	public void resetTouch() {
		lastTouch.set(0, 0);
	}
	
	/**
	 * Distance grows with elapsed time, e.g. 1 line of 20 px, 16 ms elapsed and 200 ms per line
	 * move 1.6 px.
	 */
	public void scrollBy(int lines, int elapsed, float lineTime) {
		scrollOffset += lines * renderer.getLineHeight() * elapsed
				/ lineTime;
		if (scrollOffset < 0) scrollOffset = 0;
		else if (scrollOffset > scrollEnd) scrollOffset = scrollEnd;
	}
	
	public void setText(int lines, String s, Rect r) {
		maxLines = lines;
		text = s;
		frame = r;
		int textWidth = r.width() - (scrollbarWidth + scrollbarMargin);
		textWidth -= 2 * padding;
		int textHeight = r.height() - 2 * padding;
		lineMetrics = renderer.wrapLines(s, textWidth);
		scrollOffset = 0;
		scrollEnd = lineMetrics[1] - textHeight;
		// A positive scrollEnd is the overflow in pixels. Otherwise the else branch trims half the
		// slack from the top and bottom of the caller's rect, which frame also references.
		if (scrollEnd > 0) {
			scrollTrack = new Rect(r.right - (scrollbarMargin + scrollbarWidth),
					r.top + padding, r.right - scrollbarMargin, r.bottom - padding);				
			textArea = new Rect(r.left + padding, r.top + padding,
					scrollTrack.left - padding, r.bottom - padding);
			// Thumb height is the visible fraction of the track, e.g. track 300, view 300 and text
			// 900 give 100.
			int thumbHeight = scrollTrack.height() * textArea.height()
					/ lineMetrics[1];
			thumb = new RectF(0, 0, scrollTrack.width(), thumbHeight);
		} else {
			// center text shorter than the frame
			r.inset(0, -(scrollEnd / 2));
			textArea = new Rect(r);
			textArea.inset(padding, padding);
			scrollTrack = null;
			thumb = null;
		}
	}

	public void draw(Canvas c, Paint p) {
		// vertical text scroller
		if (trackPaint != null) {
			c.drawRect(frame, trackPaint);
		}
		if (scrollTrack != null) {
			float thumbOffset = (scrollTrack.height() - thumb.height())
					* scrollOffset / scrollEnd;
			thumb.offsetTo(scrollTrack.left, scrollTrack.top + thumbOffset);
			c.drawRoundRect(thumb, scrollbarWidth / 2, scrollbarWidth / 2, p);
		}
		// scissor for text block (except optional scrollbar)
		c.clipRect(textArea, Region.Op.REPLACE);
		renderer.drawTextBlockAt(c, text, lineMetrics,
				-1, (int)scrollOffset,
				textArea.height(), textArea.centerX(), textArea.top,
				2);
	}

	public void onDrag(Point current) {
		if (scrollEnd > 0) {
			// A finger moving up raises the offset, so the content follows the finger.
			scrollOffset += lastTouch.y - current.y;
			if (scrollOffset < 0) scrollOffset = 0;
			else if (scrollOffset > scrollEnd) scrollOffset = scrollEnd;
			lastTouch.set(current.x, current.y);
		}
	}
}
