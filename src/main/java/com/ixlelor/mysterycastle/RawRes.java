package com.ixlelor.mysterycastle;

import com.ixlelor.mysterycastle.episode4.R;

/**
 * Raw resource ids that the castle code names.
 */
public final class RawRes {
    public static final int sound = R.raw.sound;
}
