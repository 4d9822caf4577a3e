/*
 * Opens outside pages: the publisher's page, a given link, or a named app's page.
 */
package com.ixlelor.platform;

public interface Navigator {
  void openPublisherPage();

  void openLink(String url);

  void openAppPage(String appName);
}
