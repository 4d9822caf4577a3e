/*
 * Runs one game screen as a state machine held in `state`: `update` is called with a time step,
 * first plays the splash, then loads assets one step per frame until `gameReady`, and only then
 * ticks the menu, fader and the logic of the current state. Touch (`onPointer`), controller
 * buttons (`onButtonPressed`, `pollController`) and menu or dialog commands (`onCommand`) move
 * between states, and every change goes through `setState` so `onStateChanged` sees it.
 * `renderFrame` draws whatever the current state shows. `currentCastle`, `progress`, `grid` and
 * `prefBytes` are shared by all these paths, and `loadWorldMap` must run before
 * `isCastleAvailable` or `getRequiredAdvert`, which read the `castleAvailable` array it builds.
 */
package com.ixlelor.mysterycastle;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ixlelor.engine.AssetFile;
import com.ixlelor.engine.MusicPlayer;
import com.ixlelor.engine.Prefs;
import com.ixlelor.engine.SoundPlayer;
import com.ixlelor.graphics.GridMatcher;
import com.ixlelor.input.KeyMapper;
import com.ixlelor.platform.Analytics;
import com.ixlelor.platform.GameListener;
import com.ixlelor.platform.Navigator;
import com.ixlelor.platform.ProgressStore;
import com.ixlelor.platform.PurchaseManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CastleScreen extends GameView implements GameListener {
	/**
	 * Touch-mode sequences handed to `GridMatcher`; on the title screen `touchZones.advance`
	 * returns a choice that goes to `onMenuChoice`.
	 */
	public static final int[][] zoneLayouts = {
		{1, 9, 7, 5},
		{1, 9, 7, 9},
		{2, 8, 2, 8},
		{4, 6, 4, 6},
		{1, 3, 7, 9},
		{5, 8, 1, 4, 5, 9, 6},
	};
	/**
	 * Controller-mode counterpart of `zoneLayouts`, built from the same button ids that
	 * `onButtonPressed` tests (16, 32, 64, 128, 256, 512).
	 */
	public static final int[][] keyLayouts = {
		{16, 32, 32, 16, 256},
		{64, 128, 128, 64, 256},
		{32, 16, 16, 32, 512},
		{128, 64, 64, 128, 512},
		{16, 128, 32, 64, 256, 512},
		{32, 128, 16, 64, 512, 256},
	};
	
	/**
	 * Indexed by castle id in `logCastleEvent` to choose the id passed to `logEvent`; castle 4
	 * maps to -1.
	 */
	private static final int[] castleEventIds = new int[] {0, 1, 2, 3, -1, 4};
	
	private Activity activity;
	private Navigator navigator;
	private ProgressStore progressStore;
	private Analytics analytics;
	private PurchaseManager purchaseManager;
	
	private GridMatcher touchZones;
	private KeyMapper keyMapper;

	/**
	 * Indexed by castle id; each row lists level ids that can be played without unlocking that
	 * castle.
	 */
	private int[][] freeLevels;
	/**
	 * Built lazily by `loadWorldMap` and set back to null by the progress reset in `onMenuChoice`,
	 * so the asset list is scanned again on the next map load.
	 */
	private boolean[] castleAvailable;
	/**
	 * Its first entry is the start castle when no last castle is stored, and it is passed to
	 * `progress.reset`.
	 */
	private int[] castleOrder;
	
	/**
	 * Stays -1 until the first `setState`; an unlisted state only draws the background.
	 */
	private int state = -1;
	
	/**
	 * While above zero, each `update` call spends one frame here and skips the fader and the state
	 * logic; `selectCastle` adds one when it enters state 21.
	 */
	private int pauseFrames;
	
	private SoundPlayer sound;
	private MusicPlayer music;
	/**
	 * Saved by `showInfo` before the pages open in state 80; it is restored on leaving them and
	 * drawn underneath them.
	 */
	private int previousState;
	/**
	 * Remembers the last requested track, or -1 after a fade-out, so turning sound back on can
	 * restart the right track.
	 */
	private int bgmId = -1;
	
	/**
	 * Set by `pause` during play; the next `update` in state 0 opens the in-game menu, or the flag
	 * is cleared while the menu is being used.
	 */
	private boolean pendingMenu;
	/**
	 * Held only in memory, so the tutorial prompt in `checkTutorial` appears at most once per
	 * instance of this screen.
	 */
	private boolean tutorialPending = true;
	private MapScroller mapScroller;

	private CastleInfo currentCastle;
	private int selectedCastle;
	private TileGrid grid;

	private CastleProgress progress;
	private int levelIndex;
	/**
	 * 0 after a fresh `enterLevel`, and raised by one for each repeat of the same entry path.
	 */
	private int repeatCount;
	/**
	 * Set to 600 in `enterLevel` and reduced by the frame step once the level is complete or
	 * failed; the result appears when it reaches 0.
	 */
	private int timeLeft;
	private int gemCount, starCount, bonusCount;
	
	/**
	 * Byte tables read from the castle data file in 4-byte records whose first byte is the owning
	 * level id or script id.
	 */
	private byte[] stepScript, levelScript;
	/**
	 * `stepPos` and `eventPos` are byte offsets into `stepScript` and `levelScript`, always moved
	 * in steps of 4.
	 */
	private int scriptId, stepPos, eventPos;
	private boolean scriptDone, showingCredits;
	private boolean hasMoreSteps;
	/**
	 * Chosen before a forward fade starts; `update` acts on it when the fade is done, and only
	 * value 0 (restart the level) is handled.
	 */
	private int fadeAction;
	/**
	 * Both start at -1 when the ending credits begin, so the first `advanceStep` moves them to
	 * index 0.
	 */
	private int creditIndex, castleCreditIndex;

	/**
	 * Toggled by `onMenuChoice` and `setCheatCodes`; flag 0 draws cheat info, 1 debug info, 2
	 * gives free hints and 3 opens every level.
	 */
	private boolean[] cheatFlags = new boolean[5];
	/**
	 * Index 0 is the sound option read by isOptionOn(0), index 1 the promo countdown used in
	 * returnToCastle, index 2 the last castle id, with -1 meaning none yet.
	 */
	private byte[] prefBytes = new byte[] {1, 8, -1};
	/**
	 * Which asset step `loadNextAsset` runs next, from 0 to 10.
	 */
	private int loadStep;
	private boolean gameReady;

	/**
	 * Controller mode gets keyMapper and touch mode touchZones, so only one of them
	 * is non-null.
	 * freeLevels stays null with this constructor, so isLevelAvailable must not be asked
	 * about a locked castle.
	 */
	public CastleScreen(Activity activity,Navigator navigator,ProgressStore store,Analytics analytics,int[] castleOrder,boolean controllerMode) {
		super(activity,controllerMode);
		this.activity = activity;
		this.navigator = navigator;
		progressStore = store;
		this.analytics = analytics;
		this.castleOrder = castleOrder;
		progress = new CastleProgress(store);
		GameConfig.init();
		if (controllerMode) {
			keyMapper = new KeyMapper(keyLayouts);
		} else
			touchZones = new GridMatcher(zoneLayouts);
	}
	
	/**
	 * The only constructor that sets freeLevels, which lists the levels playable in a
	 * castle that is not unlocked.
	 */
	public CastleScreen(Activity activity,Navigator navigator,ProgressStore store,Analytics analytics,int[] castleOrder,int[][] freeLevels,boolean hasSamsungSupport) {
		this(activity,navigator,store,analytics,castleOrder,hasSamsungSupport);
		this.freeLevels = freeLevels;

	}
	/**
	 * The first item toggles sound: 5 (turn off) while sound is on and 6 (turn on) while off. Item
	 * 12 appears only with analytics and is disabled while not signed in. The last item is 14 with
	 * a controller and 4 for touch.
	 */
	private void showMenu() {
		int soundItem = isOptionOn(0) ? 5 : 6;
		int[] options = (analytics==null)
			? (controllerMode ? new int[] {soundItem, 8, 15, 14} : new int[] {soundItem, 8, 15, 4})
			: (controllerMode ? new int[] {soundItem, 8, 12, 15, 14} : new int[] {soundItem, 8, 12, 15, 4});
		menu.setItems(options, controllerMode);
		if ((analytics != null) && (!analytics.isSignedIn()))
			menu.disableItem(12);
	}
	
	/**
	 * Failure path: the ending text chosen by `GameConfig.endingIndex` is shown with button 3
	 * (retry), music fades out and state 91 takes over.
	 */
	private void showResultScreen() {
		showMessage(6, endingTexts[GameConfig.endingIndex], new int[] {3}, new int[0]);
		setState(91);
		setBGM(-1);
		playSound(1);
	}
	
	/**
	 * Starts the intro in state 60 with track 2, after syncing analytics if present.
	 */
	private void beginGame() {
		if (analytics != null)
			analytics.sync();
		setBGM(2);
		resetIntro();
		setState(60);
	}
	
	/**
	 * The achievement increments use this level's bonus, gem and star counts, and happen only the
	 * first time the level is completed. `showResult` is false on the skip-to-end path, which goes
	 * straight into script 50 instead of the result dialog.
	 */
	private void finishLevel(boolean showResult) {
		if (!progress.isCompleted(levelIndex)) {
			progress.refreshCompleted(levelIndex);
			if (analytics != null) {
				analytics.incrementAchievement(15, bonusCount, 200);
				analytics.incrementAchievement(16, gemCount, 100);
				analytics.incrementAchievement(18, starCount, 500);
				analytics.incrementAchievement(19, 1, 150);
			}
		}
		if (showResult) {
			showMessage(4, 5, new int[] {9}, new int[0]);
			setState(90);
		}
	}

	/**
	 * Worked example from the default of 8: each return from results on an owned castle in touch
	 * mode lowers the counter, 7, 6, … 0. On the eighth return it reaches 0, the promo shows and
	 * the counter is set to 8 again. A stored value of 0 or less shows the promo on the very next
	 * return.
	 */
	private void returnToCastle(boolean onResults) {
		setBGM(-1);
		if (analytics != null)
			analytics.sync();
		boolean owned = isUnlocked(currentCastle.id);
		if (owned && onResults && !controllerMode) {
			// the counter restarts at 8; each time it runs out the promo is shown
			byte countdown = (byte) (prefBytes[1] - 1);
			boolean showPromo = (countdown <= 0);
			if (showPromo)
				countdown = 8;
			prefBytes[1] = countdown;
			savePreferences();
			if (showPromo) {
				preparePromo();
				setState(92);
				return;
			}
		}
		// Fades back and returns to the castle screen in state 20.
		fader.start(-1, 102, 255);
		setState(20);
	}
	
	/**
	 * Runs one step per `update` call until step 10 sets `gameReady`. Steps 0 to 4 fall through to
	 * `loadStage(loadStep)`, and step 0 also reads preferences and creates the music player first.
	 * `setBGM` returns early until that player exists.
	 */
	private void loadNextAsset() {
		if (loadingMusic)
			setBGM(0);
		try {
			switch (loadStep) {
			case 0: {
				loadPreferences();
				music = new MusicPlayer(activity, musicIds);
			}
				// fall through
			case 1: {
				// fall through
			}
			case 2: {
				// fall through
			}
			case 3: {
				// fall through
			}
			case 4:
				loadStage(loadStep);
				break;
			case 5:
				currentCastle = new CastleInfo();
				currentCastle.init(res);
				break;
			case 6:
				grid = new TileGrid(this, controllerMode);
				GameConfig.attach(this, grid);
				break;
			case 7: {
				// fall through
			}
			case 8:
				GameConfig.loadStage(res, loadStep);
				break;
			case 9: {
				soundArchive = AssetFile.openResource(res, RawRes.sound);
				soundArchive.extractAll(activity, 20,false);
				soundArchive.close();
				sound = new SoundPlayer(activity, res, RawRes.sound,20);
				break;
			}
			case 10:{
				mapScroller = new MapScroller(this, scaleX, scaleY);
				gameReady = true;
				setState(70);
				break;
			}
			}
			// Skipped when a step throws, so the same step is tried again on the next frame.
			loadStep++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Item 7 (hint) stays enabled with cheat 2, when this level's hint was already used, or when
	 * `GameConfig.hintsLimited` is set and fewer than five hints are counted over the castle's
	 * stages.
	 */
	private void showInGameMenu() {
		hintTimer.pause();
		int soundItem = isOptionOn(0) ? 5 : 6;
		int[] options = controllerMode ? new int[] {3, 9, soundItem, 7} : new int[] {9, soundItem, 7, 3, 0};
		menu.setItems(options, controllerMode);
		
		int stageCount = currentCastle.stageCount(0);
		boolean hintUsed = progress.isHintUsed(levelIndex);
		boolean hintsLeft = GameConfig.hintsLimited && progress.countHintsUsed(stageCount) < 5;
		if (!isCheatActive(2) && !hintsLeft && !hintUsed)
			menu.disableItem(7);
	}

	/**
	 * Source 1 is the back button, source 2 a main button or menu item id, and source 3 a dialog
	 * button from `showMessage`, where 13 and 14 act according to which dialog state is shown.
	 * Back first closes an open menu, and only once it is fully shown.
	 */
	@Override
	public void onCommand(int source, int id) {
		if (source == 1) {  // back button
			if (menu != null && menu.isShown()) {
				if (menu.isFullyShown())
					menu.close(false);
				return;
			}
			switch (state) {
			case 10:
				showWorldMap();
				break;
			case 20:
				loadWorldMap();
				break;
			case 1:
				stopSounds();
				break;
			case 0:
				showInGameMenu();
				break;
			case 2:
				setState(0);
				break;
			case 80:
				setState(previousState);
				break;
			case 60:
				loadWorldMap();
				break;
			case 70:
				// In touch mode, back on the title asks for exit confirmation in state 95, where
				// button 13 finishes the activity.
				if (!controllerMode) {
					showMessage(20, 21, new int[] {13, 14}, new int[0]);
					setState(95);
				}
				break;
				}
		} else if (source == 2) {  // main button
			// Main-button commands are dropped while a fade runs, so a command cannot start a
			// second transition during the first.
			if (fader.isActive())
				return;
			switch (id) {
			case 0:
				if (state == 70)
					loadWorldMap();
				else
					menu.close(false);
				break;
			case 1:
				showInGameMenu();
				break;
			case 2:
				if (state == 10)
					showWorldMap();
				else if (state == 20)
					loadWorldMap();
				else if (state == 80) {
					fader.start(-1, !controllerMode ? 136 : 102, 255);
					setState(previousState);
				}
				break;
			case 3:
				menu.close(true);
				fadeAction = 0;
				// fadeAction 0 makes the finished forward fade restart the current level in update.
				fader.start(1, !controllerMode ? 136 : 102, 255);
				break;
			case 4:
				if (menu.isShown())
					menu.close(false);
				else
					showMenu();
				break;
			case 5:
				// Switches sound off: music pauses, playing sounds stop and the menu item becomes
				// 6 so it can switch sound back on.
				setOption(0, false);
				music.pause();
				sound.stopAll();
				menu.replaceSelectedItem(6);
				break;
			case 6:
				setOption(0, true);
				// `setBGM` records the track even while sound is off, so this restarts whatever
				// track was last requested.
				if (bgmId >= 0)
					setBGM(bgmId);
				menu.replaceSelectedItem(5);
				break;
			case 7:
				playHint(true);
				break;
			case 8:
				menu.close(true);
				showInfo(iapEnabled ? 1 : 0);
				break;
			case 9:
				returnToCastle(false);
				break;
			case 10:
				grid.activatePrimary();
				break;
			case 11:
				grid.activateSecondary();
				break;
			case 12:
				menu.close(true);
				analytics.showAchievements();
				break;
			case 14:
				activity.finish();
				break;
			case 15:
				menu.close(true);
				navigator.openLink("http://www.facebook.com/ExampleStudio");
				break;
			case 16:
				openEpisode(currentCastle);
				break;
			}
		} else if (source == 3) {
			switch (id) {
			case 3:
				fadeAction = 0;
				fader.start(1, 102, 255);
				break;
			case 9:
				returnToCastle(true);
				break;
			// Button 13: in 92 it opens the castle's episode page, in 93 it spends the hint, in 94
			// it resumes play, in 95 it exits and in 96 it goes to the map.
			case 13:
				if (state == 92) {
					openEpisode(currentCastle);
					fader.start(-1, 102, 255);
					setState(20);
				} else if (state == 93)
					playHint(false);
				else if (state == 94) {
					fader.start(-1, 102, 255);
					setState(0);
				} else if (state == 95)
					activity.finish();
				else if (state == 96)
					setState(10);
				break;
			case 14:
				fader.start(-1, 102, 255);
				if (state == 92)
					setState(20);
				else if (state == 93)
					setState(0);
				else if (state == 95)
					setState(70);
				break;
			}
		}
	}
	
	/**
	 * Only pointer 0 is handled. The menu sees each touch first and consumes it if it was
	 * interacting before or is interacting after. Action 0 carries a drag with `origin`, actions 1
	 * and 2 end a touch, and in play 10 to 13 set directions 0, 2, 1 and 3.
	 */
	@Override
	public void onPointer(int action, Point pos, Point origin, int pointer) {
		if (pointer != 0) return;  // only the first finger
		if (menu != null) {
			boolean active = menu.isInteracting();   // only handle if has focus
			menu.onTouch(action, pos, origin);
			if (active || menu.isInteracting()) return;
		}
		switch (state) {
		case 80:
			if (action == 0)
				pager.onDrag(origin);
			else if ((action == 1) || (action == 2))
				pager.resetTouch();
			break;
		case 70:
			if ((action == 1) || (action == 2)) {
				int id = touchZones.advance(menuArea, pos);
				onMenuChoice(id);
			}		
			break;
		case 20:
			switch (action) {
			case 0:
				// Changes `pos` in place, so the castle drag gets the position shifted by
				// `origin`.
				pos.offset(origin.x, origin.y);
				dragCastle(pos, currentCastle);
				break;
			case 1:
				// fall through
			case 2:
				tapCastle(pos, currentCastle);
				break;
			}
			break;
		case 3:
			if ((action == 1) || (action == 2)) {
				// Starts the ending credits as a script with id -1, just like button 1 does in
				// `onButtonPressed`.
				showingCredits = true;
				creditIndex = -1;
				castleCreditIndex = -1;
				beginScript(-1);
			}
			break;
		case 60:
			if ((action == 1) || (action == 2))
				if (introTime > 0)
					loadWorldMap();
			break;
		case 1:
			if ((action == 1) || (action == 2))
				advanceDialogue();
			break;
		case 2:
			if ((action == 1) || (action == 2))
				advanceEvent();
			break;
		case 0:
			if ((action == 1) || (action == 2)) {
				GameConfig.setDirection(-1);
				if (action == 2)
					GameConfig.pointer.moveTo(pos);
			} else if (action == 10)
				GameConfig.setDirection(0);
			else if (action == 11)
				GameConfig.setDirection(2);
			else if (action == 12)
				GameConfig.setDirection(1);
			else if (action == 13)
				GameConfig.setDirection(3);
			break;
		case 10:
			if (action == 0)
				mapScroller.onDrag(origin, mapBounds, viewport);
			else if ((action == 1) || (action == 2))
				mapScroller.onTap(pos, tapSlop);
			break;
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 90:
			// Every message-dialog state passes the touch to the shared dialog.
			dialog.onTouch(action, pos, origin);
			break;
		}
	}
	
	/**
	 * Does nothing for a level that `isLevelAvailable` rejects. A repeat keeps counting
	 * `repeatCount` and leaves the hint timer running; a fresh entry sets it to 0 and restarts the
	 * timer. An exception while loading the grid is swallowed and the level still starts.
	 */
	@Override
	public void enterLevel(int levelId, boolean repeat) {
		if (isLevelAvailable(currentCastle, levelId)) {
			this.levelIndex = levelId;
			if (repeat)
				repeatCount++;
			else
				repeatCount = 0;
			try {
				grid.loadLevel(assets, currentCastle, levelId, repeat);
			} catch (Exception e) {}
			if (analytics != null)
				analytics.onLevelStarted();
			showingCredits = false;
			hasMoreSteps = false;
			// Per-run counters that `finishLevel` reports to analytics.
			bonusCount = starCount = gemCount = 0;
			timeLeft = 600;
			setBGM(GameConfig.useAltMusic() ? 1 : 3);
			setState(0);
			fader.clear();
			if (!repeat)
				hintTimer.start();
		}
	}

	@Override
	public void renderFrame(Canvas canvas) {
		drawState(canvas, state);
	}
	
	/**
	 * The splash, then the loading screen, take over until loading is done. Fade, controls and
	 * overlay are drawn on top of every state afterwards. The flag passed to `drawControls` is
	 * true only in states 0 and 10.
	 */
	public void drawState(Canvas canvas, final int state) {
		if (showingSplash) {
			splash.draw(canvas);
		} else if (!gameReady)
			drawLoading(canvas);
		else
			switch (state) {
			case 1:
				drawLevel(canvas, grid, -1);

				drawStory(canvas, currentCastle, showingCredits);
				
				if (hasMoreSteps)
					drawCredits(canvas);
				break;
			case 0: {
				drawLevel(canvas, grid, levelIndex);
				break;
			}
			case 3:
				drawLevel(canvas, grid, -1);
				drawEnding(canvas);
				break;
			case 2: {
				drawLevel(canvas, grid, -1);

				grid.drawEvents(this, canvas, eventPaint);
				drawEvent(canvas);
			}
				break;
			case 90:
				// fall through
			case 94:
				// fall through
			case 93:
				// fall through
			case 91: {
				drawLevel(canvas, grid, -1);
				drawMessage(canvas);
			}
				break;
			case 96: {
				mapScroller.draw(canvas);
				drawMessage(canvas);
			}
			break;
			case 92: {
				drawPromo(canvas);
				drawMessage(canvas);
			}
			break;
			case 95: {
				drawTitle(canvas);
				drawMessage(canvas);
			}
			break;
			case 20: {
				drawCastle(canvas, currentCastle, progress);
			}
			break;
			case 21: {
				drawCastleLoading(canvas);
			}
			break;
		case 10:
			mapScroller.draw(canvas);
			break;
		case 60:
			drawIntro(canvas);
			break;
		case 70: {
			drawTitle(canvas);
		}
			break;
		case 80:
			// Draws the screen that was active when the pages opened beneath them, through a
			// recursive call with `previousState`.
			drawState(canvas, previousState);
			drawPages(canvas);
			break;
		default:
			drawBackground(canvas);
			break;
		}
		boolean dimmed = (state == 0) || (state == 10);
		drawFade(canvas);

		drawControls(canvas, dimmed);
		drawOverlay(canvas, state != 80);

		// The level title is drawn beside an open in-game menu only in touch mode.
		if ((state == 0) && menu.isShown() && !controllerMode)
			drawLevelTitle(canvas, levelIndex, 255, menu.getOverlayRight());

		if (isCheatActive(0))
			drawCheatInfo(canvas);
		if (isCheatActive(1)) {
			drawDebugInfo(canvas);
		}
	}
	
	/**
	 * Builds the page id from this class's package name; for castle id 2 it is
	 * "<package>.episode3".
	 */
	public void openEpisode(CastleInfo castle) {
		String namespace = getClass().getPackage().getName() + ".episode" + (castle.id + 1);
		navigator.openAppPage(namespace);
	}
	
	/**
	 * ask true comes from the menu and may ask first (state 93); false comes from that
	 * confirmation and spends the hint.
	 */
	public void playHint(boolean ask) {
		if (progress.isCompleted(levelIndex) || isCheatActive(2)) {
			// completed levels and cheat 2 use up no hint
		} else if (ask && !progress.isHintUsed(levelIndex)) {
			// ask before using one of the five hints
			int stageCount = currentCastle.stageCount(0);
			int count = progress.countHintsUsed(stageCount);
			showMessage(16, 17, new int[] {13, 14}, new int[] {5 - count, 5});
			setState(93);
			return;
		} else {
			progress.refreshHintUsed(levelIndex);
		}
		// Event playback starts from the first record of `levelScript` for this level and runs in
		// state 2.
		eventPos = 0;
		scriptDone = false;
		prepareEvents(grid);
		advanceEvent();
		setState(2);
	}

	/**
	 * A locked castle offers only its levels listed in freeLevels; an unlocked one offers
	 * what progress unlocked, or every level with cheat 3.
	 */
	@Override
	public boolean isLevelAvailable(CastleInfo castle, int levelId) {
		if (!isUnlocked(castle.id)) {
			// A linear search of the castle's free-level list, from its end to its start.
			for (int i = freeLevels[castle.id].length; --i >= 0; ) {
				if (levelId == freeLevels[castle.id][i]) return true;
			}
			return false;
		}
		return isCheatActive(3) || progress.isStageOpen(castle, levelId);
	}
	
	@Override
	public void resumeAudio() {
		if ((music != null) && isOptionOn(0))
			music.resume();
	}
	
	/**
	 * Runs only with a controller and no menu shown. In play the direction follows the first
	 * pressed button in the order 16, 128, 32, 64, or -1 when none is pressed, and axes 2 and 3
	 * move the grid on every poll. On the pages 16 and 32 scroll back and forward.
	 */
	@Override
	public void pollController(int diff) {
		if ((controller == null) || ((menu != null) && menu.isShown()))
			return;
		switch (state) {
		case 0: {
			if (controller.isPressed(16))
				GameConfig.setDirection(0);
			else if (controller.isPressed(128))
				GameConfig.setDirection(1);
			else if (controller.isPressed(32))
				GameConfig.setDirection(2);
			else if (controller.isPressed(64))
				GameConfig.setDirection(3);
			else
				GameConfig.setDirection(-1);
			float x = controller.getAxis(2);
			float y = controller.getAxis(3);
			grid.move(x, y);
		}
			break;
		case 80:
			if (controller.isPressed(16))
				pager.scrollBy(-1, diff, 100.0F);
			else if (controller.isPressed(32))
				pager.scrollBy(1, diff, 100.0F);
			break;
		}
	}
	
	/**
	 * `prefId` 0 is the sound switch; each change is saved at once.
	 */
	public void setOption(int prefId, boolean on) {
		prefBytes[prefId] = (byte) (on ? 1 : 0);
		savePreferences();
	}

	/**
	 * Priority each frame: music always updates; then the splash, loading, an interacting menu and
	 * `pauseFrames` each stop the frame in that order. After those, the fader and spinner tick.
	 * State logic runs only when no fade is active or just finished, so input and game updates
	 * wait for transitions.
	 */
	@Override
	public void update(int diff) {
		if (music != null)
			music.update(diff);
		if (showingSplash) {
			if (isShown()) {
				boolean loaded = splash.advance(diff);
				showingSplash = !loaded;
			}
		} else if (!gameReady) {
			loadNextAsset();
		} else if (menu != null && menu.isInteracting()) {
			menu.tick(diff);
			if (pendingMenu) {
				pendingMenu = false;
			}
		} else if (pauseFrames > 0)
			pauseFrames--;
		else {
			fader.update(diff);
			spinner.tick(diff);
			// A finished forward fade with fadeAction 0 restarts the current level as a repeat.
			if (fader.isDone()) {
				switch (fadeAction) {
				case 0:
					enterLevel(levelIndex, true);
					break;
				}
			} else if (!fader.isActive()) {
				updateState(state, diff);
				switch (state) {
				case 0:
					if (pendingMenu) {
						showInGameMenu();
						pendingMenu = false;
					}
					if (analytics != null)
						analytics.sync();
					// With a frame step of 16, the 600 of `timeLeft` runs out after 38 frames.
					// Then `finishLevel` moves to state 90 or `showResultScreen` to state 91, so
					// this branch does not fire twice.
					if (GameConfig.levelComplete || GameConfig.levelFailed) {
						timeLeft -= diff;
						if (timeLeft <= 0) {
							if (GameConfig.levelComplete)
								finishLevel(true);
							else if (GameConfig.levelFailed)
								showResultScreen();
						}
					} else {
						// Skip-to-end records the level as finished, then plays script 50, whose
						// end leads into the ending (state 3).
						if(GameConfig.skipToEnd) {
							finishLevel(false);

							beginScript(50);
						}
						grid.update(diff);
						// In touch mode the arrow shows command 10 or 11, the same ids `onCommand`
						// sends to `activatePrimary` and `activateSecondary`. It shows -1 while
						// the grid is busy or for any other action mode.
						if (!controllerMode) {
							int id = -1;
							if (!grid.isBusy()) {
									if (GameConfig.actionMode == 0)
										id = 10;
									else if (GameConfig.actionMode == 1)
										id = 11;
								
							}
							
							menu.setArrowValue(0, id);
						}
					}
					break;
				case 1:
					if (scriptDone) {
						// showingCredits marks the ending sequence; when it finishes the game starts
						// over from the intro.
						if (showingCredits)
							beginGame();
						else if (scriptId == 50) {
							grid.setFrame(204);
							setEnd(currentCastle);
							setState(3);
						} else {
							GameConfig.onScriptDone();
							setState(0);
						}
					} else {
						grid.update(diff);
					}
					break;
				case 2:
					grid.updateEvent(diff);
					if (scriptDone) {
						GameConfig.onEventDone();
						setState(0);
					}
					break;
				case 3:
					grid.update(diff);
					break;
				case 21: {
					// Waits until music is idle; the second `selectCastle` call, made while in
					// state 21, then loads the castle.
					if (!music.isBusy())
						selectCastle(selectedCastle);
				} 
				break;
				case 10:
					mapScroller.update(diff);
					break;
				}
			}
		}
	}
	
	/**
	 * With a menu shown, buttons only steer it: 16 and 32 move, 1 confirms, 2 closes. Otherwise
	 * input is ignored while a fade runs or the spinner is visible.
	 */
	@Override
	public void onButtonPressed(int buttonId) {
		if (controller == null)
			return;
		if ((menu != null) && (menu.isShown())) {
			if (buttonId == 16)
				menu.moveSelection(-1);
			else if (buttonId == 32)
				menu.moveSelection(1);
			else if (buttonId == 1)
				menu.confirmSelection();
			else if (buttonId == 2)
				menu.close(false);
			return;
		} else if (fader.isActive() || spinner.isShown())
			return;
		
		// generic controller handling
		switch (state) {
		case 20:
			if (buttonId == 16) {
				moveCursor(currentCastle, 0, -1);
			} else if (buttonId == 128) {
				moveCursor(currentCastle, 1, 0);
			} else if (buttonId == 32) {
				moveCursor(currentCastle, 0, 1);
			} else if (buttonId == 64) {
				moveCursor(currentCastle, -1, 0);
			} else if (buttonId == 1) {
				selectLevel(currentCastle);
			} else if (buttonId == 4) {
				loadWorldMap();
			} else if (buttonId == 512 && isPurchasable(currentCastle.id) && !isUnlocked(currentCastle.id)) {
				// buy the castle
				spinner.show();
				purchaseManager.purchase(currentCastle.id);
			}
			break;
		case 1: {
			if (buttonId == 1)
				advanceDialogue();
			else if (buttonId == 4)
				stopSounds();
		}
			break;
		case 0: {
			// Action buttons are ignored while the grid is busy.
			if (grid.isBusy())
				break;
			if (buttonId == 1) {
				if (GameConfig.actionMode == 0)
					grid.activatePrimary();
				else if (GameConfig.actionMode == 1)
					grid.activateSecondary();
				else
					GameConfig.pointer.moveTo(null);
			} else if (buttonId == 2)
				showInGameMenu();
		}
			break;
		case 3:
			if (buttonId == 1) {
				showingCredits = true;
				creditIndex = -1;
				castleCreditIndex = -1;
				beginScript(-1);
			}
			break;
		case 2:
			if (buttonId == 1)
				advanceEvent();
			break;
		case 10:
			if (buttonId == 16)
				mapScroller.moveSelection(0);
			else if (buttonId == 128)
				mapScroller.moveSelection(3);
			else if (buttonId == 32)
				mapScroller.moveSelection(1);
			else if (buttonId == 64)
				mapScroller.moveSelection(2);
			else if (buttonId == 1)
				mapScroller.activateSelected();
			else if (buttonId == 4)
				showWorldMap();
			break;
		case 70: {
			if (buttonId == 1)
				loadWorldMap();
			else if (buttonId == 2)
				showMenu();
			else
				onMenuChoice(keyMapper.map(buttonId));
		}
			break;
		case 93:
			if (buttonId == 1)
				playHint(false);
			else if (buttonId == 4) {
				fader.start(-1, 102, 255);
				setState(0);
			}
			break;
		case 94:
			if (buttonId == 1) {
				fader.start(-1, 102, 255);
				setState(0);
			}
			break;
		case 91:
			if (buttonId == 1) {
				fadeAction = 0;
				fader.start(1, 102, 255);
			}
			break;
		case 90:
			if (buttonId == 1)
				returnToCastle(true);
			break;
		case 60:
			if ((buttonId == 1) && introTime > 0)
				loadWorldMap();
			break;
		case 80:
			if (buttonId == 4)
				setState(previousState);
			break;
		}
	}

	/**
	 * Pausing in play without a fully shown menu makes the next `update` open the in-game menu.
	 */
	public void pause() {
		if (state == 0 && !menu.isFullyShown())
			pendingMenu = true;
		if (music != null)
			music.pause();
		if (sound != null)
			sound.stopAll();
	}
	
	/**
	 * 4 starts the game, and 5 clears progress and analytics and forces the castle list to be
	 * rebuilt. Any other non-negative choice toggles the cheat flag of that index; a negative
	 * choice, such as no match, does nothing.
	 */
	public void onMenuChoice(int choice)
	{
		if (choice == 4)
			beginGame();
		else if (choice == 5) {
			vibrate(1000);
			progress.clearCastle(8);
			if (analytics != null)
				analytics.resetAll();
			castleAvailable = null;
		} else if (choice >= 0) {
			vibrate(100);
			cheatFlags[choice] = !cheatFlags[choice];
		}
	}
	
	public void openStore() {
		navigator.openPublisherPage();
	}
	
	/**
	 * A negative event stops all sounds even with sound off; other events play only while option 0
	 * is on.
	 */
	@Override
	public void playSound(int event) {
		if (event < 0)
			sound.stopAll();
		else if (isOptionOn(0))
			sound.play(event);
	}

	public void showWorldMap() {
		setState(70);
	}
	
	/**
	 * Works in two passes. The first call records the castle, holds one frame and enters state 21.
	 * `update` calls again once music is idle, and that call loads the castle's files unless it is
	 * already current. In that case only progress is reloaded.
	 */
	public void selectCastle(int castleId) {
		if (isCastleAvailable(castleId)) {
			setBGM(-1);
			if (state != 21) {
				selectedCastle = castleId;
				pauseFrames++;
				setState(21);
			} else if (currentCastle.id == castleId) {
				progress.load(currentCastle);
				setState(20);
			} else {
				// True when some castle was loaded before, which is passed on to each loader.
				boolean repeat = (currentCastle.id >= 0);
				try {
					currentCastle.load(assets, castleId, repeat);
					// All reads below come one after another from the same file, so their order
					// follows its layout: header, castle data, level events, script steps, then
					// the next section with levels and voices.
					AssetFile data = AssetFile.openAsset(assets, "castle" + castleId + "d.bin");
					currentCastle.read(data);
					loadCastleData(data, currentCastle, repeat);
					levelScript = data.readBytes();
					stepScript = data.readBytes();
					data.nextSection();
					GameConfig.loadLevels(data);
					File voiceData = data.extract(activity, "voice");
					sound.loadVoices(voiceData,20);
					data.close();
					music.setTrack(castleMusic[castleId],3);
					AssetFile outlineStream = TileGrid.openOutline(assets, "castle" + castleId+ "s.bin", "castle" + castleId + "s_s.bin");
					GameConfig.loadOutlines(outlineStream, currentCastle, repeat);
					outlineStream.close();
				} catch (IOException e) { e.printStackTrace(); }
				// No level is current after a castle loads, until `enterLevel` sets one.
				levelIndex = -1;
				if (!progress.isVisited(castleId) && (analytics != null)) {
					analytics.incrementAchievement(17, 1, 5);
					analytics.sync();
				}
				progress.load(currentCastle);
				// The page needs the loaded castle's flags.
				int stageCount = currentCastle.stageCount(0);
				// Opens the page of the first incomplete stage.
				int page = progress.firstIncomplete(stageCount);
				setPage(page);
				// Stored so the next `loadWorldMap` centers on this castle.
				prefBytes[2] = (byte) castleId;
				savePreferences();
				setState(20);
			}
		}
	}
	
	/**
	 * Returns the first castle other than 4 that has its file, is locked, has free levels
	 * and has not shown its advert, only without in-app purchases; -1 when none. Needs
	 * castleAvailable from loadWorldMap.
	 */
	public int getRequiredAdvert() {
		if (!iapEnabled)
			for (int i = 0; i < 8; i++) {
				if (castleAvailable[i] && (i != 4) && !isUnlocked(i)) {
					if (!progress.isAdvertised(i) && (freeLevels != null) && (i < freeLevels.length) && (freeLevels[i].length > 0))
						return i;
				}
			}
		return -1;
	}

	/**
	 * Castle 4 always counts as present; any other castle needs "castle<i>.bin" in the assets.
	 * With only castle0.bin and castle2.bin, castles 0, 2 and 4 are available. If listing fails,
	 * `castleAvailable` stays null.
	 */
	public void loadWorldMap() {
		setBGM(0);
		if (castleAvailable == null) {
			try {
				List<String> files = AssetFile.list(assets);
				castleAvailable = new boolean[8];
				for (int i = 0; i < 8; i++)
					castleAvailable[i] = (i == 4) || files.contains("castle" + i + ".bin");
			} catch (IOException e) {}
		}
		// The stored last castle, else `castleOrder[0]`, else castle 0.
		int castle = prefBytes[2];
		if (castle < 0)
			castle = (castleOrder == null) ? 0 : castleOrder[0];
		progress.reset(castleOrder, 8);
		progressStore.reset();
		mapScroller.centerOn(castle, mapBounds, viewport, controllerMode);
		// The advert dialog (state 96) replaces the map once per castle, because the castle is
		// marked before the message shows.
		int advertCastle = getRequiredAdvert();
		if (advertCastle >= 0) {
			progress.markAdvertised(advertCastle);
			showMessage(25, 26, new int[] {13}, new int[] {advertCastle});
			setState(96);
		}
		else
			setState(10);
	}
	
	@Override
	public boolean isCastleAvailable(int castleId) {
		boolean hasFile = castleAvailable[castleId];
		boolean hasFreeLevels = freeLevels != null && castleId < freeLevels.length && freeLevels[castleId].length > 0;
		// Needs the castle file and either an unlock or at least one free level.
		return (hasFile && (isUnlocked(castleId) || hasFreeLevels));
	}
	
	public void checkTutorial() {
		// The tutorial prompt appears on the first repeat of levels 4 to 11 when no hint has been
		// used in the castle; it pauses the hint timer until the dialog closes.
		if (tutorialPending && (repeatCount == 1) && (levelIndex >= 4) && (levelIndex < 12)) {
			int stageCount = currentCastle.stageCount(0);
			if (progress.countHintsUsed(stageCount) == 0) {
				showMessage(18, 19, new int[] {13}, new int[0]);
				setState(94);
				tutorialPending = false;
				hintTimer.pause();
				return;
			}
		}
		if (hintTimer.isPaused())
			hintTimer.resume();
	}
	
	@Override
	public boolean isUnlocked(int castleId) {		
		// With in-app purchases enabled and a product for this castle, the store's record decides;
		// otherwise the saved progress decides.
		return iapEnabled && purchaseManager.hasProduct(castleId) ? purchaseManager.isPurchased(castleId) : progress.isPurchased(castleId);
	}
	
	public void onStageEnd() {
		setBGM(-1);
		playSound(0);
	}

	@Override
	public boolean isCastleStarted(int castleId) {
		return progress.isVisited(castleId);
	}
	
	public void addBonus() {
		bonusCount++;
		playSound(4);
	}
	
	@Override
	public boolean isPurchasable(int castleId) {
		return iapEnabled && purchaseManager.hasProduct(castleId);
	}
	
	public void addGem() {
		gemCount++;
	}
	
	public void logEvent(int nameId) {
		if (analytics != null)
			analytics.unlockAchievement(nameId);
	}
	
	public void addStar() {
		starCount++;
	}
	
	@Override
	public void showInfo(int id) {
		super.showInfo(id);
		previousState = state;
		setState(80);
	}
	
	public void onStageFail() {
		setBGM(-1);
		playSound(2);
	}
	
	/**
	 * Resets the step cursor and enters state 1, where `advanceStep` plays the records whose id
	 * matches `id`.
	 */
	public void beginScript(int id) {
		scriptId = id;
		stepPos = 0;
		scriptDone = false;
		showSpeech(-1, -1);
		hintTimer.pause();
		setState(1);
	}
	
	public void logCastleEvent() {
		logEvent(castleEventIds[currentCastle.id]);
	}
	
	public boolean isOptionOn(int prefId) {
		return prefBytes[prefId] != 0;
	}

	/**
	 * Scans 4-byte records from `eventPos` for this level. Only the first call, from offset 0, may
	 * skip records; later calls stop at the first record that does not match. Example with level 3
	 * and record ids 1, 3, 3, 5: the calls play offsets 4 and 8, then the third stops at 12 and
	 * sets `scriptDone`.
	 */
	public void advanceEvent() {
		scriptDone = true;
		// each record is 4 bytes; only the first one may be skipped over
		for (int start = eventPos; eventPos < levelScript.length; eventPos += 4) {
			int id = levelScript[eventPos];
			if (levelIndex == id) {
				scriptDone = false;
				break;
			}
			if (start > 0)
				break;
		}
		if (!scriptDone) {
			// Bytes 2 and 3 of a record give the object type and id passed to `runEvent`.
			byte objType = levelScript[eventPos + 2];
			byte objId = levelScript[eventPos + 3];
			runEvent(objType, objId, grid);
			eventPos += 4;
		}
	}
	
	public boolean isCheatActive(int cheatId) {
		return cheatFlags[cheatId];
	}

	@Override
	public void advanceStep() {
		// Same matching rule as `advanceEvent`, keyed on `scriptId`; byte 1 is the speech index
		// and byte 3 is read unsigned, so 0 to 255.
		scriptDone = true;
		if (!showingCredits) {
			for (int start = stepPos; stepPos < stepScript.length; stepPos += 4) {
				int id = stepScript[stepPos];
				if (scriptId == id) {
					scriptDone = false;
					break;
				}
				if (start > 0)
					break;
			}
			if (!scriptDone) {
				byte index = stepScript[stepPos + 1];
				int turn = stepScript[stepPos + 3] & 0xFF;
				showSpeech(index, turn);
				stepPos += 4;
			}
		} else {
			// negative entries stand for the current castle's own steps
			int[] sequence = iapEnabled ? fullEndingSequence : endingSequence;
			// Credits mode walks the chosen ending sequence one entry per call and sets
			// `scriptDone` once it is past the end.
			++creditIndex;
			if (creditIndex < sequence.length) {
				scriptDone = false;
				int creditId = sequence[creditIndex];
				if (creditId < 0) {
					// The negative entry is revisited by stepping creditIndex back until the
					// castle's steps run out; the recursive call then moves past it. castleCreditIndex
					// is only reset where the ending starts, so the castle steps play once per
					// run.
					int[] castleCredits = castleEndingSteps[currentCastle.id];
					++castleCreditIndex;
					hasMoreSteps = castleCreditIndex < castleCredits.length;
					if (!hasMoreSteps)
						advanceStep();
					else {
						creditId = castleCredits[castleCreditIndex];
						--creditIndex;
						showCredit(0, creditId);
					}
				} else
					showCredit(0, creditId);
			}
		}
	}

	/**
	 * Setting `scriptDone` lets the next `update` in state 1 end the script as if it had run out.
	 */
	public void stopSounds() {
		GameConfig.setVoice(-1);
		playSound(-1);
		scriptDone = true;
	}
	
	public boolean savePreferences() {
		return Prefs.save(activity, "prefs", prefBytes);
	}

	/**
	 * Any negative index fades music out over 700; a track plays only while option 0 is on, but
	 * `bgmId` is stored either way.
	 */
	public void setBGM(int index) {
		if (music == null)
			return;
		bgmId = index;
		if (index < 0)
			music.fadeOut(700);
		else if (isOptionOn(0))
			music.play(index, true);
	}
	
	/**
	 * Each listed id flips its flag, so a duplicate cancels out: {2, 2} leaves cheat 2 as it was.
	 */
	public void setCheatCodes(int[] cheats) {
		for (int c = cheats.length; --c >= 0; ) {
			int id = cheats[c];
			cheatFlags[id] = !cheatFlags[id];
		}
	}

	/**
	 * Registers this screen as the purchase listener and makes `isUnlocked` and `isPurchasable`
	 * consult the manager.
	 */
	public void setIAP(PurchaseManager iapManager) {
		purchaseManager = iapManager;
		iapManager.setListener(this);
		iapEnabled = true;
	}
	
	/**
	 * The only place `state` is written, so `onStateChanged` sees every transition.
	 */
	public void setState(final int newState) {
		state = newState;
		onStateChanged(newState, currentCastle);
	}

	/**
	 * Copies the stored bytes over the defaults. A shorter array keeps the remaining defaults and
	 * returns false, and only exactly three bytes return true. A longer array makes
	 * `System.arraycopy` throw, which `loadNextAsset` catches, so it runs step 0 again.
	 */
	public boolean loadPreferences() {
		boolean completed = false;
		byte[] result = Prefs.load(activity, "prefs");
		if (result != null) {
			System.arraycopy(result, 0, prefBytes, 0, result.length);
			completed = result.length == prefBytes.length;
		}
		return completed;
	}
}
