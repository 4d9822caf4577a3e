/*
 * Loads one level from a byte record into tile arrays and per-cell layer ids, advances the hero's
 * grid steps and the layer walkers each frame, and draws the level centred on screen. loadLevel
 * must run before restart, update or draw, because those read the arrays and record tables it
 * allocates. restart clones the loaded tiles into current and target and clears the hero, items,
 * switches and the shared GameConfig flags. update first hands any pending script to the screen,
 * then advances walkers and effects, moves the hero, checks items and the exit when a step lands,
 * and checks the hero's resting cell against hazards. draw stores originX and originY, which
 * pointerDirection later uses to turn a touch into a cell.
 */
package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixlelor.engine.AssetFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One level: tiles as loaded (original), at rest (target) and shown (current), each cell's layer,
 * the layers' walkers, the hero, items, switches and the exit. Tile 2 and 6 block; 1, 17 and 23
 * are hazards (ending texts 0, 1 and 2).
 */
public class TileGrid {
    /**
     * Direction index 0 to 3 is up, right, down, left, with y growing downward: dir 1 steps (+1,
     * 0) and dir 2 steps (0, +1). nextDirs holds each direction's opposite, 0 with 2 and 1 with 3.
     */
    public final int[] stepX = {0, 1, 0, -1};
    public final int[] stepY = {-1, 0, 1, 0};
    public final int[] nextDirs = {2, 3, 0, 1};
    /**
     * One hero step lasts this much of update's diff; draw slides the sprite by tileSize *
     * moveTime / STEP_TIME.
     */
    private static final int STEP_TIME = 150;
    /**
     * The index of the matching tile becomes GameConfig.endingIndex when the hero rests on it.
     */
    private static final int[] HAZARDS = {1, 17, 23};

    private final CastleScreen screen;
    private final boolean controllerMode;
    public int width, height, tileSize, levelId = -1;
    /**
     * current is what is drawn and tested for blocking. target is the resting tile that
     * setLayerTiles matches and restores from. original is the loaded copy that restart clones.
     * cellLayer gives each cell's layer id and changes with setTile.
     */
    public byte[] current, target;
    private byte[] original, cellLayer;
    public boolean instant, showEffects = true;
    public int stepDelay;
    /**
     * pendingScript is -1 when no script waits; loadLevel sets it and the next update consumes it.
     */
    private int script, pendingScript = -1;
    private int heroStartX, heroStartY, exitX, exitY;
    private int heroX, heroY, heroDir, heroFrame, moveTime;
    private boolean moving, replay;
    /**
     * Record rows: items are x, y, kind; switches are x, y, layer; seedOrigins are x, y, layer,
     * mode.
     */
    private int[][] items, switches, seedOrigins;
    /**
     * taken runs parallel to items. started is indexed by layer id and has 128 entries, so any
     * non-negative byte layer fits.
     */
    private boolean[] taken, started;
    /**
     * seeds has one walker per seedOrigins row at the same index; owners has one walker per layer
     * record.
     */
    private final List<TileWalker> seeds = new ArrayList<TileWalker>();
    private final List<TileWalker> owners = new ArrayList<TileWalker>();
    /**
     * originX and originY are set by draw. panX and panY are moved by move and zeroed by
     * loadLevel.
     */
    private int originX, originY, panX, panY;

    public TileGrid(CastleScreen screen, boolean controllerMode) {
        this.screen = screen;
        this.controllerMode = controllerMode;
    }

    /** The sheet fitting the screen: the big one once 10 rows of 48 pixels fit. */
    public static AssetFile openOutline(AssetManager assets, String big, String small) throws IOException {
        // 480 pixels is the height of 10 rows of 48.
        boolean fits = Resources.getSystem().getDisplayMetrics().heightPixels >= 480;
        return AssetFile.openAsset(assets, fits ? big : small);
    }

    /**
     * The first byte is the record count, then count * size bytes follow. readByte is signed, so a
     * stored 0xFF reads as -1; this is why seed modes are masked with 0xff.
     */
    private int[][] readRecords(DataInputStream in, int size) throws IOException {
        int[][] records = new int[in.readByte()][size];
        for (int[] record : records)
            for (int i = 0; i < size; i++)
                record[i] = in.readByte();
        return records;
    }

    /**
     * Byte layout: width, height, flags, script, hero start x and y, exit x and y, width*height
     * tiles, width*height layer ids, then the item, switch, layer and seed tables. Bit 0 of flags
     * sets instant and turns effects off.
     */
    public void loadLevel(AssetManager assets, CastleInfo castle, int id, boolean repeat) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameConfig.levels[id]));
        levelId = id;
        width = in.readByte();
        height = in.readByte();
        int flags = in.readByte();
        instant = (flags & 1) != 0;
        showEffects = !instant;
        script = in.readByte();
        heroStartX = in.readByte();
        heroStartY = in.readByte();
        exitX = in.readByte();
        exitY = in.readByte();
        // For a 10 by 8 level, 80 tile bytes are read and then 80 layer bytes.
        original = new byte[width * height];
        cellLayer = new byte[width * height];
        in.readFully(original);
        in.readFully(cellLayer);
        items = readRecords(in, 3);
        switches = readRecords(in, 3);
        int[][] layers = readRecords(in, 3);
        seedOrigins = readRecords(in, 4);
        owners.clear();
        for (int[] layer : layers) {
            TileWalker owner = new TileWalker(this);
            // A layer record is layer id, mode, speed; each owner starts at (0, 0) and keeps these
            // values for activatePrimary to reuse.
            owner.start(layer[2], 0, 0, layer[0], layer[1]);
            owners.add(owner);
        }
        seeds.clear();
        for (int i = 0; i < seedOrigins.length; i++)
            seeds.add(new TileWalker(this));
        tileSize = GameConfig.tiles.frameWidth;
        panX = panY = 0;
        restart();
        // A level's speech plays when it is entered fresh.
        pendingScript = repeat ? -1 : script;
    }

    /** Back to the loaded tiles, hero, items and switches, with the level's flags cleared. */
    public void restart() {
        // Cloned so that edits to current and target leave original intact for the next restart.
        current = original.clone();
        target = original.clone();
        heroX = heroStartX;
        heroY = heroStartY;
        // The hero starts facing down. Frames are 200 plus the direction, and draw subtracts the
        // 200 again.
        heroDir = 2;
        heroFrame = 200 + heroDir;
        moving = replay = false;
        stepDelay = 0;
        taken = new boolean[items.length];
        started = new boolean[128];
        // Owners are deactivated but keep the speed, layer and mode that activatePrimary restarts
        // them with.
        for (TileWalker owner : owners) {
            owner.deactivate();
            owner.finished = false;
        }
        resetSeeds(-1);
        // These static flags must be cleared: a stale levelFailed or levelComplete makes update
        // return before the hero moves.
        GameConfig.levelComplete = GameConfig.levelFailed = GameConfig.skipToEnd = false;
        GameConfig.actionMode = -1;
        GameConfig.endingIndex = 0;
        GameConfig.direction = GameConfig.queuedDirection = -1;
        GameConfig.pointer.moveTo(null);
    }

    /**
     * Layer -1 resets every seed; otherwise only that layer's seeds are reset. Each seed restarts
     * at its origin with speed 0 and is left inactive.
     */
    private void resetSeeds(int layer) {
        for (int i = 0; i < seedOrigins.length; i++) {
            int[] s = seedOrigins[i];
            if (layer < 0 || s[2] == layer) {
                seeds.get(i).start(0, s[0], s[1], s[2], s[3] & 0xff);
                seeds.get(i).deactivate();
            }
        }
    }

    /**
     * Returns the first direction, in up, right, down, left order, whose in-bounds neighbour in
     * current equals tile and which is not excluded; returns -1 if there is none. Example: from
     * (2, 2) with excluded 2, a match at (2, 1) returns 0.
     */
    public int findNext(int tile, int x, int y, int excluded) {
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + stepX[dir], ny = y + stepY[dir];
            if (dir != excluded && nx >= 0 && ny >= 0 && nx < width && ny < height && current[nx + ny * width] == tile)
                return dir;
        }
        return -1;
    }

    /** The walker after `after` (the first for null) on the layer, skipping `skip` more. */
    public TileWalker nextWalker(TileWalker owner, TileWalker after, int skip, int layer) {
        // An after that is not in seeds gives indexOf -1, so the search starts at the first
        // walker.
        int i = (after == null) ? 0 : seeds.indexOf(after) + 1;
        for (; i < seeds.size(); i++) {
            // skip only counts down on walkers of the layer, so skip 1 returns the second matching
            // walker.
            if (seeds.get(i).layer == layer && skip-- <= 0)
                return seeds.get(i);
        }
        return null;
    }

    /** keep also sets the resting tile; withSound plays the change. */
    public void setTile(byte tile, int x, int y, int layer, boolean keep, boolean withSound) {
        // Cells are stored row-major: (3, 2) on a 10-wide grid is index 23.
        int index = x + y * width;
        current[index] = tile;
        cellLayer[index] = (byte) layer;
        if (keep)
            target[index] = tile;
        if (withSound)
            screen.playSound(5);
    }

    /**
     * Sets the layer's cells whose resting tile is match (any for -1) to tile; tile -1 restores the
     * resting tile, or with keep the loaded one.
     */
    public void setLayerTiles(byte tile, int match, int layer, boolean keep) {
        for (int i = 0; i < current.length; i++) {
            if (cellLayer[i] == layer && (match < 0 || target[i] == match)) {
                // Example: with tile -1 and match 4, each cell on the layer resting at 4 reverts
                // to target, which undoes a temporary change; with keep set, it reverts to the
                // loaded tile and that tile also becomes the resting tile.
                byte value = tile >= 0 ? tile : (keep ? original[i] : target[i]);
                current[i] = value;
                if (keep)
                    target[i] = value;
            }
        }
    }

    public GameConfig spawnEffect(int kind, int x, int y) {
        return GameConfig.spawn(kind, x, y);
    }

    /**
     * Returns the first listed switch's layer under the hero. It returns -1 while the hero is
     * mid-step or stands on no switch.
     */
    private int switchLayer() {
        for (int[] s : switches)
            if (!moving && s[0] == heroX && s[1] == heroY)
                return s[2];
        return -1;
    }

    /**
     * Seeds are reset first so that nextWalker finds them at their origins. Each owner on the
     * switch's layer restarts at that layer's first seed cell, or at (0, 0) if the layer has no
     * seed.
     */
    public void activatePrimary() {
        int layer = switchLayer();
        for (TileWalker owner : owners) {
            if (owner.layer == layer) {
                resetSeeds(layer);
                TileWalker first = nextWalker(owner, null, 0, layer);
                owner.start(owner.speed, first == null ? 0 : first.x, first == null ? 0 : first.y, layer, owner.mode);
                started[layer] = true;
                screen.playSound(3);
            }
        }
    }

    /**
     * Acts only on a started layer. It clears the flag so that the next primary action can start
     * the layer again, and it plays the sound only when an owner is stopped.
     */
    public void activateSecondary() {
        int layer = switchLayer();
        for (TileWalker owner : owners) {
            if (owner.layer == layer && started[layer]) {
                owner.stop();
                owner.deactivate();
                started[layer] = false;
                screen.playSound(3);
            }
        }
    }

    public void setFrame(int frame) {
        heroFrame = frame;
    }

    /**
     * The level is busy while any owner is active, while the hero is mid-step or while stepDelay
     * is still positive.
     */
    public boolean isBusy() {
        for (TileWalker owner : owners)
            if (owner.active)
                return true;
        return moving || stepDelay > 0;
    }

    /** Pans a level larger than the screen by a controller's axes. */
    public void move(float x, float y) {
        if (controllerMode) {
            // Full axis deflection pans a quarter tile per call: with tileSize 48 and x 1.0 the
            // pan moves 12 px. The int cast truncates, so x 0.05 gives 0.
            panX += (int) (x * tileSize / 4);
            panY += (int) (y * tileSize / 4);
        }
    }

    private void updateWalkers(int diff) {
        // stepDelay can go below zero; isBusy only tests whether it is greater than zero.
        if (stepDelay > 0)
            stepDelay -= diff;
        for (TileWalker owner : owners) {
            if (owner.active) {
                // Path modes report done twice: once at the path's end, once when it is laid.
                boolean twoStep = owner.mode == 0 || owner.mode == 3;
                // finished is read before update, so in a two-step mode the first done report
                // leaves the owner active and only the second one deactivates it.
                boolean wasFinished = owner.finished;
                if (owner.update(diff * owner.speed) && (!twoStep || wasFinished))
                    owner.deactivate();
            }
        }
        // Effect timers count down here; draw shows only effects whose timer is still above zero.
        for (GameConfig effect : GameConfig.effects)
            if (effect.timer > 0)
                effect.timer -= diff;
    }

    /** Steps the hero; returns true when a step ended this frame. */
    private boolean stepHero(int diff) {
        if (moving) {
            moveTime += diff;
            // Once moveTime reaches STEP_TIME the hero lands on the next cell. Any overshoot is
            // dropped, because startStep zeroes moveTime.
            if (moveTime < STEP_TIME)
                return false;
            moving = false;
            heroX += stepX[heroDir];
            heroY += stepY[heroDir];
            return true;
        }
        // A held direction wins over a queued one. The queued direction is consumed even when it
        // is not used, and the pointer is consulted only when neither is set.
        int dir = GameConfig.direction >= 0 ? GameConfig.direction : GameConfig.queuedDirection;
        GameConfig.queuedDirection = -1;
        if (dir < 0 && GameConfig.pointer.point != null)
            dir = pointerDirection();
        if (dir >= 0)
            startStep(dir);
        return false;
    }

    private int pointerDirection() {
        // floorDiv makes a point 10 px left of the origin fall in cell -1 instead of 0. dx and dy
        // are measured from the hero's cell.
        int dx = Math.floorDiv(GameConfig.pointer.point.x - originX, tileSize) - heroX;
        int dy = Math.floorDiv(GameConfig.pointer.point.y - originY, tileSize) - heroY;
        int dir = -1;
        // The step is horizontal when |dx| >= |dy|, or when the vertical step toward dy is
        // blocked. Example: dx 1, dy 3 with the cell below blocked goes right.
        if (dx != 0 && (Math.abs(dx) >= Math.abs(dy) || isBlocked(dy > 0 ? 2 : 0)))
            dir = dx > 0 ? 1 : 3;
        else if (dy != 0)
            dir = dy > 0 ? 2 : 0;
        // The pointer is dropped when the hero reaches the pointed cell (dx = dy = 0) or when the
        // chosen step is blocked. Otherwise it stays, and the hero keeps walking toward it on
        // later frames.
        if (dir < 0 || isBlocked(dir))
            GameConfig.pointer.moveTo(null);
        return dir;
    }

    /**
     * Off-grid cells count as blocked. Hazard tiles do not block, so the hero can step onto them
     * and fail.
     */
    private boolean isBlocked(int dir) {
        int x = heroX + stepX[dir], y = heroY + stepY[dir];
        if (x < 0 || y < 0 || x >= width || y >= height)
            return true;
        int tile = current[x + y * width];
        return tile == 2 || tile == 6;
    }

    private void startStep(int dir) {
        // The facing changes even when the step is blocked.
        heroDir = dir;
        heroFrame = 200 + dir;
        if (!isBlocked(dir)) {
            moving = true;
            moveTime = 0;
        }
    }

    public void update(int diff) {
        if (pendingScript >= 0) {
            int id = pendingScript;
            pendingScript = -1;
            screen.beginScript(id);
            // Returns so that no game time passes on the frame the script begins.
            return;
        }
        updateWalkers(diff);
        // Walkers and effects are updated before this check, so they keep animating after the
        // level ends.
        if (GameConfig.levelComplete || GameConfig.levelFailed || GameConfig.skipToEnd)
            return;
        if (stepHero(diff))
            arrive();
        if (moving)
            return;
        // Hazards are checked only when the hero is at rest, which includes the frame a step lands
        // just after arrive.
        int tile = current[heroX + heroY * width];
        for (int i = 0; i < HAZARDS.length; i++) {
            if (tile == HAZARDS[i]) {
                GameConfig.levelFailed = true;
                GameConfig.endingIndex = i;
                screen.onStageFail();
                return;
            }
        }
        int layer = switchLayer();
        // actionMode is -1 away from a switch, 0 when its layer is not started and 1 when it is
        // started.
        GameConfig.actionMode = layer < 0 ? -1 : (started[layer] ? 1 : 0);
    }

    private void arrive() {
        // Item kinds: 0 is a gem, 1 is a star and anything else is a bonus. Every untaken item on
        // the cell is collected.
        for (int i = 0; i < items.length; i++) {
            if (!taken[i] && items[i][0] == heroX && items[i][1] == heroY) {
                taken[i] = true;
                if (items[i][2] == 0)
                    screen.addGem();
                else if (items[i][2] == 1)
                    screen.addStar();
                else
                    screen.addBonus();
            }
        }
        if (heroX == exitX && heroY == exitY) {
            // The exit of the last entry in GameConfig.levels sets skipToEnd instead of completing
            // the stage.
            if (levelId == GameConfig.levels.length - 1) {
                GameConfig.skipToEnd = true;
                screen.logCastleEvent();
            } else {
                GameConfig.levelComplete = true;
                screen.onStageEnd();
            }
        }
    }

    /** Plays one hint event: 0 a step in direction id, 1 the primary and 2 the secondary action. */
    public void runEvent(int type, int id) {
        replay = true;
        if (moving) {
            // An unfinished step is landed at once by forcing moveTime to STEP_TIME, so the next
            // event starts from a cell; arrive is not called here.
            moveTime = STEP_TIME;
            stepHero(0);
        }
        if (type == 0)
            startStep(id);
        else if (type == 1)
            activatePrimary();
        else
            activateSecondary();
    }

    /** Hint playback moves the hero and the walkers without the level's rules. */
    public void updateEvent(int diff) {
        updateWalkers(diff);
        if (moving)
            stepHero(diff);
    }

    public void draw(Canvas canvas, int screenWidth, int screenHeight) {
        // The grid is centred, and panning shifts it further. A level wider than the screen gives
        // a negative origin.
        originX = (screenWidth - width * tileSize) / 2 - panX;
        originY = (screenHeight - height * tileSize) / 2 - panY;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                GameConfig.tiles.drawFrame(canvas, originX + x * tileSize, originY + y * tileSize, current[x + y * width], 20);
        drawIcon(canvas, 16, exitX, exitY);
        for (int[] s : switches)
            drawIcon(canvas, started[s[2]] ? 18 : 17, s[0], s[1]);
        for (int i = 0; i < items.length; i++)
            if (!taken[i])
                drawIcon(canvas, 4 + items[i][2], items[i][0], items[i][1]);
        for (GameConfig effect : GameConfig.effects)
            if (effect.timer > 0)
                drawIcon(canvas, 20, effect.x, effect.y);
        // shift grows from 0 toward tileSize: with tileSize 48 and moveTime 75, the sprite is
        // drawn 24 px toward the next cell.
        int shift = moving ? tileSize * moveTime / STEP_TIME : 0;
        GameConfig.hero.drawFrame(canvas, originX + heroX * tileSize + stepX[heroDir] * shift,
                originY + heroY * tileSize + stepY[heroDir] * shift, heroFrame - 200, 20);
        if (GameConfig.pointer.point != null)
            GameConfig.icons.drawFrame(canvas, GameConfig.pointer.point.x, GameConfig.pointer.point.y, 19, 3);
    }

    private void drawIcon(Canvas canvas, int frame, int x, int y) {
        GameConfig.icons.drawFrame(canvas, originX + x * tileSize + tileSize / 2, originY + y * tileSize + tileSize / 2, frame, 3);
    }

    /** Marks the hero's cell while a hint plays. */
    public void drawEvents(CastleScreen view, Canvas canvas, Paint paint) {
        canvas.drawRect(originX + heroX * tileSize, originY + heroY * tileSize,
                originX + (heroX + 1) * tileSize, originY + (heroY + 1) * tileSize, paint);
    }
}
