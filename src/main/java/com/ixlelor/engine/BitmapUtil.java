/*
 * Draws a bitmap at its own size, with no paint, so that the anchor point of its bounds lands on
 * (x,y).
 */
package com.ixlelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BitmapUtil {
	// same anchor bits as RectUtil.fromAnchor
	public static void drawAnchored(Canvas c, Bitmap b, int x, int y, int anchor) {
		Rect r = RectUtil.fromAnchor(x, y, b.getWidth(), b.getHeight(), anchor);
		c.drawBitmap(b, r.left, r.top, null);
	}
}
