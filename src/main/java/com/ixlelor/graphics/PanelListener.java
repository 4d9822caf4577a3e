package com.ixlelor.graphics;

import android.graphics.Canvas;

public interface PanelListener {
    void onSelect(int index, int panel);

    void onDraw(Canvas canvas, int index, int panel, int type);
}
