/*
 * An Android view that runs the game's frame loop on the main thread, turns touches, keys and
 * controller axes into calls to the abstract hooks, and holds the widgets and drawing routines the
 * subclass uses for each state. resumeGame posts the frame runnable and pauseGame removes it; each
 * frame ticks the hint timer, blink, controller polling and update, then invalidates. Nothing
 * updates or draws until onSizeChanged has made the splash. loadStage steps must run from 0 up,
 * since later steps build on the fonts and the view size.
 */
package com.ixlelor.mysterycastle;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixlelor.engine.AssetFile;
import com.ixlelor.engine.BaseWidget;
import com.ixlelor.engine.Fader;
import com.ixlelor.engine.Stopwatch;
import com.ixlelor.engine.TextStyle;
import com.ixlelor.graphics.BitmapFont;
import com.ixlelor.graphics.BlinkTimer;
import com.ixlelor.graphics.ChoicePanel;
import com.ixlelor.graphics.OptionPanel;
import com.ixlelor.graphics.PanelListener;
import com.ixlelor.graphics.ScrollableText;
import com.ixlelor.graphics.TextRow;
import com.ixlelor.graphics.TransitionEffect;
import com.ixlelor.input.Controller;
import com.ixlelor.mysterycastle.episode4.R;
import com.ixlelor.platform.GameListener;

import java.io.IOException;

/**
 * The view under CastleScreen: frame loop, touch and key input, the shared widgets and the
 * drawing of each state. Sizes are in pixels of an 800x480 design scaled to the view.
 */
public abstract class GameView extends View implements PanelListener, GameListener {
	/**
	 * Delay between frame posts; the real gap is measured each frame and passed on as diff.
	 */
	private static final int FRAME_MS = 16;
	/**
	 * Movement in design pixels beyond which a touch counts as a drag; onSizeChanged scales it by
	 * the height factor.
	 */
	private static final int TAP_SLOP = 20;
	/**
	 * Pairs of key code and button bit, searched two at a time by buttonOf; A and D-pad centre
	 * both give 1, Start and Menu both give 2, and the bits go into Controller's pressed mask.
	 */
	private static final int[] BUTTON_KEYS = {
		KeyEvent.KEYCODE_BUTTON_A, 1, KeyEvent.KEYCODE_DPAD_CENTER, 1, KeyEvent.KEYCODE_BUTTON_START, 2,
		KeyEvent.KEYCODE_MENU, 2, KeyEvent.KEYCODE_BUTTON_B, 4, KeyEvent.KEYCODE_DPAD_UP, 16,
		KeyEvent.KEYCODE_DPAD_DOWN, 32, KeyEvent.KEYCODE_DPAD_LEFT, 64, KeyEvent.KEYCODE_DPAD_RIGHT, 128,
		KeyEvent.KEYCODE_BUTTON_L1, 256, KeyEvent.KEYCODE_BUTTON_R1, 512,
	};

	protected final boolean controllerMode;
	protected final Controller controller;
	protected final Resources res;
	protected final AssetManager assets;
	protected ChoicePanel menu;
	protected OptionPanel dialog;
	protected ScrollableText pager;
	protected TransitionEffect splash;
	protected final Fader fader = new Fader();
	protected final BaseWidget spinner = new BaseWidget(300);
	protected final Stopwatch hintTimer = new Stopwatch();
	protected AssetFile soundArchive;
	protected boolean showingSplash = true, loadingMusic = true, iapEnabled;
	protected int introTime;
	/** The map's content and the screen's viewport, the tap threshold and the screen for zones. */
	protected Rect mapBounds, viewport, menuArea;
	protected int tapSlop;
	protected float scaleX, scaleY;
	protected final Paint eventPaint = new Paint();
	protected final int[] musicIds = {R.raw.music, R.raw.music, R.raw.music, R.raw.music};
	protected final int[] castleMusic = {R.raw.music, R.raw.music, R.raw.music, R.raw.music,
		R.raw.music, R.raw.music, R.raw.music, R.raw.music};
	/** Message ids of the failure texts, by GameConfig.endingIndex. */
	protected final int[] endingTexts = {22, 23, 24};
	/** Credit lines; -1 stands for the castle's own lines. */
	protected final int[] endingSequence = {0, 1, -1, 2};
	protected final int[] fullEndingSequence = {0, 1, -1, 2, 3};
	/**
	 * Filled in the constructor with {4, 5} for each of the 8 entries.
	 */
	protected final int[][] castleEndingSteps = new int[8][];

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BlinkTimer blink = new BlinkTimer(400, 400);
	private final Paint paint = new Paint();
	private BitmapFont titleFont, textFont;
	private TextStyle icons;
	private TextRow titleRow;
	private String[] messages, labels, names, credits;
	private Rect dialogBox;
	private CastleInfo castle;
	/**
	 * -1 until the first onStateChanged; padCode and the hint border in drawOverlay act only in
	 * state 0.
	 */
	private int screenState = -1;
	private boolean running, menuWasShown;
	private long lastFrame;
	/**
	 * down is where the current touch began; lastDrag is the point the castle scroll was last
	 * measured from.
	 */
	private Point down = new Point(), lastDrag = new Point();
	/**
	 * padCode's result for the current touch, 0 when it began off the pad.
	 */
	private int touchCode;
	private boolean moved;
	/**
	 * Empty until loadCastleData, so drawCastle and levelAt do nothing before then.
	 */
	private int[] levelX = new int[0], levelY = new int[0];
	/**
	 * castleScroll is the castle screen's vertical offset in pixels, castleHeight the lowest level
	 * button plus 80, and cursor the level chosen with the controller.
	 */
	private int castleScroll, castleHeight, cursor;
	private String speech, endText;
	/**
	 * speaker 0 picks one box colour and any other value the second; speechChars is how much of
	 * speech is shown so far.
	 */
	private int speaker, speechChars;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!running)
				return;
			long now = SystemClock.uptimeMillis();
			// Clamped at 100 ms so a stall does not jump timers and animations forward: a 450 ms
			// gap is passed on as 100.
			int diff = (int) Math.min(100, now - lastFrame);
			lastFrame = now;
			// splash is made in onSizeChanged, so nothing updates before the view has a size.
			if (splash != null) {
				hintTimer.update(diff);
				blink.tick(diff);
				pollController(diff);
				update(diff);
				// menuWasShown holds the menu's state from the previous frame, so checkTutorial
				// runs on the frame the menu closes while in state 0.
				if (menu != null && menuWasShown && !menu.isShown() && screenState == 0)
					checkTutorial();
				menuWasShown = menu != null && menu.isShown();
				invalidate();
			}
			// The runnable re-posts itself; the running check and pauseGame's removeCallbacks end
			// the chain.
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public GameView(Activity activity, boolean controllerMode) {
		super(activity);
		this.controllerMode = controllerMode;
		// Without controller mode there is no Controller, and the key and motion handlers fall
		// back to the default View handling.
		controller = controllerMode ? new Controller() : null;
		res = activity.getResources();
		assets = activity.getAssets();
		eventPaint.setStyle(Paint.Style.STROKE);
		eventPaint.setStrokeWidth(4);
		eventPaint.setColor(0xffffff00);
		for (int i = 0; i < castleEndingSteps.length; i++)
			castleEndingSteps[i] = new int[] {4, 5};
		// Lets the view take focus, which it needs to get key events.
		setFocusable(true);
	}

	public abstract void onCommand(int source, int id);

	public abstract void onPointer(int action, Point pos, Point origin, int pointer);

	public abstract void renderFrame(Canvas canvas);

	public abstract void update(int diff);

	public abstract void pollController(int diff);

	public abstract void onButtonPressed(int buttonId);

	public abstract void resumeAudio();

	public abstract void pause();

	public abstract void checkTutorial();

	public void pauseGame() {
		running = false;
		// Drops a frame already queued so none runs after the pause.
		handler.removeCallbacks(frame);
		pause();
	}

	public void resumeGame() {
		running = true;
		// Measures the first diff from the resume instead of from before the pause.
		lastFrame = SystemClock.uptimeMillis();
		// Removing first keeps a second resumeGame from starting two frame chains.
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, FRAME_MS);
		resumeAudio();
	}

	public void handleBack() {
		onCommand(1, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Factors from the 800x480 design; a 1600x960 view gives 2 for both.
		scaleX = w / 800f;
		scaleY = h / 480f;
		// The map is 1600x720 design pixels, twice the design width and one and a half times its
		// height.
		mapBounds = new Rect(0, 0, (int) (1600 * scaleX), (int) (720 * scaleY));
		viewport = new Rect(0, 0, w, h);
		menuArea = new Rect(0, 0, w, h);
		tapSlop = (int) (TAP_SLOP * scaleY);
		// Made only once; a later size change keeps the same splash.
		if (splash == null)
			splash = new TransitionEffect(new Rect(0, 0, w, h), BitmapFactory.decodeResource(res, R.drawable.logo), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (splash != null)
			renderFrame(canvas);
	}

	/** Loads the fonts, the buttons with the menu, the dialog and pages, the icons and texts. */
	public void loadStage(int step) throws IOException {
		// Steps 1 and 3 size their widgets from these, so the view must already be laid out.
		int w = getWidth(), h = getHeight();
		switch (step) {
		case 0:
			titleFont = new BitmapFont(res, R.raw.font_large, false);
			textFont = new BitmapFont(res, R.raw.font_small, false);
			break;
		case 1: {
			TextStyle buttons = new TextStyle(BitmapFactory.decodeResource(res, R.drawable.buttons), 128, 40);
			// The menu covers the whole view, with its button row 60 pixels above the bottom.
			menu = new ChoicePanel(this, 0x70000000, new Rect(0, 0, w, h), buttons, 10, 10, h - 60);
			dialog = new OptionPanel(this, titleFont, textFont, 480, 16, buttons);
			break;
		}
		case 2:
			pager = new ScrollableText(textFont, 16, 8, 10);
			break;
		case 3:
			icons = new TextStyle(BitmapFactory.decodeResource(res, R.drawable.icons), 48, 48);
			// A 56 pixel strip across the top of the view.
			titleRow = new TextRow(new Rect(0, 0, w, 56), 4, titleFont, icons, new String[0], 0xa0000000);
			break;
		case 4:
			messages = res.getStringArray(R.array.messages);
			labels = res.getStringArray(R.array.labels);
			names = res.getStringArray(R.array.castle_names);
			credits = res.getStringArray(R.array.credits);
			break;
		}
	}

	/** The menu's two bottom buttons for each state; the in-game right button follows update. */
	public void onStateChanged(int state, CastleInfo castle) {
		this.castle = castle;
		screenState = state;
		menu.reset();
		int left = -1, right = -1;
		// Arrow values by state: 70 gives 4 and 0; 10, 20 and 80 give 2 on the left; 0 gives 1 on
		// the left; anything else keeps -1. Only in state 20, and only while the castle is not
		// unlocked, does the right one get 16.
		if (state == 70) {
			left = 4;
			right = 0;
		} else if (state == 10 || state == 20 || state == 80) {
			left = 2;
			if (state == 20 && !isUnlocked(castle.id))
				right = 16;
		} else if (state == 0)
			left = 1;
		menu.setArrowValue(1, left);
		menu.setArrowValue(0, right);
		if (state == 0)
			checkTutorial();
	}

	/** Per-state timers: the intro's run time and the speech line appearing. */
	public void updateState(int state, int diff) {
		// resetIntro starts introTime at -1500, so drawIntro's prompt appears once 1.5 s of intro
		// have passed.
		if (state == 60)
			introTime += diff;
		else if (state == 1 && speech != null)
			speechChars = Math.min(speech.length(), speechChars + diff / 20 + 1);
	}

	public void resetIntro() {
		introTime = -1500;
	}

	@Override
	public void onSelect(int panel, int id) {
		onCommand(panel, id);
	}

	@Override
	public void onDraw(Canvas canvas, int item, int x, int y) {
		textFont.setColor(0xffffffff);
		textFont.drawTextAligned(canvas, labels[item], x, y, 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Built before ACTION_DOWN moves down, so they only carry meaning for move, up and cancel:
		// pos is the touch's starting point and origin this event's offset from it.
		Point pos = new Point(down);
		Point origin = new Point((int) e.getX() - down.x, (int) e.getY() - down.y);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down.set((int) e.getX(), (int) e.getY());
			lastDrag.set(down.x, down.y);
			moved = false;
			// Decided once per touch from where it began, and read again at release.
			touchCode = padCode(down.x, down.y);
			// On a press the action is the pad code, 10 to 13, or 0 off the pad, with a zero
			// offset.
			onPointer(touchCode, new Point(down), new Point(), 0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Sticky for the whole touch: with tapSlop 20, one move of 21 pixels in either axis
			// makes the release a non-tap even if the finger comes back.
			moved |= Math.abs(origin.x) > tapSlop || Math.abs(origin.y) > tapSlop;
			onPointer(0, pos, origin, 0);
			break;
		case MotionEvent.ACTION_UP:
			// A press on the pad is not a tap on the level.
			onPointer(moved || touchCode != 0 ? 1 : 2, pos, origin, 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			onPointer(1, pos, origin, 0);
			break;
		}
		return true;
	}

	/** 10 to 13 for the level pad's up, down, right and left, else 0. */
	private int padCode(int x, int y) {
		// The pad exists only in state 0, without a controller and with the menu closed.
		if (screenState != 0 || controllerMode || (menu != null && menu.isShown()))
			return 0;
		int cy = getHeight() / 2;
		// Pad key centres in raw view pixels: up and down 48 above and below the middle at x 60,
		// right at x 108, left at x 12; each key is a 48x48 square, the same spots drawLevel puts
		// its icons.
		int[][] keys = {{60, cy - 48}, {60, cy + 48}, {108, cy}, {12, cy}};
		for (int i = 0; i < 4; i++)
			if (Math.abs(x - keys[i][0]) < 24 && Math.abs(y - keys[i][1]) < 24)
				return 10 + i;
		return 0;
	}

	private int buttonOf(int keyCode) {
		// Steps by two over code and bit pairs; a key not in the table gives 0.
		for (int i = 0; i < BUTTON_KEYS.length; i += 2)
			if (BUTTON_KEYS[i] == keyCode)
				return BUTTON_KEYS[i + 1];
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int button = buttonOf(keyCode);
		// Unmapped keys, and all keys without a controller, go to the default handling, which
		// keeps the back key working.
		if (controller == null || button == 0)
			return super.onKeyDown(keyCode, event);
		controller.setPressed(button, true);
		// Only a key press reaches onButtonPressed; releasing just clears the bit.
		onButtonPressed(button);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int button = buttonOf(keyCode);
		if (controller == null || button == 0)
			return super.onKeyUp(keyCode, event);
		controller.setPressed(button, false);
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		if (controller == null)
			return super.onGenericMotionEvent(e);
		// Controller axis 0 takes X, 1 takes Y, 2 takes Z and 3 takes RZ.
		int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ};
		for (int i = 0; i < axes.length; i++)
			controller.setAxis(i, e.getAxisValue(axes[i]));
		return true;
	}

	public void vibrate(int ms) {
		Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// getSystemService can give null, and then nothing vibrates.
		if (vibrator != null)
			vibrator.vibrate(ms);
	}

	/** Texts by message id, with args formatted in. */
	public void showMessage(int titleId, int textId, int[] options, int[] args) {
		// Boxes the ints so String.format can fill the message's placeholders in order.
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i];
		// The returned box is kept for drawMessage's background; the dialog is centred on the
		// view.
		dialogBox = dialog.layoutTextWithOptions(messages[titleId], String.format(messages[textId], values),
				options, getWidth() / 2, getHeight() / 2);
	}

	public void preparePromo() {
		// Title message 27 and text 28, with options 13 and 14 and nothing to format in.
		showMessage(27, 28, new int[] {13, 14}, new int[0]);
	}

	public void showInfo(int id) {
		String[] pages = res.getStringArray(R.array.info);
		// Pages are laid out with 40 pixel side margins and 70 at top and bottom.
		pager.setText(0, pages[id], new Rect(40, 70, getWidth() - 40, getHeight() - 70));
	}

	/** The castle screen's level buttons, in design pixels. */
	public void loadCastleData(AssetFile data, CastleInfo castle, boolean repeat) throws IOException {
		// Data is a short count, then that many pairs of short x and y.
		int count = data.readShort();
		levelX = new int[count];
		levelY = new int[count];
		castleHeight = 0;
		for (int i = 0; i < count; i++) {
			levelX[i] = data.readShort();
			levelY[i] = data.readShort();
			// Buttons at y 100 and 700 give a castleHeight of 780.
			castleHeight = Math.max(castleHeight, levelY[i] + 80);
		}
		// The controller cursor starts at the first level of each castle.
		cursor = 0;
	}

	/** Scrolls the castle screen so that the level shows. */
	public void setPage(int page) {
		cursor = page;
		// Puts the level mid-screen, clamped to [0, castleHeight - height]: with height 480,
		// levelY 700 and castleHeight 780, 460 is clamped to 300. A castle shorter than the view
		// gives 0.
		castleScroll = Math.max(0, Math.min(levelY[page] - getHeight() / 2, castleHeight - getHeight()));
	}

	private int levelAt(Point pos) {
		for (int i = 0; i < levelX.length; i++)
			if (Math.abs(pos.x - levelX[i]) < 30 && Math.abs(pos.y + castleScroll - levelY[i]) < 30)
				return i;
		return -1;
	}

	public void tapCastle(Point pos, CastleInfo castle) {
		int level = levelAt(pos);
		if (level >= 0)
			enterLevel(level, false);
	}

	public void dragCastle(Point pos, CastleInfo castle) {
		// Scrolls by how far y moved since lastDrag, so dragging up scrolls down, with the same
		// clamp as setPage; ACTION_DOWN sets lastDrag to the touch's start.
		castleScroll = Math.max(0, Math.min(castleScroll + lastDrag.y - pos.y, castleHeight - getHeight()));
		lastDrag.set(pos.x, pos.y);
	}

	public void moveCursor(CastleInfo castle, int dx, int dy) {
		// Both axes step through the levels in list order; a step past either end is ignored.
		int next = cursor + dx + dy;
		if (next >= 0 && next < levelX.length)
			setPage(next);
	}

	public void selectLevel(CastleInfo castle) {
		enterLevel(cursor, false);
	}

	/** A new line of speech; -1 starts a script by showing its first line. */
	public void showSpeech(int index, int turn) {
		// -1 clears the line and goes straight to the next step.
		if (index < 0) {
			speech = null;
			advanceStep();
			return;
		}
		speech = castle.lines[index];
		speaker = turn;
		// Starts the line empty so updateState types it in.
		speechChars = 0;
		GameConfig.setVoice(index);
	}

	public void showCredit(int kind, int id) {
		speech = credits[id];
		speaker = -1;
		// Credit lines show whole at once and have no speaker.
		speechChars = speech.length();
	}

	/** A tap shows the rest of a line still appearing, else the next one. */
	public void advanceDialogue() {
		if (speech != null && speechChars < speech.length())
			speechChars = speech.length();
		else
			advanceStep();
	}

	public void setEnd(CastleInfo castle) {
		// Message 29 with the castle's name formatted in.
		endText = String.format(messages[29], castle.name());
	}

	public void prepareEvents(TileGrid grid) {
		grid.restart();
	}

	public void runEvent(byte type, byte id, TileGrid grid) {
		grid.runEvent(type, id);
	}

	// Map callbacks of MapScroller.

	public void scrollCanvas(Canvas canvas, int x, int y) {
		canvas.drawColor(0xff1d3b1d);
		paint.setColor(0xff3f6b35);
		canvas.drawRect(x, y, x + mapBounds.width(), y + mapBounds.height(), paint);
	}

	public void drawBase(Canvas canvas, int x, int y, int index) {
		int frame = 13;
		// Castle 4 always uses frame 16; the rest use 11 when unlocked, 12 when available but
		// locked, and 13 when not available.
		if (index == 4)
			frame = 16;
		else if (isCastleAvailable(index))
			frame = isUnlocked(index) ? 11 : 12;
		icons.drawFrame(canvas, x, y, frame, 3);
	}

	public void drawFront(Canvas canvas, int x, int y, int index) {
		// The started marker sits 16 pixels right of and above the castle's centre.
		if (index != 4 && isCastleStarted(index))
			icons.drawFrame(canvas, x + 16, y - 16, 14, 3);
	}

	/** y is the bottom of the castle's tap circle; the name sits just under the castle. */
	public void drawLabel(Canvas canvas, int x, int y, int index, int alpha) {
		// The 0 to 255 alpha goes in the top byte over white: 128 gives 0x80ffffff.
		textFont.setColor((alpha << 24) | 0xffffff);
		textFont.drawTextAligned(canvas, names[index], x, y - 120, 2);
	}

	public void drawSelection(Canvas canvas, int x, int y) {
		icons.drawFrame(canvas, x, y, 15, 3);
	}

	/** Castle 4 leads back, as the back key does on the map. */
	public void navigateBack() {
		onCommand(1, 0);
	}

	// Drawing of each state.

	private void drawText(Canvas canvas, BitmapFont font, String text, int y) {
		font.setColor(0xffffffff);
		font.drawTextAligned(canvas, text, getWidth() / 2, y, 3);
	}

	public void drawBackground(Canvas canvas) {
		canvas.drawColor(0xff101018);
	}

	public void drawLoading(Canvas canvas) {
		drawBackground(canvas);
		if (textFont != null)
			drawText(canvas, textFont, res.getString(R.string.loading), getHeight() / 2);
	}

	public void drawTitle(Canvas canvas) {
		canvas.drawColor(0xff3a1f5c);
		drawText(canvas, titleFont, res.getString(R.string.app_name), getHeight() / 3);
	}

	public void drawIntro(Canvas canvas) {
		drawBackground(canvas);
		// Wraps to the view width less 120 and draws from y 100.
		int[] lines = textFont.wrapLines(res.getString(R.string.intro), getWidth() - 120);
		textFont.setColor(0xffffffff);
		textFont.drawTextBlock(canvas, res.getString(R.string.intro), lines, getWidth() / 2, 100, 2);
		// The prompt waits until introTime turns positive.
		if (introTime > 0)
			drawText(canvas, textFont, messages[32], getHeight() - 60);
	}

	public void drawCastle(Canvas canvas, CastleInfo castle, CastleProgress progress) {
		canvas.drawColor(castle.color);
		for (int i = 0; i < levelX.length; i++) {
			int x = levelX[i], y = levelY[i] - castleScroll;
			// Frame 0 for a completed level, 3 for an available one, 2 otherwise; a used hint adds
			// frame 1 up and to the right, and the level number sits on top.
			int frame = progress.isCompleted(i) ? 0 : (isLevelAvailable(castle, i) ? 3 : 2);
			icons.drawFrame(canvas, x, y, frame, 3);
			if (progress.isHintUsed(i))
				icons.drawFrame(canvas, x + 20, y - 20, 1, 3);
			textFont.setColor(0xffffffff);
			textFont.drawNumber(canvas, i + 1, x, y, 3);
			if (controllerMode && i == cursor)
				icons.drawFrame(canvas, x, y, 15, 3);
		}
		titleRow.drawLabel(canvas, castle.name(), true);
	}

	public void drawCastleLoading(Canvas canvas) {
		drawLoading(canvas);
	}

	public void drawLevel(Canvas canvas, TileGrid grid, int levelIndex) {
		canvas.drawColor(0xff000000);
		grid.draw(canvas, getWidth(), getHeight());
		// The pad icons sit on the same spots padCode tests, and only when there is no controller.
		if (levelIndex >= 0 && !controllerMode) {
			int cy = getHeight() / 2;
			icons.drawFrame(canvas, 60, cy - 48, 7, 3);
			icons.drawFrame(canvas, 60, cy + 48, 8, 3);
			icons.drawFrame(canvas, 108, cy, 9, 3);
			icons.drawFrame(canvas, 12, cy, 10, 3);
		}
	}

	public void drawLevelTitle(Canvas canvas, int levelIndex, int alpha, int x) {
		titleFont.setColor((alpha << 24) | 0xffffff);
		// Centred between x and the right edge: with width 800 and x 200 the centre is 500, so the
		// title follows x as it slides.
		titleFont.drawTextAligned(canvas, String.format(messages[31], levelIndex + 1), x + (getWidth() - x) / 2, 30, 2);
	}

	/** Speech in a box at the bottom; in the credits, the credit line in the middle. */
	public void drawStory(Canvas canvas, CastleInfo castle, boolean credits) {
		if (speech == null)
			return;
		if (credits) {
			// Dims what is under the credit line.
			canvas.drawColor(0xc0000000);
			drawText(canvas, titleFont, speech, getHeight() / 2);
			return;
		}
		// Speaker 0 gets the blue box, any other speaker the red one.
		paint.setColor(speaker == 0 ? 0xe0203050 : 0xe0502040);
		canvas.drawRect(20, getHeight() - 150, getWidth() - 20, getHeight() - 20, paint);
		// The box shows empty until the first character appears.
		if (speechChars == 0)
			return;
		// Wrapping is redone each frame on the visible part, so lines grow as characters appear.
		String shown = speech.substring(0, speechChars);
		int[] lines = textFont.wrapLines(shown, getWidth() - 80);
		textFont.setColor(0xffffffff);
		textFont.drawTextBlock(canvas, shown, lines, 40, getHeight() - 130, 4);
	}

	/** The castle's own credit lines carry its name above them. */
	public void drawCredits(Canvas canvas) {
		drawText(canvas, textFont, castle.name(), getHeight() / 2 - 60);
	}

	public void drawEnding(Canvas canvas) {
		canvas.drawColor(0xa0000000);
		drawText(canvas, titleFont, endText, getHeight() / 2);
		drawText(canvas, textFont, messages[32], getHeight() - 60);
	}

	public void drawEvent(Canvas canvas) {
		drawText(canvas, textFont, messages[30], 30);
	}

	public void drawMessage(Canvas canvas) {
		canvas.drawColor(0x80000000);
		paint.setColor(0xf0283040);
		canvas.drawRect(dialogBox, paint);
		titleFont.setColor(0xffffffff);
		textFont.setColor(0xffffffff);
		dialog.draw(canvas, 0);
	}

	public void drawPromo(Canvas canvas) {
		canvas.drawColor(0xff5c3a1f);
	}

	public void drawPages(Canvas canvas) {
		paint.setColor(0xf0202028);
		canvas.drawRect(30, 60, getWidth() - 30, getHeight() - 60, paint);
		paint.setColor(0xffc0c0c0);
		// The pages clip with REPLACE, so the clip is undone afterwards.
		canvas.save();
		pager.draw(canvas, paint);
		canvas.restore();
	}

	public void drawFade(Canvas canvas) {
		int alpha = fader.getAlpha();
		// Black with the fader's alpha, skipped when fully clear.
		if (alpha > 0)
			canvas.drawColor(alpha << 24);
	}

	public void drawControls(Canvas canvas, boolean dimmed) {
		if (menu != null)
			menu.draw(canvas, dimmed);
	}

	/** The spinner, and the menu button blinking once a level has taken a while. */
	public void drawOverlay(Canvas canvas, boolean withHint) {
		if (spinner.isShown()) {
			// The spinner's alpha follows its show progress, 0 to 255.
			paint.setColor((spinner.alpha(255) << 24) | 0xffffff);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, 20, paint);
		}
		// After 30 s in state 0 with the menu closed, a blinking border marks a 128x40 box at x
		// 10, the size of one button frame, on the menu's button row.
		if (withHint && screenState == 0 && hintTimer.elapsed() > 30000 && blink.isOn() && menu != null && !menu.isShown())
			canvas.drawRect(10, menu.arrowTop, 138, menu.arrowTop + 40, eventPaint);
	}

	public void drawCheatInfo(Canvas canvas) {
		textFont.setColor(0xffffff00);
		// Shows the state and the hint timer in whole seconds.
		textFont.drawText(canvas, "state " + screenState + " hint " + hintTimer.elapsed() / 1000, 8, 8);
	}

	public void drawDebugInfo(Canvas canvas) {
		textFont.setColor(0xff00ffff);
		// Shows the fade alpha and the castle scroll, below the cheat line.
		textFont.drawText(canvas, "fade " + fader.getAlpha() + " scroll " + castleScroll, 8, 32);
	}
}
