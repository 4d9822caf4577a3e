package com.ixlelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Equal frames cut from one sheet, numbered row-major. Copies share the sheet but get their own
 * paint, so alpha and colour changes stay local.
 */
public class TextStyle {
	public final int frameWidth;
	public final int frameHeight;
	private final Bitmap sheet;
	private final int columns;
	private final Paint paint;
	private final ColorMatrix matrix = new ColorMatrix();
	private final Rect src = new Rect();

	public TextStyle(Bitmap sheet, int frameWidth, int frameHeight) {
		this.sheet = sheet;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		columns = sheet.getWidth() / frameWidth;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public TextStyle(TextStyle other) {
		sheet = other.sheet;
		frameWidth = other.frameWidth;
		frameHeight = other.frameHeight;
		columns = other.columns;
		paint = new Paint(other.paint);
		matrix.set(other.matrix);
	}

	// anchor: 1 vertical centre, 2 horizontal centre, 4 left, 8 right, 16 top, 32 bottom
	public void drawFrame(Canvas c, int x, int y, int frame, int anchor) {
		int left = (frame % columns) * frameWidth;
		int top = (frame / columns) * frameHeight;
		src.set(left, top, left + frameWidth, top + frameHeight);
		c.drawBitmap(sheet, src, RectUtil.fromAnchor(x, y, frameWidth, frameHeight, anchor), paint);
	}

	public int frameCenterY(int y) {
		return y + frameHeight / 2;
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void desaturate() {
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		matrix.postConcat(grey);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	// applied after any earlier desaturate
	public void setBrightness(float f) {
		ColorMatrix scale = new ColorMatrix();
		scale.setScale(f, f, f, 1);
		matrix.postConcat(scale);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
	}
}
