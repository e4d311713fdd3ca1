// Stand-in for the game's tutorial steps, written from this project's calls.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT, NONE
}
