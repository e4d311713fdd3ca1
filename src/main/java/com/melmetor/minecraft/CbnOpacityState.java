/*
 * Accessor pairs for an int opacity tint and a RoundedItemMesh, carried by implementing types.
 */
package com.melmetor.minecraft;

import com.melmetor.core.RoundedItemMesh;

public interface CbnOpacityState
{
  int cbn$opacityTint();

  void cbn$opacityTint(int tint);

  RoundedItemMesh cbn$roundedMesh();

  void cbn$roundedMesh(RoundedItemMesh mesh);
}
