/*
 * Single-method contract whose implementers expose cbn$resetButtons as a callable hook.
 */
package com.melmetor.minecraft;

public interface CbnMouseReset
{
  void cbn$resetButtons();
}
