/*
 * Caches one castle's per-stage progress counters and answers progress queries, backed by a
 * ProgressStore addressed with keys such as "castle3/stage7/completed". load must run first,
 * because it fixes the castle id that the refresh methods use and fills the completed and hintUsed
 * arrays. After that, stage queries read only those arrays. Castle-level flags (visited,
 * purchased, advertised) are not cached; they are read from the store on every call. The arrays
 * change only through load and the two refresh methods, because reset and clearCastle write to the
 * store alone.
 */
package com.ixlelor.mysterycastle;

import com.ixlelor.platform.ProgressStore;

public class CastleProgress {
    private ProgressStore storage;
    private int castleId;
    /**
     * Indexed by stage, so a castle can have at most 50 stages, and any value above zero counts as
     * completed (or hinted). load overwrites only the first stageCount entries, so entries past
     * that keep values from a castle loaded earlier.
     */
    private int[] completed = new int[50];
    private int[] hintUsed = new int[50];

    public CastleProgress(ProgressStore storage) {
        this.storage = storage;
    }

    public void load(CastleInfo castle) {
        this.castleId = castle.id;
        this.storage.broadcastPut("castle" + this.castleId + "/visited", 1);
        int stageCount = castle.stageCount(0);

        for(int stage = 0; stage < stageCount; ++stage) {
            this.completed[stage] = this.storage.get("castle" + this.castleId + "/stage" + stage + "/completed");
            this.hintUsed[stage] = this.storage.get("castle" + this.castleId + "/stage" + stage + "/hintUsed");
        }

    }

    /**
     * purchasedIds may be null. Purchased flags are only written here. visited, advertised and all
     * 50 stages of each castle are re-sent to the other episodes, so their progress stays in sync.
     */
    public void reset(int[] purchasedIds, int castleCount) {
        int castle;
        for(castle = 0; purchasedIds != null && castle < purchasedIds.length; ++castle) {
            this.storage.broadcastPut("castle" + purchasedIds[castle] + "/purchased", 1);
        }

        // The stage loop always covers all 50 slots, whatever the castle's real stage count.
        for(castle = 0; castle < castleCount; ++castle) {
            this.storage.flush("castle" + castle + "/visited");
            this.storage.flush("castle" + castle + "/advertised");

            for(int stage = 0; stage < 50; ++stage) {
                this.storage.flush("castle" + castle + "/stage" + stage + "/completed");
                this.storage.flush("castle" + castle + "/stage" + stage + "/hintUsed");
            }
        }

    }

    public boolean isCompleted(int stage) {
        return this.completed[stage] > 0;
    }

    public boolean isStageOpen(CastleInfo castle, int stage) {
        int stageCount = castle.stageCount(0);
        int completedCount = this.countCompleted(stageCount);
        // Only the last stage is gated: it opens once at least stageCount-1 stages are completed.
        // Example: with 10 stages, stage 9 opens when 9 are done, and stages 0 to 8 are always
        // open.
        return stage + 1 != stageCount || completedCount >= stage;
    }

    public boolean isHintUsed(int stage) {
        return this.hintUsed[stage] > 0;
    }

    public int countCompleted(int stageCount) {
        int count = 0;

        for(int stage = 0; stage < stageCount; ++stage) {
            if(this.completed[stage] > 0) {
                ++count;
            }
        }

        return count;
    }

    public int countHintsUsed(int stageCount) {
        int count = 0;

        for(int stage = 0; stage < stageCount; ++stage) {
            if(this.hintUsed[stage] > 0) {
                ++count;
            }
        }

        return count;
    }

    public int firstIncomplete(int stageCount) {
        int stage;
        // Stops at the first stage whose counter is zero but never goes past stageCount-1, so a
        // fully completed castle yields its last stage. Example: completed {1,1,0,1} with
        // stageCount 4 gives 2.
        for(stage = 0; stage + 1 < stageCount && this.completed[stage] != 0; ++stage) {
            ;
        }

        return stage;
    }

    public void refreshCompleted(int stage) {
        // The cached value is whatever the store's increment returns, so memory follows storage.
        // castleId comes from the last load.
        this.completed[stage] = this.storage.increment("castle" + this.castleId + "/stage" + stage + "/completed");
    }

    public void refreshHintUsed(int stage) {
        this.hintUsed[stage] = this.storage.increment("castle" + this.castleId + "/stage" + stage + "/hintUsed");
    }

    public boolean isVisited(int castle) {
        return this.storage.has("castle" + castle + "/visited");
    }

    public boolean isPurchased(int castle) {
        return this.storage.has("castle" + castle + "/purchased");
    }

    public boolean isAdvertised(int castle) {
        return this.storage.has("castle" + castle + "/advertised");
    }

    public void markAdvertised(int castle) {
        this.storage.broadcastPut("castle" + castle + "/advertised", 1);
    }

    /**
     * Unlike reset, this also removes the purchased flags. The in-memory arrays are left
     * unchanged.
     */
    public void clearCastle(int castleCount) {
        for(int castle = 0; castle < castleCount; ++castle) {
            this.storage.broadcastRemove("castle" + castle + "/visited");
            this.storage.broadcastRemove("castle" + castle + "/purchased");
            this.storage.broadcastRemove("castle" + castle + "/advertised");

            for(int stage = 0; stage < 50; ++stage) {
                this.storage.broadcastRemove("castle" + castle + "/stage" + stage + "/completed");
                this.storage.broadcastRemove("castle" + castle + "/stage" + stage + "/hintUsed");
            }
        }

    }
}
