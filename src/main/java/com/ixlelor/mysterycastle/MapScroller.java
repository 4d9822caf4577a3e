/*
 * Runs the castle map: eight castle anchors scaled to the screen, a scroll offset kept inside the
 * content, a selection highlight that glides between castles, and labels that fade while the map
 * is dragged. Touch code calls onDrag while a finger moves and onTap when it lifts. A per-frame
 * update advances the highlight animation and the label fader, and draw then paints everything
 * shifted by the offset. centerOn places the view on a castle and can pin the selection there.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.engine.BaseWidget;
import com.ixlelor.engine.Geometry;
import com.ixlelor.engine.RectUtil;
import com.ixlelor.engine.Scroller;

public class MapScroller implements PanListener {
    /** Castle centres on the 1600x720 map, in design pixels. */
    static final int[] anchorX = {200, 250, 550, 1000, 1300, 700, 1400, 1000};
    static final int[] anchorY = {150, 560, 120, 200, 420, 420, 120, 640};
    /** The castle reached from each castle going up, down, left and right. */
    static final int[][] moveTable = {
        {0, 1, 0, 2}, {0, 1, 1, 5}, {2, 5, 0, 3}, {3, 7, 2, 6},
        {6, 7, 5, 4}, {2, 7, 1, 4}, {6, 4, 3, 6}, {3, 7, 5, 4},
    };
    private Scroller scroller;
    private Point lastTouch;
    /**
     * offsetX/offsetY are the content coordinates of the viewport's top-left corner, and
     * targetX/targetY are the highlight position in content coordinates.
     */
    private int offsetX;
    private int offsetY;
    private int targetX;
    private int targetY;
    private CastleScreen view;
    /**
     * Index of the highlighted castle, or -1 when no highlight is drawn.
     */
    private int selected;
    private int holdTimer;
    private boolean dragging;
    private int snapRadius;
    private Rect[] hitRects;
    private BaseWidget fader;

    public MapScroller(CastleScreen view, float scaleX, float scaleY) {
        this.lastTouch = new Point();
        this.scroller = new Scroller();
        this.view = view;
        float scale = Math.max(scaleX, scaleY);

        // The larger scale factor is used so the tap radius is not shrunk on either axis. With
        // scaleX 1.5 and scaleY 1.2 the radius is 225.
        this.snapRadius = (int)(scale * 150.0F);
        this.hitRects = new Rect[8];

        for(int index = 0; index < 8; ++index) {
            this.hitRects[index] = RectUtil.around((int)(anchorX[index] * scaleX), (int)(anchorY[index] * scaleY), this.snapRadius);
        }

        this.fader = new BaseWidget(500);
    }

    private void clampOffset(int newX, int newY, Rect content, Rect viewport) {
        int maxX = content.width() - viewport.width();
        int maxY = content.height() - viewport.height();
        // The offset is kept between 0 and content size minus viewport size. With 2400-wide
        // content and a 1280-wide viewport, a request of 1300 is cut to 1120.
        if(newX < 0) {
            newX = 0;
        } else if(newX > maxX) {
            newX = maxX;
        }

        if(newY < 0) {
            newY = 0;
        } else if(newY > maxY) {
            newY = maxY;
        }

        this.offsetX = newX;
        this.offsetY = newY;
    }

    public void activateSelected() {
        this.view.selectCastle(this.selected);
    }

    public void moveSelection(int direction) {
        int next = moveTable[this.selected][direction];
        // An entry equal to the current castle means there is no castle in that direction, so the
        // call does nothing.
        if(this.selected != next) {
            int deltaX = this.hitRects[next].centerX() - this.targetX;
            int deltaY = this.hitRects[next].centerY() - this.targetY;
            // The glide starts from the current highlight position and covers the distance to the
            // next castle's centre.
            this.scroller.start(this.targetX, this.targetY, deltaX, deltaY, 1, 200, 800);
            this.selected = next;
        }
    }

    public void centerOn(int castle, Rect content, Rect viewport, boolean select) {
        this.holdTimer = 500;
        this.fader.show(500);
        int centerX = this.hitRects[castle].centerX();
        int centerY = this.hitRects[castle].centerY();
        this.clampOffset(centerX - viewport.centerX(), centerY - viewport.centerY(), content, viewport);
        this.selected = -1;
        if(select) {
            this.selected = castle;
            this.targetX = centerX;
            this.targetY = centerY;
            // A manual scroller keeps update from overwriting the target, so the highlight stays
            // exactly on the castle centre.
            this.scroller.manual = true;
        }

    }

    public void draw(Canvas canvas) {
        this.view.scrollCanvas(canvas, -this.offsetX, -this.offsetY);

        // Each castle is drawn base, label, front in turn, so later castles overlap earlier ones.
        // The label alpha follows the fader.
        for(int index = 0; index < 8; ++index) {
            Rect rect = this.hitRects[index];
            int centerX = rect.centerX();
            int centerY = rect.centerY();
            this.view.drawBase(canvas, centerX - this.offsetX, centerY - this.offsetY, index);
            this.view.drawLabel(canvas, centerX - this.offsetX, rect.bottom - this.offsetY, index, this.fader.alpha(255));
            this.view.drawFront(canvas, centerX - this.offsetX, centerY - this.offsetY, index);
        }

        if(this.selected >= 0) {
            this.view.drawSelection(canvas, this.targetX - this.offsetX, this.targetY - this.offsetY);
        }

    }

    public void onTap(Point point, int threshold) {
        this.dragging = false;
        // Whether this lift counts as a tap is judged from lastTouch, which onDrag keeps at the
        // latest drag point and which is zeroed here after every lift.
        boolean isTap = Geometry.distance(this.lastTouch.x, this.lastTouch.y) < threshold;

        this.lastTouch.set(0, 0);
        if(isTap) {
            int hit = -1;

            for(int index = 0; index < 8; ++index) {
                // The tap is moved into content coordinates by adding the offset, and the
                // lowest-index castle within snapRadius wins.
                int distance = Geometry.distance(point.x + this.offsetX - this.hitRects[index].centerX(), point.y + this.offsetY - this.hitRects[index].centerY());
                if(distance <= this.snapRadius) {
                    hit = index;
                    break;
                }
            }

            if(hit == 4) {
                this.view.navigateBack();
            } else if(hit >= 0) {
                this.view.selectCastle(hit);
            }
        }

    }

    public void onDrag(Point point, Rect content, Rect viewport) {
        // Moving the finger 40 pixels left raises offsetX by 40, so the content follows the
        // finger.
        this.clampOffset(this.offsetX + this.lastTouch.x - point.x, this.offsetY + this.lastTouch.y - point.y, content, viewport);
        this.lastTouch.set(point.x, point.y);
        this.dragging = true;
    }

    public void update(int elapsed) {
        if(!this.scroller.manual) {
            this.scroller.update(elapsed);
            this.targetX = this.scroller.x;
            this.targetY = this.scroller.y;
        }

        // Labels start fading out over 150 ms as soon as a drag begins. Once dragging stops, they
        // are queued to reappear after a fresh 500 ms hold.
        if(this.fader.isShown()) {
            if(this.dragging) {
                this.holdTimer = 0;
                this.fader.hide(150);
            }
        } else if(!this.dragging) {
            this.holdTimer = 500;
            this.fader.show(500);
        }

        // The fader animates only after the hold has run out.
        if(this.holdTimer > 0) {
            this.holdTimer -= elapsed;
        } else {
            this.fader.tick(elapsed);
        }

    }
}
