/*
 * Validated surface size: each side 1 to 4096 and at most 8,388,608 pixels, so rgbaBytes stays at
 * or below 33,554,432 and fits in an int.
 */
package com.melmetor.core;

public record ViewSize(int width, int height) {
  public ViewSize {
    if (width < 1 || height < 1 || width > 4096 || height > 4096 || (long) width * height > 8_388_608) {
      throw new IllegalArgumentException("CBN surface exceeds the pixel budget");
    }
  }

  public int rgbaBytes() {
    return width * height * 4;
  }
}
