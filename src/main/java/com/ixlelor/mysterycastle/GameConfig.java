package com.ixlelor.mysterycastle;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.ixlelor.engine.AssetFile;
import com.ixlelor.engine.TextStyle;
import com.ixlelor.mysterycastle.episode4.R;

import java.io.IOException;

/**
 * The level's shared state that the screen reads, and, as instances, the level's objects: the
 * pointer marker (moveTo) and the effects (trigger).
 */
public class GameConfig {
    public static GameConfig pointer;
    public static GameConfig[] effects;
    public static int actionMode = -1;
    public static boolean levelComplete, levelFailed, skipToEnd;
    public static boolean hintsLimited;
    public static int endingIndex;
    /** Held direction (-1 none) and a press not yet stepped, so a short tap still moves once. */
    public static int direction = -1, queuedDirection = -1;
    public static byte[][] levels;
    public static TextStyle icons, tiles, hero;
    static CastleScreen screen;
    static TileGrid grid;
    private static int voice = -1;
    private static int nextEffect;

    /** Effect kind, cell and remaining time; the pointer keeps its screen point. */
    public int kind, x, y, timer;
    public Point point;

    public static void init() {
        hintsLimited = true;
        pointer = new GameConfig();
    }

    public static void release() {
        screen = null;
        grid = null;
        levels = null;
        icons = tiles = hero = null;
    }

    public static void attach(CastleScreen view, TileGrid map) {
        screen = view;
        grid = map;
    }

    /** Step 7 loads the object sheet, step 8 the effect pool. */
    public static void loadStage(Resources res, int step) {
        if (step == 7) {
            icons = new TextStyle(BitmapFactory.decodeResource(res, R.drawable.icons), 48, 48);
        } else {
            effects = new GameConfig[16];
            for (int i = 0; i < effects.length; i++)
                effects[i] = new GameConfig();
        }
    }

    public static void loadLevels(AssetFile data) throws IOException {
        levels = new byte[data.readShort()][];
        for (int i = 0; i < levels.length; i++)
            levels[i] = data.readBytes();
    }

    /** Tile and hero sheets whose frames are as tall as the sheet's tiles are wide. */
    public static void loadOutlines(AssetFile data, CastleInfo castle, boolean repeat) throws IOException {
        byte[] png = data.readBytes();
        android.graphics.Bitmap sheet = BitmapFactory.decodeByteArray(png, 0, png.length);
        int size = sheet.getWidth() / 8;
        tiles = new TextStyle(sheet, size, size);
        png = data.readBytes();
        hero = new TextStyle(BitmapFactory.decodeByteArray(png, 0, png.length), size, size);
    }

    public static void setDirection(int dir) {
        direction = dir;
        if (dir >= 0)
            queuedDirection = dir;
    }

    /** Plays the voice of a speech line, or stops it with -1. */
    public static void setVoice(int index) {
        if (index >= 0)
            screen.playSound(20 + index);
        else if (voice >= 0)
            screen.playSound(-1);
        voice = index;
    }

    /** The castle's last level has its own music. */
    public static boolean useAltMusic() {
        return grid.levelId == levels.length - 1;
    }

    public static void onScriptDone() {
        setVoice(-1);
    }

    /** After a hint the level starts over, for the player to do it. */
    public static void onEventDone() {
        grid.restart();
    }

    static GameConfig spawn(int kind, int x, int y) {
        GameConfig effect = effects[nextEffect];
        nextEffect = (nextEffect + 1) % effects.length;
        effect.kind = kind;
        effect.x = x;
        effect.y = y;
        effect.timer = 0;
        return effect;
    }

    /** Null hides the pointer. */
    public void moveTo(Point p) {
        point = (p == null) ? null : new Point(p);
    }

    public void trigger() {
        timer = 300;
    }
}
