package com.melmetor.core;

/** The light a material target is drawn with: its position, its strength, and raised or recessed. */
public record MaterialLight(float x, float y, float strength, boolean recessed) {
}
