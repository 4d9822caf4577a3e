/*
 * Per-castle product and purchase checks, purchase requests, and a GameListener to report back to.
 */
package com.ixlelor.platform;

public interface PurchaseManager {
  boolean hasProduct(int castleId);

  boolean isPurchased(int castleId);

  void purchase(int castleId);

  void setListener(GameListener listener);
}
