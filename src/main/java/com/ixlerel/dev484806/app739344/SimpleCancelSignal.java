/*
 * Flag that never resets; volatile lets a cancel made on one thread reach readers on other
 * threads.
 */
package com.ixlerel.dev484806.app739344;

public class SimpleCancelSignal implements CancelSignal {
  private volatile boolean cancelled;

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }
}
