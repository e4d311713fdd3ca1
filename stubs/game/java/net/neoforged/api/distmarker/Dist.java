// Stand-in for NeoForge's physical side, written from this project's calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
