// Stand-in for the game's buildable component, written from this project's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    /**
     * Replaces the whole style, whereas the game's withStyle merges the given style over the
     * current one.
     */
    public MutableComponent withStyle(Style value) { style = value; return this; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
}
