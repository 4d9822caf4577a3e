/*
 * Integer progress counters keyed by group name, with reads, increments, presence checks,
 * flushing, and broadcast puts or removals.
 */
package com.ixlelor.platform;

public interface ProgressStore {
  void reset();

  void broadcastRemove(String group);

  void broadcastPut(String group, int count);

  int get(String group);

  int increment(String group);

  boolean has(String group);

  void flush(String group);
}
