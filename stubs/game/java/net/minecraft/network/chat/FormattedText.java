// Stand-in for the game's formatted text, written from this project's calls.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Hands each styled piece to the consumer in order, stopping at the first result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    String getString();

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
