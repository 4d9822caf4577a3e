/*
 * Keeps per-group integer counters in a SharedPreferences file opened in private mode and routes
 * writes through broadcasts with action actionPrefix + ".BROADCAST", applied in onReceive. add and
 * increment only compute the new value and send a PUT, so the stored value changes once a receiver
 * handles that broadcast. A PUT carries "group=count" and is applied only when it raises the
 * stored count; a CLEAR removes the group.
 */
package com.ixlelor.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixlelor.platform.ProgressStore;

public class SharedCounter extends BroadcastReceiver implements ProgressStore {
  private Context context;
  private String prefsName, actionPrefix;
  private int mode = Context.MODE_PRIVATE;

  public SharedCounter(Context context, String prefsName, String actionPrefix) {
    this.context = context;
    this.prefsName = prefsName;
    this.actionPrefix = actionPrefix;
  }

  public SharedCounter(String prefsName) {
    this.prefsName = prefsName;
  }

  @Override
  public void reset() {
  }

  @Override
  public void broadcastRemove(String group) {
    Intent intent = new Intent();
    intent.setAction(actionPrefix + ".BROADCAST");
    intent.putExtra("CLEAR", group);
    context.sendBroadcast(intent);
  }

  @Override
  public void broadcastPut(String group, int count) {
    Intent intent = new Intent();
    intent.setAction(actionPrefix + ".BROADCAST");
    intent.putExtra("PUT", group + "=" + count);
    context.sendBroadcast(intent);
  }

  @Override
  public int get(String group) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
    return prefs.getInt(group, 0);
  }

  public int add(String group, int add) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
    int value = prefs.getInt(group, 0) + add;
    broadcastPut(group, value);
    return value;
  }

  @Override
  public int increment(String group) {
    return add(group, 1);
  }

  @Override
  public boolean has(String group) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
    // A group counts as present once its count is above zero; missing groups read as 0.
    return prefs.getInt(group, 0) > 0;
  }

  @Override
  public void flush(String group) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
    int count = prefs.getInt(group, 0);
    // Rebroadcasts a positive stored count so receivers pick it up again; zero is not sent.
    if (count > 0) broadcastPut(group, count);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
    SharedPreferences.Editor editor = prefs.edit();
    
    String data = intent.getStringExtra("PUT");
    if (data != null) {
      // Splits at the first '=', so group names must not contain '='.
      int index = data.indexOf('=');
      String group = data.substring(0, index);
      int existingCount = prefs.getInt(group, 0);
      int count = Integer.parseInt(data.substring(index + 1));
      // stored values only ever grow
      if (count > existingCount) {
        // Example: a stored 5 ignores a PUT of 3 but takes 7.
        editor.putInt(group, count);
        editor.commit();
      }
    }

    // A single intent may carry both extras; PUT is applied before CLEAR.
    data = intent.getStringExtra("CLEAR");
    if (data != null) {
      editor.remove(data);
      editor.commit();
    }
  }
}
