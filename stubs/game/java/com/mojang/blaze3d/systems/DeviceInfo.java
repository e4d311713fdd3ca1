// Stand-in for the game's GPU device information, written from this project's calls.
package com.mojang.blaze3d.systems;

public interface DeviceInfo {
    String backendName();
}
