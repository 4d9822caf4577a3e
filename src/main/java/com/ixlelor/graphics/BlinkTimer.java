/*
 * Flips between on and off phases as tick subtracts elapsed time; reset starts or restarts it in
 * the on phase.
 */
package com.ixlelor.graphics;

public class BlinkTimer {
  public BlinkTimer(int onDuration, int offDuration) {
    this.onDuration = onDuration;
    this.offDuration = offDuration;
    reset();
  }
 
  public void reset() {
    isOn = true;
    remaining = onDuration;
  }
  
  public void tick(int delta) {
    remaining -= delta;
    // Time left past zero is dropped, not carried into the next phase.
    if (remaining < 0) {
      isOn = !isOn;
      remaining = isOn ? onDuration : offDuration;
    }
  }
  
  public boolean isOn() {
    return isOn;
  }
  
  private boolean isOn;
  private int remaining, onDuration, offDuration;
}
