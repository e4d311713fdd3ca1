// Stand-in for the game's player profile (authlib), written from this project's calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
