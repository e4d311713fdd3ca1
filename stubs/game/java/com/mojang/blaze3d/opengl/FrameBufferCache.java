// Stand-in for the game's OpenGL framebuffer cache, written from this project's calls.
package com.mojang.blaze3d.opengl;

public class FrameBufferCache {
    /** Names the attachments one cached framebuffer was built for. */
    public record CacheKey(int colorTexture, int depthTexture) {
    }
}
