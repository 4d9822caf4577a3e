package com.ixlelor.mysterycastle;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Pan and tap callbacks of a scrolling screen.
 */
public interface PanListener {
    void onTap(Point point, int threshold);

    void onDrag(Point point, Rect content, Rect viewport);
}
