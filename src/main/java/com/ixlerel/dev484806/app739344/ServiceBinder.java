/*
 * Clients take the service from serviceReference.get(), which returns null once the service has
 * been garbage collected, so callers must check it.
 */
package com.ixlerel.dev484806.app739344;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a binder still held elsewhere does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
