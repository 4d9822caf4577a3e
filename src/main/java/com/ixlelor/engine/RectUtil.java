package com.ixlelor.engine;

import android.graphics.Rect;

public class RectUtil {
	public static Rect fromSize(int x, int y, int w, int h) {
		return new Rect(x, y, x + w, y + h);
	}

	// (x,y) is the anchor point: 1 vertical centre, 2 horizontal centre, 8 right, 32 bottom,
	// otherwise left and top
	public static Rect fromAnchor(int x, int y, int w, int h, int anchor) {
		if ((anchor & 8) != 0) {
			x -= w;
		} else if ((anchor & 2) != 0) {
			x -= w / 2;
		}
		if ((anchor & 32) != 0) {
			y -= h;
		} else if ((anchor & 1) != 0) {
			y -= h / 2;
		}
		return fromSize(x, y, w, h);
	}

	public static Rect around(int cx, int cy, int radius) {
		return new Rect(cx - radius, cy - radius, cx + radius, cy + radius);
	}
}
