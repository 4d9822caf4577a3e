/*
 * Carries out navigation requests by sending a VIEW intent for a market search by publisher, an
 * app's details page or any given URL; when no installed activity can handle it, the request is
 * dropped.
 */
package com.ixlelor.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixlelor.platform.Navigator;

public class MarketLauncher implements Navigator {
  private Activity activity;
  private String publisherName;

  public MarketLauncher(Activity activity, String publisherName) {
    this.activity = activity;
    this.publisherName = publisherName;
  }
  
  private void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // NEW_TASK starts the target in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // no app can handle the link; ignore
    }
  }

  @Override
  public void openPublisherPage() {
    openUrl("market://search?q=pub:" + publisherName);
  }

  @Override
  public void openLink(String url) {
    openUrl(url);
  }

  @Override
  public void openAppPage(String appName) {
    openUrl("market://details?id=" + appName);
  }
}
