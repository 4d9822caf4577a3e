/*
 * Launches this episode in a fullscreen window without a title. It wires a SharedCounter for
 * stored progress and a MarketLauncher into a CastleScreen, then forwards back presses, pause and
 * resume to that view. The counter receives broadcasts named by the action prefix plus
 * ".BROADCAST". Destroying the activity ends the whole process.
 */
package com.ixlelor.mysterycastle.episode4;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixlelor.sync.MarketLauncher;
import com.ixlelor.sync.SharedCounter;
import com.ixlelor.mysterycastle.CastleScreen;
import com.ixlelor.mysterycastle.GameConfig;

public class MainActivity extends Activity {

    private static final int[] castleOrder = {3};

    /**
     * Six rows of level numbers handed to CastleScreen: rows 3 and 4 are empty, and the others
     * hold four entries each.
     */
    private static final int[][] freeLevels = {
            { 9, 11, 13, 27 },
            { 0, 9, 14, 27 },
            { 6, 10, 20, 32 },
            { },
            { },
            { 3, 9, 16, 23 }
    };

    protected CastleScreen gameView;

    @Override
    public void onBackPressed() {
        gameView.handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String actionPrefix = "com.examplestudio.mysterycastle";
        SharedCounter counter = new SharedCounter(this, "MysteryCastle", actionPrefix);
        // The counter is the only writer of stored progress, so it listens from the start.
        registerReceiver(counter, new IntentFilter(actionPrefix + ".BROADCAST"));
        MarketLauncher launcher = new MarketLauncher(this, "Example Studio");
        gameView = new CastleScreen(this, launcher, counter, null, castleOrder, freeLevels, false);
        setContentView(gameView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GameConfig.release has to come before System.exit(0), because exit does not return.
        GameConfig.release();
        System.exit(0);
        gameView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resumeGame();
    }
}
