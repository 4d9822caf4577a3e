/*
 * Callbacks for a selected option id and for drawing an item.
 */
package com.ixlelor.graphics;

import android.graphics.Canvas;

public interface PanelListener {
    void onSelect(int panel, int id);

    void onDraw(Canvas canvas, int item, int x, int y);
}
