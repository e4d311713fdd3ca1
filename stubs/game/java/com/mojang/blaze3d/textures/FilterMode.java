// Stand-in for the game's texture filter mode, written from this project's calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
