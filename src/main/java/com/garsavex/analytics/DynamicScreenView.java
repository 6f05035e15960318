package com.garsavex.analytics;

/** Implementation of ScreenView, used to track views with dynamic names */
public final class DynamicScreenView implements ScreenView {
  /**
   * Set once in the constructor; any string, null included, is returned as given.
   */
  private final String mScreenName;

  public DynamicScreenView(final String screenName) {
    mScreenName = screenName;
  }

  @Override
  public String getScreenName() {
    return mScreenName;
  }
}
