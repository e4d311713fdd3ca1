// Stand-in for the game's GPU texture format, written from this project's calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM
}
