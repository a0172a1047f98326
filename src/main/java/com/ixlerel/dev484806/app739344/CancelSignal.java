/*
 * Interface pairing a cancel() request with an isCancelled() query.
 */
package com.ixlerel.dev484806.app739344;

/**
 * Cancels work running on another thread. cancel() may be called from any thread.
 */
public interface CancelSignal {
  void cancel();

  boolean isCancelled();
}
