/*
 * Animates tile changes on one layer of a TileGrid, in a way chosen by mode. After start, the
 * owner calls update each frame until it returns true; stop applies the mode's end state, and
 * getBounds gives the pixel area involved. Modes 0 and 3 walk a path one tile per step with an 80
 * ms pause, setting tile 3 or 9, and then fill the layer. Modes 1 and 4 repaint, in one call,
 * every tile yielded by the grid's nextWalker, which is called with the previous result until it
 * returns null.
 */
package com.ixlelor.mysterycastle;

import android.graphics.Rect;

import com.ixlelor.engine.RectUtil;

public class TileWalker {
    final TileGrid grid;
    public int speed;
    public int x;
    public int y;
    public int layer;
    public int mode;
    public int delay;
    public boolean active;
    public boolean finished;

    public TileWalker(TileGrid grid) {
        this.grid = grid;
    }

    /**
     * Moves this walker one tile in the direction findNext picks from its position. false means no
     * next tile was found, and the position is then unchanged.
     */
    private boolean advance() {
        int dir = this.grid.findNext(1, this.x, this.y, -1);
        if(dir != -1) {
            this.x += this.grid.stepX[dir];
            this.y += this.grid.stepY[dir];
        }

        return dir != -1;
    }

    private boolean stepOnce() {
        boolean done = false;
        // The work is done on the grid's first walker for this layer, not necessarily on this
        // object: it is painted, gets effect 14, and is then advanced.
        TileWalker walker = this.grid.nextWalker(this, null, 0, this.layer);
        byte tile;
        if(this.mode == 0) {
            tile = 3;
        } else {
            tile = 9;
        }

        this.grid.setTile(tile, walker.x, walker.y, this.layer, false, false);
        GameConfig effect = this.grid.spawnEffect(14, walker.x, walker.y);
        if(this.grid.showEffects) {
            effect.trigger();
        }

        if(walker.advance()) {
            // The next step waits 80 ms, which update counts down before doing any work.
            this.delay = 80;
        } else {
            done = true;
        }

        return done;
    }

    private boolean paintUntilBlocked() {
        TileWalker walker = null;

        while(true) {
            walker = this.grid.nextWalker(this, walker, 0, this.layer);
            if(walker == null) {
                return true;
            }

            int index = walker.x + walker.y * this.grid.width;
            // The painted value comes from each walker's own mode field, with 23 replaced by 22
            // when the grid is instant.
            byte tile = (byte)walker.mode;
            // Only tiles still in their target state are repainted
            if(this.grid.current[index] == this.grid.target[index]) {
                if(tile == 23 && this.grid.instant) {
                    tile = 22;
                }

                this.grid.setTile(tile, walker.x, walker.y, this.layer, true, true);
                // Tiles 6, 7 and 0 get no effect; instead, with effects on, the grid's stepDelay
                // is set to 300.
                if(tile != 6 && tile != 7 && tile != 0) {
                    GameConfig effect = this.grid.spawnEffect(14, walker.x, walker.y);
                    if(this.grid.showEffects) {
                        effect.trigger();
                    }
                } else if(this.grid.showEffects) {
                    this.grid.stepDelay = 300;
                }
            }
        }
    }

    /**
     * Mode 2 paints nothing and reports completion on its first update.
     */
    private boolean visitAll() {
        TileWalker walker = null;

        do {
            walker = this.grid.nextWalker(this, walker, 0, this.layer);
        } while(walker != null);

        return true;
    }

    private boolean paintAlternating() {
        TileWalker walker = null;

        while(true) {
            walker = this.grid.nextWalker(this, walker, 0, this.layer);
            if(walker == null) {
                return true;
            }

            int index = walker.x + walker.y * this.grid.width;
            int tile;
            // Toggles each tile: 17 becomes 3 and anything else becomes 17, so two passes return
            // tiles that were 3 or 17 to their first value.
            if(this.grid.current[index] == 17) {
                tile = 3;
            } else {
                tile = 17;
            }

            this.grid.setTile((byte)tile, walker.x, walker.y, this.layer, false, false);
            GameConfig effect = this.grid.spawnEffect(14, walker.x, walker.y);
            if(this.grid.showEffects) {
                effect.trigger();
            }
        }
    }

    public void deactivate() {
        this.active = false;
    }

    public void start(int speed, int x, int y, int layer, int mode) {
        this.speed = speed;
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.mode = mode;
        this.delay = 0;
        this.active = true;
        this.finished = false;
    }

    public boolean update(int elapsed) {
        // delay is reduced first and then checked again, so an update whose elapsed time uses up
        // the pause already takes the next step.
        if(this.delay > 0) {
            this.delay -= elapsed;
        }

        boolean done;
        if(this.delay > 0) {
            done = false;
        } else {
            switch(this.mode) {
                case 0:
                    // Once a path walk has finished, the next update fills the layer with tile 3
                    // (mode 3 uses 9) and reports done again.
                    if(this.finished) {
                        this.grid.setLayerTiles((byte)3, 1, this.layer, true);
                        done = true;
                    } else {
                        done = this.stepOnce();
                    }
                    break;
                case 1:
                    done = this.paintUntilBlocked();
                    break;
                case 2:
                    done = this.visitAll();
                    break;
                case 3:
                    if(this.finished) {
                        this.grid.setLayerTiles((byte)9, 1, this.layer, true);
                        done = true;
                    } else {
                        done = this.stepOnce();
                    }
                    break;
                case 4:
                    done = this.paintAlternating();
                    break;
                // Unknown modes count as done at once.
                default:
                    done = true;
            }

            if(done) {
                this.finished = true;
            }
        }

        return done;
    }

    public void stop() {
        // Mode 4 ends with one more toggle pass, which puts 3 and 17 tiles back after a single
        // update. Mode 2 needs no cleanup.
        switch(this.mode) {
            case 0:
            case 3:
                this.grid.setLayerTiles((byte)-1, -1, this.layer, false);
                break;
            case 1:
                this.grid.setLayerTiles((byte)-1, -1, this.layer, true);
                break;
            case 2:
            default:
                break;
            case 4:
                this.paintAlternating();
        }
    }

    public Rect getBounds() {
        Rect bounds = null;
        if(this.mode == 0 || this.mode == 3) {
            // Trace the path from the first walker and union every tile on it
            TileWalker first = this.grid.nextWalker(this, null, 0, this.layer);
            int tileX = first.x;
            int tileY = first.y;
            int dir = -1;
            Rect previous = null;

            while(true) {
                // Tile coordinates become pixels through tileSize: tile (2,3) with tileSize 32 is
                // the 32-pixel square at (64,96). Each step unions into the running rectangle.
                bounds = RectUtil.fromSize(this.grid.tileSize * tileX, this.grid.tileSize * tileY, this.grid.tileSize, this.grid.tileSize);
                if(previous != null) {
                    previous.union(bounds);
                    bounds = previous;
                }

                // From the second tile on, findNext receives nextDirs of the last direction taken,
                // while the first call passes -1.
                dir = this.grid.findNext(1, tileX, tileY, dir < 0 ? -1 : this.grid.nextDirs[dir]);
                if(dir == -1) {
                    return bounds;
                }

                tileX += this.grid.stepX[dir];
                tileY += this.grid.stepY[dir];
                previous = bounds;
            }
        }

        TileWalker walker = null;
        while(true) {
            walker = this.grid.nextWalker(this, walker, 0, this.layer);
            if(walker == null) {
                break;
            }

            Rect tileRect = RectUtil.fromSize(walker.x * this.grid.tileSize, walker.y * this.grid.tileSize, this.grid.tileSize, this.grid.tileSize);
            // Other modes union every walker's tile, and with no walkers the result is null.
            if(bounds == null) {
                bounds = tileRect;
            } else {
                bounds.union(tileRect);
            }
        }

        return bounds;
    }
}
