// Stand-in for the game's GPU device, written from this project's calls.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    DeviceInfo getDeviceInfo();
}
