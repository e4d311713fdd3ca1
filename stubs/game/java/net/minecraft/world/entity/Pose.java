// Stand-in for the game's entity pose, written from this project's calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, CROUCHING, SWIMMING
}
