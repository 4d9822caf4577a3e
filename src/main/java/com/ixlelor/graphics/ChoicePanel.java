/*
 * Touch widget with two states chosen by isShown: when not shown it draws up to two arrow buttons
 * near the bottom of its bounds, and when shown it draws a tinted strip holding a vertical list of
 * item frames that ends gap above bottomEdge. A press stores its target rect in activeArea, which
 * drawPanel also reads to pick pressed frames. A release inside that same rect reports the arrow
 * index or list item through listener.onSelect with code 2. setItemsWithLayout lays out and shows
 * the list, while reset disables both arrows and hides the panel.
 */
package com.ixlelor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixlelor.engine.BaseWidget;
import com.ixlelor.engine.RectUtil;
import com.ixlelor.engine.TextStyle;

public class ChoicePanel extends BaseWidget {  
	private PanelListener listener;
	private Rect bounds;
	private TextStyle theme;
	private TextStyle highlightTheme;
	private TextStyle dimmedTheme;
	private int padding;
	private int gap;
	private int bottomEdge;
	private Rect rightArrow;
	private Rect leftArrow;
	private Rect listArea;
	private Rect overlayArea;
	private Rect activeArea;
	private int rightIndex;
	private int leftIndex;
	private Paint paint;
	private int overlayAlpha;
	private int overlayColor;
	private int[] items;
	private int selected;
	private int disabledMask;
	public int arrowTop;
	private boolean dragging;
	private boolean stacked;

	public ChoicePanel(PanelListener l, int color, Rect r, TextStyle t, int pad, int bot) {
		this(l, color, r, t, pad, pad, bot);
	}
	
	public ChoicePanel(PanelListener l, int color, Rect r, TextStyle t, int pad, int gap, int bot) {
		super(200);
		listener = l;
		// Splits the ARGB color into RGB and a base alpha, e.g. 0x80102030 gives alpha 128 and RGB
		// 0x102030; the unsigned shift keeps the alpha positive for top bytes of 0x80 and above.
		overlayColor = 0xffffff & color;
		overlayAlpha = (color >>> 24);
		bounds = r;
		theme = t;
		padding = pad;
		this.gap = gap;
		bottomEdge = bot;
		dimmedTheme = new TextStyle(t);
		dimmedTheme.setAlpha(128);
		highlightTheme = new TextStyle(t);
		highlightTheme.desaturate();
		highlightTheme.setBrightness(0.5f);
		arrowTop = r.bottom - (t.frameHeight + gap);
		overlayArea = RectUtil.fromSize(r.left, 0, t.frameWidth + pad * 2, r.bottom);
		leftArrow = RectUtil.fromSize(r.left + pad, arrowTop, t.frameWidth, t.frameHeight);
		rightArrow = RectUtil.fromSize(r.right - (t.frameWidth + pad), arrowTop, t.frameWidth, t.frameHeight);
		reset();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Arrow 0 sets the right index and any other value sets the left; a negative index hides that
	 * arrow and makes touches on it do nothing.
	 */
	public void setArrowValue(int arrow, int value) {
		if (arrow == 0) {
			rightIndex = value;
		} else {
			leftIndex = value;
		}
	}
	
	/**
	 * Action 0 is handled as a press or move, and 1 or 2 as a release. Hit tests on a new press
	 * use the raw point, while row math during a press adds offset.
	 */
	public void onTouch(int action, Point current, Point offset) {
		if (action == 0) {
			if (activeArea != null) {
				if (!activeArea.contains(current.x + offset.x, current.y + offset.y)) {
					activeArea = null;
					selected = -1;
				}
				if (isFullyShown()) {
					if (activeArea == listArea) {
						// Finds the row under the pointer, with half a gap added so each gap is
						// split between its neighbours; e.g. frameHeight 40, gap 10, top 100 and y
						// 160 give (160+5-100)/50 = 1.
						selected = (current.y + offset.y + gap / 2 - listArea.top) / (theme.frameHeight + gap);
					}
				}
			} else if (!dragging) { // arrows or list
				if (isShown()) { // list
					if (isFullyShown()) {
						if (listArea.contains(current.x, current.y)) {
							activeArea = listArea;
							dragging = true;
							selected = (current.y + offset.y + gap / 2 - listArea.top) / (theme.frameHeight + gap);
						}
					}
				} else { // arrows
					if (leftIndex >= 0 && leftArrow.contains(current.x, current.y)) {
						activeArea = leftArrow;
						dragging = true;
					}
					if (rightIndex >= 0 && rightArrow.contains(current.x, current.y)) {
						activeArea = rightArrow;
						dragging = true;
					}
				}
			}
		} else if (action == 1
				|| action == 2) {
			// A release reports only when it lands in the rect the press began in.
			if (activeArea != null && activeArea.contains(current.x, current.y)) {
				if (activeArea == listArea) {
					selected = (current.y + gap / 2 - listArea.top) / 
							(theme.frameHeight + gap);
					int item = items[selected];
					// Disabled bits are keyed by item value, not by row.
					boolean disabled = ((1 << item) & disabledMask) != 0;
					if (!disabled) {
						listener.onSelect(2, item);
					}
				} else if (activeArea == leftArrow) {
					listener.onSelect(2, leftIndex);
				} else if (activeArea == rightArrow) {
					listener.onSelect(2, rightIndex);
				}
			}
			dragging = false;
			activeArea = null;
			selected = -1;
		}
	}
	
	public void draw(Canvas c, boolean dimmed) {
		drawPanel(c, dimmed, false);
	}
	
	public void drawPanel(Canvas c, boolean dimmed, boolean overlayOnly) {
		TextStyle t = theme;
		if (isShown()) {
			int color = (getAlpha(overlayAlpha) << 24)
					| overlayColor;
			paint.setColor(color);
			c.drawRect(overlayArea, paint);
			if (isFullyShown()) {
				int y = listArea.top;
				for (int i = 0; i < items.length; i++) {
					boolean hilite = selected == i;
					// Each item owns two frames, normal then highlighted, so item 3 highlighted
					// uses frame 7.
					int item = items[i];
					boolean disabled = ((1 << item) & disabledMask) != 0;
					if (disabled) {
						highlightTheme.drawFrame(c, listArea.left, y, item*2 + (hilite?1:0),
								20);
					} else {
						t.drawFrame(c, listArea.left, y, item*2 + (hilite?1:0),
								20);
						if (overlayOnly || hilite) {
							listener.onDraw(c, items[i],
									overlayArea.right + padding, t.frameCenterY(y));
						}
					}
					y += t.frameHeight + gap;
				}
			}
		} else {
			if (dimmed) {
				t = dimmedTheme;
			}
			if (leftIndex >= 0) {
				int frame = leftIndex * 2;
				if (activeArea == leftArrow) {
					frame++;
				}
				// Uses rightArrow's center y, which equals leftArrow's because both share
				// arrowTop.
				t.drawFrame(c, leftArrow.centerX(), rightArrow.centerY(), frame,
						3);
			}
			if (rightIndex >= 0) {
				int frame = rightIndex * 2;
				if (activeArea == rightArrow) {
					frame++;
				}
				t.drawFrame(c, rightArrow.centerX(), rightArrow.centerY(), frame,
						3);
			}
		}
	}

	public void close(boolean immediately) {
		if (stacked || immediately) {
			hideImmediately();
		} else {
			hide();
		}
	}

	public void setItems(int[] all, boolean highlightTopItem) {
		setItemsWithLayout(all, highlightTopItem, false);
	}

	public void setItemsWithLayout(int[] all,
			boolean highlightTopItem, boolean tinyLayout) {
		stacked = tinyLayout;
		// n rows with gaps only between them, e.g. 3 rows of 40 with gap 10 give 140, so the list
		// top is bottomEdge minus 150.
		int h = theme.frameHeight * all.length + gap * (all.length - 1);
		listArea = RectUtil.fromSize(bounds.left + padding,
				bottomEdge - (gap + h), theme.frameWidth, h);
		items = all;
		// Clears all disabled items, so disableItem calls must come after each new item list.
		disabledMask = 0;
		selected = highlightTopItem ? 0 : -1;
		if (tinyLayout) {
			showImmediately();
		} else {
			show();
		}
	}

	public void replaceSelectedItem(int item) {
		items[selected] = item;
	}

	/**
	 * The argument is matched against item values in the list, not row positions.
	 */
	public void disableItem(int index) {
		disabledMask |= (1 << index);
	}

	public int getAlpha(int v) {
		return scaleByProgress(v);
	}

	public int getOverlayRight() {
		return overlayArea.right;
	}

	/**
	 * Steps by v from the current row to the nearest enabled item, leaving the selection unchanged
	 * if none is found in range; e.g. selected 1 and v 1, with row 2 disabled and row 3 enabled,
	 * gives 3. From -1 with v 1 the search starts at row 0.
	 */
	public void moveSelection(int v) {
		int i = selected + v;
		for (; i >= 0 && i < items.length; i += v) {
			boolean disabled = ((1 << items[i]) & disabledMask) != 0;
			if (!disabled) {
				selected = i;
				break;
			}
		}
	}

	public void reset() {
		leftIndex = -1;
		rightIndex = -1;
		dragging = false;
		activeArea = null;
		hideImmediately();
	}

	public boolean isInteracting() {
		return dragging || isShown();
	}

	/**
	 * Reports the highlighted item with the same code as a release; selected must be a valid row.
	 */
	public void confirmSelection() {
		int item = items[selected];
		listener.onSelect(2, item);
	}
}
