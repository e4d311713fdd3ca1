// Stand-in for the game's framerate limiter, written from this project's calls.
package net.minecraft.client;

/** Remembers the last input, which lifts the limiter's idle throttling. */
public class FramerateLimitTracker {
    private volatile long lastInput = System.nanoTime();

    public void onInputReceived() { lastInput = System.nanoTime(); }

    public long lastInput() { return lastInput; }
}
