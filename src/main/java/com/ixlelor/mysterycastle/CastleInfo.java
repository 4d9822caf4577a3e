/*
 * The castle in play: init sets the names and id -1, load reads the colour from the castle's asset
 * and sets id, and read takes stage counts and speech lines from a stream. name needs a load
 * first, stageCount a read.
 */
package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ixlelor.engine.AssetFile;
import com.ixlelor.mysterycastle.episode4.R;

import java.io.IOException;

/**
 * The loaded castle: its id (-1 until one is loaded), colour, stage counts and speech lines.
 */
public class CastleInfo {
    public int id;
    public int color;
    public String[] names;
    public String[] lines;
    private byte[] stages;

    public void init(Resources res) {
        id = -1;
        names = res.getStringArray(R.array.castle_names);
    }

    public void load(AssetManager assets, int castleId, boolean repeat) throws IOException {
        // Castle 3 opens castle3.bin; only its first int is read before the stream is closed.
        AssetFile file = AssetFile.openAsset(assets, "castle" + castleId + ".bin");
        color = file.readInt();
        file.close();
        id = castleId;
    }

    public void read(AssetFile data) throws IOException {
        stages = data.readBytes();
        lines = new String[data.readShort()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = data.readString();
    }

    public int stageCount(int section) {
        // Masking reads the byte as unsigned, so a stored -56 gives 200.
        return stages[section] & 0xff;
    }

    public String name() {
        return names[id];
    }
}
