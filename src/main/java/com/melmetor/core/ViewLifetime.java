/*
 * Three lifetime states a view can take, declared without any behaviour.
 */
package com.melmetor.core;

public enum ViewLifetime {
  VISIBLE,
  HIDDEN_WARM,
  RELEASED
}
