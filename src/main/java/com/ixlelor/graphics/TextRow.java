/*
 * Draws a horizontal strip that starts at its parent's bottom and spans the parent's width. Its
 * height is the taller of an icon frame or a text line, plus padding above and below. It can draw
 * one centered icon with a label, one centered label, or a sequence of icon-label pairs stored by
 * setContent. Labels are looked up by index in the array given at construction.
 */
package com.ixlelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixlelor.engine.RectUtil;
import com.ixlelor.engine.TextStyle;

public class TextRow {
	private Rect bounds;
	private TextStyle theme;
	private BitmapFont renderer;
	private String[] labels;
	private Paint fillPaint;
	private int gap;
	private int spacing;
	private int contentWidth;
	private int[] iconIds;
	private int[] labelIndices;

	public TextRow(Rect parent, int verticalPadding, BitmapFont font,
			TextStyle t, String[] l, int rowFill) {
		renderer = font;
		theme = t;
		labels = l;
		int top = parent.bottom;
		int size = t.frameHeight;
		if (size < font.getLineHeight()) size = font.getLineHeight();
		size += 2 * verticalPadding;
		bounds = RectUtil.fromAnchor(0, top,
				parent.width(), size, 32);
		// Pairs are separated by an eighth of the row width, and an icon from its label by a third
		// of the frame width.
		gap = bounds.width() / 8;
		spacing = t.frameWidth / 3;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(rowFill);
	}
	
	public int getTop() {
		return bounds.top;
	}
	
	public void offsetY(int dy) {
		// A positive dy moves the row up.
		bounds.offset(0, -dy);
	}
	
	public void drawIconAndLabel(Canvas c, int icon,
			int labelIndex, boolean fill) {
		if (fill) {
			c.drawRect(bounds, fillPaint);
		}
		int contentWidth = theme.frameWidth;
		contentWidth += spacing
				+ ((int)renderer.measureText(labels[labelIndex]));
		// Centers icon, spacing and label as one block on the row.
		int left = bounds.centerX() - contentWidth / 2;
		theme.drawFrame(c, left, bounds.centerY(), icon, 1);
		int dy = (renderer.getLineHeight() - renderer.getMaxHeight()) / 2;
		renderer.setColor(0xffffffff);
		renderer.drawTextAligned(c, labels[labelIndex],
				theme.frameWidth + left + spacing, bounds.centerY() + dy,
				1);
	}

	public void drawLabel(Canvas c, String label, boolean fill) {
		if (fill) {
			c.drawRect(bounds, fillPaint);
		}
		int dy = (renderer.getLineHeight() - renderer.getMaxHeight()) / 2;
		renderer.setColor(0xffffffff);
		renderer.drawTextAligned(c, label,
				bounds.centerX(), bounds.centerY() + dy,
				3);
	}
	
	public void drawRowContents(Canvas c, boolean fill) {
		// Draws nothing until setContent is called, or after clear.
		if (iconIds == null) return;
		if (fill) {
			c.drawRect(bounds, fillPaint);
		}
		int dy = (renderer.getLineHeight() - renderer.getMaxHeight()) / 2;
		renderer.setColor(0xffffffff);
		int left = bounds.centerX() - contentWidth / 2;
		for (int i = 0; i < labelIndices.length; i++) {
			theme.drawFrame(c, left, bounds.centerY(),
					iconIds[i], 1);
			int textLeft = left + theme.frameWidth + spacing;
			String label = labels[labelIndices[i]];
			renderer.drawTextAligned(c, label, textLeft,
					bounds.centerY() + dy, 1);
			// The next pair starts after the label and the gap, the same widths that setContent
			// sums.
			left = (int) (textLeft
					+ (renderer.measureText(label) + gap));
		}
	}
	
	public void setContent(int[] icons, int[] texts) {
		iconIds = icons;
		labelIndices = texts;
		contentWidth = 0;
		// E.g. frame 30, spacing 10, labels 50 and 70 wide and gap 40 give 90 + 40 + 110 = 230.
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) contentWidth += gap;
			contentWidth += theme.frameWidth + spacing
					+ renderer.measureText(labels[texts[i]]);
		}
	}
	
	public void clear() {
		labelIndices = null;
		iconIds = null;
	}
}
