// Stand-in for the game's typed-character event, written from this project's calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() { return Character.toString(codepoint); }
}
