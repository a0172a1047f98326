/*
 * Fixed cache settings: both checks return true on every call, with no stored state behind them.
 */
package com.ixlerel.dev484806.app739344;

/**
 * The offline-cache settings. The app has no screen that changes them: caching is on, and queued
 * downloads are resumed.
 */
public class AutoCachePrefs {

  public static boolean isEnabled() {
    return true;
  }

  public static boolean isQueueEnabled() {
    return true;
  }
}
